package com.miralia.somethingfeelsoffremasteredmod.core.director;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.ActivityTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Per-player horror director. Once per evaluation tick it advances the player's tension and
 * moves through the {@link DirectorState} cycle HUSH → BUILD → PEAK → RELAX, delivering minor
 * events while building, a major event at the peak, and due signature beats when their slot
 * opens.
 */
@EventBusSubscriber(modid = "miralia")
public final class StageManager {

    private StageManager() {}

    /** Evaluation period in ticks. */
    public static final int EVALUATE_TICKS = 20;

    /**
     * One hour of ticks: 20 × 3600.
     */
    public static final long HOUR = 72_000L;

    /** How long a breathe request holds the director in HUSH. */
    public static final long BREATHE_TICKS = 12_000L;

    /** Tension at or below which RELAX ends and HUSH re-arms. */
    public static final float RELAX_EXIT = 20f;

    /** A peak this close and this recent blocks further majors near it. */
    public static final double PEAK_SEPARATION = 32.0;
    /**
     * 60 s at 20 ticks per second.
     */
    public static final long PEAK_SEPARATION_TICKS = 1_200L;

    /** Per-evaluation chance of an AFK event. */
    private static final float AFK_CHANCE = 1f / 120f;

    public static void bootstrap() {
        // Runs evaluate for each player every 20 ticks (1 s).
        ServerScheduler.perPlayer(EVALUATE_TICKS, "director.stage_manager", StageManager::evaluate);
        ArchetypeModel.bootstrap();
        FlinchTracker.bootstrap();
    }

    // ── budgets ──────────────────────────────────────────────────────────────

    /** Per-phase budget: minor events per hour, majors per hour and state knobs. */
    public record PhaseBudget(float minorMin, float minorMax, float majorPerHour,
                              int minGapSeconds, float hushMinutes, float peakThreshold,
                              boolean alwaysHush, boolean soundOnly) {
        /**
         * The midpoint of the range. Budget index 1 gives (2 + 3) / 2 = 2.5 minors per hour.
         */
        public float minorRate() {
            return (minorMin + minorMax) * 0.5f;
        }
    }

    /** Indexed by phase id. */
    private static final PhaseBudget[] BUDGETS = {
            new PhaseBudget(0f, 0f, 0f, 0, 0f, 0f, true, false),
            new PhaseBudget(2f, 3f, 0f, 180, 10f, 60f, false, false),
            new PhaseBudget(4f, 6f, 0.25f, 150, 8f, 57f, false, false),
            new PhaseBudget(6f, 8f, 0.5f, 120, 7f, 54f, false, false),
            new PhaseBudget(8f, 10f, 1f, 90, 6f, 50f, false, false),
            new PhaseBudget(0f, 0f, 0f, 0, 0f, 0f, true, false),
            new PhaseBudget(10f, 12f, 1.5f, 60, 4f, 45f, false, false),
            new PhaseBudget(1f, 2f, 0f, 240, 12f, 0f, false, true),
            new PhaseBudget(1f, 1f, 0f, 900, 30f, 0f, false, false),
    };

    // ── peaks ────────────────────────────────────────────────────────────────

    private record Peak(ResourceKey<Level> dimension, Vec3 pos, long tick) {}

    /**
     * Shared by all players. A peak near one player blocks majors for anyone within 32 blocks for
     * 60 s. It is pruned only inside peakNearby and on server stop.
     */
    private static final ArrayDeque<Peak> RECENT_PEAKS = new ArrayDeque<>();

    // ── watches ──────────────────────────────────────────────────────────────

    /** Due beats that could not run yet and wait for a fitting moment until {@code until}. */
    private record Watch(EventTier tier, Set<String> ids, long until, boolean curtain, boolean bound) {}

    /**
     * At most one watch per player. openWatch replaces any earlier one.
     */
    private static final Map<UUID, Watch> WATCHES = new HashMap<>();
    /** Per player: beat id → tick until which a missed beat may not open a new watch. */
    private static final Map<UUID, Map<String, Long>> WATCH_REST = new HashMap<>();
    /** Per player: next tick at which the below-threshold last-call check may run again. */
    private static final Map<UUID, Long> LAST_CALL_NEXT = new HashMap<>();

    // ── combat recency ───────────────────────────────────────────────────────

    /** Server tick of each player's most recent damage dealt/received. */
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();

    /** Ticks since the player last took or dealt damage (huge if never). */
    public static long ticksSinceCombat(ServerPlayer player) {
        Long last = LAST_COMBAT.get(player.getUUID());
        // Half of Long.MAX_VALUE so that adding a delay to it cannot overflow.
        return last == null ? Long.MAX_VALUE / 2 : player.server.getTickCount() - last;
    }

