package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.SleepTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Dreams: lie down, roll a dream, build its plot in the wings, move the
 * sleeper there, and on wake bring them and their items back.
 *
 * <p>The state machine per dream: pending (lie-down rolled, plot queued) →
 * BUILDING → ARRIVING → DREAMING (ticked by {@link DreamSession}) → WAKING →
 * ended. Disconnects, death and stale plot state each have their own cleanup;
 * items that cannot be handed back are kept as owed.
 */
@EventBusSubscriber(modid = "miralia")
public final class DreamManager {
    private DreamManager() {
    }

    /**
     * Called once a dream has ended.
     */
    @FunctionalInterface
    public interface DreamEndListener {
        void onDreamEnd(ServerPlayer player, DreamType type, DreamSession.Ending ending);
    }

    // ---- Tuning ----
    public static final double BASE_CHANCE = 0.20;
    /** Never two dreams within three days, regardless of options. */
    public static final int NIGHTS_BETWEEN = 3;
    /** Depth added per dream when descent event depth is enabled. */
    public static final float DEPTH_PER_DREAM = 0.002f;

    static final int FADE_TICKS = 20;
    static final int WAKE_FADE_TICKS = 3;
    static final int ARRIVE_HOLD_TICKS = 24;
    /** Builds taking longer than this are abandoned. */
    static final int MAX_BUILD_WAIT = 1100;
    /**
     * Five minutes at 20 ticks per second.
     */
    static final int PENDING_STALE_TICKS = 6000;

    private static final String PLOT_JOB = "dream.plot:";
    private static final String CLEAR_JOB = "dream.clear:";
    private static final String PAGE_ONE_SHOT = "dreams.script_page.";

    private record Pending(DreamPlan plan, DreamBuilder.PlotJob job,
                           long lieDownActive, long lieDownTick) {
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, DreamSession> SESSIONS = new HashMap<>();
    /** One clear job per plot index; also the "this plot is busy" registry. */
    private static final Map<Integer, DreamBuilder.PlotJob> CLEARING = new HashMap<>();
    /**
     * Copy-on-write lets a listener register while notifyEnd is iterating.
     */
    private static final List<DreamEndListener> END_LISTENERS = new CopyOnWriteArrayList<>();

    /** Makes the Script Page handed out after a dream; replaceable. */
    private static BiFunction<ServerPlayer, DreamPlan, ItemStack> scriptPageFactory = DreamScriptPage::create;

    /** Mod-bus entry point that wires the subsystem on common setup. */
    @EventBusSubscriber(modid = "miralia", bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // Queued work runs on the main thread after parallel setup, so the scheduler and
            // tracker registrations happen on one thread.
            event.enqueueWork(DreamManager::bootstrap);
        }
    }

    /** Wires the subsystem: tracker callback and the scheduler loops. */
    static void bootstrap() {
        SleepTracker.onWake(DreamManager::onWake);
        ServerScheduler.every(2, "dream.sessions", DreamManager::tickSessions);
        ServerScheduler.every(1200, "dream.plot_janitor", DreamManager::janitor);
        ServerScheduler.every(10, "dream.wings_guard", WingsRules::guard);
        ServerScheduler.perPlayer(10, "dream.sleepless_echo", SleeplessEcho::sample);
    }

    // ---- Registration (generic) ----

    /** Register a callback fired after any dream ends. */
    public static void onDreamEnd(DreamEndListener listener) {
        END_LISTENERS.add(listener);
    }

    /**
     * Replaces the Script Page factory; null restores the default. The factory
     * may return null or an empty stack to decline, which keeps the one-shot
     * unspent.
     */
    public static void setScriptPageFactory(BiFunction<ServerPlayer, DreamPlan, ItemStack> factory) {
        scriptPageFactory = factory == null ? DreamScriptPage::create : factory;
    }

    // ---- Queries ----

    public static Optional<DreamSession> session(ServerPlayer player) {
        return Optional.ofNullable(SESSIONS.get(player.getUUID()));
    }

