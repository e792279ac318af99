package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.director.TensionModel;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Sight tier 4 — <b>a seated audience</b>. Up to three rows of
 * <b>silhouette onlookers</b> appear off to the side of or behind an
 * underground player.
 *
 * <p>Staging: {@link #seats} looks for a block of 7-15 seats in a dark spot
 * outside the player's view cone — every seat on floor found near the
 * player's height with air two and three blocks above it, and a clear line
 * from the player's eyes to the seat's head height, checked against one shared
 * budget of {@value #MAX_RAYCASTS} raycasts over up to 10 attempts.
 * Seated pose, for {@value #LIFETIME_SECONDS} seconds.
 */
public final class AudienceRowsEvent extends HorrorEvent {

    public static final String ID = "audience_rows";

    public static final int ROWS = 3;
    public static final int SEATS_PER_ROW = 5;
    /** Up to 15 seats; fewer than this and the event does not run. */
    public static final int MIN_SEATS = 7;
    /** Seat spacing (blocks, along the row). */
    public static final double SEAT_SPACING = 1.3;

    /** Row spacing (blocks, away from the player). */
    public static final double ROW_SPACING = 1.7;
    public static final int LIFETIME_SECONDS = 60;

    /** A seat closer than this angle to the player's view direction is rejected. */
    private static final double MIN_VIEW_ANGLE = 45.0;

    /** Terrain-raycast budget for one whole search. */
    private static final int MAX_RAYCASTS = 40;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SIGHT; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 90 * 60; }

    @Override public float tensionDelta() { return 10.0f; }
    @Override public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0f, Archetype.BURROWER);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        if (!player.isAlive() || player.isSleeping() || ModDimensions.isWings(player.level())) return false;
        if (PresenceWatch.count(player, ID) > 0) return false; // one audience at a time
        // Forcing skips only the underground and below-sea-level test. The alive, sleeping, wings
        // and one-audience checks above still apply.
        return ctx.forced() || (TensionModel.underground(player) && player.getY() < player.level().getSeaLevel());
    }

    @Override
    public boolean run(EventContext ctx) {
        RandomSource random = ctx.random();
        List<Vec3> seats = seats(ctx.player(), random);
        // Below MIN_SEATS (7) nothing is queued and the run reports failure.
        if (seats.size() < MIN_SEATS) return false;
        show(ctx.player(), seats, OnlookerEvent.reversal(ctx.phase()));
        return true;
    }

    /**
     * Queue one seated silhouette per seat, each facing the player, and track
     * each with {@link PresenceWatch} (lifetime {@value #LIFETIME_SECONDS} s).
     *
     * @return the number of seats shown
     */
    public static int show(ServerPlayer player, List<Vec3> seats, boolean reversal) {
        Vec3 eye = player.getEyePosition();
        for (Vec3 seat : seats) {
            float yaw = SightUtil.yawToward(seat, eye);
            int cueId = CueSender.queue(player, Cue.onlooker(seat, yaw, OnlookerForm.SILHOUETTE,
                    Cue.OnlookerPose.SEATED, reversal, LIFETIME_SECONDS));
            // The presence point is the seat plus 1.1, the same head height that seat() checked
            // for line of sight.
            PresenceWatch.track(player, cueId, ID, seat.add(0, 1.1, 0),
                    OnlookerEvent.lifetimeTicks(LIFETIME_SECONDS, reversal), !reversal);
        }
        return seats.size();
    }

    /**
     * Find a block of {@value #ROWS} rows of {@value #SEATS_PER_ROW} seats
     * 10-18 blocks away, in a direction 70-180 degrees off the player's
     * facing. A candidate is kept only if at least 3 front-row seats pass
     * {@link #seat}; the largest candidate wins, and 13 seats end the search.
     */
    public static List<Vec3> seats(ServerPlayer player, RandomSource random) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        Vec3 eye = player.getEyePosition();
        // A one-element array lets seat() take from a single raycast budget shared by every
        // attempt. Once the budget reaches zero the attempt loop stops.
        int[] raycasts = {MAX_RAYCASTS};
        List<Vec3> best = List.of();
        // Audience sits to the side of or behind the player.
        for (int attempt = 0; attempt < 10 && raycasts[0] > 0; attempt++) {
            float side = random.nextBoolean() ? 1.0f : -1.0f;
            // The offset is 70 to 180 degrees on a random side. For example, side -1 with
            // nextFloat 0.5 gives a yaw 125 degrees to the left of facing.
            float yaw = player.getYRot() + side * (70.0f + random.nextFloat() * 110.0f);
            Vec3 forward = SightUtil.horizontal(yaw);
            // This is forward turned 90 degrees in the horizontal plane, so lateral offsets run
            // along the row.
            Vec3 across = new Vec3(-forward.z, 0, forward.x);
            // The front row sits 10 to 18 blocks out. Rows 1 and 2 add 1.7 and 3.4 blocks.
            double distance = 10.0 + random.nextDouble() * 8.0;
            List<Vec3> seats = new ArrayList<>();

            int frontRow = 0;
            for (int row = 0; row < ROWS; row++) {
                for (int s = 0; s < SEATS_PER_ROW; s++) {
                    // Criscross: alternate the row column offset by half a seat.
                    double lateral = (s - (SEATS_PER_ROW - 1) / 2.0) * SEAT_SPACING
                            + (row % 2) * (SEAT_SPACING * 0.5);
                    Vec3 p = at.add(forward.scale(distance + row * ROW_SPACING)).add(across.scale(lateral));
                    Optional<Vec3> seat = seat(level, p, player, eye, raycasts);
                    if (seat.isPresent()) {
                        seats.add(seat.get());
                        if (row == 0) frontRow++;
                    }
                }
            }
            // At least 3 of the 5 front seats must pass. A strictly larger count is required, so
            // on a tie the earlier candidate stays.
            if (frontRow >= 3 && seats.size() > best.size()) {
                best = seats;
                // 13 of the 15 possible seats is enough to stop spending budget on further
                // attempts.
                if (best.size() >= 13) break;
            }
        }
        return best;
    }

    /** Validate one seat cell, consuming raycast budget for the line-of-sight check. */
    private static Optional<Vec3> seat(ServerLevel level, Vec3 p, ServerPlayer player, Vec3 eye,
                                       int[] raycasts) {
        // Floor is searched around the player's own block height, not the sample point's, with a
        // range argument of 3. The whole audience therefore sits near the player's level.
        Optional<BlockPos> floor = SightUtil.floorNear(level, Mth.floor(p.x), player.getBlockY(), Mth.floor(p.z), 3);
        if (floor.isEmpty()) return Optional.empty();
        BlockPos feet = floor.get();
        // Headroom: air two and three blocks above the floor.
        if (!SightUtil.free(level, feet.above(2)) || !SightUtil.free(level, feet.above(3))) {
            return Optional.empty();
        }
        // Dark only: a lit spot rejects the seat.
        if (level.getBrightness(LightLayer.BLOCK, feet) > 5 || level.getMaxLocalRawBrightness(feet) > 6) {
            return Optional.empty();
        }
        // The seat keeps the sample's fractional x and z but takes its height from the floor
        // block's y.
        Vec3 seat = new Vec3(p.x, feet.getY(), p.z);
        Vec3 head = seat.add(0, 1.1, 0);
        // The view-angle test runs before the budget check, so seats inside the view cone cost no
        // raycast.
        if (Sightlines.angleTo(player, head) < MIN_VIEW_ANGLE) return Optional.empty();
        if (raycasts[0] <= 0) return Optional.empty(); // budget spent → reject to stay finite
        raycasts[0]--;
        // The raycast is charged whether the line turns out clear or blocked.
        return Sightlines.clearLine(level, eye, head, player) ? Optional.of(seat) : Optional.empty();
    }
}
