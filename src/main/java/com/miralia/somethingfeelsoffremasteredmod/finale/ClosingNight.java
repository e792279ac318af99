/*
 * Runs each player's Closing Night finale on the server as a step machine: start or resume builds
 * an in-memory Run, enter performs a step's one-time work, and the per-tick scheduler advances the
 * step by timers or by what the player does. Progress that must survive a restart lives in the
 * FinaleSavedData session, while entities, timers and flags live only in the Run, which resume
 * rebuilds at the stored step's checkpoint. Gallery building is asynchronous, so steps needing it
 * wait as "deferred" and fall back to the Curtain Call when the build fails or takes too long.
 * Periodic checks, dawn and dusk hooks decide when the finale starts and prepare its warning
 * beforehand. Choices from the client's playbill and attack and door events feed back into the
 * running step.
 */
package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.block.SpikeMarkBlock;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamManager;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamReturn;
import com.miralia.somethingfeelsoffremasteredmod.dream.InventorySnapshot;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsRules;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyEntity;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentPlacement;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillWriter;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.FinaleChoicePayload;
import com.miralia.somethingfeelsoffremasteredmod.net.FinalePayload;
import com.miralia.somethingfeelsoffremasteredmod.net.ServerPayloadHandlers;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * <b>Closing Night</b> — the finale itself.
 *
 * <p>Drives each player's run through its steps: the curtain going up, the
 * performance at home, the slam, lying down, the Gallery in the Wings, the
 * door, the off-book trial and the Curtain Call with its Strike. The finale
 * holds a {@link ShieldReason#FINALE} shield from the first curtain and
 * releases it through {@link ShieldManager#endAll} when it ends. Leaving the
 * Gallery goes through the {@code DREAM_RETURN} attachment, as a dream does.
 */
@EventBusSubscriber(modid = "miralia")
public final class ClosingNight {
    /**
     * Scoreboard tag that marks finale entities; onAttack cancels attacks on anything carrying it.
     */
    public static final String ACTOR_TAG = "sfo_finale_actor";
    /**
     * Ticks the curtain stays up before the performance; at 20 ticks a second this is ten seconds,
     * measured in server tick count like every other step timer here.
     */
    public static final int CURTAIN_UP_TICKS = 200;
    public static final int SLAM_TICKS = 50;
    public static final int LIES_DOWN_TICKS = 300;
    public static final int SILENCE_TICKS = 200;
    public static final double SLAM_RADIUS = 64.0;
    /**
     * How long, in server ticks, a deferred step waits for the Gallery before giving up and
     * jumping to the Curtain Call: 2400 ticks, two minutes.
     */
    public static final int GALLERY_WAIT_TICKS = 2400;
    /**
     * When no strike is offered, the Curtain Call ends on its own after this many ticks even if
     * the player never bows.
     */
    public static final int CURTAIN_CALL_TIMEOUT_TICKS = 2800;
    /**
     * Delay after login before the finale resumes, letting the player finish joining first.
     */
    public static final int RESUME_DELAY_TICKS = 40;
    public static final String KEY = "miralia.finale.";
    public static final String MADE_YOUR_BED_KEY = "miralia.finale.made_your_bed";
    public static final String PLACES_PLEASE_KEY = "miralia.finale.places_please";

    private ClosingNight() {}

    /** In-memory state of one player's running finale. */
    static final class Run {
        /**
         * Random per run and sent in every finale payload to the client; endWithoutStrike uses 0
         * when it has no run.
         */
        final int seed;
        FinaleStep step = FinaleStep.CURTAIN_UP;
        /**
         * Server tick count at the moment the current step was entered; tickRun subtracts it from
         * the current tick count to time the step.
         */
        long stepTick;
        @Nullable
        ServerLevel level;
        /**
         * Stage position resolved by ensureStage; ZERO until then, so read it only after run.level
         * is set.
         */
        BlockPos anchor = BlockPos.ZERO;
        @Nullable
        BlockPos bed;
        @Nullable
        BlockPos door;
        @Nullable
        PerformanceRoute.Performance performance;
        boolean galleryQueued;
        boolean galleryFailed;
        /** A step waiting for the Gallery to finish building. */
        @Nullable
        FinaleStep deferred;
        /**
         * Server tick of arrival in the Wings, or -1 while the player has not arrived; tickGallery
         * does nothing until it is set.
         */
        long arrivedTick = -1L;
        /**
         * Set once the Gallery audience has been spawned so it is spawned only once per arrival.
         */
        boolean populated;
        List<EffigyEntity> audience = new ArrayList<>();
        boolean audienceTurned;
        /**
         * Server tick at which the post-turn silence ends and THE_DOOR begins; -1 means not yet
         * scheduled.
         */
        long silenceUntil = -1L;
        boolean doorOpened;
        long doorOpenedTick = -1L;
        /**
         * Server tick of the last handle rattle, used to repeat it while the door stays shut.
         */
        long lastRattle;
        @Nullable
        OffBookTrial trial;
        /**
         * Set by a BOW choice; the Curtain Call ends without a strike once this is true and no
         * strike is on offer.
         */
        boolean bowed;
        /**
         * Set when a run is rebuilt from the STRIKING step, so the Curtain Call payload leads with
         * a "!resume" argument.
         */
        boolean skipCredits;

        Run(int seed) {
            this.seed = seed;
        }
    }

    /**
     * Runs of players currently in the finale, keyed by player UUID; lost on logout or server stop
     * and rebuilt from the saved session by resume.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    /**
     * Position of the last homeward spike mark placed for each player, so marks are spaced at
     * least 24 blocks apart.
     */
    private static final Map<UUID, BlockPos> LAST_HOME_MARK = new HashMap<>();
    /**
     * Day index on which each player last aborted; check refuses to start again on that same day.
     * Survives logout but not a server stop.
     */
    private static final Map<UUID, Long> ABORTED_DAY = new HashMap<>();
    /**
     * Day on which a postponement was last logged per player, so the log line appears at most once
     * a day.
     */
    private static final Map<UUID, Long> POSTPONE_LOGGED = new HashMap<>();

    // ─── Registration ────────────────────────────────────────────────────

    @EventBusSubscriber(modid = "miralia",
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // Registration is queued to run after common setup rather than directly in the event
            // handler.
            event.enqueueWork(ClosingNight::bootstrap);
        }
    }

    /**
     * Wires the finale into the other systems: the director's "finale active" test, the choice
     * payload handler, a per-tick driver, per-player checks every 20 ticks and lead-up work every
     * 200 ticks, and the dawn and dusk hooks.
     */
    static void bootstrap() {
        DirectorHooks.setFinaleActive(ClosingNight::isRunning);
        ServerPayloadHandlers.setFinaleChoiceHandler(ClosingNight::onChoice);
        ServerScheduler.every(1, "finale.tick", ClosingNight::tick);
        ServerScheduler.perPlayer(20, "finale.check", ClosingNight::check);
        ServerScheduler.perPlayer(200, "finale.lead_up", ClosingNight::leadUp);
        DayClock.onDawn(ClosingNight::onDawn);
        DayClock.onDusk(ClosingNight::onDusk);
        // The Wings' building and rescue rules defer to the finale while it runs there.
        WingsRules.setBuildAllowed(ClosingNight::allowsWingsBuilding);
        WingsRules.setRescuePoint(ClosingNight::rescuePoint);
        // The holdover ending registers its own hooks alongside the finale's.
        HoldoverEnding.bootstrap();
    }

    /**
     * Where a player in the Wings is put back during the finale: the trial
     * house's spawn while the trial runs, otherwise the Gallery's arrival.
     */
    static Optional<Vec3> rescuePoint(ServerPlayer player) {
        // Empty when there is no in-memory run, no session, or no stage slot allocated, leaving
        // the Wings' default rescue in charge.
        Run run = RUNS.get(player.getUUID());
        var session = FinaleSavedData.get(player.server).session(player.getUUID());
        if (run == null || session.isEmpty() || session.get().stageSlot() < 0) return Optional.empty();
        var layout = GalleryBuilder.layout(session.get().stageSlot());
        return Optional.of(run.step == FinaleStep.OFF_BOOK_TRIAL
                ? GalleryBuilder.trialHouse(player.server, player.getUUID(), layout).spawn()
                : layout.arrival());
    }

    /** True while {@code player} is inside the finale and not yet ended. */
    public static boolean isRunning(ServerPlayer player) {
        // Reads the persisted session rather than RUNS, so it stays true between logout and the
        // delayed resume when no Run exists.
        return FinaleSavedData.get(player.server).session(player.getUUID())
                .map(FinaleSavedData.Session::running).orElse(false);
    }

    /** The player's current step, or empty. */
    public static Optional<FinaleStep> step(ServerPlayer player) {
        return FinaleSavedData.get(player.server).session(player.getUUID())
                .flatMap(FinaleSavedData.Session::step);
    }

    /** The off-book trial running for this player, if any. */
    public static Optional<OffBookTrial> trial(ServerPlayer player) {
        // Only the in-memory run knows the trial object, so this is empty after a restart until
        // the trial step is entered again.
        var run = RUNS.get(player.getUUID());
        if (run == null || run.step != FinaleStep.OFF_BOOK_TRIAL) return Optional.empty();
        return Optional.ofNullable(run.trial);
    }

    /** Building is allowed in the Wings while the trial runs and is not yet in its climax or finished. */
    public static boolean allowsWingsBuilding(ServerPlayer player) {
        // Outside the trial, or with no trial running, building stays disallowed.
        return trial(player).map(t -> !t.inClimax() && !t.isFinished()).orElse(false);
    }

    /** Whether the entity carries the finale actor tag. */
    public static boolean isFinaleActor(Entity entity) {
        return entity.getTags().contains(ACTOR_TAG);
    }

    // ─── Lifecycle (server) ──────────────────────────────────────────────

    /**
     * Starts the finale for {@code player}.
     *
     * @param dryRun          the Strike deletes nothing
     * @param skipWarningWait do not wait out the warning
     * @param at              null for a fresh start; otherwise the step to begin at
     */
    public static void start(ServerPlayer player, boolean dryRun, boolean skipWarningWait,
                             @Nullable FinaleStep at) {
        // The session is created if missing; any finale already running for this player, in memory
        // or in saved data, is torn down first so its entities do not linger.
        MinecraftServer server = player.server;
        FinaleSavedData data = FinaleSavedData.get(server);
        var session = data.sessionFor(player.getUUID());
        if (RUNS.containsKey(player.getUUID()) || session.running()) {
            // A running finale is torn down before a new one starts.
            Run old = RUNS.remove(player.getUUID());
            cleanup(player, old);
            DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
            // The player is brought home if still in the Wings or still owed a finale dream
            // return, so the new run starts from the overworld stage rather than inside the old
            // Gallery.
            if (ModDimensions.isWings(player.level())
                    || (ret.isPending()
                        && ret.reason() == DreamReturn.Reason.FINALE)) {
                returnHome(player, session, old);
            }
        }

        // Session start is stamped with overworld game time, while the Run times its steps with
        // the server tick count; the two clocks are never compared.
        session.begin(server.overworld().getGameTime(), dryRun);
        session.setSkipWarningWait(skipWarningWait);
        // A fresh stage slot is taken for every start, so a restarted finale gets its own Gallery
        // layout.
        session.setStageSlot(data.allocateStageSlot());
        session.setStageAnchor(FinaleStage.stageAnchor(player));
        data.setDirty();

        // A new Run replaces any previous entry for this player.
        Run run = new Run(player.getRandom().nextInt());
        RUNS.put(player.getUUID(), run);

        // A requested Strike-phase step is mapped back to the Curtain Call, since those steps only
        // make sense after a signature.
        FinaleStep first = at == null ? FinaleStep.CURTAIN_UP : startable(at);
        MiraLia.LOGGER.info("[SFO] Closing Night begins for {} at {} (dry run {})",
                player.getGameProfile().getName(), first, dryRun);

        // Starting later than the curtain still needs the stage, the shield
        // and, before the Curtain Call, the Gallery.
        if (first != FinaleStep.CURTAIN_UP) {
            // Opens silently; the Gallery is queued only when the first step comes before the
            // Curtain Call, because later steps never use it. Starting at CURTAIN_UP is left to
            // enter, which opens with music.
            openCurtain(player, session, run, false, first.ordinal() < FinaleStep.CURTAIN_CALL.ordinal());
        }
        enter(player, session, run, first);
    }

    /** The Strike's steps start at the Curtain Call; every other step starts as is. */
    static FinaleStep startable(FinaleStep step) {
        // For example, asking to start at THE_STRIKE yields CURTAIN_CALL, while GALLERY or
        // THE_DOOR are returned unchanged.
        return switch (step) {
            case STRIKING, STRIKE_READY, THE_STRIKE, HOLDOVER -> FinaleStep.CURTAIN_CALL;
            default -> step;
        };
    }

    /**
     * Ends the finale without the Strike, sends the player home and releases
     * the finale shield. Returns false when there was nothing to abort.
     */
    public static boolean abort(ServerPlayer player) {
        // Order matters: the run is removed and cleaned up before the return home, and the shield
        // is released only after the player has been moved.
        FinaleSavedData data = FinaleSavedData.get(player.server);
        var session = data.session(player.getUUID());
        Run run = RUNS.remove(player.getUUID());
        boolean running = session.map(FinaleSavedData.Session::running).orElse(false);
        cleanup(player, run);
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        boolean owesReturn = ret.isPending() && ret.reason() == DreamReturn.Reason.FINALE;
        // False only when there is no running session, no in-memory run and no pending finale
        // return; otherwise each leftover is cleared.
        if (!running && run == null && !owesReturn) return false;
        // No new start for this player on the same day.
        ABORTED_DAY.put(player.getUUID(), DayClock.dayIndex());
        if (ModDimensions.isWings(player.level()) || owesReturn) {
            // A missing session passes null, in which case returnHome skips the bed and falls back
            // to hearth or world spawn.
            returnHome(player, session.orElse(null), run);
        }
        ShieldManager.endAll(player, ShieldReason.FINALE);
        // Clearing the step keeps onChoice from accepting any later choice for this finale.
        session.ifPresent(s -> s.setStep(null, player.server.overworld().getGameTime()));
        data.setDirty();
        // The "!abort" argument tells the client to close its finale view, followed by a 20-tick
        // fade out of black.
        PayloadSender.send(player,
                new FinalePayload(FinaleStep.HOLDOVER, 0, StrikeMode.NONE, List.of("!abort")));
        PayloadSender.send(player, CameraEffectPayload.of(
                CameraEffectPayload.Kind.BLACKOUT_OUT, 20, 1.0F));
        DescentManager.requestSync(player);
        return true;
    }

    /** Removes everything the run put into the world. */
    private static void cleanup(ServerPlayer player, @Nullable Run run) {
        // A null run has nothing in the world, so a repeat call is harmless.
        if (run == null) return;
        if (run.performance != null) run.performance.discard();
        if (run.trial != null) run.trial.discard();
        for (EffigyEntity e : run.audience) if (!e.isRemoved()) e.discard();
        // The tab double is removed last and its failure is only logged, so the entities above are
        // always discarded first.
        try {
            HoldoverTabEntries.hideDouble(player);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] tab double not removed", e);
        }
    }

    // ─── The ceremony ────────────────────────────────────────────────────

    private static void enter(ServerPlayer player, FinaleSavedData.Session session, Run run,
                              FinaleStep step) {
        // The persisted step is saved before the step's work runs, so a crash or logout inside the
        // step resumes from this step's checkpoint.
        MinecraftServer server = player.server;
        session.setStep(step, server.overworld().getGameTime());
        FinaleSavedData.get(server).setDirty();
        run.step = step;
        run.stepTick = server.getTickCount();

        // A failing step is logged and swallowed; the run stays on the new step and tickRun keeps
        // advancing it by its timers.
        try {
            switch (step) {
                case CURTAIN_UP -> openCurtain(player, session, run, true, true);
                case PERFORMANCE, YOUR_SWINGS -> beginPerformance(player, session, run);
                case THE_SLAM -> slam(player, run);
                case LIES_DOWN -> liesDown(player, run);
                case GALLERY -> gallery(player, session, run);
                case THE_DOOR -> theDoor(player, session, run);
                case OFF_BOOK_TRIAL -> offBookTrial(player, session, run);
                case CURTAIN_CALL -> curtainCall(player, session, run);
                default -> {}
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error(
                    "[SFO] finale step {} failed for {}", step, player.getGameProfile().getName(), e);
        }

        // The Curtain Call sends its own payload with the credits; a deferred
        // step is announced once it is actually entered.
        if (step != FinaleStep.CURTAIN_CALL && run.deferred != step) {
            PayloadSender.send(player, new FinalePayload(step, run.seed, session.strikeMode(), List.of()));
        }
        DescentManager.requestSync(player);
    }

    /** Resolves the stage level, anchor, bed and door once per run. */
    private static void ensureStage(ServerPlayer player, FinaleSavedData.Session session, Run run) {
        // run.level doubles as the "already resolved" flag, so later calls keep the first stage
        // even if the player has moved.
        if (run.level != null) return;
        GlobalPos anchor = session.stageAnchor().orElseGet(() -> FinaleStage.stageAnchor(player));
        ServerLevel level = player.server.getLevel(anchor.dimension());
        // When the saved anchor's dimension is not loaded, the stage falls back to wherever the
        // player stands.
        if (level == null) {
            level = player.serverLevel();
            anchor = GlobalPos.of(level.dimension(), player.blockPosition());
        }
        run.level = level;
        run.anchor = anchor.pos();
        // A real bed at the anchor wins; otherwise a remembered prop bed is reused only if it is
        // in the stage's dimension and its block is still a bed.
        run.bed = FinaleStage.bedAt(level, run.anchor)
                .or(() -> session.propBed().filter(p -> p.dimension() == run.level.dimension())
                        .map(GlobalPos::pos)
                        .filter(p -> run.level.getBlockState(p).is(BlockTags.BEDS)))
                .orElse(null);
        // The hearth door is optional; the performance and the slam fall back to the anchor or
        // home without it.
        run.door = FinaleStage.hearthDoor(player, level, run.anchor).orElse(null);
    }

    /** Opens the curtains: stage, shield, Gallery build and, when full, the opening cues. */
    private static void openCurtain(ServerPlayer player, FinaleSavedData.Session session,
                                    Run run, boolean withMusic, boolean withGallery) {
        ensureStage(player, session, run);
        // Checked first so repeated opens, from a restart or a resume, do not stack a second
        // finale shield.
        if (!ShieldManager.has(player, ShieldReason.FINALE)) {
            ShieldManager.start(player, ShieldReason.FINALE, 0);
        }
        // Resumed sessions may never have had a slot, and queueGallery needs one.
        if (session.stageSlot() < 0) {
            session.setStageSlot(FinaleSavedData.get(player.server).allocateStageSlot());
        }
        if (withGallery) queueGallery(player, session, run);
        // Silent opens, from a late start or a resume, stop here: no bed, light, message or
        // sounds.
        if (!withMusic) return;

        ServerLevel level = run.level;
        UUID owner = player.getUUID();

        // Without a bed at the stage, a prop bed is placed.
        if (run.bed == null) {
            // The prop bed is tried with a value of 3 and its block comes from the ledger; the
            // foot position is saved in the session so a later run can find it.
            Optional<BlockPos> foot = FinaleStage.placePropBed(
                    level, run.anchor, FinaleStage.bedBlock(player.getData(ModAttachments.LEDGER)),
                    owner, 3);
            if (foot.isPresent()) {
                run.bed = foot.get();
                session.setPropBed(GlobalPos.of(level.dimension(), foot.get()));
                player.displayClientMessage(Component.translatable(MADE_YOUR_BED_KEY)
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        }
        // The ghost light goes by the bed, or by the anchor when there is no bed, and takes the
        // door into account when one is known.
        FinaleStage.lightTheGhostLight(level,
                run.bed != null ? run.bed : run.anchor, run.door, owner)
                .ifPresent(pos -> {
                    // Only a light that is tracked as a prop is remembered.
                    if (PropTracker.isProp(level, pos)) {
                        session.setFinaleGhostLight(GlobalPos.of(level.dimension(), pos));
                    }
                });

        // A yellow system message in the style of a player joining, naming this player, while the
        // tab list shows a double of them.
        player.sendSystemMessage(Component.translatable("multiplayer.player.joined",
                player.getDisplayName()).withStyle(ChatFormatting.YELLOW));
        HoldoverTabEntries.showDouble(player);
        // Silence, then a distant stage bell in a random direction.
        RandomSource random = player.getRandom();
        // The bell comes from a random compass angle, 40 blocks out horizontally and 6 up; for
        // angle 0 it sounds 40 blocks east of the player.
        double angle = random.nextDouble() * Math.PI * 2.0;
        Vec3 far = player.position().add(Math.cos(angle) * 40.0, 6.0, Math.sin(angle) * 40.0);
        PayloadSender.send(player, CameraEffectPayload.of(
                CameraEffectPayload.Kind.SILENCE, 200, 1.0F));
        UUID bellFor = player.getUUID();
        MinecraftServer server = player.server;
        // The bell follows the start of the 200-tick silence by 30 ticks; the player is looked up
        // again by UUID in case they left meanwhile.
        ServerScheduler.later(30, () -> {
            ServerPlayer online = server.getPlayerList().getPlayer(bellFor);
            if (online != null) {
                CueSender.queue(online, Cue.sound(ModSounds.STAGE_BELL.value(),
                        far, 1.6F, 1.0F, SoundSource.AMBIENT));
            }
        });

        FinaleSavedData.get(player.server).setDirty();
    }

    /** Queues the Gallery build once, unless it already stands; the result is stored in the session. */
    private static void queueGallery(ServerPlayer player, FinaleSavedData.Session session, Run run) {
        // Only one build is started per run, and none at all once the session records a finished
        // Gallery.
        if (session.galleryBuilt() || run.galleryQueued) return;
        run.galleryQueued = true;
        UUID owner = player.getUUID();
        MinecraftServer server = player.server;
        // The callback may fire after this run has been replaced or removed, so it looks up the
        // session and the current run by UUID instead of capturing them.
        GalleryBuilder.start(player, session.stageSlot(), success -> {
            FinaleSavedData data = FinaleSavedData.get(server);
            data.session(owner).ifPresent(s -> s.setGalleryBuilt(success));
            data.setDirty();
            Run current = RUNS.get(owner);
            // A failure flag on the current run makes a deferred step, or LIES_DOWN, skip straight
            // to the Curtain Call.
            if (current != null) current.galleryFailed = !success;
        });
    }

    /** The performer appears and runs the route. */
    private static void beginPerformance(ServerPlayer player, FinaleSavedData.Session session,
                                         Run run) {
        ensureStage(player, session, run);
        // Re-entering the step, as on resume or a YOUR_SWINGS re-entry, keeps a living performer
        // instead of spawning a second one.
        if (run.performance != null && !run.performance.actor().isRemoved()) return;

        ServerLevel level = run.level;
        BlockPos home = run.bed != null ? run.bed : run.anchor;
        // The performer is sought around the door so it seems to come in from outside; with no
        // door the search centres on home.
        BlockPos from = run.door != null ? run.door : home;

        // A standable spot nearer home than the door, preferably unobserved.
        Optional<BlockPos> spawn = Optional.empty();
        // Within a spiral of radius 3, a spot counts only if it is standable and, when a door
        // exists, strictly nearer home than the door. The first unobserved spot wins at once;
        // otherwise the first qualifying spot is kept as a fallback.
        for (BlockPos pos : FinaleStage.spiral(from, 3)) {
            if (!FinaleStage.standable(level, pos)) continue;
            if (run.door == null || pos.distSqr(home) < run.door.distSqr(home)) {
                if (Sightlines.isUnobserved(level, Vec3.atCenterOf(pos).add(0, 1, 0))) {
                    spawn = Optional.of(pos);
                    break;
                }
                if (spawn.isEmpty()) spawn = Optional.of(pos);
            }
        }
        // If nothing qualified, a standable spot within 4 of home is used, and failing that the
        // block above home.
        BlockPos at = spawn.or(() -> FinaleStage.findStandable(level, home, 4)).orElse(home.above());
        List<PerformanceRoute.Stop> stops = PerformanceRoute.plan(player, level, run.anchor);
        // The performer faces the first stop of the route.
        float yaw = stops.isEmpty() ? player.getYRot()
                : OffBookTrial.yawTowards(Vec3.atCenterOf(at), Vec3.atCenterOf(stops.get(0).pos()));
        Optional<UnderstudyEntity> actor = PerformanceRoute.spawnActor(
                player, level, Vec3.atBottomCenterOf(at), yaw, true);
        // Without a performer the run has no performance; tickRun treats a null performance as
        // finished and moves on to the slam.
        if (actor.isEmpty()) {
            MiraLia.LOGGER.warn(
                    "[SFO] the performer could not appear for {}", player.getGameProfile().getName());
            return;
        }
        // The performer's end point is a standable spot within 2 of the bed, or its spawn spot
        // when there is no bed or no such spot.
        BlockPos homeSpot = run.bed != null ? FinaleStage.findStandable(level, run.bed, 2).orElse(at) : at;
        run.performance = new PerformanceRoute.Performance(player.getUUID(), level, run.anchor,
                homeSpot, stops, actor.get());
        // The route stops are persisted in the session as global positions so they outlive the
        // run.
        session.setResidentRoute(stops.stream().map(stop ->
                GlobalPos.of(level.dimension(), stop.pos())).toList());
    }

    /** The slam at the door, heard at the stage and by the player. */
    private static void slam(ServerPlayer player, Run run) {
        // Nothing happens when the stage was never resolved.
        if (run.level == null) return;
        FinaleStage.slam(run.level, run.anchor);
        Vec3 at = Vec3.atCenterOf(run.door != null ? run.door : run.anchor);
        Cue slamCue = Cue.sound(ModSounds.THE_SLAM.value(), at, 4.0F, 1.0F, SoundSource.BLOCKS);
        // Everyone within 64 blocks of the door, or of the anchor without a door, is cued the
        // slam.
        FinaleStage.cueNear(run.level, at, SLAM_RADIUS, slamCue);
        // A player outside the radius still hears it.
        if (player.level() != run.level
                || player.position().distanceToSqr(at) > SLAM_RADIUS * SLAM_RADIUS) {
            CueSender.queue(player, slamCue);
        }
        // The ringing is placed at head height, 1.6 above the player's feet, on the master
        // channel.
        CueSender.queue(player, Cue.sound(ModSounds.EAR_RING.value(),
                player.position().add(0, 1.6, 0), 0.9F, 1.0F, SoundSource.MASTER));
        CueSender.witnessReal(run.level, BlockPos.containing(at));
    }

    /** The performer lies down and the player's screen fades into sleep. */
    private static void liesDown(ServerPlayer player, Run run) {
        // The finale shield's id travels with the sleep fade, or 0 when the player holds none.
        int shield = ShieldManager.active(player).stream()
                .filter(s -> s.reason() == ShieldReason.FINALE)
                .mapToInt(s -> s.id()).findFirst().orElse(0);
        if (run.performance != null) {
            // lieDown reports whether it produced a creak; this decides whether a fallback creak
            // is cued within 16 blocks.
            boolean creaks = run.performance.lieDown(run.bed);
            Vec3 at = run.performance.actor().position();
            if (!creaks && run.level != null) {
                // When lying down made no creak of its own, one is cued here.
                FinaleStage.cueNear(run.level, at, 16.0,
                        Cue.sound(ModSounds.BED_CREAK.value(), at, 0.9F, 1.0F, SoundSource.BLOCKS));
            }
        }
        PayloadSender.send(player, new CameraEffectPayload(CameraEffectPayload.Kind.SLEEP_FADE,
                LIES_DOWN_TICKS, 1.0F, Optional.empty(), shield));
    }

    /** Into the Gallery, once it stands. */
    private static void gallery(ServerPlayer player, FinaleSavedData.Session session, Run run) {
        // The home performer is no longer needed once the player heads for the Gallery.
        if (run.performance != null) {
            run.performance.discard();
            run.performance = null;
        }
        HoldoverTabEntries.hideDouble(player);
        // Arrival and audience state are reset so tickGallery waits for this entry's arrival.
        run.arrivedTick = -1;
        run.populated = false;
        run.audienceTurned = false;
        run.silenceUntil = -1;
        // Both here and after a failed entry the step is marked deferred, so tickRun either
        // re-enters it once the build succeeds or gives up to the Curtain Call.
        if (!session.galleryBuilt()) {
            // Wait behind a blackout until the build has finished.
            queueGallery(player, session, run);
            run.deferred = FinaleStep.GALLERY;
            // Blackout in hides the wait; the later successful entry fades it out again.
            PayloadSender.send(player, CameraEffectPayload.of(
                    CameraEffectPayload.Kind.BLACKOUT_IN, 20, 1.0F));
            return;
        }
        if (!enterWings(player, session, run,
                GalleryBuilder.layout(session.stageSlot()).arrival(), 0.0F)) {
            run.deferred = FinaleStep.GALLERY;
        }
    }

    /**
     * Takes the player into the Wings at {@code to}, recording a dream return
     * first if none is pending. Returns false when the Wings cannot be loaded.
     */
    private static boolean enterWings(ServerPlayer player, FinaleSavedData.Session session,
                                      Run run, Vec3 to, float yaw) {
        // When the Wings level is missing, the run is marked as having no Gallery, which sends
        // tickRun to the Curtain Call.
        ServerLevel wings = player.server.getLevel(ModDimensions.THE_WINGS);
        if (wings == null) {
            run.galleryFailed = true;
            return false;
        }
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        // A return point is recorded only when none is pending, so later entries for the door or
        // the trial keep the first return point and inventory snapshot.
        if (!ret.isPending()) {
            ensureStage(player, session, run);
            // The return lands at the stand-up position beside the stage bed, or at the player's
            // current position without a bed.
            Vec3 back = run.bed != null
                    ? FinaleStage.standUpPosition(run.level, run.bed) : player.position();
            ret.begin(GlobalPos.of(run.level.dimension(), BlockPos.containing(back)),
                    player.getYRot(), player.getXRot(), DreamReturn.Reason.FINALE,
                    InventorySnapshot.capture(player));
            player.setData(ModAttachments.DREAM_RETURN, ret);
        }
        player.teleportTo(wings, to.x, to.y, to.z, yaw, 0.0F);
        // Marks arrival so tickGallery can start its audience timer.
        run.arrivedTick = player.server.getTickCount();
        PayloadSender.send(player, CameraEffectPayload.of(
                CameraEffectPayload.Kind.BLACKOUT_OUT, 40, 1.0F));
        return true;
    }

    /** The door at the back of the Gallery, rattling until it is opened. */
    private static void theDoor(ServerPlayer player, FinaleSavedData.Session session, Run run) {
        // The door state is reset on every entry, including a resume at this step.
        run.doorOpened = false;
        run.doorOpenedTick = -1;
        if (!session.galleryBuilt()) {
            queueGallery(player, session, run);
            run.deferred = FinaleStep.THE_DOOR;
            return;
        }
        // On a resume the player may be outside the Wings; they are placed 2 blocks south of the
        // lower door block at yaw 180, facing north toward the door.
        if (!ModDimensions.isWings(player.level())) {
            // Not in the Wings yet: arrive just in front of the door.
            var layout = GalleryBuilder.layout(session.stageSlot());
            if (!enterWings(player, session, run,
                    Vec3.atBottomCenterOf(layout.doorLower().south(2)), 180.0F)) {
                run.deferred = FinaleStep.THE_DOOR;
                return;
            }
        }
        rattle(player, session, run);
    }

    /** The door's handle rattles for the player. */
    private static void rattle(ServerPlayer player, FinaleSavedData.Session session, Run run) {
        // Stores the tick so tickRun can repeat the rattle after 600 quiet ticks, 30 seconds.
        run.lastRattle = player.server.getTickCount();
        var layout = GalleryBuilder.layout(session.stageSlot());
        Vec3 door = Vec3.atCenterOf(layout.doorLower().above());
        CueSender.queue(player, Cue.sound(ModSounds.HANDLE_RATTLE.value(),
                door, 0.5F, 1.0F, SoundSource.BLOCKS));
    }

    /** The off-book trial in the trial house. */
    private static void offBookTrial(ServerPlayer player, FinaleSavedData.Session session,
                                     Run run) {
        if (!session.galleryBuilt()) {
            queueGallery(player, session, run);
            run.deferred = FinaleStep.OFF_BOOK_TRIAL;
            return;
        }
        var layout = GalleryBuilder.layout(session.stageSlot());
        var house = GalleryBuilder.trialHouse(player.server, player.getUUID(), layout);
        // The player is turned toward the first mark of the trial house, which the house must
        // provide.
        float yaw = OffBookTrial.yawTowards(house.spawn(), Vec3.atCenterOf(house.marks().get(0)));
        // If the Wings cannot be entered the trial is never created; a null trial makes tickRun
        // move on to the Curtain Call.
        if (!enterWings(player, session, run, house.spawn(), yaw)) return;
        // Trial results in the session are cleared before a new trial begins.
        session.resetTrial();
        ServerLevel wings = player.serverLevel();
        // An empty start likewise leaves run.trial null and sends the run on to the Curtain Call.
        run.trial = OffBookTrial.start(player, wings, house, session).orElse(null);
    }

    /**
     * The Curtain Call: the strike mode is decided and stored in the session,
     * then the credits are sent to the client.
     */
    private static void curtainCall(ServerPlayer player, FinaleSavedData.Session session,
                                    Run run) {
        // The trial's entities are removed before the credits roll.
        if (run.trial != null) {
            run.trial.discard();
            run.trial = null;
        }
        run.bowed = false;
        PayloadSender.send(player, CameraEffectPayload.of(
                CameraEffectPayload.Kind.BLACKOUT_OUT, 40, 1.0F));

        // The strike mode is decided once per entry; the session records it, whether it is real,
        // and this world's level id, which the later Strike payload carries.
        StrikeMode mode = FinaleConditions.strikeMode(player, session);
        String levelId = player.server.storageSource.getLevelId();
        session.setStrike(mode, mode == StrikeMode.REAL, levelId);
        FinaleSavedData.get(player.server).setDirty();

        CueSender.queue(player, Cue.sound(ModSounds.CURTAIN_DRAW.value(),
                player.position().add(0, 2, 2), 1.0F, 1.0F, SoundSource.AMBIENT));
        // A resumed Strike run puts "!resume" first so the client can skip the credits; the
        // credits text follows.
        List<String> args = new ArrayList<>();
        if (run.skipCredits) args.add("!resume");
        args.addAll(CurtainCallCredits.build(player, session.trialResult(),
                player.server.isDedicatedServer()));
        PayloadSender.send(player, new FinalePayload(FinaleStep.CURTAIN_CALL,
                run.seed, mode, args));
        MiraLia.LOGGER.info("[SFO] Curtain Call for {}: strike mode {}",
                player.getGameProfile().getName(), mode);
    }

    // ─── Ticks ───────────────────────────────────────────────────────────

    private static void tick(MinecraftServer server) {
        // Cheap exit on every tick while nobody is in the finale.
        if (RUNS.isEmpty()) return;
        FinaleSavedData data = FinaleSavedData.get(server);
        // A snapshot is iterated because steps can remove entries, for example when
        // endWithoutStrike ends a run.
        for (var entry : List.copyOf(RUNS.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            var session = data.session(entry.getKey());
            // A run is dropped when its player is offline or the persisted session no longer runs;
            // the entities are still discarded either way.
            if (player == null || session.isEmpty() || !session.get().running()) {
                // The player is offline or the finale has ended: drop the run.
                if (player != null) cleanup(player, entry.getValue());
                else discardQuietly(entry.getValue());
                RUNS.remove(entry.getKey());
                continue;
            }
            // Each run is isolated, so one player's error does not stop the others from ticking.
            try {
                tickRun(player, session.get(), entry.getValue(), server.getTickCount());
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error(
                        "[SFO] finale tick failed for {}", player.getGameProfile().getName(), e);
            }
        }
    }

    /**
     * Discards entities without needing an online player.
     */
    private static void discardQuietly(Run run) {
        if (run.performance != null) run.performance.discard();
        if (run.trial != null) run.trial.discard();
        run.audience.forEach(e -> { if (!e.isRemoved()) e.discard(); });
    }

    private static void tickRun(ServerPlayer player, FinaleSavedData.Session session, Run run,
                                long now) {
        // Ticks spent in the current step, both sides taken from the server tick count; for
        // example entered at 1000 and now 1200 gives 200, enough to leave CURTAIN_UP.
        long inStep = now - run.stepTick;

        // While a step waits for the Gallery, nothing else ticks: no void guard and no step
        // timers.
        if (run.deferred != null) {
            // A successful build re-enters the waiting step; deferred is cleared first so enter
            // announces it to the client.
            if (!run.galleryFailed && session.galleryBuilt()) {
                FinaleStep next = run.deferred;
                run.deferred = null;
                enter(player, session, run, next);
            } else if (run.galleryFailed || inStep > GALLERY_WAIT_TICKS) {
                // Without a Gallery the finale goes straight to the Curtain Call.
                run.deferred = null;
                MiraLia.LOGGER.warn(
                        "[SFO] the Gallery is not standing; {} goes straight to the Curtain Call",
                        player.getGameProfile().getName());
                PayloadSender.send(player, CameraEffectPayload.of(
                        CameraEffectPayload.Kind.BLACKOUT_OUT, 40, 1.0F));
                enter(player, session, run, FinaleStep.CURTAIN_CALL);
            }
            return;
        }

        // The void guard runs on every tick of every non-deferred step, before the step logic.
        guardVoid(player, session, run);

        switch (run.step) {
            case CURTAIN_UP -> {
                if (inStep >= CURTAIN_UP_TICKS) enter(player, session, run, FinaleStep.PERFORMANCE);
            }
            case PERFORMANCE, YOUR_SWINGS -> {
                // A missing performance counts as finished; otherwise its tick reports when the
                // route is done.
                if (run.performance == null || run.performance.tick(player, now)) {
                    enter(player, session, run, FinaleStep.THE_SLAM);
                }
            }
            case THE_SLAM -> {
                if (inStep >= SLAM_TICKS) enter(player, session, run, FinaleStep.LIES_DOWN);
            }
            case LIES_DOWN -> {
                // After LIES_DOWN the Gallery is skipped when the build has already failed.
                if (inStep >= LIES_DOWN_TICKS) {
                    enter(player, session, run,
                            run.galleryFailed ? FinaleStep.CURTAIN_CALL : FinaleStep.GALLERY);
                }
            }
            case GALLERY -> tickGallery(player, session, run, now);
            case THE_DOOR -> {
                // After the door is opened, 12 ticks pass before a 10-tick blackout and the trial.
                if (run.doorOpened && now - run.doorOpenedTick >= 12) {
                    PayloadSender.send(player, CameraEffectPayload.of(
                            CameraEffectPayload.Kind.BLACKOUT_IN, 10, 1.0F));
                    enter(player, session, run, FinaleStep.OFF_BOOK_TRIAL);
                } else if (!run.doorOpened && now - run.lastRattle > 600) {
                    rattle(player, session, run);
                }
            }
            case OFF_BOOK_TRIAL -> {
                // A missing trial, or one whose tick reports it finished, moves on to the Curtain
                // Call.
                if (run.trial == null || run.trial.tick(player, session, now)) {
                    enter(player, session, run, FinaleStep.CURTAIN_CALL);
                }
            }
            case CURTAIN_CALL -> {
                // Without a strike on offer, the finale ends after the bow or the timeout.
                if (session.strikeMode() == StrikeMode.NONE && (run.bowed || inStep > CURTAIN_CALL_TIMEOUT_TICKS)) {
                    endWithoutStrike(player, session, run, false);
                }
            }
            default -> {}
        }
    }

    private static void tickGallery(ServerPlayer player, FinaleSavedData.Session session,
                                    Run run, long now) {
        // Nothing happens until enterWings has recorded the arrival.
        if (run.arrivedTick < 0) return;
        GalleryBuilder.Layout layout = GalleryBuilder.layout(session.stageSlot());

        // The audience is placed a second after arrival.
        if (!run.populated && now - run.arrivedTick >= 20
                && ModDimensions.isWings(player.level())) {
            run.populated = true;
            run.audience = GalleryBuilder.populate(player, player.serverLevel(), layout);
        }

        // Once she stands on the stage mark, the audience turns around; the
        // door follows after the silence.
        if (!run.audienceTurned) {
            // The player counts as on the stage mark within 0.8 blocks on x and z and 1.5 on y of
            // the mark's bottom centre.
            Vec3 mark = Vec3.atBottomCenterOf(layout.stageMark());
            Vec3 at = player.position();
            if (ModDimensions.isWings(player.level())
                    && Math.abs(at.x - mark.x) < 0.8 && Math.abs(at.z - mark.z) < 0.8
                    && Math.abs(at.y - mark.y) < 1.5) {
                run.audienceTurned = true;
                for (EffigyEntity e : run.audience) if (!e.isRemoved()) e.turnToAudience();
                CueSender.queue(player, Cue.sound(ModSounds.AUDIENCE_TURN.value(),
                        Vec3.atCenterOf(layout.rel(0, 2, 106)), 1.2F, 1.0F, SoundSource.AMBIENT));
                // For example, turning at tick 1000 starts a 200-tick silence at 1014 and enters
                // THE_DOOR at 1214, as the silence ends.
                run.silenceUntil = now + 14 + SILENCE_TICKS;
                // The delayed send holds the player object captured now rather than looking it up
                // again.
                ServerScheduler.later(14, () -> PayloadSender.send(player,
                        CameraEffectPayload.of(CameraEffectPayload.Kind.SILENCE, SILENCE_TICKS, 1.0F)));
            }
        } else if (now >= run.silenceUntil) {
            enter(player, session, run, FinaleStep.THE_DOOR);
        }
    }

    /**
     * A player in the Wings at or below y 40 is put back at the Gallery's
     * arrival, or at the trial house's spawn while the trial runs.
     */
    private static void guardVoid(ServerPlayer player, FinaleSavedData.Session session, Run run) {
        // Only the Wings are guarded, at y 40 or below, and only once a stage slot exists to
        // compute the layout.
        if (!ModDimensions.isWings(player.level())) return;
        if (player.getY() > 40.0) return;
        if (session.stageSlot() < 0) return;
        var layout = GalleryBuilder.layout(session.stageSlot());
        Vec3 to = run.step == FinaleStep.OFF_BOOK_TRIAL
                ? GalleryBuilder.trialHouse(player.server, player.getUUID(), layout).spawn()
                : layout.arrival();
        player.teleportTo(player.serverLevel(), to.x, to.y, to.z, player.getYRot(), 0.0F);
        // Fall distance is cleared so the teleport does not end in fall damage.
        player.fallDistance = 0;
    }

    // ─── Leaving the stage ───────────────────────────────────────────────

    /**
     * Brings the player out of the Wings and home: beside the stage bed if
     * there is one, otherwise beside the hearth, otherwise at the overworld
     * spawn.
     */
    private static void returnHome(ServerPlayer player, @Nullable FinaleSavedData.Session session,
                                   @Nullable Run run) {
        MinecraftServer server = player.server;

        // The pending dream return is honoured first; its failure is logged and the fallbacks
        // below still move the player.
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        if (ret.isPending() || ModDimensions.isWings(player.level())) {
            try {
                DreamManager.returnFromWings(player);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error(
                        "[SFO] returning {} from the Wings failed", player.getGameProfile().getName(), e);
            }
        }

        ServerLevel homeLevel = null;
        Vec3 to = null;
        // With both a run and a session, the stage is resolved and the bed's stand-up position
        // becomes the target.
        if (run != null && session != null) {
            ensureStage(player, session, run);
            if (run.bed != null && run.level != null) {
                homeLevel = run.level;
                to = FinaleStage.standUpPosition(run.level, run.bed);
            }
        }
        // Hearth and world spawn are tried only while the player is still stuck in the Wings, so a
        // player the dream return already brought home is left in place.
        if (to == null && ModDimensions.isWings(player.level())) {
            var hearth = DirectorHooks.hearth(player);
            if (hearth.isPresent()) {
                homeLevel = server.getLevel(hearth.get().dimension());
                to = homeLevel == null ? null
                        : FinaleStage.standUpPosition(homeLevel, hearth.get().pos());
            }
            // The last fallback is the top motion-blocking, non-leaf block above the overworld's
            // shared spawn.
            if (homeLevel == null || to == null) {
                homeLevel = server.overworld();
                BlockPos spawn = homeLevel.getSharedSpawnPos();
                to = Vec3.atBottomCenterOf(homeLevel.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn));
            }
        }

        // The teleport is skipped when the player already stands in the target level within 2
        // blocks of the target, a squared distance of 4 or less.
        if (homeLevel != null && to != null
                && (ModDimensions.isWings(player.level())
                    || player.level() != homeLevel
                    || player.position().distanceToSqr(to) > 4.0)) {
            player.teleportTo(homeLevel, to.x, to.y, to.z, player.getYRot(), 0.0F);
        }
        player.fallDistance = 0.0F;
    }

    /**
     * Ends the finale without the Strike: the player comes home, the night
     * is skipped when she is alone in the overworld, and the holdover ending
     * begins.
     */
    private static void endWithoutStrike(ServerPlayer player, FinaleSavedData.Session session,
                                         @Nullable Run run, boolean declined) {
        MinecraftServer server = player.server;
        // Without a run a throwaway Run is used, giving seed 0 and a stage resolved afresh for the
        // return home.
        Run r = run != null ? run : new Run(0);
        returnHome(player, session, r);
        // Skip to the next morning.
        if (server.getPlayerList().getPlayerCount() <= 1 && player.level() == server.overworld()) {
            long time = server.overworld().getDayTime();
            // Rounds up to the next multiple of 24000: day time 37000 becomes 37000 - 13000 +
            // 24000 = 48000, the start of the next day cycle.
            server.overworld().setDayTime(time - Math.floorMod(time, 24000L) + 24000L);
        }
        // The shield is released only after the return home and the night skip.
        ShieldManager.endAll(player, ShieldReason.FINALE);
        // Declining the strike adds a page for the player.
        if (declined) FinalePages.add(player, "miralia.finale.page.you_wanted_to_stay");
        // The holdover ending receives the bed known to the run, or null with the throwaway run.
        HoldoverEnding.finish(player, session, r.bed);
        PayloadSender.send(player, new FinalePayload(FinaleStep.HOLDOVER, r.seed,
                StrikeMode.NONE, List.of()));
        PayloadSender.send(player, CameraEffectPayload.of(
                CameraEffectPayload.Kind.BLACKOUT_OUT, 60, 1.0F));
        // Whatever run is stored for this player is removed and cleaned up, which also covers the
        // throwaway case.
        cleanup(player, RUNS.remove(player.getUUID()));
        DescentManager.requestSync(player);
    }

    // ─── The playbill's two questions ─────────────────────────────────────

    /** Handles the player's finale choices, validated against the server's step. */
    public static void onChoice(ServerPlayer player, FinaleChoicePayload payload) {
        MinecraftServer server = player.server;
        FinaleSavedData data = FinaleSavedData.get(server);
        Optional<FinaleSavedData.Session> maybe = data.session(player.getUUID());
        String name = player.getGameProfile().getName();
        // A choice is only accepted while the persisted session has a current step; the client's
        // idea of the step is never trusted.
        if (maybe.isEmpty() || maybe.get().step().isEmpty()) {
            MiraLia.LOGGER.warn(
                    "[SFO] rejected finale choice {} from {}: no finale", payload.choice(), name);
            return;
        }
        var session = maybe.get();
        FinaleStep step = session.step().get();
        // STAY and STRIKE_SIGNED are judged against both the Curtain Call and the Strike in
        // progress.
        boolean atCurtain = step == FinaleStep.CURTAIN_CALL || step == FinaleStep.STRIKING;
        // When no run is in memory, for example between login and resume, one is made up at the
        // persisted step so the handlers below have a run to update.
        Run run = RUNS.computeIfAbsent(player.getUUID(), k -> {
            Run fresh = new Run(player.getRandom().nextInt());
            fresh.step = step;
            fresh.stepTick = server.getTickCount();
            return fresh;
        });

        switch (payload.choice()) {
            case BOW -> {
                // A bow during the Strike is ignored.
                if (step == FinaleStep.STRIKING) return;
                if (step != FinaleStep.CURTAIN_CALL) {
                    reject(payload, name, step);
                    return;
                }
                run.bowed = true;
            }
            case STAY -> {
                // Declining the offered Strike ends the finale without it.
                if (!atCurtain || session.strikeMode() == StrikeMode.NONE) {
                    reject(payload, name, step);
                    return;
                }
                session.setDeclined(true);
                // The strike is withdrawn while keeping the level id already stored in the
                // session.
                session.setStrike(StrikeMode.NONE, false, session.levelId());
                data.setDirty();
                MiraLia.LOGGER.info("[SFO] {} chose to stay on stage", name);
                endWithoutStrike(player, session, run, true);
            }
            case STRIKE_SIGNED -> {
                // Only the owner of a single-player world may sign.
                boolean owner = !server.isDedicatedServer()
                        && server.isSingleplayerOwner(player.getGameProfile());

                // The client stopped the Strike: valid only during STRIKING,
                // and the finale resumes from its checkpoint.
                if (!payload.accepted()) {
                    if (step != FinaleStep.STRIKING) { reject(payload, name, step); return; }
                    MiraLia.LOGGER.warn(
                            "[SFO] {}'s client stopped the Strike; back to the Curtain Call", name);
                    // The run is dropped first because resume does nothing while a run exists;
                    // with the stored step STRIKING the rebuilt run skips the credits.
                    RUNS.remove(player.getUUID());
                    resume(player);
                    return;
                }
                // A signature is rejected outside the curtain steps, with no strike on offer, from
                // a non-owner, or after the player already chose to stay.
                if (!atCurtain || session.strikeMode() == StrikeMode.NONE || !owner
                        || session.declined()) {
                    reject(payload, name, step);
                    return;
                }
                prepareStrike(player, session, run);
            }
            case DRY_RUN_ACK -> {
                // Only a dry run asks to be acknowledged.
                if (step != FinaleStep.THE_STRIKE
                        || session.strikeMode() != StrikeMode.DRY_RUN) {
                    reject(payload, name, step);
                    return;
                }
                MiraLia.LOGGER.info(
                        "[SFO] {} acknowledged the dry run: nothing will be deleted", name);
            }
            default -> {}
        }
    }

    /**
     * Rejections only log; the server state is left as it was.
     */
    private static void reject(FinaleChoicePayload payload, String name, FinaleStep step) {
        MiraLia.LOGGER.warn(
                "[SFO] rejected finale choice {} from {} in step {}", payload.choice(), name, step);
    }

    /**
     * After the playbill is signed: the player comes home, the step moves on,
     * the run is cleaned up, the world is saved and the client is told the
     * Strike is ready.
     */
    private static void prepareStrike(ServerPlayer player, FinaleSavedData.Session session, Run run) {
        MinecraftServer server = player.server;
        // The player is brought home before the save so the saved world has them outside the
        // Wings.
        returnHome(player, session, run);
        HoldoverTabEntries.hideDouble(player);
        // The coming logout is expected.
        player.getData(ModAttachments.DIRECTOR).setExpectedLogout(true);
        long now = server.overworld().getGameTime();
        // A real strike is recorded as STRIKING and keeps the shield, whose release is left to the
        // finale's later end; any other mode is marked struck and released here.
        if (session.strikeMode() == StrikeMode.REAL) {
            session.setStep(FinaleStep.STRIKING, now);
        } else {
            // A dry run is struck at once and releases the shield.
            session.setStep(FinaleStep.THE_STRIKE, now);
            session.setOutcome(FinaleSavedData.Outcome.STRUCK);
            ShieldManager.endAll(player, ShieldReason.FINALE);
        }
        FinaleSavedData.get(server).setDirty();
        // The in-memory run is removed, but the local variable stays valid for the seed sent
        // below.
        cleanup(player, RUNS.remove(player.getUUID()));

        // The world is saved synchronously before the client hears the Strike is ready, so the
        // saved state includes the new step.
        server.saveEverything(true, true, true);
        MiraLia.LOGGER.info(
                "[SFO] {} signed the playbill; world saved; strike mode {}",
                player.getGameProfile().getName(), session.strikeMode());

        // The stored level id is the only argument of the ready payload.
        PayloadSender.send(player, new FinalePayload(FinaleStep.STRIKE_READY, run.seed,
                session.strikeMode(), List.of(session.levelId())));
    }

    // ─── Trigger, warning set pieces ─────────────────────────────────────

    /** Per-player decision: should the finale begin? */
    private static void check(ServerPlayer player) {
        // Runs every 20 ticks per player; the gates are ordered from cheapest to costliest, and
        // finished or running sessions stop early.
        if (!ServerConfig.finaleEnabled() || player.isSpectator()) return;
        MinecraftServer server = player.server;
        if (DescentManager.phase(server).id() < DescentPhase.CLOSING_NIGHT.id()) return;
        FinaleSavedData data = FinaleSavedData.get(server);
        var session = data.sessionFor(player.getUUID());
        if (session.running() || session.finished()) return;

        LastLooks.checkArrival(player, session);

        // Remember the player's active ticks at the moment progress completes.
        if (session.progressCompleteActiveTicks() < 0 && DescentManager.progress(server) >= 1.0) {
            session.setProgressCompleteActiveTicks(player.getData(ModAttachments.LEDGER).activeTicks());
            data.setDirty();
        }

        if (!FinaleConditions.armed(player, session) || !DayClock.isNight()) return;
        // A player who aborted today is not asked again until the next day.
        Long aborted = ABORTED_DAY.get(player.getUUID());
        // Compares against today's day index, so an abort blocks only the rest of that day.
        if (aborted != null && aborted == DayClock.dayIndex()) return;
        if (FinaleConditions.baseProblem(player).isPresent()) return;

        boolean strike = FinaleConditions.strikePath(player);
        FinaleConditions.Warning warning = FinaleConditions.warning(player);
        // The decision combines the strike path, the warning state, the count of postponed nights
        // and whether a holdover was forced.
        switch (FinaleConditions.decide(strike, warning, session.postponedNights(),
                session.forcedHoldover())) {
            case START -> start(player, false, false, null);
            case START_FORCED_HOLDOVER -> {
                // The forced holdover is saved before starting so the finale's later strike
                // decision can see it.
                session.setForcedHoldover(true);
                data.setDirty();
                start(player, false, false, null);
            }
            case POSTPONE -> {
                long day = DayClock.dayIndex();
                // Only an unread warning counts as a postponed night, once per day.
                if (warning == FinaleConditions.Warning.UNREAD && session.lastPostponedDay() != day) {
                    session.postpone(day);
                    data.setDirty();
                }
                // put returns the previous day, so the log line appears only on the first
                // postponement of each day.
                Long logged = POSTPONE_LOGGED.put(player.getUUID(), day);
                if (logged == null || logged != day) {
                    MiraLia.LOGGER.info(
                            "[SFO] Closing Night postponed for {} ({}, unread nights {})",
                            player.getGameProfile().getName(), warning, session.postponedNights());
                }
            }
            default -> {}
        }
    }

    /** Periodic lead-up work: pages, first-seen days, last looks and the marks toward home. */
    private static void leadUp(ServerPlayer player) {
        MinecraftServer server = player.server;
        FinaleSavedData data = FinaleSavedData.get(server);
        var existing = data.session(player.getUUID());
        // Pending pages are flushed for any existing session even when the finale is disabled or
        // the descent has not reached Closing Night.
        existing.ifPresent(session -> FinalePages.flush(player, session));
        if (!ServerConfig.finaleEnabled()
                || DescentManager.phase(server).id() < DescentPhase.CLOSING_NIGHT.id()) return;
        // Past this point a session is created for every eligible player.
        var session = data.sessionFor(player.getUUID());
        if (session.running() || session.finished()) return;

        long day = DayClock.dayIndex();
        // Records the first day this player was seen during Closing Night; a negative value means
        // never.
        if (session.closingSeenDay() < 0) {
            session.setClosingSeenDay(day);
            data.setDirty();
        }
        // The warning counts from the day the closing playbill was delivered.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The warning day is recorded once the ledger has the closing playbill delivered flag.
        if (session.warningSeenDay() < 0 && ledger.hasFlag("PLAYBILL_CLOSING_DELIVERED")) {
            session.setWarningSeenDay(day);
            data.setDirty();
        }

        LastLooks.tick(player, session);
        leadHome(player, session, day);
    }

    /**
     * A player who has stayed away from the hearth for two days or more gets
     * a spike mark placed on the ground ahead of them, pointing home.
     */
    private static void leadHome(ServerPlayer player, FinaleSavedData.Session session, long day) {
        var hearth = DirectorHooks.hearth(player);
        // Nothing is marked without a hearth or while the player is in the Wings.
        if (hearth.isEmpty() || ModDimensions.isWings(player.level())) return;
        // Distance only counts in the hearth's own dimension.
        boolean sameDim = hearth.get().dimension() == player.level().dimension();
        // In another dimension the distance is treated as infinite, so the player never counts as
        // home there.
        double distSqr = sameDim
                ? hearth.get().pos().distSqr(player.blockPosition()) : Double.MAX_VALUE;
        // Being within the home radius refreshes the last home day and forgets the last mark, so a
        // later trip starts its marks afresh.
        if (distSqr <= FinaleConditions.HOME_RADIUS * FinaleConditions.HOME_RADIUS) {
            if (session.lastHomeDay() != day) {
                session.setLastHomeDay(day);
                FinaleSavedData.get(player.server).setDirty();
            }
            LAST_HOME_MARK.remove(player.getUUID());
            return;
        }
        // Away with no home day yet: today becomes the first day rather than placing a mark.
        if (session.lastHomeDay() < 0) {
            // The first sighting starts the count.
            session.setLastHomeDay(day);
            FinaleSavedData.get(player.server).setDirty();
            return;
        }
        // A mark needs the same dimension, at least 2 days since the last home day and at least 48
        // blocks distance; for example day 10 with home day 8 at 50 blocks qualifies, while 47
        // blocks does not.
        if (!sameDim || day - session.lastHomeDay() < 2 || distSqr < 48 * 48) return;

        BlockPos last = LAST_HOME_MARK.get(player.getUUID());
        // Marks are spaced at least 24 blocks apart along the player's path.
        if (last != null && last.distSqr(player.blockPosition()) < 24 * 24) return;

        Vec3 home = Vec3.atCenterOf(hearth.get().pos());
        // Flattened direction toward the hearth, ignoring height; the mark column is 24 blocks
        // ahead along it.
        Vec3 dir = home.subtract(player.position()).multiply(1, 0, 1).normalize();
        Vec3 ahead = player.position().add(dir.scale(24));
        ServerLevel level = player.serverLevel();
        BlockPos column = BlockPos.containing(ahead);
        // Unloaded chunks, unstandable ground or a spot someone can see all skip this pass; the
        // next lead-up pass tries again.
        if (!level.isLoaded(column)) return;
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        if (!FinaleStage.standable(level, ground)) return;
        if (!Sightlines.isUnobserved(level, Vec3.atCenterOf(ground))) return;

        // The mark faces the nearest horizontal direction toward home, with north as the fallback
        // should the nearest direction be vertical.
        Direction facing = Direction.getNearest(dir.x, 0, dir.z);
        BlockState mark = ModBlocks.SPIKE_MARK.get().defaultBlockState()
                .setValue(SpikeMarkBlock.FACING,
                        facing.getAxis().isHorizontal() ? facing : Direction.NORTH);
        // Placement goes through the prop tracker and the finale props edit budget; the mark is
        // remembered only if placement succeeded.
        if (PropTracker.placeAmbient(level, ground, mark, player.getUUID(),
                BlockEditBudget.Channel.FINALE_PROPS)) {
            LAST_HOME_MARK.put(player.getUUID(), ground);
            CueSender.witnessReal(level, ground);
        }
    }

    /** At dawn: deliver a missing closing playbill, or remind of an unread one. */
    private static void onDawn(ServerLevel overworld) {
        MinecraftServer server = overworld.getServer();
        // Dawn work applies from Closing Night onward and skips running or finished sessions.
        if (!ServerConfig.finaleEnabled()
                || DescentManager.phase(server).id() < DescentPhase.CLOSING_NIGHT.id()) return;
        FinaleSavedData data = FinaleSavedData.get(server);
        long day = DayClock.dayIndex();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            var session = data.sessionFor(player.getUUID());
            if (session.running() || session.finished()) continue;

            FinaleConditions.Warning warning = FinaleConditions.warning(player);
            // True only if Closing Night was first seen on an earlier day: seen on day 5 delivers
            // nothing at dawn of day 5, but does at dawn of day 6.
            boolean seenBefore = session.closingSeenDay() >= 0 && session.closingSeenDay() < day;

            // Not yet delivered though Closing Night was seen on an earlier day.
            if (warning == FinaleConditions.Warning.NOT_DELIVERED && seenBefore) {
                PlaybillWriter.deliverClosing(player);
                session.setWarningSeenDay(day);
                data.setDirty();
                continue;
            }

            // An unread warning is reminded of once a morning.
            if (warning == FinaleConditions.Warning.UNREAD
                    && FinaleConditions.strikePath(player)
                    && session.postponedNights() > 0
                    && session.lastReminderDay() != day) {
                session.setLastReminderDay(day);
                // A player who no longer carries the playbill gets a new copy.
                if (!PlaybillWriter.carries(player, PlaybillEdition.CLOSING_NIGHT)) {
                    DocumentPlacement.giveToHand(player,
                            PlaybillWriter.create(player, PlaybillEdition.CLOSING_NIGHT));
                }
                FinalePages.add(player, "miralia.finale.page.read_your_playbill");
                // Three or more unread nights: the finale runs without deletion.
                if (session.postponedNights() >= FinaleConditions.MAX_POSTPONED_UNREAD) {
                    session.setForcedHoldover(true);
                    MiraLia.LOGGER.info(
                            "[SFO] {} never read the playbill: the finale will run without deletion",
                            player.getGameProfile().getName());
                }
                // Saves the reminder day and any forced holdover together.
                data.setDirty();
            }
        }
    }

    /** Counts Closing Night dusks; on the third, "places, please" is shown. */
    private static void onDusk(ServerLevel overworld) {
        MinecraftServer server = overworld.getServer();
        // Unlike the other hooks, dusks are counted only while the descent phase is exactly
        // Closing Night.
        if (!ServerConfig.finaleEnabled()
                || DescentManager.phase(server).id() != DescentPhase.CLOSING_NIGHT.id()) return;
        FinaleSavedData data = FinaleSavedData.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            var session = data.sessionFor(player.getUUID());
            if (session.running() || session.finished()) continue;
            // The counter's return value is compared to 3, so the message shows only on the dusk
            // where it reports 3; the session is marked dirty after every count.
            if (session.countClosingDusk() == 3) {
                player.displayClientMessage(Component.translatable(PLACES_PLEASE_KEY)
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
            }
            data.setDirty();
        }
    }

    // ─── Entity handlers ─────────────────────────────────────────────────

    /**
     * Attacks on finale actors and the Gallery audience are cancelled; a
     * swing at the performer is passed on to the performance.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Entity target = event.getTarget();
        // The audience is recognised by its type plus the audience tag, actors by the actor tag
        // alone.
        boolean audience = target instanceof EffigyEntity
                && target.getTags().contains("sfo_finale_audience");
        if (!(isFinaleActor(target) || audience)) return;
        // Cancelled wherever the event fires; only a server player's swing at this run's own
        // performer goes further.
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Run run = RUNS.get(player.getUUID());
        if (run == null || run.performance == null || run.performance.actor() != target) return;
        var session = FinaleSavedData.get(player.server).sessionFor(player.getUUID());
        // The first swing switches PERFORMANCE to YOUR_SWINGS without calling enter, so stepTick
        // stays and no payload is sent; tickRun treats both steps alike.
        if (run.step == FinaleStep.PERFORMANCE) {
            run.step = FinaleStep.YOUR_SWINGS;
            session.setStep(FinaleStep.YOUR_SWINGS, player.server.overworld().getGameTime());
            FinaleSavedData.get(player.server).setDirty();
        }
        // Every swing at the performer, including the first, reaches the performance with the
        // current tick.
        run.performance.onSwing(player, player.server.getTickCount());
    }

    /**
     * The Gallery door opens only during THE_DOOR; any other use of it is
     * cancelled and rattles the handle.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !ModDimensions.isWings(player.level())) return;
        Run run = RUNS.get(player.getUUID());
        if (run == null) return;
        var session = FinaleSavedData.get(player.server).sessionFor(player.getUUID());
        // Without a stage slot there is no layout, so no door to guard.
        if (session.stageSlot() < 0) return;
        BlockPos door = GalleryBuilder.layout(session.stageSlot()).doorLower();
        // Only clicks on the door's lower or upper block are handled.
        if (!event.getPos().equals(door) && !event.getPos().equals(door.above())) return;

        // The first click during THE_DOOR is not cancelled, so the door opens normally and the
        // step timer starts.
        if (run.step == FinaleStep.THE_DOOR && !run.doorOpened) {
            run.doorOpened = true;
            run.doorOpenedTick = player.server.getTickCount();
            return;
        }
        // Every other click on the door is cancelled, reported as handled and answered by a
        // rattle.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        CueSender.queue(player, Cue.sound(ModSounds.HANDLE_RATTLE.value(),
                Vec3.atCenterOf(door.above()), 0.6F, 1.0F, SoundSource.BLOCKS));
    }

    // ─── Resume, logout ──────────────────────────────────────────────────

    /** A running finale resumes shortly after the player logs in. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        FinaleSavedData data = FinaleSavedData.get(player.server);
        var session = data.session(player.getUUID());
        // Only a session still running is resumed; finished or absent finales are ignored.
        if (session.isEmpty() || !session.get().running()) return;
        UUID id = player.getUUID();
        MinecraftServer server = player.server;
        // The player is looked up again after the delay, since they may have left.
        ServerScheduler.later(RESUME_DELAY_TICKS, () -> {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            if (online != null) resume(online);
        });
    }

    /**
     * Rebuilds a player's run at the stored step's resume checkpoint. Does
     * nothing when the finale is not running or the run already exists.
     */
    static void resume(ServerPlayer player) {
        FinaleSavedData data = FinaleSavedData.get(player.server);
        var session = data.sessionFor(player.getUUID());
        // Returns without change when the session stopped, has no step, or a run already exists,
        // so a double login hook or a STRIKE_SIGNED decline cannot start a second run.
        if (!session.running() || session.step().isEmpty() || RUNS.containsKey(player.getUUID())) return;
        FinaleStep step = session.step().get();
        // The checkpoint comes from the stored step; the run is rebuilt at the checkpoint, not at
        // the step itself.
        FinaleStep checkpoint = step.resumeCheckpoint();

        Run run = new Run(player.getRandom().nextInt());
        // Resuming from the Strike skips the credits.
        run.skipCredits = step == FinaleStep.STRIKING;
        RUNS.put(player.getUUID(), run);

        // The logout that led here is settled, so the expected-logout flag is cleared.
        player.getData(ModAttachments.DIRECTOR).setExpectedLogout(false);
        MiraLia.LOGGER.info(
                "[SFO] Closing Night resumes for {} at {} (was {})",
                player.getGameProfile().getName(), checkpoint, step);

        // Later checkpoints reopen the stage silently; the Gallery is queued only before the
        // Curtain Call. A CURTAIN_UP checkpoint gets the full opening through enter.
        if (checkpoint != FinaleStep.CURTAIN_UP) {
            openCurtain(player, session, run, false,
                    checkpoint.ordinal() < FinaleStep.CURTAIN_CALL.ordinal());
        }
        enter(player, session, run, checkpoint);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The session persists, so the finale resumes on the next login; only in-memory state and
        // world entities go.
        cleanup(player, RUNS.remove(player.getUUID()));
        LAST_HOME_MARK.remove(player.getUUID());
        POSTPONE_LOGGED.remove(player.getUUID());
    }

    /** On a server stop, every run's entities are discarded and all in-memory state is cleared. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Runs have no online players at this point, so the quiet discard is used.
        RUNS.values().forEach(ClosingNight::discardQuietly);
        RUNS.clear();
        LAST_HOME_MARK.clear();
        ABORTED_DAY.clear();
        POSTPONE_LOGGED.clear();
        LastLooks.clearDeferred();
        HoldoverEnding.discardAll();
    }

    /** Debug summary for the status command. */
    public static String describe(ServerPlayer player) {
        Run run = RUNS.get(player.getUUID());
        if (run == null) return "idle";
        // Seconds in the step are the tick difference divided by 20 and floored: 130 ticks show as
        // "t=6s".
        return run.step + (run.deferred != null ? " (waiting for the Gallery)" : "")
                + (run.performance != null ? " stops=" + run.performance.stops().size() : "")
                + " t=" + Mth.floor((player.server.getTickCount() - run.stepTick) / 20.0) + "s";
    }
}