    public static boolean isDreaming(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    /** The queued-or-built dream awaiting this player's wake, if any. */
    public static Optional<DreamType> pending(ServerPlayer player) {
        Pending p = PENDING.get(player.getUUID());
        return p == null ? Optional.empty() : Optional.of(p.plan().type());
    }

    /** True from the lie-down roll until the return pipeline completes (safety callers). */
    public static boolean dreamTonight(ServerPlayer player) {
        // Stays true after the session has ended while the return is still pending, for example
        // across a logout.
        return PENDING.containsKey(player.getUUID()) || SESSIONS.containsKey(player.getUUID())
                || player.getData(ModAttachments.DREAM_RETURN).isPending();
    }

    static boolean ownsEntity(UUID entity) {
        for (DreamSession s : SESSIONS.values()) {
            if (s.entities().contains(entity)) return true;
        }
        return false;
    }

    // ---- Eligibility ----

    /**
     * Minimum active playtime before dreams start, scaled by the descent's
     * total length: min(configured, 18% of the total hours).
     */
    public static double minActiveHours(MinecraftServer server) {
        // Example: configured 4 h with a 10 h descent gives min(4, 1.8) = 1.8 h.
        return Math.min(ServerConfig.dreamsMinActiveHours(), 0.18 * DescentManager.totalHours(server));
    }

    /**
     * True once the descent has reached the closing night — now, or scheduled.
     * No dreams are rolled from that point on.
     */
    public static boolean closingNight(MinecraftServer server) {
        // A phase change to the closing night that is only scheduled already stops new rolls.
        return DescentManager.phase(server) == com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase.CLOSING_NIGHT
                || DescentManager.pending(server).filter(p -> p == com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase.CLOSING_NIGHT).isPresent();
    }

    /**
     * Tonight's lie-down chance: zero before phase 2 and on the closing night,
     * rising with the phase and scaling gently with familiarity.
     */
    public static double chance(ServerPlayer player) {
        int phase = DescentManager.phase(player.server).id();
        if (phase < 2 || closingNight(player.server)) return 0.0;
        double max = ServerConfig.dreamsMaxChance();
        // Interpolate from 20% at phase 2 to the configured max at phase 4
        // and beyond, so the same dial scales the whole ramp.
        double low = Math.min(0.20, max);
        // Worked example with max 0.50: phase 2 gives 0.20, phase 3 gives 0.35, phase 4 and later
        // give 0.50. If max is below 0.20, low equals max and every phase uses max.
        double base = phase >= 4 ? max : phase == 3 ? (low + max) / 2.0 : low;
        float familiarity = player.getData(ModAttachments.DIRECTOR).familiarity();
        // The familiarity factor is 0.7 at 0 and 1.0 at 100; for example a base of 0.35 at
        // familiarity 50 gives 0.35 × 0.85 ≈ 0.30.
        return base * (0.7 + 0.3 * familiarity / 100.0);
    }

    /**
     * Why no dream can be rolled for the player now, as a short machine key.
     * Empty when a roll is possible. Order matters only where two causes overlap.
     */
    public static String whyNot(ServerPlayer player) {
        var server = player.server;
        if (!ServerConfig.dreamsEnabled()) return "disabled";
        if (closingNight(server)) return "closing_night";
        if (!WingsDimension.exists(server)) return "no_wings";
        if (player.isSpectator() || WingsDimension.isWings(player)) return "busy";
        if (SESSIONS.containsKey(player.getUUID()) || PENDING.containsKey(player.getUUID())) return "busy";
        // Shields and finales count as busy as well, so a dream never overlaps another scripted
        // sequence.
        if (ShieldManager.isShielded(player) || DirectorHooks.finaleActive(player)) return "busy";
        if (DescentManager.phase(server).id() < 2) return "phase";
        var ledger = player.getData(ModAttachments.LEDGER);
        // 72,000 ticks is one hour at 20 ticks per second, so 2.5 hours needs 180,000 active
        // ticks.
        if (ledger.activeTicks() < minActiveHours(server) * 72_000.0) return "too_soon";
        var ret = player.getData(ModAttachments.DREAM_RETURN);
        if (ret.isPending()) return "busy";
        if (com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock.dayIndex()
                - ret.lastDreamDay() < NIGHTS_BETWEEN) return "recent";
        // A night terror tonight rules out a dream.
        if (com.miralia.somethingfeelsoffremasteredmod.events.sight.NightTerrorEvent.happenedTonight(player)) return "night_terror";
        // Checked last because it builds the option list, the costliest test here.
        if (options(player).isEmpty()) return "nothing";
        return "";
    }

    /** Types that are unlocked for this player and have the data to build. */
    public static List<DreamType> options(ServerPlayer player) {
        int phase = DescentManager.phase(player.server).id();
        List<DreamType> options = new ArrayList<>();
        for (DreamType type : DreamType.values()) {
            if (phase >= type.minPhase() && DreamBuilder.hasDataFor(player, type)) {
                options.add(type);
            }
        }
        return options;
    }

    /**
     * Weighted pick: wrong house 2.5 / where you fell 2.0 / doors & waiting
     * room 1.0, ×2 if never had, ×0.3 for the last dream's type when there is
     * another option.
     */
    static Optional<DreamType> choose(ServerPlayer player, RandomSource random) {
        List<DreamType> options = options(player);
        if (options.isEmpty()) return Optional.empty();
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        String last = ret.lastDream();

        double[] weights = new double[options.size()];
        double total = 0;
        for (int i = 0; i < options.size(); i++) {
            DreamType type = options.get(i);
            // The switch has no default, so a new DreamType will not compile until it is given a
            // weight here.
            double w = switch (type) {
                case WRONG_HOUSE -> 2.5;
                case WHERE_YOU_FELL -> 2.0;
                case HALL_OF_DOORS, WAITING_ROOM -> 1.0;
            };
            // Example: an unseen wrong house weighs 5.0; a seen waiting room that was also the
            // last dream weighs 0.3 when another option exists.
            if (!ret.hasSeen(type.id())) w *= 2.0;
            if (type.id().equals(last) && options.size() > 1) w *= 0.3;
            weights[i] = w;
            total += w;
        }
        // The roll is uniform in [0, total); each option wins with probability weight / total.
        double roll = random.nextDouble() * total;
        for (int i = 0; i < options.size(); i++) {
            roll -= weights[i];
            if (roll <= 0) return Optional.of(options.get(i));
        }
        // Reached only if floating-point rounding leaves the roll just above zero after the last
        // subtraction.
        return Optional.of(options.get(options.size() - 1));
    }

    // ---- Lie-down roll + async build ----

    /** Runs last, so any earlier sleep veto is already set. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onLieDown(CanPlayerSleepEvent event) {
        // Runs at LOWEST priority, so a veto from any other handler has already been set by now.
        if (event.getProblem() != null) return; // a veto elsewhere already
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ServerPlayer player = event.getEntity();
        try {
            if (!whyNot(player).isEmpty()) return;
            RandomSource random = player.getRandom();
            // One roll per lie-down; no pending entry is written unless the dream is chosen and
            // its plan builds.
            if (random.nextDouble() >= chance(player)) return;
            Optional<DreamType> type = choose(player, random);
            if (type.isEmpty()) return;
            var bed = DreamBuilder.BedInfo.at(level, event.getPos()).orElse(null);
            build(player, type.get(), bed).ifPresent(p -> {
                PENDING.put(player.getUUID(), p);
                MiraLia.LOGGER.debug("[SFO] {} will dream {} (building plot {})",
                        player.getGameProfile().getName(), type.get().id(), p.plan().plotIndex());
            });
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error("[SFO] dream roll failed for {}",
                    player.getGameProfile().getName(), e);
        }
    }

    private static Optional<Pending> build(ServerPlayer player, DreamType type,
                                           @Nullable DreamBuilder.BedInfo bedInfo) {
        // Callers of this overload do not read the problem key, so a throwaway slot is passed.
        return build(player, type, bedInfo, new String[1]);
    }

    /** Shared between the roll and forceStart. */
    private static Optional<Pending> build(ServerPlayer player, DreamType type,
                                           @Nullable DreamBuilder.BedInfo bedInfo, String[] problem) {
        MinecraftServer server = player.server;
        Optional<ServerLevel> wings = WingsDimension.level(server);
        if (wings.isEmpty()) { problem[0] = "no_wings"; return Optional.empty(); }
        WingsPlots plots = WingsPlots.get(server);
        int index = plots.plotIndex(player.getUUID());
        DreamBuilder.Result result =
                DreamBuilder.plan(player, type, index, bedInfo, player.getRandom());
        // result.problem() may be null; forceStart seeds "broken" and falls back to it in that
        // case.
        if (result.plan().isEmpty()) { problem[0] = result.problem(); return Optional.empty(); }
        return Optional.of(queueBuild(player, wings.get(), result.plan().get()));
    }

    /** Cancels any clear queued for the plot, marks it dirty, queues the paste. */
    private static Pending queueBuild(ServerPlayer player, ServerLevel wings, DreamPlan plan) {
        MinecraftServer server = player.server;
        WingsPlots plots = WingsPlots.get(server);
        int index = plan.plotIndex();
        // A clear still queued for this plot would tear down the paste queued below, so it is
        // cancelled and dropped from CLEARING first.
        DreamBuilder.PlotJob clearing = CLEARING.remove(index);
        if (clearing != null) clearing.cancel(server);
        // The previous dirty bounds go to the paste job and the new box is marked dirty before
        // anything is placed. That way the janitor or a later clear covers the plot even if this
        // build fails part-way.
        BoundingBox old = plots.dirtyBox(index).orElse(null);
        plots.markDirty(index, plan.box());
        DreamBuilder.PlotJob job = new DreamBuilder.PlotJob(
                PLOT_JOB + index + ";", wings, index, old, plan, DreamManager::onPlotJobFinished);
        ServerScheduler.queue(job);
        long active = player.getData(ModAttachments.LEDGER).activeTicks();
        // Two clocks: active-play ticks for the night-terror check and server ticks for the
        // stale-pending timeout.
        return new Pending(plan, job, active, server.getTickCount());
    }

    /**
     * Starts a given plan the player didn't roll: queue the plot build, then
     * the same blackout entry the roll uses. Returns "" on success, else
     * "no_wings" or "busy".
     */
    static String startPlan(ServerPlayer player, DreamPlan plan) {
        Optional<ServerLevel> wings = WingsDimension.level(player.server);
        if (wings.isEmpty()) return "no_wings";
        if (isDreaming(player) || PENDING.containsKey(player.getUUID())
                || WingsDimension.isWings(player)
                || player.getData(ModAttachments.DREAM_RETURN).isPending()) return "busy";
        Pending pending = queueBuild(player, wings.get(), plan);
        // A forced start skips the roll, the chance and whyNot. It goes straight from queued build
        // to BUILDING behind a 20-tick blackout.
        begin(player, plan, pending.job(), true, blackout(player, FADE_TICKS));
        return "";
    }

    /**
     * Forgets the player's session without any other cleanup. Returns whether
     * there was one.
     */
    static boolean dropSession(UUID player) {
        return SESSIONS.remove(player) != null;
    }

    private static void onPlotJobFinished(DreamBuilder.PlotJob job) {
        MiraLia.LOGGER.debug("[SFO] dream plot {} {}", job.plotIndex(),
                job.succeeded() ? "built" : "failed: " + job.failure());
    }

    // ---- Wake handling ----

    private static void abandon(MinecraftServer server, Pending pending) {
        pending.job().cancel(server);
        queueClear(server, pending.plan().plotIndex());
    }

    private static void onWake(ServerPlayer player, Optional<GlobalPos> bed, boolean counted) {
        Pending pending = PENDING.remove(player.getUUID());
        if (pending == null) return;
        MinecraftServer server = player.server;
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        // Night-terror use and lieDownActive are both in active-play ticks, so a terror recorded
        // at or after the lie-down cancels the dream.
        boolean nightTerror = director.lastUse("night_terror") >= pending.lieDownActive();
        // An uncounted sleep, a night terror since lying down, death, disabled
        // dreams or the closing night drop the dream.
        if (!counted || nightTerror || !player.isAlive()
                || !ServerConfig.dreamsEnabled() || closingNight(server)) {
            abandon(server, pending);
            return;
        }
        UUID uuid = player.getUUID();
        // The shield and the wake blackout start now; begin takes over the shield id on the next
        // tick.
        int shield = blackout(player, WAKE_FADE_TICKS);
        // Begin on the next tick.
        ServerScheduler.later(1, () -> {
            ServerPlayer live = server.getPlayerList().getPlayer(uuid);
            // One tick has passed since PENDING was cleared, so another path may have started a
            // session meanwhile. In that case this pending build is abandoned and the wake
            // blackout is lifted, so the screen does not stay black.
            if (live == null || !live.isAlive() || SESSIONS.containsKey(uuid)) {
                abandon(server, pending);
                if (live != null) {
                    ShieldManager.end(live, shield);
                    PayloadSender.send(live,
                            CameraEffectPayload.of(CameraEffectPayload.Kind.BLACKOUT_OUT, 30, 1f));
                }
                return;
            }
            begin(live, pending.plan(), pending.job(), false, shield);
        });
    }

    /**
     * Starts a dream shield and fades the screen to black; returns the shield id.
     */
    private static int blackout(ServerPlayer player, int fadeTicks) {
        int shield = ShieldManager.start(player, ShieldReason.DREAM, 0);
        PayloadSender.send(player, new CameraEffectPayload(CameraEffectPayload.Kind.BLACKOUT_IN,
                fadeTicks, 1f, java.util.Optional.empty(), shield));
        return shield;
    }

    // ---- Session begin (post-build) ----

    private static DreamSession begin(ServerPlayer player, DreamPlan plan, DreamBuilder.PlotJob job,
                                      boolean forced, int shield) {
        // Settle first so the snapshot includes crafting-grid and cursor items.
        settleInventory(player);
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        // The return point is the player's position at begin, that is the bed or wherever the
        // forced start happened, captured before any teleport.
        ret.begin(net.minecraft.core.GlobalPos.of(player.level().dimension(), player.blockPosition()),
                player.getYRot(), player.getXRot(), DreamReturn.Reason.DREAM, InventorySnapshot.capture(player));
        DreamSession session = new DreamSession(player.getUUID(), plan, job, forced, shield,
                player.server.getTickCount());
        SESSIONS.put(player.getUUID(), session);
        return session;
    }

    // ---- Main loop ----

    private static void tickSessions(MinecraftServer server) {
        long now = server.getTickCount();

        // Stale pendings: a build that never landed must not hold the player
        // in limbo forever.
        if (!PENDING.isEmpty()) {
            PENDING.entrySet().removeIf(entry -> {
                // 6,000 ticks is five minutes at 20 ticks per second, counted from the lie-down.
                boolean stale = now - entry.getValue().lieDownTick() > PENDING_STALE_TICKS;
                // Safe inside removeIf because abandon touches only the job and CLEARING, never
                // PENDING.
                if (stale) abandon(server, entry.getValue());
                return stale;
            });
        }
        if (SESSIONS.isEmpty()) return;

        // Copy first: tickSession can remove the entry through abort or finish, and removing from
        // SESSIONS while iterating its live values would fail.
        for (DreamSession session : List.copyOf(SESSIONS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(session.player());
            if (player == null) {
                // Disconnect path; logout already ran the cleanup.
                SESSIONS.remove(session.player());
                continue;
            }
            try {
                tickSession(server, player, session, now);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] dream session of {} failed; waking them",
                        player.getGameProfile().getName(), e);
                // A session that throws is ended at once as ABORTED, so the player is not left
                // stuck in the dream.
                forceReturn(player, session, DreamSession.Ending.ABORTED);
            }
        }
    }

