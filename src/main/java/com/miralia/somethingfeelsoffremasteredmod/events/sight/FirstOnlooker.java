package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.FlinchTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.SignatureBeats;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The opener of {@link DescentPhase#OBSERVED}: the first onlooker.
 *
 * <p>When the phase opens, {@link #open} remembers the day under a
 * descent-qualified marker, and {@link SignatureBeats} reports the beat as
 * pending while that marker exists. A per-player scan ({@link #check}) then
 * waits for a night-time window with the player alive, awake, not spectating,
 * outside the wings dimension, not halted and with no other onlooker present,
 * and shows the onlooker on a ridge facing the player's hearth (or the player).
 * Two days after the opening, any spot will do. Once shown, or once the
 * descent has moved past the phase, the marker is dropped.
 */
public final class FirstOnlooker {

    /** Pending one-shot prefix; descent-qualified (see {@link #prefix}). */
    private static final String PENDING_PREFIX = "sight.first_onlooker.";

    public static final int LIFETIME_SECONDS = 60;

    private FirstOnlooker() {}

    /** Registers the opener, the pending check and the per-player scan. */
    static void bootstrap() {
        DescentManager.addOpener(DescentPhase.OBSERVED, FirstOnlooker::open);
        SignatureBeats.setOpenerPending(DescentPhase.OBSERVED, FirstOnlooker::pending);
        // Each player is scanned on a fixed period of 100 under the name "sight.first_onlooker".
        ServerScheduler.perPlayer(100, "sight.first_onlooker", FirstOnlooker::check);
    }

    private static String prefix(ServerPlayer player) {
        // The trailing dot stops one descent id's prefix from matching keys of a longer id that
        // begins with the same digits.
        return PENDING_PREFIX + DescentManager.descentId(player.server) + '.';
    }

    /**
     * Drop every older pending marker, then remember today's day number
     * under this descent's prefix (the two-day rule keys on it).
     */
    public static void open(ServerPlayer player, DescentPhase phase, boolean late) {
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        // Markers from every descent are removed, so at most one pending marker exists per player.
        director.oneShots().removeIf(k -> k.startsWith(PENDING_PREFIX));
        // The stored day index is what the two-day fallback in check() compares against.
        SightUtil.remember(director, prefix(player), DayClock.dayIndex());
    }

    /** True while the sighting waits to be shown. */
    public static boolean pending(ServerPlayer player) {
        return SightUtil.remembered(player.getData(ModAttachments.DIRECTOR), prefix(player)).isPresent();
    }

    private static void check(ServerPlayer player) {
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        String prefix = prefix(player);
        Optional<Long> openedDay = SightUtil.remembered(director, prefix);
        if (openedDay.isEmpty()) return;
        // Markers are kept while the current phase id is at or below OBSERVED. Only a later phase
        // drops them.
        if (DescentManager.phase(player.server).id() > DescentPhase.OBSERVED.id()) {
            // The descent moved past the phase: drop the pending marker unshown.
            director.oneShots().removeIf(k -> k.startsWith(PENDING_PREFIX));
            return;
        }
        // Only between time of day 12000 and 23000.
        long time = DayClock.timeOfDay();
        // The window is 12000 up to but not including 23000. Outside it the marker simply waits
        // for the next scan.
        if (time < 12000L || time >= 23000L) return;
        if (!player.isAlive() || player.isSpectator() || player.isSleeping()
                || ModDimensions.isWings(player.level()) || StageManager.isHalted(player)
                || PresenceWatch.count(player, "onlooker") > 0) return;

        // Two days after the opening, any spot will do.
        if (!show(player, openedDay.get() + 2 <= DayClock.dayIndex())) return;

        // Shown: the marker is spent.
        director.oneShots().removeIf(k -> k.startsWith(PENDING_PREFIX));
    }

    /**
     * Place the onlooker via {@link OnlookerPlacement#ridgeFacing}, facing the
     * hearth when it is in this dimension and within 160 blocks, else the
     * player; when {@code anywhere} is set and no ridge is found, fall back to
     * {@link OnlookerPlacement#find}. Then show it with
     * {@link OnlookerEvent#show(ServerPlayer, OnlookerPlacement.Spot, boolean, int)}
     * and record the use.
     *
     * @return {@code true} when the onlooker was shown; {@code false} leaves
     *         the marker pending.
     */
    static boolean show(ServerPlayer player, boolean anywhere) {
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player)
                .filter(h -> h.dimension() == player.level().dimension());
        // A hearth in another dimension: wait unless any spot is allowed.
        if (DirectorHooks.hearth(player).isPresent() && hearth.isEmpty() && !anywhere) return false;
        // Comparing squared distances avoids a square root: 160 * 160 is 25600.
        Optional<BlockPos> home = hearth.map(GlobalPos::pos)
                .filter(pos -> pos.distSqr(player.blockPosition()) <= 160.0 * 160.0);
        // The onlooker faces the centre of the hearth block when it is near, otherwise the
        // player's eyes.
        Vec3 faceToward = home.map(Vec3::atCenterOf).orElse(player.getEyePosition());
        // Small placement budget; an unplaced scan tries again later.
        int[] budget = {12};
        // The budget array is shared and decremented by the placement search, capping its work at
        // 12.
        Optional<OnlookerPlacement.Spot> spot = OnlookerPlacement.ridgeFacing(
                player, player.getRandom(), home, faceToward, budget);
        if (spot.isEmpty() && anywhere) {
            spot = OnlookerPlacement.find(EventContext.of(player, false));
        }
        // Returning false leaves the marker in place, so a later scan retries.
        if (spot.isEmpty()) return false;

        // Cues queued during show are tagged "onlooker". The finally block restores the previous
        // source even if show throws, and an empty previous source is put back as null.
        String previous = CueSender.source();
        CueSender.setSource("onlooker");
        try {
            OnlookerEvent.show(player, spot.get(), false, LIFETIME_SECONDS);
        } finally {
            CueSender.setSource(previous.isEmpty() ? null : previous);
        }
        // Book the use with the director and let the flinch tracker watch it.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        // The use is booked under "onlooker", the same id the presence check in check() counts,
        // with the ledger's active ticks as its time.
        director.recordUse("onlooker", ledger.activeTicks(), false, director.dominantArchetype().orElse(null));
        FlinchTracker.watch(player, "onlooker", EventFamily.SIGHT);
        MiraLia.LOGGER.debug("[SFO] {} first onlooker ({}, {} blocks)", player.getGameProfile().getName(),
                spot.get().kind(), Math.round(spot.get().feet().distanceTo(player.position())));
        return true;
    }
}
