package com.miralia.somethingfeelsoffremasteredmod.core.director;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fixed signature beats tied to descent phases. A beat becomes due once its own phase is far enough along
 * ({@link #urgentAt}); a beat missed in an earlier phase may be carried into the next event phase.
 */
public final class SignatureBeats
{
    private SignatureBeats() {}

    /** Phase fraction from which a beat of the current phase is due. */
    public static final double URGENT_AT = 0.7;
    /** Phase fraction from which a beat is due when no later event phase exists. */
    public static final double FINAL_URGENT_AT = 0.1;
    public static final double MAJOR_SPACING_WHEN_DUE = 0.5;
    /** Phase fraction from which {@link #lastCall} holds. */
    public static final double LAST_CALL_AT = 0.9;
    public static final double LAST_CALL_SPACING = 0.25;

    public record Beat(String eventId, int phase, boolean perPhase)
    {
        /** Ledger key: per-phase beats are keyed by event and phase. */
        public String key()
        {
            // Per-phase keys match the "@phase" key written by recordDelivered.
            return perPhase ? eventId + "@" + phase : eventId;
        }
    }

    public record Due(Beat beat, boolean carried) {}

    private static final List<Beat> BEATS = List.of(new Beat[]{beat("footfall", 1), beat("wrong_slot", 1),
            beat("worn_ground", 1), beat("almost_name", 1), beat("onlooker", 2), beat("dolly_zoom", 2),
            beat("torch_out", 2), beat("door_ajar", 2), beat("editor", 2), beat("echo_mining", 2),
            beat("home_sounds", 2), beat("presence_foley", 2), beat("single_clap", 2), beat("chat_echo", 2),
            beat("fake_chat", 2), perPhase("rehearsal", 3), beat("spike_mark", 3), beat("hearth_painting", 3),
            beat("somnambulist", 3), beat("held_breath", 3), beat("knock", 3), beat("breath_behind", 3),
            beat("prompter_whisper", 3), beat("pet_stare", 3), beat("stillness", 3), beat("script_page", 3),
            beat("night_terror", 3), beat("window_title", 3), beat("tab_double", 3), beat("debug_plus_one", 3),
            beat("vanishing_chat", 3), beat("fake_toast", 3), perPhase("rehearsal", 4), beat("second_bed", 4),
            beat("stand_in", 4), beat("remnant", 4), beat("kettle", 4), beat("audience_murmur", 4),
            beat("pet_ignores", 4), beat("misremembering", 4), beat("absence", 4), beat("fake_disconnect", 4),
            beat("long_save", 4), beat("native_warning", 4), beat("clipboard_note", 4), beat("freeze", 4),
            beat("fake_crash", 6), beat("stage_bell", 6)});

    private static Beat beat(String id, int phase)
    {
        return new Beat(id, phase, false);
    }

    private static Beat perPhase(String id, int phase)
    {
        return new Beat(id, phase, true);
    }

    public static List<Beat> all()
    {
        return BEATS;
    }

    public static List<Beat> of(int phase)
    {
        return BEATS.stream().filter(b -> b.phase() == phase).toList();
    }

    /** Fraction through the current phase's window, measured from the phase's commit progress. */
    public static double phaseFraction(MinecraftServer server)
    {
        return phaseFraction(DescentManager.phase(server), DescentManager.progress(server), DescentManager.phaseCommitProgress(server));
    }

    /** The fraction from which a beat of {@code phaseId} is due. */
    public static double urgentAt(int phaseId)
    {
        // With no later event phase there is no carry, so the beat becomes due early.
        return nextEventPhase(phaseId) == -1 ? FINAL_URGENT_AT : URGENT_AT;
    }

    /** Whether this is the last phase in which {@code due} can still be delivered. */
    public static boolean lastChance(Due due)
    {
        // A carried beat cannot carry again, because carryAllowed only admits the next event phase
        // after its own. Per-phase beats are never carried, and with no later event phase there is
        // nowhere to carry to.
        return due.carried() || due.beat().perPhase() || nextEventPhase(due.beat().phase()) == -1;
    }

    /** Fraction through a phase's window. */
    public static double phaseFraction(DescentPhase phase, double progress)
    {
        // A committedAt of -1.0 leaves the start unchanged for any phase start at or above -1.
        return phaseFraction(phase, progress, -1.0);
    }

    /**
     * {@link #phaseFraction(DescentPhase, double)} with the window's start clamped to {@code committedAt}.
     */
    public static double phaseFraction(DescentPhase phase, double progress, double committedAt)
    {
        if (!phase.isScheduled()) return 0.0D;

        double start = Math.max(phase.start(), committedAt);
        // Worked numbers: start 0.2, next start 0.4, progress 0.35 gives 0.75. With committedAt
        // 0.3 it gives 0.5. The result is floored at 0 but not capped, so it can pass 1.
        double end = phase == DescentPhase.CLOSING_NIGHT ? 1.0D : phase.next().start();
        // A commit at or past the window's end would divide by zero or go negative, so the phase
        // counts as complete.
        if (end <= start) return 1.0D;
        return Math.max(0.0D, (progress - start) / (end - start));
    }

    /** The next phase after {@code phaseId} whose budget is not always hushed, or {@code -1} for none up to
     *  Understudy. */
    public static int nextEventPhase(int phaseId)
    {
        for (int q = phaseId + 1; q <= DescentPhase.UNDERSTUDY.id(); q++)
            if (!StageManager.budget(DescentPhase.byId(q)).alwaysHush()) return q;
        return -1;
    }

    public static boolean phaseBound(Due due)
    {
        return lastChance(due);
    }

    /** Ordering rank: per-phase beats first, then phase-bound beats (carried or own first, as asked), then
     *  the rest. */
    public static int rank(Due due, boolean ownFirst)
    {
        if (due.beat().perPhase()) return 0;
        if (!phaseBound(due)) return 3;
        // With ownFirst, own beats (carried false) rank 1 and carried ones rank 2. Without it the
        // two swap.
        return due.carried() != ownFirst ? 1 : 2;
    }

    /** True when {@code beat} may be carried into {@code phaseId}: it is the next event phase and the event
     *  is open and not SPECIAL there. */
    public static boolean carryAllowed(Beat beat, HorrorEvent ev, int phaseId)
    {
        return !beat.perPhase()
                && nextEventPhase(beat.phase()) == phaseId
                && ev.minPhase() <= phaseId
                && ev.phaseCurve(phaseId) > 0.0F
                && ev.tierIn(phaseId) != EventTier.SPECIAL;
    }

    /** Scopes the beat ledger to the current descent. */
    public static void scope(EventContext ctx)
    {
        ctx.director().scopeBeats(DescentManager.descentId(ctx.server()), ctx.now());
    }

    /** Record that the player has witnessed {@code eventId} in this descent. Writes both the plain and the
     *  per-phase keys. */
    public static void recordDelivered(EventContext ctx, String eventId)
    {
        // Scoped before writing, so the keys land in this descent's ledger.
        scope(ctx);
        PlayerDirectorState director = ctx.director();
        director.recordBeat(eventId);
        // The plain key serves ordinary beats and the "@phase" key serves per-phase beats, e.g.
        // "rehearsal@3".
        director.recordBeat(eventId + "@" + ctx.phaseId());
    }

    /**
     * Whether {@code beat} counts as delivered to this player in the current descent: its ledger key is
     * recorded, or (for non-per-phase beats) the event was last used since the ledger was scoped.
     */
    public static boolean delivered(PlayerDirectorState director, Beat beat)
    {
        if (director.hasBeat(beat.key())) return true;
        if (beat.perPhase()) return false;
        // Long.MIN_VALUE means the event was never used. A per-phase beat skips this test, because
        // one event time cannot tell its phases apart.
        long last = director.lastUse(beat.eventId());
        return last != Long.MIN_VALUE && last >= director.beatsSince();
    }

    /**
     * The beats due for this player right now, with carried beats ahead of the current phase's own.
     */
    public static List<Due> due(EventContext ctx)
    {
        // Nothing is due while the opener gate is closed.
        double fraction = phaseFraction(ctx.server());
        // A pending opener holds every beat until the phase is half through.
        if (!openerGateOpen(openerPending(ctx.player(), ctx.phaseId()), fraction)) return new ArrayList<>();

        List<Due> due = due(ctx.director(), ctx.phaseId(), fraction);
        // Relies on the pure overload returning a mutable list.
        due.removeIf(d -> !clearOfOpener(ctx.director(), d.beat().eventId(), ctx.phaseId(), ctx.now()));
        return due;
    }

    /**
     * The due-beat decision as a pure function of one player's state, phase and phase fraction.
     */
    public static List<Due> due(PlayerDirectorState director, int phaseId, double fraction)
    {
        List<Due> carried = new ArrayList<>();
        List<Due> own = new ArrayList<>();

        // Outside phases 1 to Understudy nothing is due, and the list returned is empty and
        // mutable.
        if (phaseId < 1 || phaseId > DescentPhase.UNDERSTUDY.id()) return own;

        for (Beat beat : BEATS)
        {
            if (beat.phase() == phaseId)
            {
                if (fraction >= urgentAt(phaseId) && !delivered(director, beat)) own.add(new Due(beat, false));
            }
            else if (beat.phase() < phaseId && !delivered(director, beat))
            {
                Optional<HorrorEvent> ev = EventRegistry.byId(beat.eventId());
                // Only a beat missed in an earlier phase, carried into the first non-hushed phase
                // after its own, and only if the event is open and not SPECIAL there.
                if (ev.isPresent() && carryAllowed(beat, ev.get(), phaseId)) carried.add(new Due(beat, true));
            }
        }

        // Carried beats go first so they are offered before the current phase's own.
        carried.addAll(own);
        return carried;
    }

    /** False when the last pick was already a guaranteed one. */
    public static boolean mayGuarantee(PlayerDirectorState director)
    {
        return !director.lastGuaranteed();
    }

    /** {@link #mayGuarantee(PlayerDirectorState)} within one tier. */
    public static boolean mayGuarantee(PlayerDirectorState director, EventTier tier)
    {
        return !director.lastGuaranteed(tier);
    }

    /**
     * The tier test, except that a MAJOR beat on its last chance may always be guaranteed.
     */
    public static boolean mayGuarantee(PlayerDirectorState director, EventTier tier, Due due)
    {
        // && binds tighter than ||. A MAJOR beat on its last chance may be guaranteed even right
        // after another guarantee, since otherwise it would be lost.
        return mayGuarantee(director, tier) || tier == EventTier.MAJOR && lastChance(due);
    }

    /**
     * Whether the phase is at its last call and a phase-bound MAJOR beat is still due.
     */
    public static boolean lastCallDue(EventContext ctx)
    {
        // Only from 0.9 of the phase; only phase-bound MAJOR beats count.
        if (!lastCall(phaseFraction(ctx.server()))) return false;

        for (Due due : due(ctx))
        {
            if (!phaseBound(due)) continue;
            Optional<HorrorEvent> ev = EventRegistry.byId(due.beat().eventId());
            if (ev.isPresent() && ev.get().tierIn(ctx.phaseId()) == EventTier.MAJOR) return true;
        }
        return false;
    }

    /**
     * True once {@code fraction} reaches {@link #LAST_CALL_AT}.
     */
    public static boolean lastCall(double fraction)
    {
        return fraction >= LAST_CALL_AT;
    }

    // === The opener gate ===

    /**
     * Per phase id, a test whether a player's opener is still pending.
     */
    private static final Map<Integer, Predicate<ServerPlayer>> OPENER_PENDING = new ConcurrentHashMap<>();

    public static void setOpenerPending(DescentPhase phase, Predicate<ServerPlayer> pending)
    {
        OPENER_PENDING.put(phase.id(), pending);
    }

    public static boolean openerPending(ServerPlayer player, int phaseId)
    {
        Predicate<ServerPlayer> pending = OPENER_PENDING.get(phaseId);
        if (pending == null) return false;

        // A missing or throwing predicate counts as not pending, so it can never hold beats back.
        try { return pending.test(player); }
        catch (RuntimeException ignored) { return false; }
    }

    /** Phase fraction from which beats return even while the opener is still pending. */
    public static final double OPENER_GIVE_UP_AT = 0.5;

    /** The opener gate: a pending opener holds all beats until {@link #OPENER_GIVE_UP_AT}. */
    public static boolean openerGateOpen(boolean pending, double fraction)
    {
        return !pending || fraction >= OPENER_GIVE_UP_AT;
    }

    /** The ledger key for a phase's opener. */
    public static String openerKey(int phaseId)
    {
        return "opener@" + phaseId;
    }

    /** Prefix of the one-shot flag set while a phase's opener is pending. */
    private static final String OPENER_WAITING = "beats.opener_waiting.";

    /**
     * Record this phase's opener state for the player: while the opener is pending, flag it as waiting and
     * record the opener once the give-up point is passed; once it is no longer pending, record the opener
     * when it just ended or was never recorded.
     */
    public static void noteOpener(EventContext ctx)
    {
        int phaseId = ctx.phaseId();
        PlayerDirectorState director = ctx.director();
        String key = openerKey(phaseId);
        String waiting = OPENER_WAITING + phaseId;

        if (openerPending(ctx.player(), phaseId))
        {
            director.markOneShot(waiting);
            // At the give-up fraction the opener is recorded even though it is still pending, so a
            // stuck opener still starts the quiet window.
            if (!director.hasBeat(key) && phaseFraction(ctx.server()) >= OPENER_GIVE_UP_AT)
            {
                director.recordBeat(key);
                director.recordSpecialUse(key, ctx.now());
            }
            return;
        }

        boolean ended = director.hasOneShot(waiting);
        if (ended) director.clearOneShot(waiting);

        // A just-ended opener is recorded again at ctx.now(), so the quiet window counts from its
        // end. An opener that was never pending is recorded once, on the first call.
        if (ended || !director.hasBeat(key))
        {
            director.recordBeat(key);
            director.recordSpecialUse(key, ctx.now());
        }
    }

    /**
     * Events that must wait out a quiet window after the phase's opener.
     */
    private static final Set<String> QUIET_AFTER_OPENER = Set.of("fake_crash");

    /**
     * May {@code eventId} fire now without breaking the quiet after the opener? Only events in
     * {@link #QUIET_AFTER_OPENER} that are beats of {@code phaseId} are held: they wait until the opener is
     * recorded and {@link #QUIET_AFTER_OPENER_TICKS} have passed since it.
     */
    public static boolean clearOfOpener(PlayerDirectorState director, String eventId, int phaseId, long now)
    {
        if (!QUIET_AFTER_OPENER.contains(eventId)) return true;

        String openerKey = openerKey(phaseId);
        // Reads as "any beat matches": only a quiet-listed event that is itself a beat of this
        // phase is held, so fake_crash waits only in phase 6.
        if (!BEATS.stream().noneMatch(b -> b.eventId().equals(eventId) && b.phase() == phaseId))
        {
            if (!director.hasBeat(openerKey)) return false;
            long raised = director.lastUse(openerKey);
            // An unknown or future timestamp does not hold the event back.
            return raised == Long.MIN_VALUE || raised > now || now - raised >= QUIET_AFTER_OPENER_TICKS;
        }
        return true;
    }

    /** Minimum ticks between the opener and a {@link #QUIET_AFTER_OPENER} event. */
    public static final long QUIET_AFTER_OPENER_TICKS = 6_000L;

    /**
     * Whether {@code ev} may fire now: events outside {@link #QUIET_AFTER_OPENER} always may, the others
     * need the opener gate open and the quiet window cleared.
     */
    public static boolean openerAllows(HorrorEvent ev, EventContext ctx)
    {
        if (!QUIET_AFTER_OPENER.contains(ev.id())) return true;
        // Same gate and quiet test as due(ctx), for events picked outside the beat list.
        return openerGateOpen(openerPending(ctx.player(), ctx.phaseId()), phaseFraction(ctx.server())) && clearOfOpener(ctx.director(), ev.id(), ctx.phaseId(), ctx.now());
    }

    /** True if any due beat is a MAJOR that may still be guaranteed. */
    public static boolean majorDue(EventContext ctx)
    {
        for (Due due : due(ctx))
        {
            Optional<HorrorEvent> ev = EventRegistry.byId(due.beat().eventId());
            // A MAJOR beat counts only if it may still be guaranteed, which covers the last-chance
            // exception.
            if (ev.isPresent() && ev.get().tierIn(ctx.phaseId()) == EventTier.MAJOR && mayGuarantee(ctx.director(), EventTier.MAJOR, due)) return true;
        }
        return false;
    }
}
