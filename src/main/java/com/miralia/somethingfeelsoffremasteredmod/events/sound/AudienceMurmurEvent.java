package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.TensionModel;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A crowd murmuring somewhere off to the side, just out of sight.
 *
 * No crowd is there: a sustained, quiet murmur placed to one side of a player moving
 * through dark places underground. It stops if the place lights up, the player leaves
 * the underground, or another player comes near.
 */
public final class AudienceMurmurEvent extends HorrorEvent {

    public static final String ID = "audience_murmur";
    /**
     * 600 ticks is 30 seconds; it is both the cue's length and the limit on the repeat below.
     */
    public static final int MAX_TICKS = 600;

    static final double DISTANCE = 10.0;
    static final float GAIN = 0.1f;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SOUND; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    /**
     * The highest starting phase of these sound events.
     */
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 2700; }
    @Override public float tensionDelta() { return 4f; }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0f, Archetype.BURROWER);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer p = ctx.player();
        if (p.isSleeping()) return false;
        if (ctx.forced()) return true; // forced: skip the situational checks
        // The start needs light below 4 but the repeat keeps going below 8, so a little light
        // after it starts does not cut it off.
        return TensionModel.underground(p)
                && TensionModel.lightAt(p) < TensionModel.DARK_BELOW
                && !ctx.atHome()
                && SoundStaging.horizontalSpeed(p) >= 0.5
                && ctx.aloneWithin(24.0);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer p = ctx.player();

        // Off to a random side, 50–120° away from where the player is looking.
        Vec3 side = SoundStaging.rotateY(SoundStaging.flatLook(p),
                (ctx.random().nextBoolean() ? 1 : -1) * (50 + ctx.random().nextDouble() * 70));
        // Placed 10 blocks out along the turned look direction, 1.5 blocks above the player's
        // feet.
        Vec3 at = p.position().add(side.scale(DISTANCE)).add(0, 1.5, 0);
        float volume = SoundStaging.volumeFor(DISTANCE, GAIN);

        // A sustained cue, ended explicitly when the conditions lapse or the repeat ends.
        int id = ctx.cue(Cue.sustain(ModSounds.AUDIENCE_MURMUR, at,
                volume, 1.0f, SoundSource.AMBIENT, MAX_TICKS, true, true));
        // Captured once so every later check uses the value from this start.
        boolean forced = ctx.forced();

        // Checked every 10 ticks: speed is not re-checked, only depth, light and company.
        SoundStaging.repeat(p, 10, MAX_TICKS, ID, (pl, elapsed) -> {
            // A forced murmur never lapses early; it runs for the whole MAX_TICKS.
            boolean keep = forced
                    || (TensionModel.underground(pl)
                        && TensionModel.lightAt(pl) < 8
                        && !TensionModel.playerNear(pl, 24.0));
            // The cue was started for MAX_TICKS, so stopping early needs its own end cue.
            if (!keep) CueSender.queue(pl, Cue.end(id));
            return keep;
        }, null, pl -> {
            // The player may be null here; then no end cue is queued.
            if (pl != null) CueSender.queue(pl, Cue.end(id));
        });
        return true;
    }
}
