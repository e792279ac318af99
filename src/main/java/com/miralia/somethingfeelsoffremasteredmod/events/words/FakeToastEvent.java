package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaEventPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A fake system toast sent to the client, chosen from the templates that fit the player's current
 * state, including the Understudy one.
 */
public final class FakeToastEvent extends HorrorEvent {

    public static final String ID = "fake_toast";
    /** Shown-once latches are kept per template under this prefix. */
    static final String SHOWN_KEY_PREFIX = "words.fake_toast.";
    private static final String SOMNAMBULIST_ID = "somnambulist";
    private static final long MORNING_AFTER_TICKS = 24000L;

    @Override public String id()             { return ID; }
    @Override public EventFamily family()    { return EventFamily.WORDS; }
    @Override public EventKind kind()        { return EventKind.PERCEIVED; }
    @Override public EventTier tier()        { return EventTier.MINOR; }
    @Override public int minPhase()          { return 3; }
    @Override public int cooldownSeconds()   { return 5400; } // 90 minutes
    @Override public float tensionDelta()    { return 5f; }

    @Override
    public boolean canRun(EventContext ctx) {
        // disabled entirely when the fourth-wall config is off, forced or not
        return ServerConfig.fourthWallEnabled() && (ctx.forced() || ctx.safeState())
                && pick(ctx).isPresent();
    }

    @Override
    public boolean run(EventContext ctx) {
        Optional<MetaTemplates.Toast> toast = pick(ctx);
        if (toast.isEmpty()) return false;
        Optional<MetaEventPayload> payload = MetaEventPayload.create(MetaKind.FAKE_TOAST,
                toast.get().id(), ctx.random().nextInt(), 0, 0, List.of());
        // When the payload cannot be built, nothing is sent and the template is not latched as
        // shown.
        if (payload.isEmpty()) return false;
        PayloadSender.send(ctx.player(), payload.get());
        // The latch is set only after sending, so a failed run leaves the template counted as
        // unseen.
        ctx.director().markOneShot(SHOWN_KEY_PREFIX + toast.get().id());
        return true;
    }

    /** A fitting toast not yet shown, else a fitting one that may repeat (KNOWN never repeats).
     *  When forced and nothing is left, the first fitting toast. */
    static Optional<MetaTemplates.Toast> pick(EventContext ctx) {
        List<MetaTemplates.Toast> fitting = new ArrayList<>();
        int phase = ctx.phaseId();
        // KNOWN fits from phase 3, the event's minimum phase, so the fitting list is never empty
        // on a run.
        if (phase >= 3) fitting.add(MetaTemplates.Toast.KNOWN);
        if (sleptRecently(ctx)) fitting.add(MetaTemplates.Toast.SLEEPWALKER);
        if (ctx.director().understudyStage() != UnderstudyStage.NONE) {
            fitting.add(MetaTemplates.Toast.UNDERSTUDY);
        }
        // "Places, please!" only in the late afternoon and evening, 16 to 20 o'clock
        int hour = DayClock.hourOfDay();
        // Forcing skips the hour window but not the phase 6 gate.
        if (phase >= 6 && (ctx.forced() || (hour >= 16 && hour <= 20))) {
            fitting.add(MetaTemplates.Toast.PLACES_PLEASE);
        }
        List<MetaTemplates.Toast> unseen = new ArrayList<>();
        List<MetaTemplates.Toast> repeatable = new ArrayList<>();
        for (MetaTemplates.Toast t : fitting) {
            if (!ctx.director().hasOneShot(SHOWN_KEY_PREFIX + t.id())) unseen.add(t);
            else if (t != MetaTemplates.Toast.KNOWN) repeatable.add(t);
        }
        List<MetaTemplates.Toast> pool = !unseen.isEmpty() ? unseen : repeatable;
        if (pool.isEmpty()) {
            // A forced run falls back to the first fitting toast, which is KNOWN whenever phase is
            // 3 or more, even if KNOWN was already shown.
            return ctx.forced() && !fitting.isEmpty() ? Optional.of(fitting.get(0)) : Optional.empty();
        }
        return Optional.of(pool.get(ctx.random().nextInt(pool.size())));
    }

    /** True when the Somnambulist acted within the last day, or the player's latest sleep was
     *  today or yesterday and it is now between 6 and 11 o'clock. */
    private static boolean sleptRecently(EventContext ctx) {
        long somnambulist = ctx.director().lastUse(SOMNAMBULIST_ID);
        // Long.MIN_VALUE marks "never used"; testing for it first also avoids the overflow that
        // now - MIN_VALUE would cause.
        if (somnambulist != Long.MIN_VALUE
                && ctx.now() - somnambulist <= MORNING_AFTER_TICKS) return true;
        List<Ledger.SleepRecord> sleeps = ctx.ledger().recentSleeps();
        if (sleeps.isEmpty()) return false;
        // The last entry is taken as the latest sleep.
        long last = sleeps.get(sleeps.size() - 1).day();
        long today = DayClock.dayIndex();
        // The hour window is inclusive, from 6 to 11; for example, a sleep recorded on day 10
        // counts on day 11 at 9 o'clock.
        return (last == today || last == today - 1) && DayClock.hourOfDay() >= 6
                && DayClock.hourOfDay() <= 11;
    }
}
