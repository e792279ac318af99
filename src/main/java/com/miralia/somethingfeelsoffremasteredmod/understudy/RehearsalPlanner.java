package com.miralia.somethingfeelsoffremasteredmod.understudy;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Chooses what the understudy rehearses near a viewer.
 *
 * <p>Recorded tracks are preferred; if none has a long enough stretch inside the viewer's ring, a
 * short route through nearby marks is used instead.</p>
 *<ul>
 * <li><strong>Closest hour, then most recent day.</strong> Tracks are ordered by how near their
 *     start hour is to the current hour, then by newest start day.</li>
 *<li><strong>Replay only where recorded.</strong> Partial overlap gets trimmed to the longest
 *run inside the trigger ring.</li>
 *</ul>
 */
public final class RehearsalPlanner {

    public static final int MIN_POINTS = 20;
    public static final int SPAWN_TRIES = 5;

    private RehearsalPlanner() {
    }

    /** A usable directed rehearsal slice. */
    public record TrackPlan(List<Vec3> points, List<float[]> rotations, ResourceLocation heldItem, int startHour, long startDay) {
        public Vec3 start() {
            return points.get(0);
        }

        /** The same plan starting {@code skip} points later, always keeping at least two points. */
        public TrackPlan from(int skip) {
            // Clamping to size minus 2 always leaves two points for interpolation. For example,
            // with 25 points and skip 30, s becomes 23. A negative skip becomes 0.
            int s = Math.max(0, Math.min(points.size() - 2, skip));
            return new TrackPlan(points.subList(s, points.size()), rotations.subList(s, rotations.size()), heldItem,
                    startHour, startDay);
        }
    }

    /**
     * Find a directed rehearsal slice near a trigger.
     *
     * <p>Tracks are tried in order of hour distance, then newest first. The longest qualifying sub run
     * inside the viewer's ring is used; incidental leave-and-return overlap should not stitch two different loops together.</p>
     */
    public static Optional<TrackPlan> planTrack(
            List<Ledger.GhostTrack> tracks,
            ResourceKey<Level> dimension,
            Vec3 viewer,
            long today,
            int hourNow,
            boolean useFutureTracks,
            double radiusMin,
            double radiusMax
    ) {
        List<Ledger.GhostTrack> ordered = new ArrayList<>();
        for (Ledger.GhostTrack track : tracks) {
            if (!track.dimension().equals(dimension) || track.points().size() < MIN_POINTS) continue;
            // Tracks starting today or later are left out unless future tracks are allowed.
            if (!useFutureTracks && track.startDay() >= today) continue;
            ordered.add(track);
        }

        // Hour distance wraps around midnight, so a track from hour 23 ranks as close to hour 1.
        // Ties go to the newest start day.
        ordered.sort(Comparator
                .comparingInt((Ledger.GhostTrack a) -> hourDistance(a.startHour(), hourNow))
                .thenComparing(Comparator.comparingLong(Ledger.GhostTrack::startDay).reversed()));

        // Comparing squared distances avoids a square root per point. The ring is an annulus in
        // x/z only, so height never excludes a point.
        double min2 = radiusMin * radiusMin;
        double max2 = radiusMax * radiusMax;

        for (Ledger.GhostTrack track : ordered) {
            List<Ledger.TrackPoint> pts = track.points();
            int bestStart = -1;
            int bestLen = 0;
            int runStart = -1;

            // The loop runs one step past the end with inside false, so a run that reaches the
            // last point is still closed and measured.
            for (int i = 0; i <= pts.size(); i++) {
                boolean inside = false;
                if (i < pts.size()) {
                    Ledger.TrackPoint p = pts.get(i);
                    double dx = track.originX() + p.dx() - viewer.x;
                    double dz = track.originZ() + p.dz() - viewer.z;
                    double d2 = dx * dx + dz * dz;
                    inside = d2 >= min2 && d2 <= max2;
                }

                if (inside && runStart < 0) {
                    runStart = i;
                } else if (!inside && runStart >= 0) {
                    int len = i - runStart;
                    // Strictly greater keeps the earliest of equally long runs. Only one
                    // contiguous run is ever used, so separate visits are never joined.
                    if (len > bestLen) {
                        bestLen = len;
                        bestStart = runStart;
                    }
                    runStart = -1;
                }
            }

            // This track's longest run is too short. Fall through to the next-best track rather
            // than replaying fewer than MIN_POINTS.
            if (bestLen < MIN_POINTS) continue;

            List<Vec3> points = new ArrayList<>(bestLen);
            List<float[]> rotations = new ArrayList<>(bestLen);
            for (int i = bestStart; i < bestStart + bestLen; i++) {
                Ledger.TrackPoint p = pts.get(i);
                points.add(new Vec3(track.originX() + p.dx(), track.originY() + p.dy(), track.originZ() + p.dz()));
                rotations.add(new float[]{p.yaw(), p.pitch()});
            }
            return Optional.of(new TrackPlan(points, rotations, track.heldItem(), track.startHour(), track.startDay()));
        }
        return Optional.empty();
    }