    private static void tickSession(MinecraftServer server, ServerPlayer player,
                                    DreamSession session, long now) {
        long since = now - session.stateTick();
        switch (session.state()) {
            case BUILDING -> {
                DreamBuilder.PlotJob job = session.job();
                Optional<ServerLevel> wings = WingsDimension.level(server);
                // A failed build, a missing wings level or more than 1,100 ticks (55 s) of waiting
                // ends the dream before the player is ever moved.
                if (wings.isEmpty() || (job.isDone() && !job.succeeded()) || since > MAX_BUILD_WAIT) {
                    abort(player, session);
                    return;
                }
                // The entry blackout fades over 20 ticks; 22 leaves a small margin. Sessions tick
                // every other tick, so the move happens on the first even check at or after 22.
                if (job.isDone() && since >= 22) {
                    // The build is done and the fade has had time to finish.
                    DreamPlan plan = session.plan();
                    // ARRIVING is set before the teleport, so this branch runs only once; the
                    // dimension change it causes is an arrival, which onChangedDimension ignores.
                    session.setState(DreamSession.State.ARRIVING, now);
                    if (player.isSleeping()) {
                        player.stopSleepInBed(true, true);
                    }
                    if (player.isPassenger()) {
                        player.stopRiding();
                    }
                    // Arriving is teleportation: no velocity, no fall debt.
                    player.fallDistance = 0f;
                    player.setDeltaMovement(Vec3.ZERO);
                    player.teleportTo(wings.get(), plan.spawn().x, plan.spawn().y, plan.spawn().z,
                            plan.spawnYaw(), plan.spawnPitch());
                }
            }
            case ARRIVING -> {
                if (since < 2) return; // client needs a tick to settle the dimension change
                if (!WingsDimension.isWings(player)) {
                    // Something moved them out of the wings before the dream began.
                    abort(player, session);
                    return;
                }
                if (!session.populated()) {
                    session.populate(player, (ServerLevel) player.level());
                }
                // Called on every check of the hold, not only once.
                session.layDownSleeper(player, now);

                // The player is held in ARRIVING for 24 ticks after the teleport before the dream
                // counts as started.
                if (since < ARRIVE_HOLD_TICKS) return;
                // The dream is running: record it and add its depth.
                session.setState(DreamSession.State.DREAMING, now);
                session.arrive(player, (ServerLevel) player.level(), now);
                DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
                // Recorded only once the dream is actually running. An aborted build does not
                // start the three-night gap or count as seen.
                ret.recordDream(session.type().id(),
                        com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock.dayIndex());
                if (ServerConfig.descentEventDepth()) {
                    DescentManager.data(server).addDepth(DEPTH_PER_DREAM);
                }
                MiraLia.LOGGER.debug("[SFO] {} dreams {}",
                        player.getGameProfile().getName(), session.type().id());
            }
            case DREAMING -> {
                if (!WingsDimension.isWings(player)) {
                    // They left the wings on their own.
                    forceReturn(player, session, DreamSession.Ending.LEFT);
                    return;
                }
                // Falling below y 4 puts the player back at the plot spawn without ending the
                // dream.
                if (player.getY() < 4) {
                    rescue(player, session.plan());
                    return;
                }
                session.tick(player, now).ifPresent(ending -> wake(player, session, ending));
            }
            case WAKING -> {
                // Silent dreams hold the black screen for 45 ticks before the return, others for
                // 25.
                int hold = session.plan().silent() ? 45 : 25;
                if (since >= hold) finish(player, session);
            }
            default -> {
            }
        }
    }

