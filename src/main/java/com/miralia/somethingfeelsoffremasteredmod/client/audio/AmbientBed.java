package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * One of {@link AmbienceMixer}'s own loops: a looping, non-positional sound on the {@code AMBIENT}
 * source whose volume fades toward a target each tick.
 */
final class AmbientBed extends AbstractTickableSoundInstance {
    private final float fadePerTick;
    private float target;

    AmbientBed(SoundEvent event, float fadeSeconds) {
        // Relative at 0,0,0 with no attenuation, the bed sits on the listener and sounds the same
        // wherever the player moves.
        super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
        this.looping = true;
        this.delay = 0;
        // Starts silent; the tick fade brings it up.
        this.volume = 0.0F;
        this.relative = true;
        this.attenuation = Attenuation.NONE;
        this.x = 0.0;
        this.y = 0.0;
        this.z = 0.0;
        // A 3 s fade moves 1/60 per tick. Fades under 0.05 s, or negative ones, clamp to a single
        // tick.
        this.fadePerTick = 1.0F / Math.max(1.0F, fadeSeconds * 20.0F);
    }

    void setTarget(float target) {
        // Targets are clamped to 0..1, so a bed's volume never exceeds 1.
        this.target = Math.max(0.0F, Math.min(1.0F, target));
    }

    float target() {
        return target;
    }

    float level() {
        return volume;
    }

    /** Drops to zero at once instead of fading. */
    void cut() {
        target = 0.0F;
        volume = 0.0F;
    }

    void end() {
        stop();
    }

    @Override
    public boolean canStartSilent() {
        // Beds start at zero volume and fade in.
        return true;
    }

    @Override
    public void tick() {
        // Move toward the target by one step.
        if (volume < target) {
            volume = Math.min(target, volume + fadePerTick);
        } else if (volume > target) {
            volume = Math.max(target, volume - fadePerTick);
        }

        // Once faded out with nothing to fade to, stop.
        if (target <= 0.0F && volume <= 0.0F) {
            stop();
        }
    }
}
