package com.miralia.somethingfeelsoffremasteredmod.core.descent;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Displayed-day timeline. Normally follows the overworld day time (plus a
 * stored day offset). If the real day does not change for
 * {@link #FROZEN_AFTER_ACTIVE_TICKS} active ticks, the clock switches to
 * synthetic time driven by active ticks until the real day changes again.
 * Displayed day indices never go backwards across such switches.
 */
public final class DayClock {

    public static final long DAY_TICKS = 24_000L;
    public static final long DUSK = 12_000L;
    public static final long NIGHT_START = 13_000L;
    public static final long NIGHT_END = 23_000L;
    /**
     * 36000 ticks is 30 minutes at 20 ticks per second, or 1.5 displayed days.
     */
    public static final long FROZEN_AFTER_ACTIVE_TICKS = 36_000L;

    private DayClock() {}

    private static final List<Consumer<ServerLevel>> DAWN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ServerLevel>> DUSK_LISTENERS = new CopyOnWriteArrayList<>();

    private static long dayIndex;
    private static long timeOfDay;
    private static boolean synthetic;
    private static boolean initialised;

    public static void onDawn(Consumer<ServerLevel> listener) { DAWN.add(listener); }
    public static void onDusk(Consumer<ServerLevel> listener) { DUSK_LISTENERS.add(listener); }

    /** Displayed-day index. */
    public static long dayIndex() { return dayIndex; }

    /** Displayed time of day in ticks (0 = dawn, DUSK = 12000). */
    public static long timeOfDay() { return timeOfDay; }

    /** Clock hour (0-23) of the displayed time; tick 0 is 06:00. */
    public static int hourOfDay() { return hourOf(timeOfDay); }

    /** Clock hour (0-23) for any time of day in ticks. */
    public static int hourOf(long timeOfDay) {
        // Shifted by 6000 so tick 0 is 06:00, e.g. 18000 gives (24000 mod 24000) / 1000 = hour 0.
        return (int) (Math.floorMod(timeOfDay + 6000L, DAY_TICKS) / 1000L);
    }

    public static boolean isNight() {
        return timeOfDay >= NIGHT_START && timeOfDay < NIGHT_END;
    }

    /** True while the displayed time is derived from active ticks instead of the overworld time. */
    public static boolean isSynthetic() { return synthetic; }

    /** Result of one state transition of {@link #step}. */
    public record Sample(DescentSavedData.DayClockState state, long dayIndex,
                         long timeOfDay, boolean synthetic, boolean switched) {}

    public static Sample step(DescentSavedData.DayClockState state, long dayTime, long activeTicks) {
        // floorDiv and floorMod keep the time in [0, 24000) even for a negative day time.
        long realDay = Math.floorDiv(dayTime, DAY_TICKS);
        long realTime = Math.floorMod(dayTime, DAY_TICKS);

        // No stored state yet: start from the current real day.
        if (state.lastRealDayIndex() < 0L) {
            state = new DescentSavedData.DayClockState(realDay, activeTicks, false, 0L, 0L);
        }

        // Exposed days never go backwards: when the real day changes, the
        // offset is raised so the new day comes after the last exposed one.
        boolean wasSynthetic = state.synthetic();
        // Uses the old real day so it is the day shown before this step.
        long exposedBefore = exposedDay(state, state.lastRealDayIndex(), activeTicks);
        if (realDay != state.lastRealDayIndex()) {
            // While synthetic, syntheticBaseDay holds the exposed day at the switch, not an
            // offset, so it restarts from 0 and is raised below.
            long offset = state.synthetic() ? 0L : state.syntheticBaseDay();
            // E.g. exposedBefore 10 and realDay 8 give offset 3, so the new day shows as 11.
            if (realDay + offset <= exposedBefore) offset = exposedBefore + 1L - realDay;
            state = new DescentSavedData.DayClockState(realDay, activeTicks, false, 0L, offset);
        } else if (!state.synthetic()
                && activeTicks - state.lastChangeActiveTick() >= FROZEN_AFTER_ACTIVE_TICKS) {
            // syntheticBaseDay now holds this exposed day. Base tick activeTicks - realTime keeps
            // time continuous: activeTicks 50000 and realTime 6000 give base 44000, time 6000,
            // same day.
            long exposed = realDay + state.syntheticBaseDay();
            state = new DescentSavedData.DayClockState(realDay,
                    state.lastChangeActiveTick(), true, activeTicks - realTime, exposed);
        }

        long day = exposedDay(state, realDay, activeTicks);
        long time = state.synthetic()
                ? Math.floorMod(activeTicks - state.syntheticBaseTick(), DAY_TICKS)
                : realTime;
        // switched is true for a change in either direction.
        return new Sample(state, day, time, state.synthetic(), wasSynthetic != state.synthetic());
    }

    /**
     * Samples the overworld time, stores the updated clock state and fires the
     * dawn and dusk listeners when the displayed day or time crosses them.
     */
    static void tick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        DescentSavedData data = DescentSavedData.get(server);
        Sample sample = step(data.dayClock(), overworld.getDayTime(), data.activeTicks());
        if (sample.switched()) {
            MiraLia.LOGGER.info(sample.synthetic()
                    ? "[SFO] The day has not changed for 30 active minutes: DayClock uses synthetic time"
                    : "[SFO] The real day changed again: DayClock uses the overworld time");
        }
        // Stored state is only replaced when it differs.
        if (!sample.state().equals(data.dayClock())) data.setDayClock(sample.state());

        long newDay = sample.dayIndex();
        long newTime = sample.timeOfDay();

        boolean wasInitialised = initialised;
        long oldDay = dayIndex;
        long oldTime = timeOfDay;
        dayIndex = newDay;
        timeOfDay = newTime;
        synthetic = sample.synthetic();
        initialised = true;
        // The first sample after start or reset only fills the cache.
        if (!wasInitialised) return;   // no boundary events on the first sample

        // Several days skipped in one step still fire dawn once.
        if (newDay > oldDay) {
            fire(DAWN, overworld, "dawn");
            // The jump may already be past dusk of the new day.
            if (newTime >= DUSK) fire(DUSK_LISTENERS, overworld, "dusk");
        } else if (oldTime < DUSK && newTime >= DUSK) {
            fire(DUSK_LISTENERS, overworld, "dusk");
        }
    }

    /**
     * syntheticBaseDay is an offset in real mode and the base exposed day in synthetic mode.
     */
    private static long exposedDay(DescentSavedData.DayClockState state, long realDay, long active) {
        if (state.synthetic()) {
            return state.syntheticBaseDay()
                    + Math.floorDiv(active - state.syntheticBaseTick(), DAY_TICKS);
        }
        return realDay + state.syntheticBaseDay();
    }

    /** Clear the cached clock so the next sample re-initialises without firing events. */
    static void reset() {
        initialised = false;
        dayIndex = 0L;
        timeOfDay = 0L;
        synthetic = false;
    }

    private static void fire(List<Consumer<ServerLevel>> listeners, ServerLevel overworld, String what) {
        for (Consumer<ServerLevel> listener : listeners) {
            try { listener.accept(overworld); } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] {} listener failed", what, e);
            }
        }
    }
}