    /** Catches a player falling out of the plot and puts them back at its spawn. */
    static void rescue(ServerPlayer player, DreamPlan plan) {
        player.fallDistance = 0;
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo((ServerLevel) player.level(), plan.spawn().x, plan.spawn().y + 0,
                plan.spawn().z, plan.spawnYaw(), plan.spawnPitch());
    }

    // ---- End-of-dream transitions ----

    static void wake(ServerPlayer player, DreamSession session, DreamSession.Ending ending) {
        // Repeated wake triggers while already waking are ignored, so the ending and fade are set
        // only once.
        if (session.state() == DreamSession.State.WAKING) return;
        session.setEnding(ending);
        session.endCues(player);
        session.setState(DreamSession.State.WAKING, player.server.getTickCount());
        if (ending == DreamSession.Ending.EXIT && session.type() == DreamType.WAITING_ROOM) {
            // Leaving the waiting room ends on a bed creak at the sleeper.
            session.plan().sleeper().ifPresent(s ->
                    CueSender.queue(player, com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue.sound(
                            com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds.BED_CREAK.value(),
                            s.pos().add(0, 0.5, 0), 0.5f, 0.85f, net.minecraft.sounds.SoundSource.BLOCKS)));
        }
        // Fade to black before the return.
        PayloadSender.send(player, CameraEffectPayload.of(CameraEffectPayload.Kind.BLACKOUT_IN, 12, 1f));
    }

    /** Ends a dream that never got going. */
    private static void abort(ServerPlayer player, DreamSession session) {
        // The session is removed first, so later ticks cannot reach it; if finish runs it removes
        // it again harmlessly.
        SESSIONS.remove(player.getUUID());
        session.setEnding(DreamSession.Ending.ABORTED);
        MinecraftServer server = player.server;
        session.job().cancel(server);
        // begin has already recorded a return point, so outside the wings it is cleared here;
        // otherwise the player would be treated as still owing a return.
        if (WingsDimension.isWings(player)) {
            // Already inside the wings: bring them home through the full return.
            finish(player, session);
        } else {
            DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
            ret.clear();
            ShieldManager.endAll(player, ShieldReason.DREAM);
            PayloadSender.send(player, CameraEffectPayload.of(CameraEffectPayload.Kind.BLACKOUT_OUT, 30, 1f));
            queueClear(server, session.plan().plotIndex());
            notifyEnd(player, session.type(), DreamSession.Ending.ABORTED);
        }
    }