    /** Fallback: a small marked-location route, starting at the first mark inside the ring. */
    public static List<Ledger.Mark> planMarks(
            List<Ledger.Mark> topMarks,
            ResourceKey<Level> dimension,
            Vec3 viewer,
            double radiusMin,
            double radiusMax,
            int maxStops
    ) {
        double min2 = radiusMin * radiusMin;
        double max2 = radiusMax * radiusMax;
        List<Ledger.Mark> candidates = new ArrayList<>();
        for (Ledger.Mark mark : topMarks) {
            GlobalPos pos = mark.pos();
            if (!pos.dimension().equals(dimension)) continue;
            // Adding 0.5 measures from the block's centre rather than its corner.
            double dx = pos.pos().getX() + 0.5 - viewer.x;
            double dz = pos.pos().getZ() + 0.5 - viewer.z;
            double d2 = dx * dx + dz * dz;
            if (d2 >= min2 && d2 <= max2) candidates.add(mark);
        }
        if (candidates.isEmpty()) return List.of();

        List<Ledger.Mark> route = new ArrayList<>();
        // The start is the first in-ring mark in the order of topMarks. Each later stop is the
        // nearest remaining candidate, chosen greedily.
        Ledger.Mark current = candidates.remove(0);
        route.add(current);
        while (route.size() < maxStops && !candidates.isEmpty()) {
            Ledger.Mark from = current;
            Ledger.Mark nearest = candidates.stream()
                    .min(Comparator.comparingDouble(m -> m.pos().pos().distSqr(from.pos().pos())))
                    .orElseThrow();
            // The route stops once the nearest remaining mark is more than 48 blocks away (distSqr
            // above 2304), even if stops are left.
            if (nearest.pos().pos().distSqr(from.pos().pos()) > 48.0 * 48.0) break;
            candidates.remove(nearest);
            route.add(nearest);
            current = nearest;
        }
        return route;
    }

    public static boolean anyMaterial(
            Ledger ledger,
            ResourceKey<Level> dimension,
            Vec3 viewer,
            long today,
            int hourNow,
            boolean useFutureTracks,
            double radiusMin,
            double radiusMax
    ) {
        // A plan for a track is tried first. For marks, one stop is enough to show that anything
        // is in the ring.
        return planTrack(ledger.tracks(), dimension, viewer, today, hourNow, useFutureTracks, radiusMin, radiusMax).isPresent()
                || !planMarks(ledger.routine().topMarks(16), dimension, viewer, radiusMin, radiusMax, 1).isEmpty();
    }

    public static int hourDistance(int a, int b) {
        // floorMod maps any hour into 0..23, so -1 is treated as 23. For hours 23 and 1, d is 22
        // and the result is min(22, 2) = 2.
        int d = Math.abs(Math.floorMod(a, 24) - Math.floorMod(b, 24));
        return Math.min(d, 24 - d);
    }
}
