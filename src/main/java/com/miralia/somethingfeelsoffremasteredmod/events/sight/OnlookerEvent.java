package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;

/**
 * Onlooker: a client-side Silhouette cue placed somewhere watching the
 * player, tracked by {@link PresenceWatch}. Placement comes from
 * {@link OnlookerPlacement}.
 *
 * <p>In the Understudy and Closing Night phases the cue is shown in its
 * reversed form with a longer watch.</p>
 */
public final class OnlookerEvent extends HorrorEvent {

    public static final String ID = "onlooker";
    /** Cue lifetime in seconds. */
    public static final int LIFETIME_SECONDS = 45;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SIGHT; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 2; }
    /**
     * 720 seconds.
     */
    @Override public int cooldownSeconds() { return 720; } // 12 minutes
    @Override public float tensionDelta() { return 6f; }
    @Override
    public float archetypeAffinity(ArchetypeModel.Blend model) {
        return model.affinity(0.5f, Archetype.WANDERER);
    }

    /** Personal when the ledger has a mark in range of the player. */
    @Override
    public boolean personal(EventContext ctx) {
        return OnlookerPlacement.hasMarkInRange(ctx.player(), ctx.ledger());
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer p = ctx.player();
        if (!p.isAlive() || p.isSleeping() || ModDimensions.isWings(p.level())) return false;
        // At most one onlooker watch per player at a time.
        if (PresenceWatch.count(p, ID) >= 1) return false;
        // Forced runs don't wait for the first onlooker.
        return ctx.forced() || !FirstOnlooker.pending(p);
    }

    @Override
    public boolean run(EventContext ctx) {
        Optional<OnlookerPlacement.Spot> spot = OnlookerPlacement.find(ctx);
        // A cue id of zero or below counts as not shown.
        return spot.isPresent() && show(ctx.player(), spot.get(), reversal(ctx.phase()), LIFETIME_SECONDS) > 0;
    }

    /** The reversed form is used in the Understudy and Closing Night phases. */
    public static boolean reversal(com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase phase) {
        return phase == com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase.UNDERSTUDY
                || phase == com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase.CLOSING_NIGHT;
    }

    /**
     * Queues the Onlooker cue, leaning when placed in a doorway, and starts
     * its presence watch.
     *
     * @return the cue id.
     */
    public static int show(ServerPlayer player, OnlookerPlacement.Spot spot, boolean reversed, int lifetimeSeconds) {
        // The pose is judged from the block holding the feet.
        Cue.OnlookerPose pose = inDoorway(player.serverLevel(), BlockPos.containing(spot.feet()))
                ? Cue.OnlookerPose.LEAN : Cue.OnlookerPose.IDLE;
        Cue cue = Cue.onlooker(spot.feet(), spot.yaw(), OnlookerForm.SILHOUETTE, pose, reversed,
                lifetimeSeconds);
        int id = CueSender.queue(player, cue);
        // The watch gets the tick lifetime with slack, and the last argument is true only for the
        // normal form.
        PresenceWatch.track(player, id, ID, spot.head(), lifetimeTicks(lifetimeSeconds, reversed),
                !reversed);
        return id;
    }

    /** Cue lifetime in ticks plus slack, longer for the reversed form. */
    static int lifetimeTicks(int lifetimeSeconds, boolean reversed) {
        // 45 seconds gives 900 + 60 = 960 ticks. Reversed, it gives 2760 ticks, 138 seconds.
        return lifetimeSeconds * 20 + 60 + (reversed ? 1800 : 0);
    }

    /** Whether any loaded horizontal neighbour of the feet, or the feet block itself, is a door. */
    static boolean inDoorway(ServerLevel level, BlockPos feet) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(dir);
            // Unloaded neighbours are skipped rather than read.
            if (level.isLoaded(side) && level.getBlockState(side).is(BlockTags.DOORS)) return true;
        }
        return level.getBlockState(feet).is(BlockTags.DOORS); // standing in the door itself
    }
}