    /** Ends the dream at once, without the wake fade. */
    private static void forceReturn(ServerPlayer player, DreamSession session,
                                    DreamSession.Ending ending) {
        session.setEnding(ending);
        session.endCues(player);
        finish(player, session);
    }

    /**
     * The return pipeline: remove the dream's entities and collect the plot's
     * containers, move the player back, settle items against the snapshot,
     * fade in, then queue the plot clear.
     */
    private static void finish(ServerPlayer player, DreamSession session) {
        SESSIONS.remove(player.getUUID());
        MinecraftServer server = player.server;
        DreamPlan plan = session.plan();
        Optional<ServerLevel> wings = WingsDimension.level(server);

        // 1) Items leave the dream world first: discard the dream-spawned
        //    entities, then collect the plot's containers.
        List<ItemStack> keptInDream = new ArrayList<>();
        // Any open container is closed before the plot's containers are emptied, so no menu is
        // still holding their contents.
        settleInventory(player);
        if (wings.isPresent()) {
            // Entities go before containers are collected, and the plot is cleared only at the
            // end, after everything has been taken out.
            session.discardEntities(wings.get());
            keptInDream.addAll(DreamBuilder.collectContainers(wings.get(), plan.box()));
        }

        // 2) Leaving through the door faces them towards the real door.
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        float yaw = ret.yaw();
        if (session.ending() == DreamSession.Ending.EXIT
                && plan.realDoor().isPresent() && ret.target().isPresent()
                && plan.realDoor().get().dimension() == ret.target().get().dimension()) {
            yaw = DreamPlan.yawTo(Vec3.atBottomCenterOf(ret.target().get().pos()),
                    Vec3.atCenterOf(plan.realDoor().get().pos()));
        }

        // 3) Bring them back, unless they already left the wings on their own.
        session.setReturning(true);
        // With LEFT the player may already be back in the real world by their own route; they are
        // moved only if still in the wings.
        if (WingsDimension.isWings(player) || session.ending() != DreamSession.Ending.LEFT) {
            moveBack(player, ret, yaw);
        }
        session.setReturning(false);

        // 4) Settle items against the snapshot (spill what doesn't fit).
        applySnapshotRule(player, ret, keptInDream);
        ret.clear();
        ShieldManager.endAll(player, ShieldReason.DREAM);

        // 5) Fade back in; an aborted dream fades in without the wake gasp.
        boolean happened = session.ending() != DreamSession.Ending.ABORTED;
        UUID uuid = player.getUUID();
        // The fade-in and the gasp wait two ticks so they reach the client after the return
        // teleport has settled.
        ServerScheduler.later(2, () -> {
            ServerPlayer live = server.getPlayerList().getPlayer(uuid);
            if (live == null) return;
            session.endCues(live);
            if (happened) {
                CueSender.queue(live, com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue.sound(
                        com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds.WAKE_GASP.value(),
                        live.getEyePosition(), 0.9f, 1.0f, net.minecraft.sounds.SoundSource.PLAYERS));
            }
            PayloadSender.send(live, CameraEffectPayload.of(CameraEffectPayload.Kind.BLACKOUT_OUT, 40, 1f));
        });
        if (happened && plan.type() == DreamType.WAITING_ROOM) {
            afterWaitingRoom(server, uuid, plan);
        }
        // The page is handed out only after the snapshot rule has run, so removeExcess cannot
        // count it as excess and take it away again.
        if (happened) maybeGivePage(player, plan);
        queueClear(server, plan.plotIndex());
        notifyEnd(player, session.type(), session.ending());
    }

    /**
     * After the fade, a bed creak for a player still near their real bed,
     * if that bed still exists.
     */
    private static void afterWaitingRoom(MinecraftServer server, UUID uuid, DreamPlan plan) {
        Optional<net.minecraft.core.GlobalPos> bed = plan.realBed();
        if (bed.isEmpty()) return;
        net.minecraft.core.GlobalPos at = bed.get();
        ServerScheduler.later(70, () -> {
            ServerPlayer live = server.getPlayerList().getPlayer(uuid);
            if (live == null || live.level().dimension() != at.dimension()
                    || !live.level().isLoaded(at.pos())
                    || !(live.level().getBlockState(at.pos()).getBlock() instanceof net.minecraft.world.level.block.BedBlock)) {
                return;
            }
            // Only if they stayed near that bed.
            Vec3 centre = Vec3.atCenterOf(at.pos());
            // 144 is 12 blocks squared.
            if (live.position().distanceToSqr(centre) <= 144.0) {
                CueSender.queue(live, com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue.sound(
                        com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds.BED_CREAK.value(),
                        centre, 0.35f, 0.92f, net.minecraft.sounds.SoundSource.BLOCKS));
            }
        });
    }

    /** Closes any open container and syncs the inventory. */
    static void settleInventory(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        // Returns the crafting grid and any cursor stack to the player, so the snapshot and the
        // excess check see every item the player holds.
        player.inventoryMenu.removed(player);
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * The return teleport: to the saved return point, or to the overworld
     * respawn point or world spawn when that is missing or in the wings.
     */
    private static void moveBack(ServerPlayer player, DreamReturn ret, float yaw) {
        MinecraftServer server = player.server;
        Optional<GlobalPos> target = ret.target();
        ServerLevel level = target.map(t -> server.getLevel(t.dimension())).orElse(null);
        BlockPos pos;
        if (level == null || WingsDimension.isWings(level)) {
            level = server.overworld();
            BlockPos respawn = player.getRespawnPosition();
            // The respawn point is used only if it is in the overworld; otherwise the world spawn
            // is the target.
            pos = respawn != null && player.getRespawnDimension() == level.dimension()
                    ? respawn : level.getSharedSpawnPos();
        } else {
            pos = target.get().pos();
        }
        player.fallDistance = 0f;
        player.setDeltaMovement(Vec3.ZERO);
        // The 0.5 offsets put the player in the centre of the target block.
        player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, ret.pitch());
    }

