/*
 * Shows the viewer an understudy that borrows the face of another player in the same level. The
 * event is perceived and personal. canRun checks both config switches, the dimension, any active
 * understudy and the phase, then requires friend to find someone. run searches again and starts
 * the borrowed face through UnderstudyManager only if a player is still found.
 */
package com.miralia.somethingfeelsoffremasteredmod.understudy;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * Shows the viewer an understudy wearing the face of another player in the
 * same level, the nearest one at a moderate distance.
 */
public final class BorrowedFaceEvent extends HorrorEvent {

    public static final String ID = "borrowed_face";

    /** Distance range in which another player counts as a friend to borrow. */
    public static final double MIN_FRIEND_DISTANCE = 16;
    public static final double MAX_FRIEND_DISTANCE = 96;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SELF; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 6; }
    @Override public int cooldownSeconds() { return 3_600; }
    @Override public float tensionDelta() { return 7; }

    /**
     * Returns true for every context.
     */
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        if (!ServerConfig.understudyEnabled() || !ServerConfig.multiplayerImpersonateOthers()) return false;
        if (ModDimensions.isWings(ctx.level())) return false;
        if (UnderstudyManager.isActive(ctx.player())) return false;
        // Unless forced, closing night and intermission are excluded, the same rule as the absence
        // event.
        if (!ctx.forced() && (ctx.phase() == DescentPhase.CLOSING_NIGHT
                || ctx.phase() == DescentPhase.INTERMISSION)) return false;
        return friend(ctx.player()).isPresent();
    }

    @Override
    public boolean run(EventContext ctx) {
        Optional<ServerPlayer> friend = friend(ctx.player());
        return friend.isPresent() && UnderstudyManager.startBorrowedFace(ctx.player(), friend.get());
    }

    /**
     * Scans the viewer's level for the nearest eligible player. Spectators, dead players, shielded
     * players and anyone in an active finale are skipped. Both distance bounds are inclusive. For
     * example, players at 10, 40 and 30 blocks give the one at 30. Because the comparison is
     * strict, a tie keeps the player met first.
     */
    static Optional<ServerPlayer> friend(ServerPlayer viewer) {
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer other : viewer.serverLevel().players()) {
            if (other == viewer || other.isSpectator() || !other.isAlive()) continue;
            if (ShieldManager.isShielded(other)) continue;
            if (DirectorHooks.finaleActive(other)) continue;
            // distanceTo measures the straight-line distance including height, so a player far
            // above or below can fall outside the band.
            double d = other.distanceTo(viewer);
            if (d < MIN_FRIEND_DISTANCE || d > MAX_FRIEND_DISTANCE) continue;
            if (d < bestDist) { best = other; bestDist = d; }
        }
        return Optional.ofNullable(best);
    }
}
