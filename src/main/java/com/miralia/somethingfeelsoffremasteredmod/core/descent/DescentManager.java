package com.miralia.somethingfeelsoffremasteredmod.core.descent;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.LedgerEchoPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Server-side owner of the Descent: progress, phase commits, openers and the
 * per-player sync of descent state.
 *
 * <p>Integration surface for cores and content:
 * <ul>
 *   <li>{@link #addOpener} — content run when a phase is committed for a player.</li>
 *   <li>{@link #addPhaseListener} — cores react to commits.</li>
 *   <li>{@link #addFlagSource} — extra {@link DescentSyncPayload} flag bits.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "miralia")
public final class DescentManager {
    /**
     * Holds only static state and hooks, so it is never instantiated.
     */
    private DescentManager() {}

    /** Full state heartbeat cadence per player. */
    public static final int HEARTBEAT_TICKS = 20 * 60;

    /**
     * Fraction of a phase's progress start that must have been spent as active
     * ticks before that phase may become the target (see {@link #floorTicks}).
     */
    public static final double PHASE_FLOOR = 0.7;

    /** Registrations — wiring for cores/content. */
    private static final Map<DescentPhase, List<Opener>> OPENERS = new EnumMap<>(DescentPhase.class);
    /**
     * Copy-on-write lists let a listener or flag source register another while commit or flagsFor
     * is iterating, without a ConcurrentModificationException.
     */
    private static final List<PhaseListener> PHASE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<ToIntFunction<ServerPlayer>> FLAG_SOURCES = new CopyOnWriteArrayList<>();

    /**
     * Last payload sent to each player. A missing entry makes the next update pass send to that
     * player regardless of state.
     */
    private static final Map<UUID, DescentSyncPayload> LAST_SYNC = new HashMap<>();
    /** Dedup table for the ledger echo. */
    private static final Map<UUID, LedgerEchoPayload> LAST_ECHO = new HashMap<>();

    /**
     * The cache is keyed on server identity and cleared on server start and stop, so a new server
     * never reads the previous world's record.
     */
    private static MinecraftServer cachedServer;
    private static DescentSavedData cachedData;
    private static boolean syncAllRequested;
    private static boolean bootstrapped;

    /**
     * Wire the scheduler cadences: the active-time clock every tick, the state
     * pass every second, the heartbeat per player, and the dawn hook. Safe to
     * call repeatedly.
     */
    public static void bootstrap() {
        // Scheduling twice would double every cadence, including the active-time clock.
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        ServerScheduler.every(1, "descent.clock", DescentManager::tickClock);
        ServerScheduler.every(20, "descent.update", DescentManager::update);
        ServerScheduler.perPlayer(HEARTBEAT_TICKS, "descent.heartbeat", DescentManager::heartbeat);
        DayClock.onDawn(FalseDawnController::onDawn);
    }

    /** Register a phase opener. */
    public static void addOpener(DescentPhase phase, Opener opener) {
        OPENERS.computeIfAbsent(phase, p -> new CopyOnWriteArrayList<>()).add(opener);
    }

    /** React to phase commits. */
    public static void addPhaseListener(PhaseListener listener) {
        PHASE_LISTENERS.add(listener);
    }

    /** Inject extra signal bits into the sync payload. */
    public static void addFlagSource(ToIntFunction<ServerPlayer> source) {
        FLAG_SOURCES.add(source);
    }

    public static DescentSavedData data(MinecraftServer server) {
        // Reload when the server changed or nothing is cached yet.
        if (cachedServer != server || cachedData == null) {
            cachedServer = server;
            cachedData = DescentSavedData.get(server);
        }
        return cachedData;
    }

    public static double totalHours(MinecraftServer server) {
        double override = data(server).lengthOverrideHours();
        // An override below 1 h means none is set. Overrides are capped at 500 h, while the config
        // value is used as it stands.
        return override >= 1.0 ? Math.min(500.0, override) : ServerConfig.descentHours();
    }

    /** Descent progress for the current descent length. */
    public static double progress(MinecraftServer server) {
        return data(server).progress(totalHours(server));
    }

    /** Raw progress for the current descent length; used for the completion check. */
    public static double rawProgress(MinecraftServer server) {
        return data(server).rawProgress(totalHours(server));
    }

    public static DescentPhase phase(MinecraftServer server) {
        return data(server).currentPhase();
    }

    /**
     * The progress at which the current phase was committed, or the phase's
     * start when no commit progress was recorded for it.
     */
    public static double phaseCommitProgress(MinecraftServer server) {
        DescentSavedData d = data(server);
        DescentPhase phase = d.currentPhase();
        // Recorded commit progress counts only if it belongs to the current phase and is not
        // negative; otherwise the phase's nominal start is returned.
        if (d.phaseCommitPhase() == phase.id() && d.phaseCommitProgress() >= 0) {
            return d.phaseCommitProgress();
        }
        return phase.start();
    }

    /** The phase advance waiting to be committed, if any. */
    public static Optional<DescentPhase> pending(MinecraftServer server) {
        return data(server).pending();
    }

    /** True during a False Dawn. */
    public static boolean isFalseDawn(MinecraftServer server) {
        return data(server).falseDawnActive();
    }

    /** Id of the current descent; per-descent one-shot keys are built from it. */
    public static long descentId(MinecraftServer server) {
        return data(server).descentId();
    }

    /** Accumulated active ticks of this descent. */
    public static long worldActiveTicks(MinecraftServer server) {
        return data(server).activeTicks();
    }

    public static double intensity() {
        return ServerConfig.descentIntensity();
    }

    // ------------------------------------------------------------ phase logic

    /** The phase the current progress warrants; without {@code bypassFloor},
     *  a target is walked down until its floor is met. */
    public static DescentPhase targetPhase(MinecraftServer server, boolean bypassFloor) {
        DescentSavedData d = data(server);
        double totalHours = totalHours(server);
        return targetPhase(d.progress(totalHours), d.activeTicks(), totalHours, bypassFloor);
    }

    /** Pure projection: the phase progress warrants, walked down until the
     *  active-tick floor is met. */
    public static DescentPhase targetPhase(double progress, long activeTicks, double totalHours, boolean bypassFloor) {
        // This is never HOLDOVER, because forProgress only returns scheduled phases.
        DescentPhase target = DescentPhase.forProgress(progress);
        if (bypassFloor) {
            return target;
        }
        // The walk stops at HOUSE_LIGHTS (id 0). For example, progress 0.40 with too few active
        // ticks for REHEARSAL falls back to OBSERVED if OBSERVED's floor is met.
        while (target.id() > 0 && activeTicks < floorTicks(target, totalHours)) {
            target = DescentPhase.byId(target.id() - 1);
        }
        return target;
    }

    /** The active ticks required before {@code phase} may be targeted; scales with
     *  the descent's total length. Unscheduled phases have no floor. */
    public static long floorTicks(DescentPhase phase, double totalHours) {
        // Uses 72000 ticks per hour (20 ticks × 3600 s), with length floored at 1 h. For example,
        // REHEARSAL (start 0.36) in a 20 h descent needs about 0.7 × 0.36 × 1,440,000 ≈ 362,880
        // ticks.
        return phase.isScheduled()
                ? (long) Math.ceil(PHASE_FLOOR * phase.start()
                        * (Math.max(1.0, totalHours) * DescentSavedData.TICKS_PER_HOUR) - 1e-6)
                : 0L;
    }

    /** The minimum familiarity for a phase. HOLDOVER uses the closing night's floor. */
    public static float familiarityFloor(DescentPhase phase) {
        // HOLDOVER is treated as CLOSING_NIGHT, so it keeps the top floor of 75.
        int id = phase == DescentPhase.HOLDOVER ? DescentPhase.CLOSING_NIGHT.id() : phase.id();
        if (id >= DescentPhase.UNDERSTUDY.id()) return 75f;
        if (id >= DescentPhase.WRONG_HOUSE.id()) return 50f;
        if (id >= DescentPhase.REHEARSAL.id()) return 20f;
        return 0f;
    }

    /** Raise this player's familiarity to its phase's floor — only for players whose
     *  own active time is at least half the descent's — and lift the understudy stage
     *  to what the phase and familiarity allow. Never lowers either. */
    public static void applyFamiliarityFloor(ServerPlayer player) {
        DescentSavedData d = data(player.server);
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        float floor = familiarityFloor(d.currentPhase());
        // The floor is raised only for players with at least half the world's active ticks. For
        // example, a world at 100,000 ticks requires 50,000 from the player.
        if (floor > director.familiarity() && ledger.activeTicks() * 2L >= d.activeTicks()) {
            director.raiseFamiliarity(floor);
        }
        UnderstudyStage gated = UnderstudyStage.forGates(d.phase(), director.familiarity());
        // Comparing ordinals means a lower gated stage never replaces a higher one.
        if (gated.ordinal() > director.understudyStage().ordinal()) {
            director.setUnderstudyStage(gated);
        }
    }

    // -------------------------------------------------------- tick-wheel jobs

    private static void tickClock(MinecraftServer server) {
        // The descent clock advances only while some player counts as active, so an idle server
        // makes no progress.
        if (ActivityTracker.anyActive()) {
            data(server).tickActive();
        }
    }

    private static void update(MinecraftServer server) {
        ActivityTracker.sample(server);
        DescentSavedData d = data(server);
        rescaleIfLengthChanged(server, d);
        DayClock.tick(server);

        // completion latch, recorded once per descent
        if (d.progressCompleteTick() < 0 && d.rawProgress(totalHours(server)) >= 1.0) {
            d.setProgressCompleteTick(d.activeTicks());
            MiraLia.LOGGER.info("[SFO] The descent is complete (progress 1.0).");
        }

        DescentPhase phase = d.currentPhase();
        // A new phase is staged only when none is pending. HOLDOVER is unscheduled, so it never
        // stages anything here.
        if (phase.isScheduled() && d.pendingPhase() < 0) {
            DescentPhase target = targetPhase(server, false);
            // Even when the target is several phases ahead, only phase.next() is staged. For
            // example, OBSERVED with a target of WRONG_HOUSE stages REHEARSAL.
            if (target.id() > phase.id()) {
                // only the next step is staged, never a jump
                DescentPhase next = phase.next();
                d.setPendingPhase(next.id());
                MiraLia.LOGGER.info("[SFO] Phase {} ({}) is pending{}",
                        next.id(), next,
                        FalseDawnController.precededByFalseDawn(next)
                                ? "; a False Dawn comes first" : "");
            }
        }

        // a False Dawn left over without a pending phase is closed
        if (d.falseDawnDayIndex() >= 0 && !d.falseDawnActive() && d.pendingPhase() < 0) {
            d.endFalseDawn();
        }

        // The request is consumed here, so each requestSyncAll forces exactly one full send pass.
        boolean all = syncAllRequested;
        syncAllRequested = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            DescentSyncPayload payload = buildSync(player);
            DescentSyncPayload last = LAST_SYNC.get(player.getUUID());
            // Progress is not part of sameState. Progress-only changes reach clients with other
            // changes, the heartbeat or a forced pass.
            if (all || last == null || !sameState(last, payload)) {
                send(player, payload);
            }
        }
    }

    /**
     * A changed descent length keeps the progress reached under the old length
     * and re-spans the clock to the new one.
     */
    private static void rescaleIfLengthChanged(MinecraftServer server, DescentSavedData d) {
        double hours = totalHours(server);
        double applied = d.appliedHours();
        // Below 1 h means no length has been applied yet. The current length is recorded without
        // rescaling.
        if (applied < 1.0) {
            d.setAppliedHours(hours);
        } else if (Math.abs(applied - hours) > 1e-6) {
            // Progress is measured under the old length and reapplied under the new one. For
            // example, 0.5 reached at 20 h is still 0.5 at 40 h.
            double progress = d.progress(applied);
            d.setProgress(progress, hours);
            d.setAppliedHours(hours);
            MiraLia.LOGGER.info(
                    "[SFO] Descent length changed from {} h to {} h; progress kept at {}",
                    applied, hours, String.format("%.3f", progress));
        }
    }

    private static void heartbeat(ServerPlayer player) {
        // The heartbeat also enforces floors, and its sync is sent even if nothing changed. The
        // ledger echo still skips unchanged payloads.
        applyFamiliarityFloor(player);
        send(player, buildSync(player));
        sendLedgerEcho(player, false);
    }

    // --------------------------------------------------------------- commits

    /** Commit {@code phase} now: persist, raise familiarity floors, notify listeners,
     *  mark skipped phases' openers as done, run this phase's openers, resync. */
    public static void commit(MinecraftServer server, DescentPhase phase, boolean viaCommand) {
        // `from` must be read before setPhase, because it decides which phases count as skipped
        // and what listeners receive.
        DescentSavedData d = data(server);
        DescentPhase from = d.currentPhase();
        // The phase must be stored before applyFamiliarityFloor below, since the floor is read
        // from the current phase.
        d.setPhase(phase.id());
        d.setPhaseCommit(phase.id(), progress(server));
        d.setPendingPhase(-1);
        d.endFalseDawn();
        MiraLia.LOGGER.info("[SFO] Phase {} ({}) committed{}",
                phase.id(), phase, viaCommand ? " by command" : "");

        // A snapshot is taken before listeners run, so both loops cover the same players.
        List<ServerPlayer> players = new ArrayList<>(server.getPlayerList().getPlayers());
        for (ServerPlayer player : players) {
            applyFamiliarityFloor(player);
        }
        for (PhaseListener listener : PHASE_LISTENERS) {
            // A failing listener is logged and does not stop other listeners or the rest of the
            // commit.
            try {
                listener.onCommit(server, from, phase);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] phase listener failed", e);
            }
        }

        // phases skipped by this commit have their openers marked as done, not run
        for (ServerPlayer player : players) {
            PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
            for (DescentPhase missed : DescentPhase.values()) {
                // Only phases strictly between from and to are marked. A backward or single-step
                // commit marks none. REHEARSAL to HOLDOVER marks ids 4 to 7.
                if (missed.id() > from.id() && missed.id() < phase.id()) {
                    director.markOneShot(openerKey(server, missed));
                }
            }
            runOpener(player, phase, false);
        }
        requestSyncAll();
    }

    /** Commit the pending phase now, if there is one. */
    public static boolean commitPending(MinecraftServer server) {
        Optional<DescentPhase> pending = pending(server);
        if (pending.isEmpty()) {
            return false;
        }
        commit(server, pending.get(), true);
        return true;
    }

    // -------------------------------------- director dev surface (backing API)

    /** Jump to a phase: forward commits it, backward resets the phase, cancels any
     *  pending phase and False Dawn, and re-arms the openers of later phases. */
    public static void setPhase(MinecraftServer server, DescentPhase phase) {
        DescentSavedData d = data(server);
        DescentPhase from = d.currentPhase();
        // HOLDOVER has no start, so progress is left unchanged for it.
        if (phase.isScheduled()) {
            d.setProgress(phase.start(), totalHours(server));
        }
        // Moving forward goes through commit. The same phase or an earlier one is reset here
        // without running openers.
        if (phase.id() > from.id()) {
            commit(server, phase, true);
        } else {
            d.setPhase(phase.id());
            d.setPendingPhase(-1);
            d.endFalseDawn();
            // later phases' openers fire again on the next arrival
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
                for (DescentPhase p : DescentPhase.values()) {
                    // Opener keys are cleared only for online players. Offline players keep their
                    // marks.
                    if (p.id() > phase.id()) {
                        director.clearOneShot(openerKey(server, p));
                    }
                }
            }
            MiraLia.LOGGER.info("[SFO] Phase set back to {} ({}) by command",
                    phase.id(), phase);
            requestSyncAll();
        }
    }

    public static void setProgress(MinecraftServer server, double progress) {
        DescentSavedData d = data(server);
        // Progress is clamped to [0, 1].
        d.setProgress(Math.max(0.0, Math.min(1.0, progress)), totalHours(server));
        alignPhaseToProgress(server);
    }

    /** Add {@code hours} worth of active ticks. */
    public static void addHours(MinecraftServer server, double hours) {
        DescentSavedData d = data(server);
        // At 72000 ticks per hour, 1.5 h adds 108,000 ticks. The cast truncates any fraction.
        d.setActiveTicks(d.activeTicks() + (long) (hours * DescentSavedData.TICKS_PER_HOUR));
        alignPhaseToProgress(server);
    }

    public static void setPreset(MinecraftServer server, DescentPreset preset) {
        DescentSavedData d = data(server);
        d.setPresetName(preset.name());
        // For CUSTOM, the configured total hours are used, clamped to 1–500 by the preset.
        d.setLengthOverrideHours(preset.hours(ServerConfig.descentTotalHours()));
        rescaleIfLengthChanged(server, d);
        requestSyncAll();
    }

    public static void setLength(MinecraftServer server, double hours) {
        DescentSavedData d = data(server);
        d.setPresetName(DescentPreset.CUSTOM.name());
        // These are the same 1–500 bounds that totalHours applies to overrides.
        d.setLengthOverrideHours(Math.max(1.0, Math.min(500.0, hours)));
        rescaleIfLengthChanged(server, d);
        requestSyncAll();
    }

    /**
     * Commit HOLDOVER through {@link #commit}, unless it is already the current
     * phase.
     */
    public static void enterHoldover(MinecraftServer server) {
        DescentSavedData d = data(server);
        if (d.currentPhase() == DescentPhase.HOLDOVER) {
            return;
        }
        commit(server, DescentPhase.HOLDOVER, false);
    }

    /**
     * Start the one second descent of this world: a new descent id, the completion
     * latch cleared, progress set to REHEARSAL's start, then a commit into
     * REHEARSAL from SOMETHING_FEELS_OFF. Returns false when the encore was
     * already used.
     */
    public static boolean startEncore(MinecraftServer server) {
        DescentSavedData d = data(server);
        if (d.encoreUsed()) {
            return false;
        }
        // The encore is marked as used before anything else, so it can run only once per world.
        d.setEncoreUsed(true);
        // A new descent id changes every opener key, which re-arms all openers.
        d.regenerateDescentId();
        d.setProgressCompleteTick(-1L); // the completion latch is per-descent
        d.setProgress(DescentPhase.REHEARSAL.start(), totalHours(server));
        // Setting the phase to SOMETHING_FEELS_OFF makes the commit's `from` id 1. No phase is
        // then marked skipped, and listeners see the step from SOMETHING_FEELS_OFF.
        d.setPhase(DescentPhase.SOMETHING_FEELS_OFF.id());
        commit(server, DescentPhase.REHEARSAL, false);
        return true;
    }

    /**
     * Bring the phase in line with progress after it was changed directly:
     * a higher target is committed, a lower one is set back. HOLDOVER is left
     * alone, since progress never targets it.
     */
    private static void alignPhaseToProgress(MinecraftServer server) {
        DescentSavedData d = data(server);
        if (d.currentPhase() == DescentPhase.HOLDOVER) {
            requestSyncAll();
            return;
        }
        // Direct edits bypass the active-tick floor.
        DescentPhase target = targetPhase(server, true);
        if (target.id() > d.phase()) {
            commit(server, target, true);
        } else if (target.id() < d.phase()) {
            // setPhase also resets progress to the target's start. For example, progress set to
            // 0.5 from WRONG_HOUSE ends at 0.36.
            setPhase(server, target);
        } else {
            requestSyncAll();
        }
    }

    // --------------------------------------------------------------- openers

    private static String openerKey(MinecraftServer server, DescentPhase phase) {
        // The key format is "opener.<descent id in hex>.<phase id>", so keys never carry over to a
        // new descent.
        return "opener." + Long.toHexString(descentId(server)) + "." + phase.id();
    }

    private static void runOpener(ServerPlayer player, DescentPhase phase, boolean late) {
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        // The key is marked before openers run, so a failing opener is not retried. With no
        // openers registered, the key is still marked.
        if (!director.markOneShot(openerKey(player.server, phase))) {
            return; // already opened for this player this descent
        }
        List<Opener> openers = OPENERS.get(phase);
        if (openers == null) {
            return;
        }
        for (Opener opener : openers) {
            try {
                opener.open(player, phase, late);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] opener for phase {} failed", phase, e);
            }
        }
    }

    private static void runMissedOpeners(ServerPlayer player) {
        DescentPhase current = phase(player.server);
        for (DescentPhase phase : DescentPhase.values()) {
            // HOUSE_LIGHTS is skipped and the current phase is included. Every opener already
            // marked is skipped by runOpener.
            if (phase.id() > 0 && phase.id() <= current.id()) {
                runOpener(player, phase, true);
            }
        }
    }

    // ------------------------------------------------------------------ sync

    public static void requestSync(ServerPlayer player) {
        LAST_SYNC.remove(player.getUUID()); // the next update pass sends fresh
    }

    public static void requestSyncAll() {
        syncAllRequested = true;
    }

    /** Send the current payload unconditionally. */
    public static void sync(ServerPlayer player) {
        send(player, buildSync(player));
    }

    /**
     * Progress is narrowed to float for the payload.
     */
    public static DescentSyncPayload buildSync(ServerPlayer player) {
        MinecraftServer server = player.server;
        DescentSavedData d = data(server);
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        return new DescentSyncPayload(
                d.phase(),
                (float) d.progress(totalHours(server)),
                director.understudyStage().ordinal(),
                director.tensionBand(),
                flagsFor(player),
                hearth,
                d.descentId());
    }

    private static boolean sameState(DescentSyncPayload a, DescentSyncPayload b) {
        return a.phase() == b.phase()
                && a.understudyStage() == b.understudyStage()
                && a.tensionBand() == b.tensionBand()
                && a.flags() == b.flags()
                && a.hearth().equals(b.hearth())
                && a.descentId() == b.descentId();
        // progress is not compared, so progress alone never triggers a resend
    }

    /**
     * Each bit has a fixed meaning for the client. Bits from added flag sources are OR-ed in and
     * may overlap these.
     */
    public static int flagsFor(ServerPlayer player) {
        MinecraftServer server = player.server;
        DescentSavedData d = data(server);
        DescentPhase phase = d.currentPhase();
        int id = phase.id();
        int flags = 0;
        if (d.falseDawnActive()) flags |= 0x1;
        if (phase == DescentPhase.INTERMISSION) flags |= 0x2;
        if (phase == DescentPhase.CLOSING_NIGHT) flags |= 0x4;
        if (phase == DescentPhase.HOLDOVER) flags |= 0x10;
        if (DirectorHooks.finaleActive(player)) flags |= 0x8;
        if (phase == DescentPhase.UNDERSTUDY || phase == DescentPhase.CLOSING_NIGHT) {
            flags |= 0x20;
        }
        // hearth-safe signals, only in the early phases
        boolean safeKind = ServerConfig.hearthSafeSignal() && DirectorHooks.hearthSafeKind(player);
        // 0x40 is set only up to OBSERVED, and 0x80 only up to REHEARSAL.
        if (safeKind && id <= DescentPhase.OBSERVED.id()) {
            flags |= 0x40;
        }
        if (safeKind && id <= DescentPhase.REHEARSAL.id()) {
            flags |= 0x80;
        }
        // This bit also covers HOLDOVER (id 8).
        if (id >= DescentPhase.REHEARSAL.id()) {
            flags |= 0x100;
        }
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        if (director.state() == DirectorState.HUSH) {
            flags |= 0x200;
        }
        for (ToIntFunction<ServerPlayer> source : FLAG_SOURCES) {
            try {
                // A failing source is logged and contributes no bits.
                flags |= source.applyAsInt(player);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] descent flag source failed", e);
            }
        }
        return flags;
    }

    private static void send(ServerPlayer player, DescentSyncPayload payload) {
        // The payload is recorded before sending, so the next update pass compares against it.
        LAST_SYNC.put(player.getUUID(), payload);
        PayloadSender.send(player, payload);
    }

    // ---------------------------------------------------------------- ledger

    /** Send the ledger echo, skipping it when unchanged unless {@code force}. */
    public static void sendLedgerEcho(ServerPlayer player, boolean force) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        LedgerEchoPayload payload = LedgerEchoPayload.of(ledger, DirectorHooks.hearth(player));
        // With no previous echo, the lookup yields null and the payload is sent.
        if (!force && payload.equals(LAST_ECHO.get(player.getUUID()))) {
            return;
        }
        LAST_ECHO.put(player.getUUID(), payload);
        PayloadSender.send(player, payload);
    }

    // ---------------------------------------------------------------- events

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // The cache is dropped so data(server) reloads for this server.
        cachedServer = null;
        cachedData = null;
        // Checked before data(server), which creates the record when it is missing.
        boolean existed = server.overworld().getDataStorage()
                .get(DescentSavedData.factory(), "miralia_descent") != null;
        DescentSavedData d = data(server);
        if (!existed) {
            // no descent record yet: a new descent starts with this load
            d.setFirstLoadGameTime(server.overworld().getGameTime());
            MiraLia.LOGGER.info("[SFO] A new descent begins (descent id {}).",
                    Long.toHexString(d.descentId()));
        }
        // The day clock is reset and then sampled immediately for the loaded world.
        DayClock.reset();
        DayClock.tick(server);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Per-server caches and dedup tables are cleared so the next server starts without stale
        // entries.
        cachedServer = null;
        cachedData = null;
        LAST_SYNC.clear();
        LAST_ECHO.clear();
        DayClock.reset();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Order matters: floors first, then pruning by descent id, then missed openers, then a
            // sync that reflects their effects.
            applyFamiliarityFloor(player);
            // drop protected opener keys that do not belong to the current descent id
            player.getData(ModAttachments.DIRECTOR)
                    .pruneProtectedOneShots(Long.toHexString(descentId(player.server)));
            runMissedOpeners(player); // openers of phases reached while away run late
            sync(player);
            sendLedgerEcho(player, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entries makes the next login send fresh payloads.
        LAST_SYNC.remove(event.getEntity().getUUID());
        LAST_ECHO.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The next update pass resends this player's state.
            requestSync(player);
        }
    }

    /** Content handler bound to one phase. */
    @FunctionalInterface
    public interface Opener {
        void open(ServerPlayer player, DescentPhase phase, boolean late);
    }

    /** Cores hook commits here. */
    @FunctionalInterface
    public interface PhaseListener {
        void onCommit(MinecraftServer server, DescentPhase from, DescentPhase to);
    }
}