    /** Settles items against the snapshot; missing items are restored for dream returns. */
    public static int applySnapshotRule(ServerPlayer player, DreamReturn ret, List<ItemStack> keptInDream) {
        return applySnapshotRule(player, ret, keptInDream, ret.reason() == DreamReturn.Reason.DREAM);
    }

    /**
     * Hands back kept and owed items, then, for a pending return, puts back
     * items placed in the wings, removes excess over the snapshot and
     * optionally restores missing items. Leftovers are dropped, or kept as
     * owed while the player is in the wings or dead. Returns the removed count.
     */
    public static int applySnapshotRule(ServerPlayer player, DreamReturn ret,
                                        List<ItemStack> keptInDream, boolean restoreMissing) {
        settleInventory(player);
        List<ItemStack> leftovers = new ArrayList<>();
        List<ItemStack> handBack = new ArrayList<>(keptInDream);
        handBack.addAll(ret.takeOwed());
        for (ItemStack stack : handBack) put(player, stack, leftovers);

        int removed = 0;
        if (ret.isPending()) {
            ret.wingsPlaced().forEach((id, count) -> putCount(player, id, count, leftovers));
            // Excess is taken off after the hand-backs and the wings-placed items have gone in, so
            // the comparison sees the full inventory.
            removed = ret.snapshot().removeExcess(player, leftovers);
            leftovers.removeIf(ItemStack::isEmpty);

            // Removing excess may have freed slots, so leftovers from the first pass are tried
            // once more before anything is dropped.
            List<ItemStack> retry = new ArrayList<>(leftovers);
            leftovers.clear();
            for (ItemStack s : retry) put(player, s, leftovers);

            if (restoreMissing) {
                ret.snapshot().missingFrom(player, leftovers).forEach((id, count) ->
                        putCount(player, id, count, leftovers));
            }
        }

        for (ItemStack stack : leftovers) {
            if (stack.isEmpty()) continue;
            // Dropping in the wings or while dead would lose the stack, so there it is kept as
            // owed and handed out by a later call.
            if (!WingsDimension.isWings(player) && player.isAlive()) {
                player.drop(stack, false);
            } else {
                ret.addOwed(stack);
            }
        }
        player.inventoryMenu.broadcastChanges();
        return removed;
    }

    private static void put(ServerPlayer player, ItemStack stack, List<ItemStack> leftovers) {
        if (stack.isEmpty()) return;
        InventorySnapshot.insert(player.getInventory(), stack);
        // insert shrinks the stack in place; whatever count remains did not fit.
        if (!stack.isEmpty()) leftovers.add(stack);
    }

    private static void putCount(ServerPlayer player, ResourceLocation id, int count, List<ItemStack> leftovers) {
        Item item = BuiltInRegistries.ITEM.get(id);
        // An unknown id resolves to air, so ids that are no longer registered are skipped.
        if (item == Items.AIR) return;
        // The floor of 1 keeps the loop from never advancing if an item reports a max stack size
        // of 0.
        int max = Math.max(1, new ItemStack(item).getMaxStackSize());
        // Splits into full stacks; for example 100 of an item that stacks to 16 becomes six stacks
        // of 16 and one of 4.
        for (int left = count; left > 0; left -= max) put(player, new ItemStack(item, Math.min(left, max)), leftovers);
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (!player.getInventory().add(stack) && !stack.isEmpty() && !WingsDimension.isWings(player)) {
            player.drop(stack, false);
        }
    }

    /**
     * One Script Page per descent, put in the main hand if it is free, else
     * into the inventory. A declined page keeps the one-shot unspent so a
     * later dream can still hand it out.
     */
    private static void maybeGivePage(ServerPlayer player, DreamPlan plan) {
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        // The one-shot key carries the descent id, so every descent hands out one page.
        String key = PAGE_ONE_SHOT + DescentManager.descentId(player.server);
        if (director.hasOneShot(key)) return;
        try {
            ItemStack page = scriptPageFactory.apply(player, plan);
            // A declined page leaves the one-shot unmarked; it is marked only once a real page
            // exists.
            if (page == null || page.isEmpty()) return;
            director.markOneShot(key);
            if (player.getMainHandItem().isEmpty()) {
                player.setItemInHand(InteractionHand.MAIN_HAND, page);
            } else {
                give(player, page);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO] could not write the dream's Script Page", e);
        }
    }

