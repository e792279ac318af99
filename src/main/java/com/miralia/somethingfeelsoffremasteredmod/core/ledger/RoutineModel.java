package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * How predictable this player is.
 *
 * <p>Regularity is the peakedness of two histograms the ledger keeps:
 * haunt hours (65% of the signal) and sleep times (35%), each scaled by how
 * many samples back it. Values are cached per player and handed to
 * {@link DirectorHooks}.
 */
public final class RoutineModel {

    /** Samples worth full confidence in either signal. */
    private static final double FULL_CONFIDENCE_SAMPLES = 720;
    /**
     * Six counted sleeps give full confidence in the sleep signal.
     */
    private static final double FULL_CONFIDENCE_SLEEPS = 6;

    /** Hour concentration below the floor counts as 0, at the ceiling as 1. */
    private static final double CONCENTRATION_FLOOR = 0.30;
    private static final double CONCENTRATION_CEIL = 0.90;

    private static final double HAUNT_WEIGHT = 0.65;
    private static final double SLEEP_WEIGHT = 0.35;

    private RoutineModel() {}

    /**
     * Entries never expire on their own. cached() returns the stored value until refresh, forget
     * or clearAll replaces or drops it.
     */
    private static final Map<UUID, Double> CACHE = new ConcurrentHashMap<>();

    /** Install the provider. */
    public static void bootstrap() {
        DirectorHooks.setRegularity(RoutineModel::cached);
    }

    public static double cached(ServerPlayer player) {
        Double value = CACHE.get(player.getUUID());
        // A miss computes and stores the value.
        return value != null ? value : refresh(player);
    }

    public static double refresh(ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        double value = regularity(ledger);
        CACHE.put(player.getUUID(), value);
        return value;
    }

    /** The blend. Pure — no cache, no player. */
    public static double regularity(Ledger ledger) {
        // Both parts lie in [0, 1] and the weights sum to 1, so the blend also lies in [0, 1].
        return HAUNT_WEIGHT * hauntRegularity(ledger) + SLEEP_WEIGHT * sleepRegularity(ledger);
    }

    /**
     * Regularity from the haunt hour histograms: for each hour, the share of
     * samples taken by the busiest haunt, mapped between the concentration
     * floor and ceiling and scaled by total samples.
     */
    public static double hauntRegularity(Ledger ledger) {
        long total = 0, top = 0;
        for (int hour = 0; hour < 24; hour++) {
            int hourTotal = 0, hourTop = 0;
            for (Ledger.Haunt haunt : ledger.haunts()) {
                int n = haunt.hours()[hour];
                hourTotal += n;
                hourTop = Math.max(hourTop, n);
            }
            total += hourTotal;
            // The busiest haunt is chosen per hour, so different haunts can win different hours.
            top += hourTop;
        }
        // No haunts or no samples gives 0, which also avoids dividing by zero.
        if (total == 0) return 0;

        // Example: 600 of 1000 samples gives 0.6, scaled to (0.6 - 0.3) / 0.6 = 0.5. With full
        // confidence the result is 0.5. The same shape over 360 samples gives 0.25.
        double concentration = (double) top / total;
        double scaled = clamp01((concentration - CONCENTRATION_FLOOR)
                / (CONCENTRATION_CEIL - CONCENTRATION_FLOOR));

        return scaled * Math.min(1.0, total / FULL_CONFIDENCE_SAMPLES);
    }

    /** Share of sleeps within an hour of the usual bedtime, scaled by sleep count. */
    public static double sleepRegularity(Ledger ledger) {
        int[] times = ledger.habits().sleepTimes();
        int usual = Ledger.Habits.argMax(times);
        // A negative index means there is no usual hour.
        if (usual < 0) return 0;

        int total = 0, near = 0;
        for (int h = 0; h < 24; h++) {
            total += times[h];
            int gap = Math.abs(h - usual);
            // The gap wraps past midnight, so a usual hour of 23 also counts hours 22 and 0.
            if (Math.min(gap, 24 - gap) <= 1) near += times[h];
        }
        if (total == 0) return 0;
        // Example: 3 of 4 sleeps near the usual hour gives 0.75 * 4/6 = 0.5.
        return ((double) near / total) * Math.min(1.0, total / FULL_CONFIDENCE_SLEEPS);
    }

    private static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** Drop a player's cache entry. */
    public static void forget(UUID uuid) {
        CACHE.remove(uuid);
    }

    /** Drop every cached value. */
    public static void clearAll() {
        CACHE.clear();
    }
}
