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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * One clap from somewhere out of sight.
 *
 * <p>MINOR. Reactive: unless forced, it only runs after {@link SoundHabits#bigBuildFinished} or
 * a recent boss kill, and running it consumes the applause.
 */
public final class SingleClapEvent extends HorrorEvent {

    public static final String ID = "single_clap";

    /** Distance of the clap from the player. */
    static final double DISTANCE = 30;

    @Override public String id() { return ID; }

    @Override public EventFamily family() { return EventFamily.SOUND; }

    @Override public EventKind kind() { return EventKind.PERCEIVED; }

    @Override public EventTier tier() { return EventTier.MINOR; }

    @Override public int minPhase() { return 2; }

    @Override public int cooldownSeconds() { return 60 * 60; }

    // Favours builders.
    @Override public float archetypeAffinity(ArchetypeModel.Blend blend) {
        // The builder archetype gets weight 1.
        return blend.affinity(1f, Archetype.BUILDER);
    }

    /** Personal while the player's big build is flagged as finished. */
    @Override public boolean personal(EventContext ctx) {
        // Only the finished build makes it personal; a boss kill alone does not.
        return SoundHabits.bigBuildFinished(ctx.player());
    }

    @Override public float contextFit(EventContext ctx) {
        return 3f * SoundStaging.sprinterBoost(ctx.ledger());
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        if (player.isSleeping()) return false;
        // Either trigger alone is enough; forced skips both, but not the sleep check.
        return ctx.forced() || SoundHabits.bigBuildFinished(player) || SoundHabits.bossKilledRecently(player);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        // A single clap from an unseen spot, with a little pitch variation.
        Vec3 at = SoundStaging.unseen(player, DISTANCE, 2, 25f);
        // Pitch falls between 0.92 and 0.98.
        float pitch = 0.92f + ctx.random().nextFloat() * 0.06f;
        SoundStaging.playShared(player, ModSounds.SINGLE_CLAP.value(), at, 0.30f, pitch, SoundSource.AMBIENT);
        // Applause is consumed on every run, forced or boss-kill ones included.
        SoundHabits.consumeApplause(player);
        return true;
    }
}