    private static void notifyEnd(ServerPlayer player, DreamType type, DreamSession.Ending ending) {
        // A failing listener is logged and the rest are still notified.
        for (DreamEndListener listener : END_LISTENERS) {
            try {
                listener.onDreamEnd(player, type, ending);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] dream end listener failed", e);
            }
        }
    }

    // ---- Plot lifecycle: single worker per plot ----

    /**
     * Queue a plot teardown (bounds snapshotted now, so a later rebuild's
     * bookkeeping can't redirect it). Idempotent: one per plot.
     */
    static void queueClear(MinecraftServer server, int index) {
        Optional<ServerLevel> wings = WingsDimension.level(server);
        // Only one clear per plot; a second request is ignored while one is queued. With no dirty
        // box there is nothing to clear.
        if (wings.isEmpty() || CLEARING.containsKey(index)) return;
        WingsPlots plots = WingsPlots.get(server);
        Optional<BoundingBox> box = plots.dirtyBox(index);
        if (box.isEmpty()) return;
        BoundingBox cleared = box.get();
        DreamBuilder.PlotJob job = new DreamBuilder.PlotJob(
                CLEAR_JOB + index + ";", wings.get(), index, cleared, null, done -> {
                    // Only forget the job if it is still the one registered; queueBuild may have
                    // cancelled it and a newer clear may own the index by now.
                    if (CLEARING.get(index) == done) CLEARING.remove(index);
                    // Marks clean only the box captured when this clear was queued. A rebuild that
                    // grew the dirty box in the meantime stays dirty.
                    if (done.succeeded()) WingsPlots.get(server).markClean(index, cleared);
                });
        CLEARING.put(index, job);
        ServerScheduler.queue(job);
    }

    /**
     * Once a minute, re-clears dirty plots that are not being cleared and
     * whose owner is online, out of the wings, not in a finale and not
     * dreaming. Plots without an owner are cleared too.
     */
    static void janitor(MinecraftServer server) {
        if (!WingsDimension.exists(server)) return;
        WingsPlots plots = WingsPlots.get(server);
        // A plot whose owner is pending, dreaming, offline, in the wings, in a finale or owed a
        // return is skipped. Its clear is left to that owner's own return or a later pass.
        for (int index : plots.dirtyPlots().keySet()) {
            if (CLEARING.containsKey(index)) continue;
            Optional<UUID> owner = plots.owner(index);
            if (owner.isPresent()) {
                UUID uuid = owner.get();
                if (PENDING.containsKey(uuid) || SESSIONS.containsKey(uuid)) continue;
                ServerPlayer online = server.getPlayerList().getPlayer(uuid);
                if (online == null || WingsDimension.isWings(online)
                        || DirectorHooks.finaleActive(online)
                        || online.getData(ModAttachments.DREAM_RETURN).isPending()) {
                    continue;
                }
            }
            queueClear(server, index);
        }
    }

    // ---- Operator paths ----

    /**
     * Operator force-start: queues the build and enters through the same
     * blackout. Returns "" on success, else a machine key.
     */
    public static String forceStart(ServerPlayer player, DreamType type) {
        if (!WingsDimension.exists(player.server)) return "no_wings";
        if (isDreaming(player) || WingsDimension.isWings(player)
                || player.getData(ModAttachments.DREAM_RETURN).isPending()) return "busy";
        // An earlier lie-down roll still waiting for wake is cancelled, so its plot build does not
        // run beside this one.
        Pending old = PENDING.remove(player.getUUID());
        if (old != null) abandon(player.server, old);

        DreamBuilder.BedInfo bed = null;
        // Only the waiting room uses the bed, and only while the operator's target is actually
        // sleeping.
        if (type == DreamType.WAITING_ROOM && player.getSleepingPos().isPresent()) {
            bed = DreamBuilder.BedInfo.at((ServerLevel) player.level(),
                    player.getSleepingPos().get()).orElse(null);
        }
        String[] problem = {"broken"};
        Optional<Pending> pending = build(player, type, bed, problem);
        if (pending.isEmpty()) return problem[0] == null ? "broken" : problem[0];
        // Stopping the sleep keeps the normal wake path from also running onWake for this player.
        if (player.isSleeping()) player.stopSleepInBed(true, true);
        begin(player, pending.get().plan(), pending.get().job(), true, blackout(player, FADE_TICKS));
        return "";
    }

    /**
     * Operator end — any state. Returns false only when there was nothing to
     * end.
     */
    public static boolean forceEnd(ServerPlayer player) {
        DreamSession session = SESSIONS.get(player.getUUID());
        if (session != null) {
            // A build not yet entered is aborted and an arrival is cut short. A running dream goes
            // through the normal wake fade.
            switch (session.state()) {
                case BUILDING -> abort(player, session);
                case ARRIVING -> forceReturn(player, session, DreamSession.Ending.COMMAND);
                case DREAMING -> wake(player, session, DreamSession.Ending.COMMAND);
                default -> { } // already WAKING: it ends on its own
            }
            return true;
        }
        Pending pending = PENDING.remove(player.getUUID());
        if (pending != null) {
            abandon(player.server, pending);
            return true;
        }
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        if (ret.isPending() && ret.reason() == DreamReturn.Reason.DREAM) {
            returnFromWings(player);
            return true;
        }
        return false;
    }

    /** Forced return from anywhere, without a live session. */
    public static void returnFromWings(ServerPlayer player) {
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        MinecraftServer server = player.server;
        settleInventory(player);

        // Collect the plot's containers before moving them.
        Optional<Integer> plot = WingsPlots.get(server).existingPlot(player.getUUID());
        List<ItemStack> kept = collectPlot(server, player.getUUID());
        // Moves them even from outside the wings when a return is still pending, so they end up at
        // the saved return point.
        if (WingsDimension.isWings(player) || ret.isPending()) {
            moveBack(player, ret, ret.yaw());
        }
        applySnapshotRule(player, ret, kept);
        ret.clear();
        ShieldManager.endAll(player, ShieldReason.DREAM);

        plot.ifPresent(index -> queueClear(server, index));
        UUID uuid = player.getUUID();
        ServerScheduler.later(2, () -> {
            ServerPlayer live = server.getPlayerList().getPlayer(uuid);
            if (live != null) {
                PayloadSender.send(live, CameraEffectPayload.of(CameraEffectPayload.Kind.BLACKOUT_OUT, 40, 1f));
            }
        });
    }

    /** The player's plot's container contents; also removes the dream entities there. */
    private static List<ItemStack> collectPlot(MinecraftServer server, UUID player) {
        List<ItemStack> kept = new ArrayList<>();
        Optional<ServerLevel> wings = WingsDimension.level(server);
        Optional<Integer> plot = WingsPlots.get(server).existingPlot(player);
        if (wings.isPresent() && plot.isPresent()) {
            WingsPlots.get(server).dirtyBox(plot.get()).ifPresent(box -> {
                kept.addAll(DreamBuilder.collectContainers(wings.get(), box, true));
                DreamBuilder.removeDreamEntities(wings.get(), AABB.of(box));
            });
        }
        return kept;
    }

    // ---- Interaction hooks ----

    /**
     * Touching a foreign block wakes the dreamer; using a locked door resends
     * its blocks and rattles the handle. Returns true when the interaction is
     * consumed.
     */
    static boolean onBlockTouched(ServerPlayer player, BlockPos pos, boolean use) {
        DreamSession session = SESSIONS.get(player.getUUID());
        if (session == null || session.state() != DreamSession.State.DREAMING) return false;
        if (session.isForeign(pos)) {
            wake(player, session, DreamSession.Ending.FOUND);
            return true;
        }
        if (use && session.plan().lockedDoors().contains(pos)) {
            // Resend the door and its neighbours so the client stays closed.
            for (BlockPos half : List.of(pos.below(), pos, pos.above())) {
                player.connection.send(
                        new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(player.level(), half));
            }
            CueSender.queue(player, com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue.sound(
                    com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds.HANDLE_RATTLE.value(),
                    Vec3.atCenterOf(pos), 0.8f, 0.9f + player.getRandom().nextFloat() * 0.2f,
                    net.minecraft.sounds.SoundSource.BLOCKS));
            return true;
        }
        return false;
    }

    /** The active dream's plan, if any. */
    static Optional<DreamPlan> planOf(ServerPlayer player) {
        DreamSession session = SESSIONS.get(player.getUUID());
        return session == null ? Optional.empty() : Optional.of(session.plan());
    }

    // ---- Login / logout / respawn ----

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.server;
        UUID uuid = player.getUUID();
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        if (ret.isPending() && ret.reason() == DreamReturn.Reason.DREAM) {
            // Return them a little after login, on a black screen.
            PayloadSender.send(player, CameraEffectPayload.of(CameraEffectPayload.Kind.BLACKOUT_IN, 0, 1f));
            ServerScheduler.later(10, () -> {
                ServerPlayer live = server.getPlayerList().getPlayer(uuid);
                if (live == null || SESSIONS.containsKey(uuid)) return;
                DreamReturn owed = live.getData(ModAttachments.DREAM_RETURN);
                if (!owed.isPending()) return;
                if (live.isAlive()) {
                    returnFromWings(live);
                } else {
                    // Dead: keep the plot's contents as owed.
                    collectPlot(server, uuid).forEach(owed::addOwed);
                    PayloadSender.send(live, CameraEffectPayload.of(CameraEffectPayload.Kind.BLACKOUT_OUT, 40, 1f));
                }
            });
        } else if (ret.isPending() || WingsDimension.isWings(player)) {
            // A non-dream return is pending, or they are in the wings without
            // one: bring them back later, unless a finale or a session owns them.
            ServerScheduler.later(100, () -> {
                ServerPlayer live = server.getPlayerList().getPlayer(uuid);
                // Sessions and finales move the player themselves; this delayed return steps aside
                // for them.
                if (live == null || SESSIONS.containsKey(uuid)
                        || DirectorHooks.finaleActive(live)) return;
                if (WingsDimension.isWings(live)
                        || live.getData(ModAttachments.DREAM_RETURN).isPending()) {
                    returnFromWings(live);
                }
            });
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.server;

        Pending pending = PENDING.remove(player.getUUID());
        if (pending != null) abandon(server, pending);

        if (WingsDimension.isWings(player)) {
            // Loose items are pocketed while the player is still known to be in the wings, before
            // the session is taken apart.
            WingsRules.pocketLoose(player, player.getData(ModAttachments.DREAM_RETURN));
        }

        DreamSession session = SESSIONS.remove(player.getUUID());
        if (session == null) return;
        if (!session.job().isDone()) session.job().cancel(server);
        // Discard the dream entities, then move the plot's container contents
        // into the inventory; what doesn't fit is owed (still in the wings with
        // a pending return) or dropped.
        Optional<ServerLevel> wings = WingsDimension.level(server);
        if (wings.isPresent()) {
            session.discardEntities(wings.get());
            DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
            // Owed only if the player stays in the wings with a pending return, so the login
            // return can hand the items back; otherwise they are dropped where the player stands.
            boolean owedReturn = WingsDimension.isWings(player) && ret.isPending();
            for (ItemStack stack : DreamBuilder.collectContainers(wings.get(), session.plan().box())) {
                InventorySnapshot.insert(player.getInventory(), stack);
                if (!stack.isEmpty()) {
                    if (owedReturn) {
                        ret.addOwed(stack);
                    } else {
                        player.drop(stack, false);
                    }
                }
            }
        }
        // A player logging out inside the wings keeps the return, so onLogin can bring them back.
        if (!WingsDimension.isWings(player)) {
            player.getData(ModAttachments.DREAM_RETURN).clear();
        }
        queueClear(server, session.plan().plotIndex());
        notifyEnd(player, session.type(), DreamSession.Ending.LEFT);
    }

    /**
     * Respawn after a death during or after a dream: end the session, settle
     * items from a death in the wings and hand out anything still owed.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.server;
        DreamSession session = SESSIONS.remove(player.getUUID());
        boolean diedInWings = WingsRules.consumeDiedInWings(player);
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);

        List<ItemStack> keptInDream = new ArrayList<>();
        if (session != null) {
            if (!session.job().isDone()) session.job().cancel(server);
            WingsDimension.level(server).ifPresent(wings -> {
                session.discardEntities(wings);
                // Only a death in the wings collects the plot's containers.
                if (diedInWings) {
                    keptInDream.addAll(DreamBuilder.collectContainers(wings, session.plan().box(), true));
                }
            });
            ShieldManager.endAll(player, ShieldReason.DREAM);
            queueClear(server, session.plan().plotIndex());
            notifyEnd(player, session.type(), DreamSession.Ending.LEFT);
        }
        // Only reached once the player has respawned outside the wings; the return point is
        // dropped either way.
        if (ret.isPending() && ret.reason() == DreamReturn.Reason.DREAM
                && !WingsDimension.isWings(player)) {
            // Death while a dream return was pending: settle items only for a
            // death in the wings, then drop the return.
            if (diedInWings) {
                if (session == null) {
                    // No live session: collect and clear the plot directly.
                    keptInDream.addAll(collectPlot(server, player.getUUID()));
                    WingsPlots.get(server).existingPlot(player.getUUID())
                            .ifPresent(index -> queueClear(server, index));
                }
                applySnapshotRule(player, ret, keptInDream);
            }
            ret.clear();
        }
        // This also hands out items owed from a logout or a death in an earlier session.
        if (!ret.isPending() && ret.hasOwed() && !WingsDimension.isWings(player)) {
            // Hand out items still owed from an earlier return.
            applySnapshotRule(player, ret, List.of());
        }
    }

    /**
     * Leaving the wings mid-dream by any other path (portal, command) ends the
     * dream on the next tick.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getTo() == WingsDimension.KEY) return; // arrivals don't matter here
        DreamSession session = SESSIONS.get(player.getUUID());
        // This skips the return teleport of the dream itself, sessions that have not moved yet,
        // and moves that do not start in the wings.
        if (session == null || session.returning() || event.getFrom() != WingsDimension.KEY
                || session.state() == DreamSession.State.BUILDING) {
            return;
        }
        ServerScheduler.later(1, () -> {
            // The identity check skips a session that ended or was replaced during the tick's
            // delay.
            if (SESSIONS.get(player.getUUID()) == session) {
                forceReturn(player, session, DreamSession.Ending.LEFT);
            }
        });
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These static maps outlive a server stopped and started again in the same process, so the
        // next world would otherwise see stale sessions.
        PENDING.clear();
        SESSIONS.clear();
        CLEARING.clear();
    }
}
