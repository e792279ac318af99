/*
 * Holds nearby mobs still toward an anchor point as a real sight event. Both canRun and contextFit
 * ask MobHold for eligible mobs within RADIUS, each filtered by the same ghost-light rule in
 * protectedAt. run resolves the anchor again, has MobHold hold the mobs for HOLD_TICKS, and queues
 * one witnessed real cue at each held mob's block.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Real: the mobs around the player are held still toward an anchor — the
 * player's bed or last death site, whichever is closer. Mobs protected by a
 * ghost light are skipped unless forced; every held mob gets a witnessed
 * REAL cue.
 */
public final class StillnessEvent extends HorrorEvent {

    public static final String ID = "stillness";
    public static final double RADIUS = 16.0;
    /**
     * At the game's 20 ticks per second, the hold lasts 10 seconds.
     */
    public static final int HOLD_TICKS = 200;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SIGHT; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 3; }
    /**
     * 2400 seconds is 40 minutes between runs.
     */
    @Override public int cooldownSeconds() { return 2400; }
    @Override public float tensionDelta() { return 8.0F; }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0F, Archetype.HUNTER);
    }

    @Override
    public boolean personal(EventContext ctx) {
        return true;
    }

    @Override
    public float contextFit(EventContext ctx) {
        // More eligible mobs fit better, capped at 2.
        int n = MobHold.eligible(ctx.player(), RADIUS, p -> protectedAt(ctx, p)).size();
        // The fit rises 0.2 per eligible mob from a 0.6 base: one mob gives 0.8, five give 1.6,
        // and seven or more give the 2.0 cap. No eligible mobs gives 0, so the event does not fit.
        return n == 0 ? 0.0F : Math.min(2.0F, 0.6F + 0.2F * n);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        // The anchor check comes before the mob scan, so a player with no bed or death here is
        // rejected without scanning.
        if (!player.isAlive()
                || ModDimensions.isWings(player.level())
                || anchor(player).isEmpty()) return false;
        return !MobHold.eligible(player, RADIUS, p -> protectedAt(ctx, p)).isEmpty();
    }

    @Override
    public boolean run(EventContext ctx) {
        Optional<Vec3> anchor = anchor(ctx.player());
        // The anchor is resolved again here, because the bed or death record can change between
        // canRun and run.
        if (anchor.isEmpty()) return false;
        List<Mob> held = MobHold.holdAround(ctx.player(), RADIUS, HOLD_TICKS, anchor.get(),
                p -> protectedAt(ctx, p));
        for (Mob mob : held) {
            com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender
                    .witnessReal(ctx.level(), mob.blockPosition());
        }
        // Returns false when MobHold held nothing, even though canRun found eligible mobs earlier.
        return !held.isEmpty();
    }

    /**
     * The bed or the last death in this dimension, whichever is closer to
     * the player; empty when neither exists.
     */
    public static Optional<Vec3> anchor(ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Optional<Vec3> bed = SightUtil.bed(player)
                .map(pos -> Vec3.atCenterOf(pos).add(0.0, 0.2, 0.0));
        Optional<Vec3> death = SightUtil.lastDeathHere(player, ledger)
                .map(e -> Vec3.atBottomCenterOf(e.pos().pos()).add(0.0, 1.0, 0.0));
        if (bed.isEmpty()) return death;
        if (death.isEmpty()) return bed;
        Vec3 at = player.position();
        // On equal distances the bed wins.
        return bed.get().distanceToSqr(at) <= death.get().distanceToSqr(at) ? bed : death;
    }

    static boolean protectedAt(EventContext ctx, BlockPos pos) {
        // A forced run ignores ghost lights, so no position counts as protected.
        return !ctx.forced() && ctx.ghostLightProtects(pos);
    }
}
