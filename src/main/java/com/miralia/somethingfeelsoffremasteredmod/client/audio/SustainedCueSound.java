package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * A long-running cue sound. It is capped in length, can fade out once the player stands still, can follow the player
 * (keeping its offset rotated with the player's yaw), and can be revived on a fresh instance with the same fade state.
 */
final class SustainedCueSound extends AbstractTickableSoundInstance {
    /** Hard cap on a cue's length: two minutes. */
    static final int CAP_TICKS = 2400;

    /** Stillness this early in the cue is not counted. */
    static final int STILL_GRACE_TICKS = 6;

    static final int STILL_TICKS = 2; // a tenth of a second standing still ends the cue
    static final int FADE_TICKS = 10; // ~½s ride-down
    static final int QUICK_FADE_TICKS = 3; // quick fade once the player stands still
    static final int RISE_TICKS = 30; // 1.5s
    static final double STILL_EPSILON = 0.015; // standing still: no more horizontal movement than this between two ticks

    /** A cue that dies younger than this counts as a quick death. */
    static final int QUICK_DEATH_TICKS = 20;
    static final int MAX_QUICK_DEATHS = 3;

    final int cueId;
    private final float baseVolume;
    private final boolean follows;
    private final boolean stopWhenStill;
    private final int maxTicks;
    private final Vec3 offset;

    private final float startYaw;
    private int age;
    private int stillTicks;
    private Vec3 lastPlayerPos;
    private float fade = 1, fadeStep, rise = 1, riseStep;
    private boolean muted, finished;
    private int unplayedTicks;
    private int quickDeaths;

    SustainedCueSound(
            int cueId,
            SoundEvent sound,
            SoundSource source,
            Vec3 pos,
            float volume,
            float pitch,
            int maxTicks,
            boolean follows,
            boolean stopWhenStill) {
        super(sound, source, RandomSource.create());
        this.cueId = cueId;
        this.baseVolume = volume;
        this.volume = volume;
        this.pitch = pitch;
        this.follows = follows;
        this.stopWhenStill = stopWhenStill;
        // A non-positive maxTicks means use the cap; anything above the cap is cut to 2400.
        this.maxTicks = maxTicks > 0 ? Math.min(maxTicks, CAP_TICKS) : CAP_TICKS;
        this.x = pos.x;
        this.y = pos.y;
        this.z = pos.z;
        LocalPlayer p = Minecraft.getInstance().player;
        // Without a player the offset is zero, so a following cue sits on the player once it
        // starts tracking.
        this.offset = p == null ? Vec3.ZERO : pos.subtract(p.position());
        this.startYaw = p == null ? 0.0F : p.getYRot();
        // A null position makes the first tick skip the stillness test; tick() fills it in.
        this.lastPlayerPos = p == null ? null : p.position();
        this.attenuation = Attenuation.LINEAR;
        this.relative = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean isLooping() {
        // Only streamed sounds loop.
        return sound != null && sound.shouldStream();
    }

    @Override
    public boolean canStartSilent() {
        // A cue may start at zero volume (riseIn or muted) and must still be allowed to start.
        return true;
    }

    @Override
    public boolean canPlaySound() {
        return !finished;
    }

    @Override
    public void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || finished) {
            finish();
            return;
        }

        age++;
        // The length cap only starts a fade if none is running; an earlier fade keeps its pace.
        if (age >= maxTicks && fadeStep == 0) fadeOut(FADE_TICKS); // the backstop only

        Vec3 now = p.position();
        if (stopWhenStill && lastPlayerPos != null && age > STILL_GRACE_TICKS) {
            double dx = now.x - lastPlayerPos.x, dz = now.z - lastPlayerPos.z;
            // Compares squared horizontal distance against 0.015², which is 0.000225; vertical
            // movement is ignored.
            boolean moved = dx * dx + dz * dz > STILL_EPSILON * STILL_EPSILON;
            stillTicks = moved ? 0 : stillTicks + 1;
            // After the grace period, two consecutive still ticks start the 3-tick fade.
            if (stillTicks >= STILL_TICKS && fadeStep == 0) fadeOut(QUICK_FADE_TICKS);
        }
        lastPlayerPos = now;

        if (follows) {
            // Rotate the start offset by the yaw change since start, so the cue keeps its place relative to the facing.
            float dyaw = (p.getYRot() - startYaw) * Mth.DEG_TO_RAD;
            double cos = Math.cos(dyaw), sin = Math.sin(dyaw);
            double rx = offset.x * cos - offset.z * sin;
            double rz = offset.x * sin + offset.z * cos;
            x = now.x + rx;
            y = now.y + offset.y;
            z = now.z + rz;
        }

        if (fadeStep > 0) {
            // A 10-tick fade removes 0.1 per tick; once fade reaches zero, the sound stops instead
            // of playing silently.
            fade -= fadeStep;
            if (fade <= 0) {
                finish();
                return;
            }
        }
        if (rise < 1) rise = Math.min(1, rise + riseStep);
        // Recomputed every tick from baseVolume, so muting, fading, rising and slamDuck never
        // compound into the stored base.
        volume = muted ? 0 : baseVolume * fade * rise * CueSounds.slamDuck();
    }

    void fadeOut(int ticks) {
        if (finished) return;
        // Keeps the faster step: a later 10-tick request cannot slow an already running 3-tick
        // fade. The max(1, …) guard makes 0 or fewer ticks a one-tick fade.
        fadeStep = Math.max(fadeStep, 1f / Math.max(1, ticks));
    }

    void riseIn(int ticks) {
        rise = 0;
        // Zero or fewer ticks reaches full volume on the next tick instead of dividing by zero.
        riseStep = 1f / Math.max(1, ticks);
        volume = 0;
    }

    /** Holds the volume at zero while muted. */
    void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) volume = 0;
    }

    boolean finished() {
        // isStopped also catches a stop issued from outside this class.
        return finished || isStopped();
    }

    private void finish() {
        finished = true;
        volume = 0;
        stop();
    }

    /**
     * A fresh instance for the rest of the cue's time: same cue, same position and fade state, rising in again.
     */
    SustainedCueSound revive() {
        SustainedCueSound next = new SustainedCueSound(
                cueId,
                SoundEvent.createVariableRangeEvent(location),
                source,
                new Vec3(x, y, z),
                baseVolume,
                pitch,
                Math.max(1, maxTicks - age),
                follows,
                stopWhenStill);
        next.fade = fade;
        next.fadeStep = fadeStep;
        next.muted = muted;
        // Carries the run of quick deaths forward, including this instance if it died young.
        next.quickDeaths = quickDeaths();
        next.riseIn(RISE_TICKS);
        return next;
    }

    void abandon() {
        finish();
    }

    /** Quick deaths in a row, counting this one if it died younger than {@link #QUICK_DEATH_TICKS}. */
    int quickDeaths() {
        // Dying before 20 ticks extends the run by one; a longer life resets it to 0.
        return age < QUICK_DEATH_TICKS ? quickDeaths + 1 : 0;
    }

    /** Ticks this cue has run. */
    int age() {
        return age;
    }

    /** Counts another tick waited without playing and returns the total. */
    int waitedUnplayed() {
        return ++unplayedTicks;
    }
}