    private static void markCombat(ServerPlayer player) {
        LAST_COMBAT.put(player.getUUID(), (long) player.server.getTickCount());
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) markCombat(player);
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) markCombat(attacker);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) markCombat(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player maps are cleared on logout. RECENT_PEAKS is shared and is left alone.
        LAST_COMBAT.remove(event.getEntity().getUUID());
        WATCHES.remove(event.getEntity().getUUID());
        WATCH_REST.remove(event.getEntity().getUUID());
        LAST_CALL_NEXT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps would otherwise carry over into the next server started in the same
        // process.
        RECENT_PEAKS.clear();
        LAST_COMBAT.clear();
        WATCHES.clear();
        WATCH_REST.clear();
        LAST_CALL_NEXT.clear();
    }

    /** Budget of the given phase; ids outside the table are clamped to its ends. */
    public static PhaseBudget budget(DescentPhase phase) {
        // An out-of-range phase id uses the first or last row, never an array index error.
        return BUDGETS[Math.max(0, Math.min(BUDGETS.length - 1, phase.id()))];
    }

    // ── the global preset ────────────────────────────────────────────────────

    /** Total hours at which {@link #presetScale} reads exactly 1. */
    public static final double REFERENCE_HOURS = 75.0;
    /** Upper bound of {@link #presetScale}. */
    public static final double MAX_PRESET_SCALE = 3.0;

    /**
     * Pacing multiplier for event rates: {@code sqrt(REFERENCE_HOURS / totalHours)}, clamped to
     * [1, {@link #MAX_PRESET_SCALE}], so shorter arcs run denser.
     */
    public static double presetScale(double totalHours) {
        // totalHours 75 gives 1, 25 gives about 1.73, and anything at or below about 8.3 hits the
        // cap of 3. Longer arcs clamp to 1. Hours below 1 count as 1.
        return Math.max(1.0, Math.min(MAX_PRESET_SCALE, Math.sqrt(REFERENCE_HOURS / Math.max(1.0, totalHours))));
    }

    /** Convenience over {@link #presetScale(double)} for a live server. */
    public static double presetScale(MinecraftServer server) {
        return presetScale(DescentManager.totalHours(server));
    }

    // ── evaluation ───────────────────────────────────────────────────────────

    /**
     * True while {@code player} is off the director's clock: director disabled, paused, dead,
     * a spectator, shielded, or inside an active finale.
     */
    public static boolean isHalted(ServerPlayer player) {
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        return !ServerConfig.directorEnabled()
                || director.paused()
                || !player.isAlive()
                || player.isSpectator()
                || ShieldManager.isShielded(player)
                || DirectorHooks.finaleActive(player);
    }

    private static void evaluate(ServerPlayer player) {
        if (isHalted(player) || !EventRegistry.isBootstrapped()) return;

        EventContext ctx = EventContext.of(player, false);
        PlayerDirectorState director = ctx.director();
        long now = ctx.now();
        DescentPhase phase = ctx.phase();
        PhaseBudget budget = budget(phase);
        // These run on every evaluation that is not halted, including inactive ones before the AFK
        // branch.
        SignatureBeats.scope(ctx);
        SignatureBeats.noteOpener(ctx);

        // Inactive players only get the occasional AFK event.
        if (!ActivityTracker.isActive(player)) {
            // Inactive players skip tension updates, specials and the state machine.
            evaluateAfk(ctx);
            return;
        }

        if (director.state() == DirectorState.RELAX) {
            TensionModel.relaxSecond(player, director);
        } else if (director.state() == DirectorState.HUSH) {
            // HUSH lets tension fall but never rise.
            director.addTension(Math.min(0f, TensionModel.secondDelta(player, phase)));
        } else {
            TensionModel.tickSecond(player, director, phase);
        }
        // Specials are tried on every active second, even while the director is held in HUSH.
        evaluateSpecials(ctx);

        // Always-hush phases, False Dawn and an active breathe keep the director in HUSH.
        boolean hold = budget.alwaysHush()
                || DescentManager.isFalseDawn(player.server)
                || director.breatheUntil() > now;
        // Watches only survive an unbroken BUILD. Any hold or other state drops them, so holdWatch
        // never resumes a watch from an earlier arc.
        if (hold || director.state() != DirectorState.BUILD) WATCHES.remove(player.getUUID());
        if (hold) {
            // Only re-set HUSH when not already in it or its deadline has passed. The target
            // max(now, breatheUntil) keeps HUSH at least until the breathe ends, and otherwise
            // lets HUSH end as soon as the hold lifts.
            if (director.state() != DirectorState.HUSH || director.stateUntil() < now) {
                director.setState(DirectorState.HUSH, Math.max(now, director.breatheUntil()));
            }
            return;
        }

        switch (director.state()) {
            case HUSH -> {
                if (now >= director.stateUntil()) {
                    // A stateUntil of 0 means no deadline. The curtain is tried on the same
                    // evaluation that enters BUILD.
                    director.setState(DirectorState.BUILD, 0L);
                    curtain(ctx, budget);
                }
            }
            case BUILD -> {
                // An open watch takes the whole evaluation before any threshold check.
                if (holdWatch(ctx, budget)) return;
                if (budget.peakThreshold() > 0f && director.tension() >= budget.peakThreshold()) {
                    MajorSlot slot = majorSlot(ctx, budget);
                    SlotResult peak = slot == MajorSlot.NONE ? SlotResult.NOTHING : tryPeak(ctx, slot, true);
                    // A held slot keeps BUILD so the watch can run. Only a plain miss unwinds.
                    if (peak.event() == null && !peak.held()) {
                        // No peak was possible: unwind the arc.
                        director.setState(DirectorState.RELAX, 0L);
                    }
                } else if (!lastCallBelowThreshold(ctx, budget)) {
                    maybeMinor(ctx, budget);
                }
            }
            case PEAK -> {
                if (now >= director.stateUntil()) director.setState(DirectorState.RELAX, 0L);
            }
            case RELAX -> {
                if (director.tension() <= RELAX_EXIT) {
                    director.setState(DirectorState.HUSH, now + hushTicks(ctx, budget));
                }
            }
        }
    }

    /** Randomised 80–120 % of the phase's hush minutes, in ticks. */
    private static long hushTicks(EventContext ctx, PhaseBudget budget) {
        // factor lies in [0.8, 1.2). With 10 hush minutes this is 9600 to 14400 ticks (1200 ticks
        // per minute).
        float factor = 0.8f + ctx.random().nextFloat() * 0.4f;
        return (long) (budget.hushMinutes() * 1_200f * factor);
    }

    private static boolean minGapPassed(EventContext ctx, PhaseBudget budget) {
        long last = ctx.director().lastEventTick();
        // A lastEventTick of 0 or less means no event yet. A 180 s gap is 3600 ticks.
        return last <= 0L || ctx.now() - last >= (long) budget.minGapSeconds() * 20L;
    }

    // ── idle-event scheduling ────────────────────────────────────────────────

    /** Per-second roll for a minor event, scaled by preset, intensity and tension. */
    private static void maybeMinor(EventContext ctx, PhaseBudget budget) {
        if (budget.minorRate() <= 0f || !minGapPassed(ctx, budget)) return;
        // Per-second chance. With minorRate 2.5, scale 1, intensity 1 and tension 0 it is 2.5 /
        // 3600 ≈ 0.0007, about 2.5 minors per hour. Tension 100 doubles it.
        double chance = budget.minorRate() * presetScale(ctx.server()) / 3600.0 * ctx.intensity()
                * (1.0 + ctx.director().tension() / 100.0);
        if (ctx.random().nextDouble() < chance) {
            fillSlot(ctx, EventTier.MINOR, budget, MajorSlot.ANY, true);
        }
    }

    private enum MajorSlot {
        /** No major may fire now. */
        NONE,
        /** Full spacing has passed: due beats first, then a random major. */
        ANY,
        /** Half spacing has passed and a major beat is due: beats only. */
        BEATS_ONLY,
        /** Quarter spacing has passed and a last call is due: phase-bound beats only. */
        LAST_CALL
    }

    /** Whether a major slot is open and how permissive it is. */
    private static MajorSlot majorSlot(EventContext ctx, PhaseBudget budget) {
        if (budget.majorPerHour() <= 0f || !minGapPassed(ctx, budget)) return MajorSlot.NONE;
        if (peakNearby(ctx.player())) return MajorSlot.NONE;
        long lastMajor = ctx.director().lastMajorTick();
        // Ticks between majors. With 0.25 majors per hour, scale 1 and intensity 1, this is 72000
        // / 0.25 = 288000 ticks (4 h). Intensity is floored at 0.25, so at most four times longer.
        double spacing = (double) HOUR / (budget.majorPerHour() * presetScale(ctx.server())
                * Math.max(0.25, ctx.intensity()));
        // Checked from most to least permissive: full spacing, then half spacing if a major beat
        // is due, then a quarter if a last call is due.
        if (lastMajor <= 0L || ctx.now() - lastMajor >= spacing) return MajorSlot.ANY;
        if (ctx.now() - lastMajor >= spacing * SignatureBeats.MAJOR_SPACING_WHEN_DUE && SignatureBeats.majorDue(ctx)) return MajorSlot.BEATS_ONLY;
        if (ctx.now() - lastMajor >= spacing * SignatureBeats.LAST_CALL_SPACING && SignatureBeats.lastCallDue(ctx)) return MajorSlot.LAST_CALL;
        return MajorSlot.NONE;
    }

    /** Fill a major slot and, if an event was delivered, enter PEAK. */
    private static SlotResult tryPeak(EventContext ctx, MajorSlot slot, boolean mayHold) {
        SlotResult result = fillSlot(ctx, EventTier.MAJOR, budget(ctx.phase()), slot, mayHold);
        if (result.event() != null) startPeak(ctx, result.event());
        return result;
    }

    /** Public retry interval of the below-threshold last-call check. */
    public static final long LAST_CALL_RETRY_TICKS = 100L;

    /**
     * Tries a due last call while tension is still below the peak threshold, at most once per
     * {@link #LAST_CALL_RETRY_TICKS}. True if one was delivered.
     */
    private static boolean lastCallBelowThreshold(EventContext ctx, PhaseBudget budget) {
        if (budget.majorPerHour() <= 0f) return false;
        UUID uuid = ctx.player().getUUID();
        Long next = LAST_CALL_NEXT.get(uuid);
        long now = ctx.now();
        // A stored tick can lie more than one interval ahead only if now moved backwards, so such
        // a value is ignored and the wait never exceeds LAST_CALL_RETRY_TICKS.
        if (next != null && now < next && next - now <= LAST_CALL_RETRY_TICKS) return false;
        // The retry time is stored before trying, so a failed attempt also waits 100 ticks (5 s).
        LAST_CALL_NEXT.put(uuid, now + LAST_CALL_RETRY_TICKS);
        if (SignatureBeats.lastCallDue(ctx) && majorSlot(ctx, budget) != MajorSlot.NONE) {
            // mayHold false: only phase-bound beats are tried, and a miss opens no watch.
            return tryPeak(ctx, MajorSlot.LAST_CALL, false).event() != null;
        }
        return false;
    }

    private static void startPeak(EventContext ctx, HorrorEvent event) {
        // PEAK lasts at least 5 s. A 3 s event still holds PEAK for 100 ticks.
        ctx.director().setState(DirectorState.PEAK, ctx.now() + Math.max(5, event.durationSeconds()) * 20L);
        // Peaks use the server tick, matching peakNearby, because RECENT_PEAKS is shared by all
        // players.
        RECENT_PEAKS.addLast(new Peak(ctx.level().dimension(), ctx.player().position(), ctx.server().getTickCount()));
    }

    /** Fraction of major spacing after which a final-phase curtain beat may fire. */
    public static final double CURTAIN_SPACING = 0.25;

    /** On entering BUILD in the final phase, try the phase's own due major beats first. */
    private static void curtain(EventContext ctx, PhaseBudget budget) {
        Set<String> own = finalPhaseMajors(ctx);
        // Only the final phase has a curtain. Either an empty set or a closed slot skips it.
        if (own.isEmpty() || !curtainSlot(ctx, budget)) return;
        Set<String> missed = new LinkedHashSet<>();
        HorrorEvent event = pickGuaranteed(ctx, EventTier.MAJOR, budget, own, missed, Group.ALL);
        if (event != null) {
            startPeak(ctx, event);
        } else if (!missed.isEmpty()) {
            logMissed(ctx, EventTier.MAJOR, missed);
            openWatch(ctx, EventTier.MAJOR, missed, true, false);
        }
    }

    /** Ids of uncarried due beats that are majors in the current phase, if it is the final one. */
    private static Set<String> finalPhaseMajors(EventContext ctx) {
        Set<String> ids = new LinkedHashSet<>();
        // -1 from nextEventPhase marks the final phase.
        if (SignatureBeats.nextEventPhase(ctx.phaseId()) != -1) return ids;
        for (SignatureBeats.Due due : SignatureBeats.due(ctx)) {
            if (!due.carried() && EventRegistry.byId(due.beat().eventId())
                    .filter(e -> e.tierIn(ctx.phaseId()) == EventTier.MAJOR).isPresent()) {
                ids.add(due.beat().eventId());
            }
        }
        return ids;
    }

    private static boolean curtainSlot(EventContext ctx, PhaseBudget budget) {
        if (budget.majorPerHour() <= 0f || !minGapPassed(ctx, budget)) return false;
        if (peakNearby(ctx.player())) return false;
        long lastMajor = ctx.director().lastMajorTick();
        double spacing = (double) HOUR / (budget.majorPerHour() * presetScale(ctx.server())
                * Math.max(0.25, ctx.intensity()));
        // The curtain needs only a quarter of the normal major spacing.
        return lastMajor <= 0L || ctx.now() - lastMajor >= spacing * CURTAIN_SPACING;
    }

    /** True if a recent peak happened close to the player; expired peaks are dropped. */
    private static boolean peakNearby(ServerPlayer player) {
        long now = player.server.getTickCount();
        Iterator<Peak> it = RECENT_PEAKS.iterator();
        while (it.hasNext()) {
            Peak peak = it.next();
            // Expired peaks are dropped as they are scanned. No other pruning happens during play.
            if (now - peak.tick() > PEAK_SEPARATION_TICKS) {
                it.remove();
                continue;
            }
            // Squared distance against 32² = 1024 avoids a square root.
            if (peak.dimension() == player.level().dimension()
                    && peak.pos().distanceToSqr(player.position()) <= PEAK_SEPARATION * PEAK_SEPARATION) {
                return true;
            }
        }
        return false;
    }

    private static void evaluateSpecials(EventContext ctx) {
        for (HorrorEvent event : EventRegistry.all()) {
            if (event.tierIn(ctx.phaseId()) == EventTier.SPECIAL && eligible(event, ctx, false)
                    && safeCanRun(event, ctx)) {
                deliver(event, ctx);
            }
        }
    }

    private static void evaluateAfk(EventContext ctx) {
        // 1/120 per evaluation is about one attempt per 120 s of inactivity. The first fitting
        // event in registry order is delivered, with no weighting.
        if (ctx.random().nextFloat() >= AFK_CHANCE || afkHeld(ctx)) return;
        for (HorrorEvent event : EventRegistry.all()) {
            if (afkMayPick(event, ctx) && safeCanRun(event, ctx)) {
                deliver(event, ctx);
                return;
            }
        }
    }

    public static boolean afkHeld(EventContext ctx) {
        return budget(ctx.phase()).alwaysHush() || DescentManager.isFalseDawn(ctx.server())
                || ctx.director().breatheUntil() > ctx.now();
    }

    public static boolean afkMayPick(HorrorEvent event, EventContext ctx) {
        // The same tier, family, opener, phase and cooldown gates as a normal slot apply to AFK
        // picks.
        return event.whileAfk() && slotFits(event, ctx, event.tierIn(ctx.phaseId()), budget(ctx.phase()))
                && weight(event, ctx) > 0f;
    }

    /**
     * Fill one slot: phase-bound due beats first, then carryable due beats, then (for
     * {@link MajorSlot#ANY}) a random event. Due beats that cannot run may open a watch, in
     * which case the slot is held.
     */
    private static SlotResult fillSlot(EventContext ctx, EventTier tier, PhaseBudget budget,
                                       MajorSlot slot, boolean mayHold) {
        // Bound beats are tried first even without a hold.
        Set<String> missed = new LinkedHashSet<>();
        HorrorEvent bound = pickGuaranteed(ctx, tier, budget, null, missed, Group.BOUND);
        if (bound != null) return new SlotResult(bound, false);
        // Without a hold, missed bound beats open no watch and nothing else is tried. Last calls
        // rely on this.
        if (!mayHold) return SlotResult.NOTHING;
        // For minors, missed bound beats stay in missed and join the carryable misses below.
        if (tier == EventTier.MAJOR && !missed.isEmpty()) {
            logMissed(ctx, tier, missed);
            if (openWatch(ctx, tier, missed, false, true)) return SlotResult.HELD;
            // Clear the set so the carryable pass collects only its own misses.
            missed.clear();
        }
        // A last-call slot is for phase-bound beats only.
        if (slot == MajorSlot.LAST_CALL) return SlotResult.NOTHING;
        HorrorEvent carryable = pickGuaranteed(ctx, tier, budget, null, missed, Group.CARRYABLE);
        if (carryable != null) return new SlotResult(carryable, false);
        if (!missed.isEmpty()) {
            logMissed(ctx, tier, missed);
            if (openWatch(ctx, tier, missed, false, false)) return SlotResult.HELD;
        }
        // A random event may only fill a full ANY slot. Minor rolls always pass ANY.
        if (slot != MajorSlot.ANY) return SlotResult.NOTHING;
        HorrorEvent pick = pickRandom(ctx, tier, budget);
        return pick == null ? SlotResult.NOTHING : new SlotResult(pick, false);
    }

    private static void logMissed(EventContext ctx, EventTier tier, Set<String> missed) {
        MiraLia.LOGGER.debug("[SFO] {} due beats cannot run now ({} slot): {}",
                ctx.player().getGameProfile().getName(), tier, missed);
    }

    @Nullable
    private static HorrorEvent pickRandom(EventContext ctx, EventTier tier, PhaseBudget budget) {
        List<HorrorEvent> candidates = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        for (HorrorEvent event : EventRegistry.all()) {
            if (!slotFits(event, ctx, tier, budget)) continue;
            float w = weight(event, ctx);
            if (w > 0f) { candidates.add(event); weights.add(w); }
        }
        // Random picks give up after 6 failed draws.
        return runWeighted(ctx, candidates, weights, 6, false, null);
    }

    /** One slot's verdict: a delivered event, or a hold. */
    private record SlotResult(@Nullable HorrorEvent event, boolean held) {
        static final SlotResult NOTHING = new SlotResult(null, false);
        static final SlotResult HELD = new SlotResult(null, true);
    }

    @Nullable
    public static HorrorEvent pickGuaranteed(EventContext ctx, EventTier tier, PhaseBudget budget) {
        return pickGuaranteed(ctx, tier, budget, null, null, Group.ALL);
    }

    /** Groups due beats by {@link SignatureBeats#rank}, ranks 0 to 3 in order. */
    public static List<List<SignatureBeats.Due>> guaranteeOrder(EventContext ctx, EventTier tier,
                                                                List<SignatureBeats.Due> due) {
        // Majors in the final phase rank the phase's own beats first.
        boolean ownFirst = tier == EventTier.MAJOR && SignatureBeats.nextEventPhase(ctx.phaseId()) == -1;
        List<List<SignatureBeats.Due>> ranks = new ArrayList<>();
        for (int rank = 0; rank <= 3; rank++) {
            List<SignatureBeats.Due> group = new ArrayList<>();
            for (SignatureBeats.Due d : due) {
                if (SignatureBeats.rank(d, ownFirst) == rank) group.add(d);
            }
            ranks.add(group);
        }
        return ranks;
    }

    /** Which due beats a slot may draw. */
    private enum Group {
        /** Every due beat. */
        ALL,
        /** Phase-bound beats only. */
        BOUND,
        /** Beats that are not phase-bound. */
        CARRYABLE
    }

    /**
     * Delivers one due beat, trying ranks in order. Beats that were drawn but could not run are
     * added to {@code missed} when given.
     */
    @Nullable
    private static HorrorEvent pickGuaranteed(EventContext ctx, EventTier tier, PhaseBudget budget,
                                              @Nullable Set<String> only, @Nullable Set<String> missed,
                                              Group group) {
        for (List<SignatureBeats.Due> rank : guaranteeOrder(ctx, tier, SignatureBeats.due(ctx))) {
            List<HorrorEvent> candidates = new ArrayList<>();
            List<Float> weights = new ArrayList<>();
            boolean carried = false;
            for (SignatureBeats.Due d : rank) {
                boolean bound = SignatureBeats.phaseBound(d);
                if (group == Group.BOUND && !bound) continue;
                if (group == Group.CARRYABLE && bound) continue;
                if (!SignatureBeats.mayGuarantee(ctx.director(), tier, d)) continue;
                if (only != null && !only.contains(d.beat().eventId())) continue;
                carried |= d.carried();
                HorrorEvent event = EventRegistry.byId(d.beat().eventId()).orElse(null);
                // Unregistered ids and beats sharing an event are skipped.
                if (event == null || candidates.contains(event)) continue;
                if (!slotFits(event, ctx, tier, budget)) continue;
                float w = weight(event, ctx);
                if (w > 0f) { candidates.add(event); weights.add(w); }
            }
            // A guaranteed pick may try every candidate in the rank once.
            HorrorEvent delivered = runWeighted(ctx, candidates, weights, candidates.size(), true, missed);
            if (delivered != null) {
                MiraLia.LOGGER.debug("[SFO] {} signature beat {} ({})",
                        ctx.player().getGameProfile().getName(), delivered.id(),
                        carried ? "carried" : "due");
                return delivered;
            }
        }
        return null;
    }

    /** Tier, family gate, opener rule and eligibility for one slot. */
    private static boolean slotFits(HorrorEvent event, EventContext ctx, EventTier tier,
                                    PhaseBudget budget) {
        if (event.tierIn(ctx.phaseId()) != tier) return false;
        if (budget.soundOnly() && event.family() != EventFamily.SOUND) return false;
        if (!SignatureBeats.openerAllows(event, ctx)) return false;
        return eligible(event, ctx, false);
    }

    /** Weighted pick that never re-tries an event once it has been drawn. */
    @Nullable
    private static HorrorEvent runWeighted(EventContext ctx, List<HorrorEvent> candidates,
                                           List<Float> weights, int maxTries, boolean guaranteed,
                                           @Nullable Set<String> missed) {
        // Each draw removes the drawn event from the caller's lists, so an event is tried at most
        // once per slot. With weights [1, 3], total 4 and roll 2.5, the roll passes 1, leaves 1.5,
        // and picks index 1.
        for (int attempt = 0; attempt < maxTries && !candidates.isEmpty(); attempt++) {
            float total = 0f;
            for (float w : weights) total += w;
            float roll = ctx.random().nextFloat() * total;
            int index = 0;
            // Stopping at the last index keeps float rounding from running past the end.
            while (index < weights.size() - 1 && roll >= weights.get(index)) {
                roll -= weights.get(index);
                index++;
            }
            HorrorEvent event = candidates.remove(index);
            weights.remove(index);
            // An event counts once it runs, even if its delivery finishes later.
            if (safeCanRun(event, ctx) && deliver(event, ctx, guaranteed)) return event;
            if (missed != null) missed.add(event.id());
        }
        return null;
    }

    /** How long a watch waits for its beats. */
    public static final long WATCH_TICKS = 1_200L;

    /** How long a beat whose watch expired may not open a new watch. */
    public static final long WATCH_REST_TICKS = 12_000L;

    /** Opens a watch over the missed beats that are not resting. False if none remain. */
    private static boolean openWatch(EventContext ctx, EventTier tier, Set<String> missed, boolean curtain,
                                     boolean bound) {
        Map<String, Long> rest = WATCH_REST.computeIfAbsent(ctx.player().getUUID(), k -> new HashMap<>());
        long now = ctx.now();
        Set<String> ids = new LinkedHashSet<>();
        for (String id : missed) {
            Long until = rest.get(id);
            // Same staleness guard as the last-call timer: a rest more than WATCH_REST_TICKS ahead
            // is ignored. Rest-exempt watches never skip a beat here.
            if (!restExempt(tier, curtain, bound) && until != null && now < until && until - now <= WATCH_REST_TICKS) {
                continue;
            }
            ids.add(id);
        }
        if (ids.isEmpty()) return false;
        // The watch lasts WATCH_TICKS (60 s) from now.
        WATCHES.put(ctx.player().getUUID(), new Watch(tier, ids, now + WATCH_TICKS, curtain, bound));
        MiraLia.LOGGER.debug("[SFO] {} holds a {} slot: {} wait for their moment",
                ctx.player().getGameProfile().getName(), tier, ids);
        return true;
    }

    /**
     * Runs the player's open watch. True if the watch consumed this evaluation; false if there
     * is no watch or it ended without taking the slot.
     */
    private static boolean holdWatch(EventContext ctx, PhaseBudget budget) {
        UUID uuid = ctx.player().getUUID();
        Watch watch = WATCHES.get(uuid);
        if (watch == null) return false;
        String name = ctx.player().getGameProfile().getName();
        MajorSlot slot = MajorSlot.NONE;
        boolean slotOpen;
        if (watch.tier() == EventTier.MAJOR) {
            slot = majorSlot(ctx, budget);
            // Curtain watches use the looser quarter-spacing rule of curtainSlot, not majorSlot.
            slotOpen = watch.curtain() ? curtainSlot(ctx, budget) : slot != MajorSlot.NONE;
        } else {
            // Minor watches only need the minimum gap between events.
            slotOpen = minGapPassed(ctx, budget);
        }
        // Only the watched beats that are still due.
        Set<String> stillDue = new LinkedHashSet<>();
        for (SignatureBeats.Due due : SignatureBeats.due(ctx)) {
            if (watch.ids().contains(due.beat().eventId())) stillDue.add(due.beat().eventId());
        }
        if (slotOpen && !stillDue.isEmpty()) {
            HorrorEvent event = pickGuaranteed(ctx, watch.tier(), budget, stillDue, null, Group.ALL);
            if (event != null) {
                WATCHES.remove(uuid);
                MiraLia.LOGGER.debug("[SFO] {} {} found its moment", name, event.id());
                if (watch.tier() == EventTier.MAJOR) startPeak(ctx, event);
                return true;
            }
            // The slot is open but nothing ran. Keep holding the evaluation until the watch's
            // deadline.
            if (ctx.now() < watch.until()) return true; // keep holding
            WATCHES.remove(uuid);
            if (!restExempt(watch.tier(), watch.curtain(), watch.bound())) {
                Map<String, Long> rest = WATCH_REST.computeIfAbsent(uuid, k -> new HashMap<>());
                // Missed beats may not open another watch for 12000 ticks (10 min).
                for (String id : stillDue) rest.put(id, ctx.now() + WATCH_REST_TICKS);
            }
            MiraLia.LOGGER.debug("[SFO] {} {} missed their moment{}", name,
                    stillDue, watch.bound() ? " (phase-bound: re-armed for the next slot)" : "");
            // An expired curtain watch gives the evaluation back, so the normal BUILD logic runs
            // this same second.
            if (watch.curtain()) return false;
            if (watch.tier() == EventTier.MINOR) {
                // An expired minor watch spends its slot on one random minor, and returns true
                // whether or not that minor runs.
                pickRandom(ctx, EventTier.MINOR, budget);
                return true;
            }
            // An expired major watch still spends the slot: a carryable beat, else a random major.
            HorrorEvent next = watch.bound() && (slot == MajorSlot.ANY || slot == MajorSlot.BEATS_ONLY)
                    ? pickGuaranteed(ctx, EventTier.MAJOR, budget, null, null, Group.CARRYABLE) : null;
            if (next == null && slot == MajorSlot.ANY) next = pickRandom(ctx, EventTier.MAJOR, budget);
            if (next != null) startPeak(ctx, next);
            else ctx.director().setState(DirectorState.RELAX, 0L);
            return true;
        }
        // The slot is closed or none of the watched beats are due any more: drop the watch and let
        // the caller evaluate normally.
        WATCHES.remove(uuid);
        return false;
    }

    /** True iff a watch of this kind skips the rest after it expires. */
    public static boolean restExempt(EventTier tier, boolean curtain, boolean bound) {
        // Only non-curtain, phase-bound major watches skip the rest, so they can open again at the
        // next major slot.
        return bound && tier == EventTier.MAJOR && !curtain;
    }

    // ── candidate gate + weight ──────────────────────────────────────────────

    /** Disabled check, then (unless forced) phase gate and cooldown. */
    private static boolean eligible(HorrorEvent event, EventContext ctx, boolean forced) {
        if (ServerConfig.isEventDisabled(event.id())) return false;
        if (forced) return true;
        return ctx.phaseId() >= event.minPhase() && cooldownLeftTicks(event, ctx) <= 0L;
    }

    public static long cooldownLeftTicks(HorrorEvent event, EventContext ctx) {
        long last = ctx.director().lastUse(event.id());
        // Long.MIN_VALUE means never used. A 60 s cooldown lasts 1200 ticks after the last use.
        if (last == Long.MIN_VALUE || event.cooldownSeconds() <= 0) return 0L;
        return Math.max(0L, last + event.cooldownSeconds() * 20L - ctx.now());
    }

    /** Roll weight of an event for this player; 0 excludes it. */
    public static float weight(HorrorEvent event, EventContext ctx) {
        PlayerDirectorState director = ctx.director();
        long now = ctx.now();
        float w = event.baseWeight() * event.phaseCurve(ctx.phaseId());
        if (w <= 0f) return 0f;
        boolean adaptive = ServerConfig.directorAdaptive();
        if (adaptive) {
            w *= event.archetypeAffinity(ctx.blend());
            // Scales from 0.6 at family score 0. For example, a score of 0.5 gives 1.3.
            w *= 0.6f + 1.4f * director.familyScore(event.family());
            if (director.hideBoostUntil() > now && director.hideBoostArchetype().isPresent()
                    && event.archetypeAffinity(ArchetypeModel.Blend.pure(director.hideBoostArchetype().get())) > 1.001f) {
                w *= 1.5f;
            }
        }
        // Each recent use cuts the weight to 35 %.
        w *= (float) Math.pow(0.35, director.usesSince(event.id(), now, 2 * HOUR));
        w *= Math.max(0f, event.contextFit(ctx));
        if (event.personal(ctx)) w *= 1.5f;
        if (director.isRetired(event.id(), now)) w *= 0.1f;
        if (event.kind() == EventKind.PERCEIVED && perceptionDampened(ctx)) w *= 0.5f;
        return Math.max(0f, w);
    }

    /** Perceived events are damped in bright light, or near a ghost light in the middle phases. */
    private static boolean perceptionDampened(EventContext ctx) {
        if (TensionModel.lightAt(ctx.player()) >= 10) return true;
        int id = ctx.phaseId();
        return id >= DescentPhase.SOMETHING_FEELS_OFF.id() && id <= DescentPhase.REHEARSAL.id()
                && GhostLightIndex.get(ctx.level()).anyWithin(ctx.player().blockPosition(), 12.0);
    }

    /**
     * A throwing canRun is logged and counts as "cannot run", so one faulty event cannot abort the
     * evaluation.
     */
    private static boolean safeCanRun(HorrorEvent event, EventContext ctx) {
        try {
            return event.canRun(ctx);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error("[SFO] {}.canRun failed", event.id(), e);
            return false;
        }
    }

    // ── delivery ─────────────────────────────────────────────────────────────

    private static boolean deliver(HorrorEvent event, EventContext ctx) {
        return deliver(event, ctx, false);
    }

    /**
     * Run the event and, if it fired, record it. Events that deliver later are only marked as
     * used today here; their delivery is recorded through {@link #deliveredLater}.
     */
    private static boolean deliver(HorrorEvent event, EventContext ctx, boolean guaranteed) {
        // The cue source is cleared in finally, so a throwing event cannot tag later cues with its
        // id.
        CueSender.setSource(event.id());
        boolean delivered;
        try {
            delivered = event.run(ctx);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error("[SFO] {}.run failed", event.id(), e);
            delivered = false;
        } finally {
            CueSender.setSource(null);
        }
        if (!delivered) return false;
        // Deferred events skip recordDelivery until deliveredLater, but still return true, so a
        // slot treats them as delivered and may enter PEAK.
        if (event.deliversLater()) {
            ctx.markUsedToday(event.id());
            MiraLia.LOGGER.debug("[SFO] {} {} started",
                    ctx.player().getGameProfile().getName(), event.id());
            return true;
        }
        recordDelivery(event, ctx, guaranteed);
        return true;
    }

    public static void recordDelivery(HorrorEvent event, EventContext ctx, boolean guaranteed) {
        PlayerDirectorState director = ctx.director();
        EventTier tier = event.tierIn(ctx.phaseId());
        // Specials skip recordUse, setLastGuaranteed and FlinchTracker.
        if (tier == EventTier.SPECIAL) {
            director.recordSpecialUse(event.id(), ctx.now());
        } else {
            director.recordUse(event.id(), ctx.now(), tier == EventTier.MAJOR,
                    director.dominantArchetype().orElse(null));
            director.setLastGuaranteed(tier, guaranteed);
        }
        TensionModel.addEvent(ctx.player(), director, event.tensionDelta());
        ctx.markUsedToday(event.id());
        SignatureBeats.recordDelivered(ctx, event.id());
        if (tier != EventTier.SPECIAL) FlinchTracker.watch(ctx.player(), event);
        MiraLia.LOGGER.debug("[SFO] {} {} delivered",
                ctx.player().getGameProfile().getName(), event.id());
    }

    /** Records an event that finished delivering later; only logs if the player is offline. */
    public static void deliveredLater(MinecraftServer server, UUID owner,
                                      String ownerName, String eventId) {
        HorrorEvent event = EventRegistry.byId(eventId).orElse(null);
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (event != null && player != null) {
            // A fresh context records the delivery as not guaranteed.
            recordDelivery(event, EventContext.of(player, false), false);
            return;
        }
        MiraLia.LOGGER.debug("[SFO] {} {} delivered", ownerName, eventId);
    }

    // ── manual override ──────────────────────────────────────────────────────

    public enum TriggerResult {
        DELIVERED, NOT_DELIVERED, CANNOT_RUN, UNKNOWN, DISABLED, ON_COOLDOWN, WRONG_PHASE, SHIELDED, FAILED
    }

    /**
     * Deliver {@code eventId} outside the scoring loop. {@code force} skips the phase and
     * cooldown checks; disabled events, shielded players and {@code canRun} still apply.
     */
    public static TriggerResult trigger(ServerPlayer player, String eventId, boolean force) {
        HorrorEvent event = EventRegistry.byId(eventId).orElse(null);
        if (event == null) return TriggerResult.UNKNOWN;
        if (ServerConfig.isEventDisabled(eventId)) return TriggerResult.DISABLED;
        if (ShieldManager.isShielded(player)) return TriggerResult.SHIELDED;
        // There is no isHalted check here, so a paused or disabled director still accepts manual
        // triggers.
        EventContext ctx = EventContext.of(player, force);

        if (!force) {
            if (ctx.phaseId() < event.minPhase()) return TriggerResult.WRONG_PHASE;
            if (cooldownLeftTicks(event, ctx) > 0L) return TriggerResult.ON_COOLDOWN;
        }
        if (!safeCanRun(event, ctx)) return TriggerResult.CANNOT_RUN;
        return deliver(event, ctx) ? TriggerResult.DELIVERED : TriggerResult.NOT_DELIVERED;
    }

    /** Force a state; HUSH gets a randomised hold. */
    public static void forceState(ServerPlayer player, DirectorState state) {
        EventContext ctx = EventContext.of(player, true);
        // Non-HUSH states get deadline 0. A forced PEAK therefore ends at its next evaluation.
        long until = state == DirectorState.HUSH ? ctx.now() + hushTicks(ctx, budget(ctx.phase())) : 0L;
        ctx.director().setState(state, until);
        DescentManager.requestSync(player);
    }

    public static void setPaused(ServerPlayer player, boolean paused) {
        player.getData(ModAttachments.DIRECTOR).setPaused(paused);
    }

    // ── breathe ──────────────────────────────────────────────────────────────

    public enum BreatheResult { HELD, LIMIT_REACHED }

    /**
     * Holds the director in HUSH for {@link #BREATHE_TICKS}, unless the configured uses per
     * hour of active play are already spent.
     */
    public static BreatheResult breathe(ServerPlayer player) {
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        // Breathe uses the ledger's active ticks as its clock, not the server tick.
        long now = player.getData(ModAttachments.LEDGER).activeTicks();
        int limit = ServerConfig.directorBreatheUsesPerHour();
        // A limit of 0 or less means unlimited uses.
        if (limit > 0 && director.breatheUsesSince(now, HOUR) >= limit) return BreatheResult.LIMIT_REACHED;
        director.recordBreathe(now, BREATHE_TICKS);
        // Keeps an existing HUSH deadline if it is later than the breathe.
        director.setState(DirectorState.HUSH, Math.max(director.stateUntil(), director.breatheUntil()));
        DescentManager.requestSync(player);
        return BreatheResult.HELD;
    }
}
