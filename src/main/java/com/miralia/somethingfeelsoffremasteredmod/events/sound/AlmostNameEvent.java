package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A quiet voice close to the player's ear, just off to one side, while they are alone
 * and safe.
 */
public final class AlmostNameEvent extends HorrorEvent {

    /**
     * Also the identifier the director uses for this event.
     */
    public static final String ID = "almost_name";

    /**
     * Nobody else may be within this many blocks, checked through aloneWithin in canRun.
     */
    static final double ALONE_RADIUS = 32.0;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SOUND; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 1; }
    /**
     * 1800 seconds is 30 minutes between plays.
     */
    @Override public int cooldownSeconds() { return 1800; }
    @Override public float tensionDelta() { return 4f; }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(0.5f, Archetype.WANDERER, Archetype.BURROWER);
    }

    @Override
    public float contextFit(EventContext ctx) {
        // The stillness boost multiplies whatever sprinterBoost gives; 60 ticks is 3 seconds at 20
        // ticks a second.
        float fit = SoundStaging.sprinterBoost(ctx.ledger());
        // A player sat still is the player this lands best on.
        if (SoundStaging.stillTicks(ctx.player()) >= 60L) fit *= 1.4f;
        return fit;
    }

    /**
     * Forcing skips only the safety check: a forced run still needs the player alone and awake.
     */
    @Override
    public boolean canRun(EventContext ctx) {
        // Nothing in it for an audience.
        return ctx.aloneWithin(ALONE_RADIUS)
                && !ctx.player().isSleeping()
                && (ctx.forced() || ctx.safeState());
    }

    @Override
    public boolean run(EventContext ctx) {
        // Quiet and close, just above eye height, about 35° off the line of sight.
        ServerPlayer p = ctx.player();
        Vec3 at = SoundStaging.unseen(p, 2.2, p.getEyeHeight() + 0.1, 35f);
        // nextFloat is in [0, 1), so the pitch falls between 0.94 and 1.02.
        float pitch = 0.94f + ctx.random().nextFloat() * 0.08f;
        SoundStaging.play(p, ModSounds.ALMOST_NAME.value(), at, 0.42f, pitch, SoundSource.AMBIENT);
        return true;
    }
}
