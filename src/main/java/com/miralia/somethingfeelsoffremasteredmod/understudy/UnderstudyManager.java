/*
 * Runs the server-side Understudy performances: each player can own at most one figure, which
 * copies a recorded track, walks their usual marks, stands still, stands in for an absent player,
 * wears a friend's face, or is driven by a caller as a scripted actor. Entry points build a Spec
 * and call spawn, which replaces the owner's previous performance and records a Performance in
 * ACTIVE keyed by owner UUID. A per-tick job then works out, every other tick, what the owner can
 * see, runs the behaviour for the stage, and removes the performance when tickOne returns false.
 * Route and replay callbacks queue spike marks and script pages, and a 20-tick sweep places them
 * in the world. A 100-tick per-player job runs the one-time phase-six opener. Doors and containers
 * are shown opening only through packets and sound cues, and bootstrap must run once before any of
 * the scheduled work happens.
 */
package com.miralia.somethingfeelsoffremasteredmod.understudy;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.block.SpikeMarkBlock;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.FlinchTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.director.SignatureBeats;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeHooks;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.DollyZoomEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.words.ScriptPageEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The Understudy director — at most one performance per player, shaped by its {@link UnderstudyStage}.
 *
 * <p>A rehearsal replays a track the player recently walked, or walks the player's usual marks,
 * and leaves spike marks and a script page behind. Doors and containers it "uses" only change
 * for the watching audience, through packets and cues, never in the real world.</p>
 *
 * <p>Understudies cannot be attacked or interacted with. Rehearsals, stand-stills and the opener
 * are off with {@link ServerConfig#understudyEnabled()}; all state is cleared on server stop.</p>
 */
@EventBusSubscriber(modid = "miralia")
public final class UnderstudyManager {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private UnderstudyManager() {}

    /**
     * Detail string written to the tamper log with every spike mark placed from a rehearsal stop.
     */
    public static final String DETAIL_REHEARSAL = "understudy.rehearsal";

    /**
     * Horizontal band, in blocks, that rehearsal track starts and marks must fall in relative to
     * the player; openers reuse the 40 lower bound but cap the band at 60.
     */
    public static final double MIN_DIST = 40;
    public static final double MAX_DIST = 80;
    /**
     * How many route stops of one rehearsal may each queue a spike mark; later stops only move
     * lastStop.
     */
    public static final int MARKS_PER_REHEARSAL = 3;

    /**
     * Half-angle, in degrees, of the view cone used both for perception and for the unseen checks.
     */
    public static final double SEEN_HALF_ANGLE = 65;
    /**
     * Once the owner is more than 112 blocks away, the figure is flagged to vanish the next time
     * it is unseen.
     */
    public static final double DROP_DISTANCE = 112;
    /**
     * Replay speed passed to ReplayTrackGoal at the PERFECT stage; other stages keep the goal's
     * own default.
     */
    public static final float PERFECT_SPEED = 1.2f;
    /**
     * A non-PERFECT figure that is flagged to vanish and seen within 10 blocks pulses fog and
     * disappears 8 ticks later.
     */
    public static final double CLOSE_VANISH = 10;
    /**
     * Beyond 160 blocks from the owner, tickOne drops the performance at once, without waiting to
     * go unseen.
     */
    public static final double HARD_DROP_DISTANCE = 160;
    /**
     * Outer limit for visibility; unseenBy treats anything farther than this from the eye as
     * unseen.
     */
    public static final double VISIBLE_RANGE = 160;

    /**
     * One-shot key in the player's director state; while it is set, openerJob keeps trying to
     * stage the phase-six opener.
     */
    private static final String ONE_SHOT_OPENER_PENDING = "understudy.opener6.pending";

    /**
     * Pending marks and pages that are not placed within 6,000 ticks (five minutes at 20 ticks a
     * second) of being queued are dropped.
     */
    private static final int MARK_EXPIRY_TICKS = 6_000;
    private static final int PAGE_EXPIRY_TICKS = 6_000;
    /**
     * After an opener is removed without being sighted, openerJob waits this many ticks before
     * trying again.
     */
    private static final int OPENER_RETRY_TICKS = 3_600;
    /**
     * After this many successful opener spawns the pending flag is cleared, even if none was ever
     * sighted.
     */
    private static final int OPENER_MAX_ATTEMPTS = 3;

    /**
     * Visible ticks, counted in steps of 2 and never reset, that an opener must build up before it
     * counts as seen.
     */
    static final int OPENER_SEEN_TICKS = 30;
    /**
     * How long the player must stay continuously "ready" (daytime, out in the open and so on)
     * before an opener is tried.
     */
    private static final int OPENER_OUTDOOR_TICKS = 200;
    /**
     * Out of the eight horizontal rays cast in outdoorsInTheOpen, at least this many must hit
     * nothing.
     */
    private static final int OPEN_HORIZON_MIN = 5;

    /** Why the Understudy is on the level. */
    public enum Purpose { REHEARSAL, OPENER, MARK, STAND, ABSENCE, BORROWED_FACE, SCRIPTED }

    /** Outcome of {@link #rehearse}. */
    public enum RehearsalResult { STARTED_TRACK, STARTED_MARKS, DISABLED, NO_STAGE, BUSY, NO_MATERIAL, NO_UNSEEN_SPOT }

    /**
     * Callback run from reportRehearsalEnd, at most once per rehearsal performance, with the owner
     * online.
     */
    @FunctionalInterface
    public interface RehearsalEndListener {
        /**
         * stop is the last route stop, or the entity's position if it never reached one;
         * replayedTrack is true only for track replays, not mark walks.
         */
        void onRehearsalEnd(ServerPlayer player, Vec3 stop, boolean replayedTrack);
    }

    /**
     * Snapshot of where and when a rehearsal ended, with the day index from DayClock and the
     * server tick count.
     */
    public record LastStop(ResourceKey<Level> dimension, Vec3 pos, long day, long serverTick) {}

    /** One performance per player, insertion-ordered. */
    private static final Map<UUID, Performance> ACTIVE = new LinkedHashMap<>();
    /**
     * Overwritten on every rehearsal end report; kept across logouts and cleared only when the
     * server stops.
     */
    private static final Map<UUID, LastStop> LAST_STOPS = new HashMap<>();
    /** Recent attack ticks per player. */
    private static final Map<UUID, ArrayDeque<Long>> SWINGS = new HashMap<>();

    /**
     * Marks and pages queued by route callbacks and drained by the 20-tick placePendingMarks
     * sweep; list order decides which marks get the four placement attempts first.
     */
    private static final List<PendingMark> PENDING_MARKS = new ArrayList<>();
    private static final List<PendingPage> PENDING_PAGES = new ArrayList<>();
    /**
     * Copy-on-write, so the loop in reportRehearsalEnd iterates a snapshot even if a listener
     * registers another.
     */
    private static final List<RehearsalEndListener> END_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Opener bookkeeping per player: earliest tick for the next try, count of successful spawns,
     * and the tick the current ready streak began.
     */
    private static final Map<UUID, Long> OPENER_RETRY_AT = new HashMap<>();
    private static final Map<UUID, Integer> OPENER_ATTEMPTS = new HashMap<>();
    private static final Map<UUID, Long> OPENER_OUTDOORS_SINCE = new HashMap<>();

    /**
     * Makes bootstrap idempotent; it is not reset on server stop, so the jobs and hooks stay
     * registered.
     */
    private static boolean bootstrapped;

    // === Wiring ===

    private record PendingMark(UUID player, ResourceKey<Level> dimension, Vec3 spot, long expires) {}

    /**
     * Queued with the final stop of a rehearsal; the page waits for a pending mark at the same
     * spot before it is left.
     */
    private record PendingPage(UUID player, ResourceKey<Level> dimension, Vec3 spot, long expires) {}

    /** Register the scheduled jobs and the descent hooks. */
    public static void bootstrap() {
        // Later calls return here, so jobs and hooks are never registered twice.
        if (bootstrapped) return;
        bootstrapped = true;

        // Performances are ticked every tick, pending marks and pages are swept every 20 ticks,
        // the opener check runs every 100 ticks per player, and absence profiles refresh every
        // 6,000 ticks per player.
        ServerScheduler.every(1, "understudy.tick", UnderstudyManager::tick);
        ServerScheduler.every(20, "understudy.marks", UnderstudyManager::placePendingMarks);
        ServerScheduler.perPlayer(100, "understudy.opener", UnderstudyManager::openerJob);
        ServerScheduler.perPlayer(6000, "understudy.absence_profile",
                p -> AbsenceProfiles.get(p.server).update(p));

        // Descent hooks: the UNDERSTUDY phase opener, the query for whether it is still pending,
        // and the stand-still used by change events.
        DescentManager.addOpener(DescentPhase.UNDERSTUDY, UnderstudyManager::phaseSixOpener);
        SignatureBeats.setOpenerPending(DescentPhase.UNDERSTUDY, UnderstudyManager::openerPending);
        ChangeHooks.setUnderstudyStand(UnderstudyManager::standForChange);

        // Entering closing night or the intermission removes every non-scripted performance;
        // scripted ones are left to their callers.
        DescentManager.addPhaseListener((server, from, to) -> {
            if (to == DescentPhase.CLOSING_NIGHT || to == DescentPhase.INTERMISSION) {
                despawnAll(server, false);
            }
        });
    }

    /** Register a listener that is told when a rehearsal ends. */
    public static void onRehearsalEnd(RehearsalEndListener listener) {
        // Listeners stay registered for the life of the JVM; server stop does not clear them.
        END_LISTENERS.add(listener);
    }

    // === Queries ===

    public static Optional<UnderstudyEntity> active(ServerPlayer owner) {
        // A performance whose entity is already removed counts as absent here, even before the
        // next tick drops it from ACTIVE.
        Performance p = ACTIVE.get(owner.getUUID());
        return (p == null || p.entity.isRemoved()) ? Optional.empty() : Optional.of(p.entity);
    }

    public static boolean isActive(ServerPlayer owner) {
        return active(owner).isPresent();
    }

    public static boolean isUnderstudy(Entity entity) {
        return entity instanceof UnderstudyEntity;
    }

    public static List<UnderstudyEntity> all() {
        List<UnderstudyEntity> out = new ArrayList<>();
        // Skips entries whose entity is removed but that tick has not yet cleaned up.
        for (Performance p : ACTIVE.values()) if (!p.entity.isRemoved()) out.add(p.entity);
        return out;
    }

    /** Where this player's last rehearsal stopped. */
    public static Optional<LastStop> lastRehearsalStop(ServerPlayer player) {
        return Optional.ofNullable(LAST_STOPS.get(player.getUUID()));
    }

    /**
     * The gaps between this player's last three swings, capped at 60 ticks. Falls back to a
     * plausible rhythm until three swings have been recorded, each within 60 ticks of the last.
     */
    public static int[] lastSwingGaps(ServerPlayer player) {
        // Fewer than three recorded swings gives the fixed rhythm {8, 11}; because onAttack clears
        // the deque after any gap over 60 ticks, only an unbroken run of three qualifies.
        ArrayDeque<Long> swings = SWINGS.get(player.getUUID());
        if (swings == null || swings.size() < 3) return new int[] {8, 11};
        // Swings at ticks 100, 108 and 120 give t = [100, 108, 120] and the result {8, 12}.
        Long[] t = swings.toArray(new Long[0]);
        int n = t.length;
        return new int[] {
                (int) Math.min(60, t[n - 2] - t[n - 3]),
                (int) Math.min(60, t[n - 1] - t[n - 2])
        };
    }

    // === Rehearsal ===

    /**
     * Plan a rehearsal for {@code player}: prefer a recorded track, else walk the marks. Refuses
     * while the player already has an Understudy, unless forced, which replaces it.
     */
    public static RehearsalResult rehearse(ServerPlayer player, boolean forced,
                                           @Nullable UnderstudyStage stageOverride) {
        // Every path below returns a RehearsalResult and never throws for missing material.
        if (!ServerConfig.understudyEnabled()) return RehearsalResult.DISABLED;
        // A forced call with no stage still runs, as STAND_IN.
        UnderstudyStage stage = stageOverride != null ? stageOverride : stageOf(player);
        if (stage == UnderstudyStage.NONE) {
            if (!forced) return RehearsalResult.NO_STAGE;
            stage = UnderstudyStage.STAND_IN; // forced: even without a stage, rehearse as a stand-in
        }
        // Unforced calls never replace a running performance; forced ones remove it first, which
        // may report its end.
        if (isActive(player)) {
            if (!forced) return RehearsalResult.BUSY;
            despawn(player);
        }
        ServerLevel level = player.serverLevel();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        boolean hadMaterial = false;

        // The recorded track is tried first; forced is passed on to the planner, and the 40-80
        // band limits where the track may start.
        Optional<RehearsalPlanner.TrackPlan> plan = RehearsalPlanner.planTrack(ledger.tracks(),
                level.dimension(), player.position(), DayClock.dayIndex(), DayClock.hourOfDay(), forced,
                MIN_DIST, MAX_DIST);
        if (plan.isPresent()) {
            hadMaterial = true;
            RehearsalPlanner.TrackPlan track = plan.get();
            // Each try starts the same plan three points later along it; once fewer than eight
            // points remain, the shorter tail is not worth replaying and the loop stops.
            for (int i = 0; i < RehearsalPlanner.SPAWN_TRIES; i++) {
                RehearsalPlanner.TrackPlan from = track.from(i * 3);
                if (from.points().size() < 8) break;
                // The start must be standable and unseen by the owner, and by every player when
                // hauntings are shared; otherwise the next offset is tried.
                if (!canStandAt(level, from.start()) || !spawnUnseen(player, from.start(), Purpose.REHEARSAL))
                    continue;
                // The owner plays themselves, marks are placed along the way, and the run lasts
                // 4,800 ticks, waving after 40 ticks of sustained looking.
                Optional<Performance> perf = startReplay(player, player.getUUID(), player.getGameProfile().getName(),
                        stage, from, Purpose.REHEARSAL, "rehearsal", true,
                        4_800, 40);
                if (perf.isPresent()) return RehearsalResult.STARTED_TRACK;
            }
        }

        // Fallback: the player's 16 most used marks, filtered by the planner to the same 40-80
        // band.
        List<Ledger.Mark> marks = RehearsalPlanner.planMarks(ledger.routine().topMarks(16),
                level.dimension(), player.position(), MIN_DIST, MAX_DIST, 5);
        if (!marks.isEmpty()) {
            hadMaterial = true;
            // Only the first mark's spot is checked for standing and being unseen; later stops are
            // walked to as they come.
            Vec3 start = Vec3.atBottomCenterOf(marks.get(0).pos().pos());
            if (canStandAt(level, start) && spawnUnseen(player, start, Purpose.REHEARSAL)) {
                List<Vec3> stops = new ArrayList<>();
                List<Float> yaws = new ArrayList<>();
                for (Ledger.Mark mark : marks) {
                    stops.add(Vec3.atBottomCenterOf(mark.pos().pos()));
                    yaws.add(mark.yaw());
                }
                Optional<Performance> perf = startMarkWalk(player, stage, stops, yaws,
                        heldForStage(player, stage, null));
                if (perf.isPresent()) return RehearsalResult.STARTED_MARKS;
            }
        }
        // NO_UNSEEN_SPOT means there was material but no spawn worked, including a failed spawn at
        // a valid spot; NO_MATERIAL means nothing was planned at all.
        return hadMaterial ? RehearsalResult.NO_UNSEEN_SPOT : RehearsalResult.NO_MATERIAL;
    }

    public static boolean hasRehearsalMaterial(ServerPlayer player, boolean anyDay) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Asks the planner the same question rehearse would, without spawning anything, for
        // callers that decide whether to schedule a rehearsal.
        return RehearsalPlanner.anyMaterial(ledger, player.level().dimension(), player.position(),
                DayClock.dayIndex(), DayClock.hourOfDay(), anyDay, MIN_DIST, MAX_DIST);
    }

    // === Performances ===

    /** Replay a track through a {@link ReplayTrackGoal}. */
    private static Optional<Performance> startReplay(ServerPlayer owner, UUID target, String targetName,
                                                     UnderstudyStage stage, RehearsalPlanner.TrackPlan plan,
                                                     Purpose purpose, String eventId, boolean placeMarks,
                                                     int maxTicks, int waveLook) {
        // The spawn yaw comes from the first rotation entry, so the figure starts facing the way
        // the track was first walked.
        ServerLevel level = owner.serverLevel();
        Vec3 start = plan.start();
        float yaw = plan.rotations().get(0)[0];
        // Holds the track's recorded item when it maps to a real item, otherwise the stage's
        // default.
        ItemStack held = heldForStage(owner, stage, plan.heldItem());
        Spec spec = new Spec(owner.getUUID(), target, targetName, stage, start, yaw, purpose, eventId)
                .mode(UnderstudyMode.REHEARSE).mainHand(held).maxTicks(maxTicks).waveLookTicks(waveLook);
        // When the figure plays someone else, as in an absence, the person played does not see it
        // and the owner is added as an explicit viewer.
        if (!target.equals(owner.getUUID())) spec.targetSees(false).viewer(owner.getUUID());
        Optional<Performance> made = spawn(level, spec);
        // Replay state is attached only after spawn succeeds, so a failed spawn leaves no goal or
        // mark budget behind.
        made.ifPresent(p -> {
            p.replayedTrack = true;
            // Openers and absences pass placeMarks false and leave no spike marks; rehearsals get
            // the usual three.
            p.marksLeft = placeMarks ? MARKS_PER_REHEARSAL : 0;
            ReplayTrackGoal goal = new ReplayTrackGoal(p.entity, plan.points(), plan.rotations(),
                    stage == UnderstudyStage.STAND_IN, new ReplayListener(p));
            if (stage == UnderstudyStage.PERFECT) goal.speed(PERFECT_SPEED);
            p.replay = goal;
            // Behaviour goals go in at priority 1; mimicry and bed goals use 0.
            p.entity.addBehaviourGoal(1, goal);
        });
        return made;
    }

    /** Walk from mark to mark. */
    private static Optional<Performance> startMarkWalk(ServerPlayer owner, UnderstudyStage stage,
                                                       List<Vec3> stops, List<Float> yaws, ItemStack held) {
        ServerLevel level = owner.serverLevel();
        // The owner plays themselves, starting at the first stop facing that mark's recorded yaw,
        // with the same 4,800 tick limit and 40 tick wave look as a track replay.
        Spec spec = new Spec(owner.getUUID(), owner.getUUID(), owner.getGameProfile().getName(),
                stage, stops.get(0), yaws.get(0), Purpose.REHEARSAL, "rehearsal")
                .mode(UnderstudyMode.REHEARSE).mainHand(held).maxTicks(4_800).waveLookTicks(40);
        Optional<Performance> made = spawn(level, spec);
        made.ifPresent(p -> {
            p.marksLeft = MARKS_PER_REHEARSAL;
            List<PerformRouteGoal.Stop> route = new ArrayList<>();
            // Each stop pauses for a random 60 to 139 ticks and turns to the yaw the player was
            // recorded facing at that mark.
            for (int i = 0; i < stops.size(); i++)
                route.add(new PerformRouteGoal.Stop(stops.get(i),
                        60 + owner.getRandom().nextInt(80), yaws.get(i)));
            // Arriving at stop index i queues a mark at that stop; skipping between points is
            // allowed only where no audience member could see either end.
            PerformRouteGoal goal = new PerformRouteGoal(p.entity, route, 1.0,
                    index -> onRouteStop(p, route.get(index).pos()),
                    () -> onPartFinished(p),
                    pos -> unseenByAudience(p, pos));
            p.route = goal;
            p.entity.addBehaviourGoal(1, goal);
        });
        return made;
    }

    /**
     * Adapts ReplayTrackGoal events to the same handlers the mark walks use, so both kinds of
     * rehearsal queue marks and report their end the same way.
     */
    private record ReplayListener(Performance p) implements ReplayTrackGoal.Listener {
        @Override public void onPauseLeft(Vec3 spot) {
            onRouteStop(p, spot);
        }

        @Override public void onDoorOpen(BlockPos door) {
            openDoorForAudience(p, door);
        }

        @Override public void onFinished(Vec3 last) {
            // Counts the final position as a stop only if it lies more than half a block (0.25
            // squared) from the last recorded one, so a track that ends on a pause does not queue
            // a second mark.
            if (p.lastStop == null || p.lastStop.distanceToSqr(last) > 0.25) onRouteStop(p, last);
            onPartFinished(p);
        }

        @Override public boolean maySkip(Vec3 from, Vec3 to) {
            // Both ends of a skipped stretch must be unseen, or someone could watch the figure
            // jump.
            return unseenByAudience(p, from) && unseenByAudience(p, to);
        }
    }

    /**
     * Every stop updates lastStop, which later becomes the reported end point and the script page
     * spot.
     */
    private static void onRouteStop(Performance p, Vec3 spot) {
        p.lastStop = spot;
        // Only rehearsals spend the mark budget: with three marks, stops 1, 2 and 3 each queue one
        // and stop 4 queues none.
        if (p.marksLeft > 0 && p.purpose == Purpose.REHEARSAL) {
            p.marksLeft--;
            PENDING_MARKS.add(new PendingMark(p.owner, p.level.dimension(), spot,
                    p.level.getServer().getTickCount() + MARK_EXPIRY_TICKS));
        }
    }

    private static void onPartFinished(Performance p) {
        // ended guards against double finishing, since both the route goal and the listener can
        // call this.
        if (p.ended) return;
        p.ended = true;
        // A figure that is staring or backing away keeps that state; only acting or waving ones
        // switch to lingering in place.
        if (p.state == Performance.State.ACT || p.state == Performance.State.WAVE) {
            setState(p, Performance.State.LINGER);
            p.entity.setMode(UnderstudyMode.STAND);
        }
        reportRehearsalEnd(p);
    }

    private static void reportRehearsalEnd(Performance p) {
        // Reports only rehearsals, and only once, whether the route finished or the performance
        // was removed.
        if (p.endReported || p.purpose != Purpose.REHEARSAL) return;
        p.endReported = true;
        MinecraftServer server = p.level.getServer();
        ServerPlayer owner = server.getPlayerList().getPlayer(p.owner);
        // endReported is already set, so if the owner is offline this end is never recorded, no
        // listeners run and no page is queued.
        if (owner == null) return;
        Vec3 stop = p.lastStop != null ? p.lastStop : p.entity.position();
        LAST_STOPS.put(p.owner, new LastStop(p.level.dimension(), stop, DayClock.dayIndex(), server.getTickCount()));
        for (RehearsalEndListener listener : END_LISTENERS) {
            // A throwing listener is logged and skipped, so later listeners and the script page
            // still follow.
            try {
                listener.onRehearsalEnd(owner, stop, p.replayedTrack);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] rehearsal end listener failed", e);
            }
        }
        // The page is queued at the same stop, with its own 6,000 tick expiry.
        PENDING_PAGES.add(new PendingPage(p.owner, p.level.dimension(), stop, server.getTickCount() + PAGE_EXPIRY_TICKS));
    }

    /**
     * A stand-still on a mark, facing the player. Returns false if the understudy layer is off,
     * the player already has one, or the spot can be seen when {@code requireUnobserved}.
     */
    public static boolean standOnMark(ServerPlayer player, BlockPos mark, boolean requireUnobserved,
                                      String sourceEventId) {
        // The figure stands at the mark's bottom centre, turned to face where the player is now,
        // for up to 1,800 ticks.
        Vec3 feet = Vec3.atBottomCenterOf(mark);
        float yaw = yawTowards(feet, player.position());
        return standStill(player, feet, yaw, 1_800, requireUnobserved, sourceEventId, Purpose.MARK);
    }

    /** A generic stand-still pinned to a position and yaw. */
    public static boolean standStill(ServerPlayer player, Vec3 feet, float yaw, int maxTicks,
                                     boolean requireUnobserved, String sourceEventId) {
        return standStill(player, feet, yaw, maxTicks, requireUnobserved, sourceEventId, Purpose.STAND);
    }

    static boolean standStill(ServerPlayer player, Vec3 feet, float yaw, int maxTicks,
                              boolean requireUnobserved, String sourceEventId, Purpose purpose) {
        return standStill(player, feet, yaw, maxTicks, requireUnobserved, sourceEventId, purpose, null);
    }

    static boolean standStill(ServerPlayer player, Vec3 feet, float yaw, int maxTicks,
                              boolean requireUnobserved, String sourceEventId, Purpose purpose,
                              @Nullable UnderstudyStage stageOverride) {
        // Unlike a forced rehearsal, a stand-still never replaces a running performance.
        if (!ServerConfig.understudyEnabled() || isActive(player)) return false;
        UnderstudyStage stage = stageOverride != null ? stageOverride : stageOf(player);
        // A missing stage falls back to STAND_IN, so a stand-still can happen before the player
        // has a stage.
        if (stage == UnderstudyStage.NONE) stage = UnderstudyStage.STAND_IN;
        ServerLevel level = player.serverLevel();
        // Checks only that the feet block is loaded; standing room is left to callers such as
        // openerNow.
        if (!level.isLoaded(BlockPos.containing(feet))) return false;
        if (requireUnobserved && !spawnUnseen(player, feet, purpose)) return false;
        // STAND mode has no route, so spawn marks the part as already ended; the wave look is 30
        // ticks.
        Spec spec = new Spec(player.getUUID(), player.getUUID(), player.getGameProfile().getName(),
                stage, feet, yaw, purpose, sourceEventId)
                .mode(UnderstudyMode.STAND).mainHand(heldForStage(player, stage, null))
                .maxTicks(maxTicks).waveLookTicks(30);
        return spawn(level, spec).isPresent();
    }

    // === Phase 6 opener ===

    private static void phaseSixOpener(ServerPlayer player, DescentPhase phase, boolean late) {
        // Entering the phase sets the pending flag and clears old attempts, so each entry gets the
        // full three tries.
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        director.markOneShot(ONE_SHOT_OPENER_PENDING);
        OPENER_RETRY_AT.remove(player.getUUID());
        OPENER_ATTEMPTS.remove(player.getUUID());
        OPENER_OUTDOORS_SINCE.remove(player.getUUID());
        // The first attempt runs 100 ticks later, and only if the player is still online by UUID.
        ServerScheduler.later(100, () -> {
            ServerPlayer online = player.server.getPlayerList().getPlayer(player.getUUID());
            if (online != null) openerJob(online);
        });
    }

    private static void openerJob(ServerPlayer player) {
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        // Nothing to do unless the opener is pending; the per-player job calls in every 100 ticks
        // regardless.
        if (!director.hasOneShot(ONE_SHOT_OPENER_PENDING)) return;
        DescentPhase phase = DescentManager.phase(player.server);
        // A phase that moved on, or a disabled layer, abandons the opener for good rather than
        // postponing it.
        if (phase != DescentPhase.UNDERSTUDY || !ServerConfig.understudyEnabled()) {
            openerDone(player);
            return;
        }
        UnderstudyStage stage = stageOf(player);
        if (stage == UnderstudyStage.NONE) { openerDone(player); return; }
        // An existing performance only postpones the opener; the bookkeeping is kept.
        if (isActive(player)) return;

        int hour = DayClock.hourOfDay();
        // Ready means daytime between 7 and 17 inclusive, not shielded or in a finale, awake,
        // alive, not spectating, outside the wings, and out in the open.
        boolean ready = !DayClock.isNight() && hour >= 7 && hour <= 17
                && !ShieldManager.isShielded(player)
                && !DirectorHooks.finaleActive(player)
                && !player.isSleeping() && player.isAlive() && !player.isSpectator()
                && !ModDimensions.isWings(player.serverLevel())
                && outdoorsInTheOpen(player);
        long now = player.server.getTickCount();
        long outdoorsFor = 0;
        if (ready) {
            // The first ready call records now as the start of the streak; with 100-tick calls the
            // elapsed times read 0, 100, then 200, so the third ready call in a row is the
            // earliest that passes.
            outdoorsFor = now - OPENER_OUTDOORS_SINCE.computeIfAbsent(player.getUUID(), k -> now);
        } else {
            // Any not-ready call breaks the streak, and the count starts over.
            OPENER_OUTDOORS_SINCE.remove(player.getUUID());
        }

        Long retryAt = OPENER_RETRY_AT.get(player.getUUID());
        // The retry wait is checked after the streak update, so outdoor time keeps building while
        // the wait runs.
        if (retryAt != null && now < retryAt) return;
        // The player must have stayed outdoors in the open for a while, so a short run outside doesn't count.
        if (!ready || outdoorsFor < OPENER_OUTDOOR_TICKS) return;

        // Only successful spawns count as attempts; the first one also starts flinch tracking for
        // this rehearsal.
        if (openerNow(player, stage)) {
            int attempts = OPENER_ATTEMPTS.merge(player.getUUID(), 1, Integer::sum);
            if (attempts == 1)
                FlinchTracker.watch(player, "rehearsal", EventFamily.SELF);
            // A sighting ends the opener sooner, through openerSeen; this cap ends it after three
            // unseen tries.
            if (attempts >= OPENER_MAX_ATTEMPTS) director.clearOneShot(ONE_SHOT_OPENER_PENDING);
        }
    }

    /**
     * Registered with SignatureBeats so other systems can tell the phase opener has not yet been
     * played.
     */
    public static boolean openerPending(ServerPlayer player) {
        return player.getData(ModAttachments.DIRECTOR).hasOneShot(ONE_SHOT_OPENER_PENDING);
    }

    /** End the pending opener and clear its bookkeeping. */
    private static void openerDone(ServerPlayer player) {
        // Clears the flag and all three per-player maps, so a later phase entry starts fresh.
        player.getData(ModAttachments.DIRECTOR).clearOneShot(ONE_SHOT_OPENER_PENDING);
        OPENER_RETRY_AT.remove(player.getUUID());
        OPENER_ATTEMPTS.remove(player.getUUID());
        OPENER_OUTDOORS_SINCE.remove(player.getUUID());
    }

    /** Open sky overhead and an open horizon around the head. */
    static boolean outdoorsInTheOpen(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos feet = player.blockPosition();
        Vec3 eye = player.getEyePosition();
        // Both the block above the feet and the eye block must see the sky.
        if (!level.isLoaded(feet) || !level.canSeeSky(feet.above())
                || !level.canSeeSky(BlockPos.containing(eye))) return false;
        // A feet height below the motion-blocking surface, leaves ignored, means a solid roof.
        if (feet.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.getX(), feet.getZ()))
            return false; // something solid overhead
        // Casts eight level rays 8 blocks out from the eye, 45 degrees apart; with walls blocking
        // three of them, five miss and the test passes.
        int open = 0;
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            Vec3 to = eye.add(Math.cos(a) * 8, 0, Math.sin(a) * 8);
            if (level.clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS) open++;
        }
        return open >= OPEN_HORIZON_MIN;
    }

    /**
     * The reverse of unseenBy without the cone or range test: a clear line to body height or head
     * height is enough, wherever the player is looking.
     */
    private static boolean inPlainSight(ServerPlayer player, Vec3 feet) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        return Sightlines.clearLine(level, eye, feet.add(0, 1.0, 0), player)
                || Sightlines.clearLine(level, eye, feet.add(0, 1.7, 0), player);
    }

    private static void openerSeen(ServerPlayer owner, Performance p) {
        // Counts once per performance, and only for openers; it ends the pending opener, so there
        // are no more retries.
        if (p.purpose != Purpose.OPENER || p.openerCounted) return;
        p.openerCounted = true;
        openerDone(owner);
    }

    /** Choose the best opener available: recorded track, container chores, or a stand-still in the open. */
    private static boolean openerNow(ServerPlayer player, UnderstudyStage stage) {
        ServerLevel level = player.serverLevel();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Opener replays are forced and must start in a narrower 40-60 band than rehearsals.
        Optional<RehearsalPlanner.TrackPlan> plan = RehearsalPlanner.planTrack(ledger.tracks(),
                level.dimension(), player.position(), DayClock.dayIndex(), DayClock.hourOfDay(),
                true, MIN_DIST, 60);
        if (plan.isPresent()) {
            for (int i = 0; i < RehearsalPlanner.SPAWN_TRIES; i++) {
                RehearsalPlanner.TrackPlan from = plan.get().from(i * 3);
                // Beyond a normal rehearsal, the start must be under open sky, in plain sight yet
                // still unseen, so turning around shows it; openers place no marks, last 3,600
                // ticks and wave after 20 ticks of looking.
                if (from.points().size() >= 8
                        && level.canSeeSky(BlockPos.containing(from.start()).above())
                        && canStandAt(level, from.start()) && inPlainSight(player, from.start())
                        && spawnUnseen(player, from.start(), Purpose.OPENER)
                        && startReplay(player, player.getUUID(), player.getGameProfile().getName(), stage, from,
                        Purpose.OPENER, "rehearsal", false, 3_600, 20).isPresent())
                    return true;
            }
        }
        // Second tier: a short route of container and habit spots, anchored 40-60 blocks away.
        List<Chore> chores = choresNear(player, MIN_DIST, 60);
        Vec3 first = chores.isEmpty() ? null : chores.get(0).stand();
        if (first != null && canStandAt(level, first) && level.canSeeSky(BlockPos.containing(first).above())
                && inPlainSight(player, first) && spawnUnseen(player, first, Purpose.OPENER)) {
            List<PerformRouteGoal.Stop> stops = new ArrayList<>();
            for (Chore c : chores) {
                // Each chore pauses 40 to 79 ticks; NaN as the face leaves the heading free at
                // spots with no container.
                int pause = 40 + player.getRandom().nextInt(40);
                float face = c.container() == null ? Float.NaN
                        : yawTowards(c.stand(), Vec3.atCenterOf(c.container()));
                stops.add(new PerformRouteGoal.Stop(c.stand(), pause, face));
            }
            // The figure starts facing the next chore, or the player if there is only one.
            Spec spec = new Spec(player.getUUID(), player.getUUID(), player.getGameProfile().getName(),
                    stage, first, yawTowards(first, chores.size() > 1 ? chores.get(1).stand() : player.position()),
                    Purpose.OPENER, "rehearsal")
                    .mode(UnderstudyMode.REHEARSE).mainHand(heldForStage(player, stage, null))
                    .maxTicks(3_600).waveLookTicks(20);
            Optional<Performance> made = spawn(level, spec);
            if (made.isPresent()) {
                Performance p = made.get();
                // At a container stop the lid shows open for the pause minus 10 ticks, but at
                // least 20: a 50-tick pause gives 40 ticks.
                IntConsumer atStop = index -> {
                    BlockPos container = chores.get(index).container();
                    if (container != null) openContainerForAudience(p, container, Math.max(20, stops.get(index).pauseTicks() - 10));
                };
                PerformRouteGoal goal = new PerformRouteGoal(p.entity, stops, 1.0, atStop,
                        () -> onPartFinished(p), pos -> unseenByAudience(p, pos));
                p.route = goal;
                p.entity.addBehaviourGoal(1, goal);
                return true;
            }
        }
        // Nothing recorded to play: stand 40–60 blocks off to the side or behind the player,
        // in plain sight, on ground under open sky.
        for (int i = 0; i < 8; i++) {
            double angle = Math.toRadians(player.getYRot() + 90 + player.getRandom().nextInt(180));
            double dist = MIN_DIST + player.getRandom().nextDouble() * 20;
            int x = Mth.floor(player.getX() - Math.sin(angle) * dist);
            int z = Mth.floor(player.getZ() + Math.cos(angle) * dist);
            // A column in an unloaded chunk is skipped before any heightmap lookup.
            if (!level.isLoaded(new BlockPos(x, player.getBlockY(), z))) continue;
            BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            Vec3 feet = Vec3.atBottomCenterOf(surface);
            // The ground must be within 24 blocks of the player's height.
            if (Math.abs(surface.getY() - player.getY()) > 24) continue;
            if (!canStandAt(level, feet) || !level.canSeeSky(surface.above())
                    || !inPlainSight(player, feet)) continue;
            if (!spawnUnseen(player, feet, Purpose.OPENER)) continue;
            // Needing to be unobserved makes standStill check again after the spawnUnseen above; a
            // 2,400 tick stand at the given stage turned to the player.
            if (standStill(player, feet, yawTowards(feet, player.position()), 2_400, true,
                    "rehearsal", Purpose.OPENER, stage)) return true;
        }
        return false;
    }

    /**
     * A spot to stand at, with the container to fake opening there, or null where only a pause is
     * needed.
     */
    private record Chore(Vec3 stand, @Nullable BlockPos container) {}

    /**
     * Candidate order matters: the usual first container, the most opened container, harvest
     * cells, then the top 12 marks, with near duplicates dropped.
     */
    private static List<Chore> choresNear(ServerPlayer player, double min, double max) {
        ServerLevel level = player.serverLevel();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        List<Chore> spots = new ArrayList<>();
        ledger.habits().usualFirstContainer()
                .ifPresent(c -> addContainer(level, spots, c.pos()));
        ledger.habits().mostOpenedContainer()
                .ifPresent(c -> addContainer(level, spots, c.pos()));
        for (Ledger.CellCount cell : ledger.habits().harvestSpots()) {
            if (!cell.dimension().equals(level.dimension())) continue;
            // A harvest cell's centre, at the player's height, is dropped to the surface ignoring
            // leaves.
            BlockPos centre = Ledger.cell16Centre(cell.cell(), player.getBlockY());
            if (!level.isLoaded(centre)) continue;
            BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centre);
            addSpot(spots, new Chore(Vec3.atBottomCenterOf(surface), null));
        }
        for (Ledger.Mark mark : ledger.routine().topMarks(12)) {
            if (!mark.pos().dimension().equals(level.dimension()) || !level.isLoaded(mark.pos().pos())) continue;
            addSpot(spots, new Chore(Vec3.atBottomCenterOf(mark.pos().pos()), null));
        }
        Vec3 viewer = player.position();
        Chore anchor = null;
        // The anchor is the first candidate in the min-max band, so containers win over harvest
        // cells and marks when several qualify.
        for (Chore c : spots) {
            double d = horizontal(c.stand(), viewer);
            if (d >= min && d <= max) { anchor = c; break; }
        }
        // With no anchor there is no chore route, and openerNow falls through to the stand-still.
        if (anchor == null) return List.of();
        List<Chore> route = new ArrayList<>();
        route.add(anchor);
        // Up to five stops in all: others within 24 blocks of the anchor and at least 24 from the
        // player.
        for (Chore c : spots) {
            if (route.size() >= 5) break;
            if (c != anchor && horizontal(c.stand(), anchor.stand()) <= 24
                    && horizontal(c.stand(), viewer) >= 24) route.add(c);
        }
        return route;
    }

    private static void addSpot(List<Chore> spots, Chore chore) {
        // Squared distance under 4 means within 2 blocks; the first spot added wins.
        for (Chore c : spots) if (c.stand().distanceToSqr(chore.stand()) < 4) return;
        spots.add(chore);
    }

    private static void addContainer(ServerLevel level, List<Chore> spots, GlobalPos pos) {
        if (!pos.dimension().equals(level.dimension()) || !level.isLoaded(pos.pos())) return;
        BlockPos at = pos.pos();
        // Takes the first horizontal neighbour that yields a standable block within one block of
        // the container's height, so each container adds at most one spot.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos stand = BackAwayGoal.standable(level, at.relative(d));
            if (stand != null && Math.abs(stand.getY() - at.getY()) <= 1) {
                addSpot(spots, new Chore(Vec3.atBottomCenterOf(stand), at.immutable()));
                return;
            }
        }
    }

    private static void openContainerForAudience(Performance p, BlockPos pos, int ticks) {
        ServerLevel level = p.level;
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        // Only chests and barrels that have an OPEN property are faked; other blocks do nothing.
        boolean chest = state.getBlock() instanceof ChestBlock;
        boolean barrel = state.getBlock() instanceof BarrelBlock && state.hasProperty(BarrelBlock.OPEN);
        if (!chest && !barrel) return;
        List<UUID> ids = new ArrayList<>();
        Vec3 at = Vec3.atCenterOf(pos);
        for (ServerPlayer viewer : audience(p.entity, 96)) {
            // 64 is 8 squared: viewers within 8 blocks see nothing.
            if (viewer.distanceToSqr(at) < 64) continue; // too close to be fooled
            // Block event 1 sets a chest's open count; a count of 1 swings the lid open on that
            // client only, while barrels get an open-state block update.
            if (chest) viewer.connection.send(new ClientboundBlockEventPacket(
                    pos, state.getBlock(), 1, 1));
            else viewer.connection.send(new ClientboundBlockUpdatePacket(
                    pos, state.setValue(BarrelBlock.OPEN, true)));
            CueSender.queue(viewer, Cue.sound(chest ? SoundEvents.CHEST_OPEN : SoundEvents.BARREL_OPEN,
                    at, 0.5F, 1.0F, SoundSource.BLOCKS));
            ids.add(viewer.getUUID());
        }
        // When nobody got the open, no close is scheduled.
        if (ids.isEmpty()) return;
        // The close sends the real state: the chest's actual open count, or the barrel's current
        // block, skipping viewers who left or changed level.
        ServerScheduler.later(ticks, () -> {
            for (UUID id : ids) {
                ServerPlayer viewer = level.getServer().getPlayerList().getPlayer(id);
                if (viewer == null || viewer.level() != level || !level.isLoaded(pos)) continue;
                BlockState now = level.getBlockState(pos);
                if (chest) viewer.connection.send(new ClientboundBlockEventPacket(
                        pos, now.getBlock(), 1, ChestBlockEntity.getOpenCount(level, pos)));
                else viewer.connection.send(new ClientboundBlockUpdatePacket(level, pos));
                CueSender.queue(viewer, Cue.sound(chest ? SoundEvents.CHEST_CLOSE : SoundEvents.BARREL_CLOSE,
                        at, 0.5F, 1.0F, SoundSource.BLOCKS));
            }
        });
    }

    /**
     * The change hooks' understudy stand: a stand-still on the given mark. Refuses in another
     * dimension, in the wings, and during the intermission or closing night.
     */
    private static boolean standForChange(ServerPlayer player, GlobalPos mark, float yaw, int durationTicks) {
        // Refuses a mark in another dimension or while the player is in the wings.
        if (!player.level().dimension().equals(mark.dimension()) || ModDimensions.isWings(player.serverLevel()))
            return false;
        DescentPhase phase = DescentManager.phase(player.server);
        if (phase == DescentPhase.INTERMISSION || phase == DescentPhase.CLOSING_NIGHT) return false;
        // Lasts at least 100 ticks, must be unobserved, and carries an empty event id.
        return standStill(player, Vec3.atBottomCenterOf(mark.pos()), yaw, Math.max(100, durationTicks),
                true, "", Purpose.MARK);
    }

    // === Absence and borrowed face ===

    /**
     * Play an absent player for {@code viewer}: their recorded track, else a walk over their marks,
     * with their skin and seen only by the viewer.
     */
    static boolean startAbsence(ServerPlayer viewer, AbsenceProfiles.Profile absent) {
        // The viewer is the owner, so this refuses whenever the viewer already has an Understudy.
        if (isActive(viewer)) return false;
        ServerLevel level = viewer.serverLevel();
        // Absent players are played at READER or above, whatever their own stage.
        UnderstudyStage stage = absent.understudyStage().atLeast(UnderstudyStage.READER)
                ? absent.understudyStage() : UnderstudyStage.READER;
        // Absence tracks are forced and may start in a closer 30-72 block band.
        Optional<RehearsalPlanner.TrackPlan> plan = RehearsalPlanner.planTrack(absent.tracks(),
                level.dimension(), viewer.position(), DayClock.dayIndex(), DayClock.hourOfDay(),
                true, 30, 72);
        if (plan.isPresent()) {
            for (int i = 0; i < RehearsalPlanner.SPAWN_TRIES; i++) {
                RehearsalPlanner.TrackPlan from = plan.get().from(i * 3);
                if (from.points().size() < 8 || !canStandAt(level, from.start())
                        || !unseenBy(viewer, from.start())) continue;
                // The absent player is the target, so startReplay hides the figure from them and
                // adds the viewer.
                Optional<Performance> made = startReplay(viewer, absent.uuid(), absent.name(), stage, from,
                        Purpose.ABSENCE, "absence", false, 3_600, 40);
                if (made.isPresent()) {
                    UnderstudyEntity entity = made.get().entity;
                    // The absent player's skin, exact held item and unmirrored hand replace what
                    // the spawn set for the stage.
                    entity.setSkin(absent.skinValue(), absent.skinSignature());
                    entity.setItemSlot(EquipmentSlot.MAINHAND, stackOf(from.heldItem()));
                    entity.setMirrorHand(false);
                    return true;
                }
            }
        }
        // Marks walk.
        List<Vec3> stops = new ArrayList<>();
        // Marks are kept in profile order if they share the dimension, lie 30-72 blocks from the
        // viewer and within 40 of the first kept mark.
        for (GlobalPos mark : absent.marks()) {
            if (!mark.dimension().equals(level.dimension())) continue;
            Vec3 v = Vec3.atBottomCenterOf(mark.pos());
            double d = horizontal(v, viewer.position());
            if (d >= 30 && d <= 72 && (stops.isEmpty() || horizontal(v, stops.get(0)) <= 40)) stops.add(v);
        }
        // Only the first stop is checked for standing room and being unseen.
        if (stops.isEmpty() || !canStandAt(level, stops.get(0)) || !unseenBy(viewer, stops.get(0))) return false;
        Spec spec = new Spec(viewer.getUUID(), absent.uuid(), absent.name(), stage, stops.get(0),
                yawTowards(stops.get(0), stops.size() > 1 ? stops.get(1) : viewer.position()),
                Purpose.ABSENCE, "absence")
                .mode(UnderstudyMode.REHEARSE).targetSees(false).viewer(viewer.getUUID())
                .skin(absent.skinValue(), absent.skinSignature()).mirrorHand(false)
                .maxTicks(3_600).waveLookTicks(40);
        Optional<Performance> made = spawn(level, spec);
        if (made.isEmpty()) return false;
        Performance p = made.get();
        List<PerformRouteGoal.Stop> route = new ArrayList<>();
        // Stops pause 60 to 119 ticks with no set facing, and no arrival callback, so absences
        // leave no marks.
        for (Vec3 s : stops) route.add(PerformRouteGoal.Stop.at(s, 60 + viewer.getRandom().nextInt(60)));
        PerformRouteGoal goal = new PerformRouteGoal(p.entity, route, 1.0, null,
                () -> onPartFinished(p), pos -> unseenByAudience(p, pos));
        p.route = goal;
        p.entity.addBehaviourGoal(1, goal);
        return true;
    }

    /**
     * A friend's double, shown only to {@code viewer}: standing out of their view somewhere away
     * from the friend's bearing. Returns false if no spot qualifies in ten tries.
     */
    static boolean startBorrowedFace(ServerPlayer viewer, ServerPlayer friend) {
        if (isActive(viewer)) return false;
        ServerLevel level = viewer.serverLevel();
        Vec3 toFriend = friend.position().subtract(viewer.position());
        // The bearing is atan2(z, x), matching the cos/sin offsets below, so the two angles
        // compare directly.
        double friendAngle = Math.atan2(toFriend.z, toFriend.x);
        for (int i = 0; i < 10; i++) {
            double angle = viewer.getRandom().nextDouble() * Math.PI * 2;
            // Not on the friend's bearing: the real one is still out there.
            double diff = Math.abs(Mth.wrapDegrees(Math.toDegrees(angle - friendAngle)));
            if (diff < 60) continue;
            // 24 to 44 blocks out, at the viewer's height before standable adjusts the column.
            double dist = 24 + viewer.getRandom().nextDouble() * 20;
            BlockPos column = BlockPos.containing(
                    viewer.getX() + Math.cos(angle) * dist, viewer.getY(), viewer.getZ() + Math.sin(angle) * dist);
            BlockPos stand = BackAwayGoal.standable(level, column);
            if (stand == null) continue;
            Vec3 feet = Vec3.atBottomCenterOf(stand);
            if (!unseenBy(viewer, feet)) continue;
            // Out of view, but with a clear line: turning around shows it.
            if (!Sightlines.clearLine(level, viewer.getEyePosition(), feet.add(0, 1.6, 0), viewer))
                continue;
            // A PERFECT stand-still wearing the friend's name and a one-item copy of their main
            // hand, seen only by the viewer, for 1,200 ticks.
            Spec spec = new Spec(viewer.getUUID(), friend.getUUID(), friend.getGameProfile().getName(),
                    UnderstudyStage.PERFECT, feet, yawTowards(feet, viewer.position()),
                    Purpose.BORROWED_FACE, "borrowed_face")
                    .mode(UnderstudyMode.STAND).targetSees(false).viewer(viewer.getUUID())
                    .mainHand(friend.getMainHandItem().copyWithCount(1)).mirrorHand(false)
                    .maxTicks(1_200).waveLookTicks(20);
            if (spawn(level, spec).isPresent()) return true;
        }
        return false;
    }

    // === Scripted spawns ===

    /**
     * Spawn a scripted understudy of {@code target} in perform mode. It is driven by its caller,
     * not by the observation loop.
     */
    public static Optional<UnderstudyEntity> spawnScripted(ServerPlayer target, ServerLevel level,
                                                           Vec3 pos, float yaw, UnderstudyStage stage,
                                                           boolean publicVisible) {
        // Owner and target are both the given player; spawn replaces any performance that player
        // already owns.
        Spec spec = new Spec(target.getUUID(), target.getUUID(), target.getGameProfile().getName(),
                stage, pos, yaw, Purpose.SCRIPTED, "")
                .mode(UnderstudyMode.PERFORM).publicVisible(publicVisible).scripted(true)
                .mainHand(heldForStage(target, stage, null));
        return spawn(level, spec).map(p -> p.entity);
    }

    /**
     * A resident: a public, scripted figure with its own identity and skin, in reside mode,
     * that stays while its owner is offline.
     */
    public static Optional<UnderstudyEntity> spawnResident(ServerLevel level, UUID uuid, String name,
                                                           String skinValue, String skinSignature,
                                                           Vec3 pos, float yaw) {
        // The resident is its own owner and target, so it takes the ACTIVE slot for that UUID and
        // survives its owner being offline.
        Spec spec = new Spec(uuid, uuid, name, UnderstudyStage.PERFECT, pos, yaw,
                Purpose.SCRIPTED, "")
                .mode(UnderstudyMode.RESIDE).publicVisible(true).scripted(true)
                .ownerMayBeOffline(true)
                .skin(skinValue, skinSignature);
        return spawn(level, spec).map(p -> p.entity);
    }

    /** Let a scripted entity walk a route; {@code onArrive} fires one tick after each stop. */
    public static boolean performRoute(UnderstudyEntity entity, List<PerformRouteGoal.Stop> stops,
                                       double speed, @Nullable IntConsumer onArrive,
                                       @Nullable Runnable onDone) {
        // Works only for entities with a Performance; clearing also gets the figure out of any
        // bed.
        Performance p = find(entity);
        if (p == null) return false;
        clearGoals(p);
        // A null callback stays null, so the goal gets none rather than a wrapper with nothing to
        // run.
        IntConsumer arrive = onArrive == null ? null : index -> ServerScheduler.later(1, () -> onArrive.accept(index));
        Runnable done = onDone == null ? null : () -> ServerScheduler.later(1, onDone);
        PerformRouteGoal goal = new PerformRouteGoal(entity, stops, speed, arrive, done,
                pos -> unseenByAudience(p, pos));
        p.route = goal;
        entity.addBehaviourGoal(1, goal);
        return true;
    }

    /** Mimic a rhythm of swings. Motion holds for the whole mimicry. */
    public static boolean mimicSwings(UnderstudyEntity entity, int[] gaps, float yaw,
                                      @Nullable Runnable onDone) {
        Performance p = find(entity);
        if (p == null) return false;
        // Motion is held for 60 ticks per gap plus one swing, at least 20: two gaps give 120 +
        // SWING_TICKS.
        p.holdMotion(Math.max(20, gaps.length * 60 + MimicSwingGoal.SWING_TICKS));
        // Priority 0 runs ahead of the route and replay goals at 1.
        entity.addBehaviourGoal(0, new MimicSwingGoal(entity, gaps, yaw, () -> ServerScheduler.later(1, () -> {
            // Let any held route or replay carry on.
            if (p.route != null) p.route.release();
            if (p.replay != null) p.replay.release();
            if (onDone != null) onDone.run();
        })));
        return true;
    }

    /** Climb into a bed and lie still. */
    public static boolean lieInBed(UnderstudyEntity entity, BlockPos bed) {
        Performance p = find(entity);
        if (p == null) return false;
        // Goals are cleared only once a bed goal could be built, so an unusable bed leaves the
        // current behaviour untouched.
        LieInBedGoal goal = LieInBedGoal.forBed(entity, bed, () -> say(entity, ModSounds.BED_CREAK, 0.6F));
        if (goal == null) return false;
        clearGoals(p);
        p.bed = goal;
        entity.addBehaviourGoal(0, goal);
        return true;
    }

    /** Get out of the bed. */
    public static void getUp(UnderstudyEntity entity) {
        Performance p = find(entity);
        if (p != null && p.bed != null) {
            // Dropping the reference also stops footsteps from checking laid().
            p.bed.getUp();
            p.bed = null;
        }
    }

    /** A stage bow; the entity stays put afterwards. */
    public static void bow(UnderstudyEntity entity) {
        Performance p = find(entity);
        // Holds motion for Integer.MAX_VALUE >> 1 ticks, about 1.07 billion, so the bow is final;
        // navigation stops even with no performance.
        if (p != null) p.holdMotion(Integer.MAX_VALUE >> 1);
        entity.getNavigation().stop();
        entity.setMode(UnderstudyMode.BOW);
        entity.triggerAction("bow");
    }

    /** Play the stumble action. */
    public static void stumble(UnderstudyEntity entity) {
        Performance p = find(entity);
        // Holds motion for 24 ticks, the length given to the stumble.
        if (p != null) p.holdMotion(24);
        entity.triggerAction("stumble");
    }

    /** A wave, optionally facing {@code toward} first. */
    public static void wave(UnderstudyEntity entity, @Nullable Vec3 toward) {
        Performance p = find(entity);
        // Holds motion for 36 ticks, the same length as the wave in behavePerfect.
        if (p != null) p.holdMotion(36);
        if (toward != null) face(entity, toward);
        entity.triggerAction("wave");
    }

    /** Play a sound at the entity — audience-only, like every performance cue. */
    public static void say(UnderstudyEntity entity, Holder<SoundEvent> sound, float volume) {
        Performance p = find(entity);
        Vec3 at = entity.getEyePosition();
        // A tracked performance reaches viewers within 64 blocks, an untracked entity within 32;
        // the sound plays from eye height under the hostile category.
        for (ServerPlayer viewer : audience(entity, p == null ? 32 : 64)) {
            CueSender.queue(viewer, Cue.sound(sound.value(), at, volume, 1.0F, SoundSource.HOSTILE));
        }
    }

    /** Remove the entity, ending its performance if it has one. */
    public static void discard(UnderstudyEntity entity) {
        // Going through remove keeps end reporting and opener retry bookkeeping consistent.
        Performance p = find(entity);
        if (p != null) {
            remove(p);
            return;
        }
        if (!entity.isRemoved()) entity.discard();
    }

    /** Remove one owner's Understudy, if any. */
    public static boolean despawn(ServerPlayer owner) {
        // Uses the performance under this owner, even if its entity has already been removed.
        Performance p = ACTIVE.get(owner.getUUID());
        if (p == null) return false;
        remove(p);
        return true;
    }

    /**
     * Remove every Understudy now. Returns how many were removed. Scripted ones are only taken
     * when {@code includeScripted}.
     */
    public static int despawnAll(MinecraftServer server, boolean includeScripted) {
        int n = 0;
        // Iterates a copy because remove changes ACTIVE.
        for (Performance p : new ArrayList<>(ACTIVE.values())) {
            if (!includeScripted && p.scripted) continue;
            remove(p);
            n++;
        }
        return n;
    }

    private static void remove(Performance p) {
        // Two-argument remove deletes only if this performance still holds the slot, so a stale
        // one never evicts its replacement.
        ACTIVE.remove(p.owner, p);
        try {
            // A rehearsal that reached a stop reports its end here if it was removed before
            // finishing.
            if (p.lastStop != null) reportRehearsalEnd(p);
            // An opener removed before it was sighted or counted starts the retry wait instead of
            // ending the opener.
            if (p.purpose == Purpose.OPENER && !p.sighted && !p.openerCounted) {
                OPENER_RETRY_AT.put(p.owner, p.level.getServer().getTickCount() + (long) OPENER_RETRY_TICKS);
            }
        } finally {
            // The entity is discarded even if reporting or bookkeeping throws.
            if (!p.entity.isRemoved()) p.entity.discard();
        }
    }

    // === Spawning ===

    static final class Spec {
        final UUID owner;
        final UUID target;
        final String targetName;
        final UnderstudyStage stage;
        final Vec3 pos;
        final float yaw;
        final Purpose purpose;
        final String eventId;
        UnderstudyMode mode = UnderstudyMode.REHEARSE;
        ItemStack mainHand = ItemStack.EMPTY;
        boolean publicVisible;
        boolean targetSees = true;
        final List<UUID> viewers = new ArrayList<>();
        boolean mirrorHand = true;
        int maxTicks = 3_600;
        int waveLookTicks = 40;
        boolean scripted;
        boolean ownerMayBeOffline;
        String skinValue = "";
        String skinSignature = "";

        Spec(UUID owner, UUID target, String targetName, UnderstudyStage stage, Vec3 pos, float yaw,
             Purpose purpose, String eventId) {
            this.owner = owner;
            this.target = target;
            this.targetName = targetName;
            this.stage = stage;
            this.pos = pos;
            this.yaw = yaw;
            this.purpose = purpose;
            this.eventId = eventId;
        }

        Spec mode(UnderstudyMode v) { mode = v; return this; }
        Spec mainHand(ItemStack v) { mainHand = v; return this; }
        Spec publicVisible(boolean v) { publicVisible = v; return this; }
        Spec targetSees(boolean v) { targetSees = v; return this; }
        Spec viewer(UUID v) { viewers.add(v); return this; }
        Spec mirrorHand(boolean v) { mirrorHand = v; return this; }
        Spec maxTicks(int v) { maxTicks = v; return this; }
        Spec waveLookTicks(int v) { waveLookTicks = v; return this; }
        Spec scripted(boolean v) { scripted = v; return this; }
        Spec ownerMayBeOffline(boolean v) { ownerMayBeOffline = v; return this; }
        /**
         * Null skin parts become empty strings, so spawn never passes null to setSkin.
         */
        Spec skin(String value, String signature) {
            skinValue = value == null ? "" : value;
            skinSignature = signature == null ? "" : signature;
            return this;
        }
    }

    static Optional<Performance> spawn(ServerLevel level, Spec spec) {
        // Replacing first means the old performance reports and retries through remove even if
        // this spawn then fails.
        Performance old = ACTIVE.get(spec.owner);
        if (old != null) remove(old);

        UnderstudyEntity entity = ModEntities.UNDERSTUDY.get().create(level);
        // If creation or adding fails, the owner is left with no performance at all.
        if (entity == null) return Optional.empty();
        entity.moveTo(spec.pos.x, spec.pos.y, spec.pos.z, spec.yaw, 0.0f);
        entity.setYHeadRot(spec.yaw);
        entity.setYBodyRot(spec.yaw);
        // Only STAND_IN shows a misspelled name; other stages pass null for the shown name.
        String shown = spec.stage == UnderstudyStage.STAND_IN ? NameTypos.typo(spec.targetName) : null;
        entity.setTarget(spec.target, spec.targetName, shown);
        entity.setStage(spec.stage);
        // Shadow at the perfect stage, or once the descent has reached the understudy phase.
        entity.setShadow(spec.stage == UnderstudyStage.PERFECT
                || DescentManager.phase(level.getServer()).id() >= DescentPhase.UNDERSTUDY.id());
        // Mirroring the hand needs both PERFECT stage and the spec's flag.
        entity.setMirrorHand(spec.stage == UnderstudyStage.PERFECT && spec.mirrorHand);
        entity.setMode(spec.mode);
        entity.setSkin(spec.skinValue, spec.skinSignature);
        // The figure is public if the spec asks for it or the purpose is shared in multiplayer.
        entity.setPublic(spec.publicVisible || sharedWith(spec.purpose));
        entity.setTargetSees(spec.targetSees);
        spec.viewers.forEach(entity::addViewer);
        entity.setItemSlot(EquipmentSlot.MAINHAND, spec.mainHand);
        // A drop chance of zero in every slot means the figure never drops gear.
        for (EquipmentSlot slot : EquipmentSlot.values()) entity.setDropChance(slot, 0.0f);

        if (!level.addFreshEntity(entity)) return Optional.empty();
        Performance p = new Performance(spec.owner, spec.purpose, entity, level, spec.stage,
                spec.eventId, spec.scripted, spec.ownerMayBeOffline, spec.maxTicks, spec.waveLookTicks);
        // With ended already set, onPartFinished does nothing, so stand-stills never switch to
        // lingering or report a rehearsal end through it.
        if (spec.mode == UnderstudyMode.STAND) p.ended = true; // no route to finish
        ACTIVE.put(spec.owner, p);
        MiraLia.LOGGER.debug("[SFO] Understudy {} for {} ({}, {}) at {}",
                spec.purpose, spec.targetName, spec.stage, spec.mode, BlockPos.containing(spec.pos).toShortString());
        return Optional.of(p);
    }

    /**
     * With {@link ServerConfig#multiplayerSharedHauntings()}, rehearsals, openers, marks and
     * stand-stills are visible to every player, not only the owner.
     */
    private static boolean sharedWith(Purpose purpose) {
        // Absences, borrowed faces and scripted figures stay private regardless of the setting.
        return ServerConfig.multiplayerSharedHauntings()
                && (purpose == Purpose.REHEARSAL || purpose == Purpose.OPENER
                || purpose == Purpose.MARK || purpose == Purpose.STAND);
    }

    /** Unseen by the owner, and for shared purposes by every other non-spectator in the level. */
    static boolean spawnUnseen(ServerPlayer owner, Vec3 feet, Purpose purpose) {
        // The owner is always checked; other players count only for shared purposes, and
        // spectators are ignored.
        if (!unseenBy(owner, feet)) return false;
        if (!sharedWith(purpose)) return true;
        for (ServerPlayer other : owner.serverLevel().players()) {
            if (other != owner && !other.isSpectator() && !unseenBy(other, feet)) return false;
        }
        return true;
    }

    @Nullable
    private static Performance find(UnderstudyEntity entity) {
        // Linear scan by identity; entities spawned outside spawn return null.
        for (Performance p : ACTIVE.values()) if (p.entity == entity) return p;
        return null;
    }

    private static void clearGoals(Performance p) {
        // The figure gets up before the bed goal is dropped with the rest.
        if (p.bed != null) p.bed.getUp();
        p.entity.clearBehaviourGoals();
        p.replay = null;
        p.route = null;
        p.back = null;
        p.bed = null;
        // Goals may have turned off physics or gravity; resetting here keeps the next goal from
        // starting with them.
        p.entity.noPhysics = false;
        p.entity.setNoGravity(false);
    }

    // === Tick ===

    private static void tick(MinecraftServer server) {
        // Iterates a snapshot and removes afterwards, because removal or spawning inside a tick
        // changes ACTIVE.
        if (ACTIVE.isEmpty()) return;
        List<Performance> toRemove = new ArrayList<>();
        for (Performance p : new ArrayList<>(ACTIVE.values())) {
            if (ACTIVE.get(p.owner) != p) continue; // already removed or replaced
            try {
                // A tick that throws is logged and removed rather than retried every tick.
                if (!tickOne(server, p)) toRemove.add(p);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] Understudy tick failed; removing it", e);
                toRemove.add(p);
            }
        }
        toRemove.forEach(UnderstudyManager::remove);
    }

    /** @return false to remove the performance. */
    private static boolean tickOne(MinecraftServer server, Performance p) {
        // Order matters: removal and offline checks come before aging, and scripted figures stop
        // after footsteps.
        if (p.entity.isRemoved()) return false;
        ServerPlayer owner = server.getPlayerList().getPlayer(p.owner);
        if (owner == null && !p.ownerMayBeOffline) return false;

        p.age++;
        p.stateTicks++;
        footsteps(p);

        // Scripted figures keep aging and making footsteps but skip range, time, perception and
        // behaviour.
        if (p.scripted) return true; // driven by its caller; no observation loop

        // The owner leaving the level, spectating, dying or being shielded, or the figure's block
        // ceasing to tick, ends the performance.
        if (owner == null || owner.level() != p.level || owner.isSpectator() || !owner.isAlive()
                || ShieldManager.isShielded(owner)
                || !p.level.isPositionEntityTicking(p.entity.blockPosition())) return false;

        double dist = owner.distanceTo(p.entity);
        // startDist is set on the first observed tick and used by approached.
        if (p.startDist < 0) p.startDist = dist;
        if (dist > HARD_DROP_DISTANCE) return false;
        if (dist > DROP_DISTANCE) p.vanishWhenUnseen = true;
        // Past its time: leave once unseen, or outright after a further 2400 ticks.
        if (p.age > p.maxTicks) {
            p.vanishWhenUnseen = true;
            if (p.age > p.maxTicks + 2_400) return false;
        }

        // Keep the owner's recent eye positions for the delayed look.
        Vec3 eye = owner.getEyePosition();
        // Holds the last ten eye positions, so the oldest, used by lookLate, lags about ten ticks
        // behind.
        p.viewerEyes.addLast(eye);
        while (p.viewerEyes.size() > 10) p.viewerEyes.removeFirst();
        if (p.fogVanishAt >= 0 && p.age >= p.fogVanishAt) return false;

        // Perception every other tick.
        if ((p.age & 1) == 0) {
            perceive(owner, p, dist);
            // Ten look ticks is five looking samples in a row, or more if some samples missed.
            if (p.lookTicks >= 10) sighted(owner, p);
            if (p.visible && p.purpose == Purpose.OPENER) {
                // visibleTicks is never reset, so fifteen visible samples in total mark the opener
                // seen.
                p.visibleTicks += 2;
                if (p.visibleTicks >= OPENER_SEEN_TICKS) openerSeen(owner, p);
            }
            // Do not vanish just because the owner looked away while another player still sees it.
            if (p.vanishWhenUnseen && !p.visible && !othersSee(owner, p)) return false;
            // The fog vanish fires once, since fogVanishAt >= 0 afterwards, and never for PERFECT
            // figures.
            if (p.vanishWhenUnseen && p.visible && dist < CLOSE_VANISH
                    && p.stage != UnderstudyStage.PERFECT && p.fogVanishAt < 0) {
                // Seen up close: pulse fog and vanish a few ticks later.
                for (ServerPlayer viewer : audience(p.entity, 48)) {
                    CueSender.queue(viewer, Cue.fogPulse(24, 0.85F));
                }
                p.fogVanishAt = p.age + 8;
            }
        }
        if (p.waveCooldown > 0) p.waveCooldown--;

        behave(owner, p, dist);
        return true;
    }

    /** Whether another player in the audience can still see the entity. */
    private static boolean othersSee(ServerPlayer owner, Performance p) {
        // A private figure with no explicit viewers has no one else to be seen by.
        if (!p.entity.isPublic() && p.entity.viewers().isEmpty()) return false;
        for (ServerPlayer other : audience(p.entity, VISIBLE_RANGE)) {
            if (other != owner && !unseenBy(other, p.entity.position())) return true;
        }
        return false;
    }

    /** Visible: within the 65° half-angle, within 160 blocks, with a clear line. Looking: a tight aim within 96 blocks. */
    private static void perceive(ServerPlayer owner, Performance p, double dist) {
        Vec3 eye = owner.getEyePosition();
        Vec3 body = p.entity.position().add(0, 1.0, 0);
        Vec3 head = p.entity.getEyePosition();
        // The same angle decides both visibility and looking, measured from the owner's view
        // direction to the body centre.
        double angle = Sightlines.angleTo(owner, body);
        double eyeDistSqr = eye.distanceToSqr(body);
        boolean inCone = angle <= SEEN_HALF_ANGLE && eyeDistSqr <= VISIBLE_RANGE * VISIBLE_RANGE;
        // Visible needs the cone, the 160 range, and a clear line to either the head or the body.
        p.visible = inCone && (Sightlines.clearLine(p.level, eye, head, owner)
                || Sightlines.clearLine(p.level, eye, body, owner));
        p.everVisible |= p.visible;
        // The look cone narrows with distance: at 5 blocks atan(1.5/5) is about 16.7 degrees, at
        // 20 blocks 4.3 degrees is raised to the 6 degree floor.
        double lookAngle = Math.max(6.0, Math.toDegrees(Math.atan2(1.5, Math.max(1.0, dist))));
        p.looking = p.visible && angle <= lookAngle && eyeDistSqr <= 96.0 * 96.0;
        if (p.looking) {
            p.lookTicks += 2; // sampled every other tick
            p.waveLook += 2;
        } else {
            // Look time fades by 2 per sample when not looking, but the wave timer resets at once.
            p.lookTicks = Math.max(0, p.lookTicks - 2);
            p.waveLook = 0;
        }
    }

    private static void behave(ServerPlayer owner, Performance p, double dist) {
        // READER and STAND_IN have their own behaviour; PERFECT and any other stage use
        // behavePerfect.
        switch (p.stage) {
            case STAND_IN -> behaveStandIn(owner, p, dist);
            case READER -> behaveReader(owner, p, dist);
            default -> behavePerfect(owner, p, dist);
        }
        // Lingering forces STAND mode every tick; after 100 ticks of it the figure leaves once
        // unseen.
        if (p.state == Performance.State.LINGER) {
            p.entity.setMode(UnderstudyMode.STAND);
            if (p.stateTicks > 100) p.vanishWhenUnseen = true;
        }
    }

    // --- Stage behaviour ---

    private static void behaveStandIn(ServerPlayer owner, Performance p, double dist) {
        // Looked at or approached: leave once unseen.
        if (!p.noticed && (p.lookTicks >= 10 || approached(p, dist, 24))) {
            noticed(owner, p);
            p.vanishWhenUnseen = true;
        }
    }

    private static void behaveReader(ServerPlayer owner, Performance p, double dist) {
        switch (p.state) {
            case ACT, LINGER -> {
                // Looked at for 10 ticks or approached within 32 blocks: stare, or back away when close.
                boolean near = approached(p, dist, 32);
                if (p.lookTicks < 10 && !near) break;
                if (!p.noticed) noticed(owner, p);
                p.vanishWhenUnseen = true;
                if (near) startBackAway(owner, p);
                else setState(p, Performance.State.STARE);
            }
            case STARE -> {
                // Motion is held in 4-tick steps while staring, and the figure backs away when
                // approached or after 60 ticks.
                p.holdMotion(4);
                lookLate(p);
                if (approached(p, dist, 32) || p.stateTicks > 60) startBackAway(owner, p);
            }
            case BACK_AWAY -> {
                // Keeps watching the owner's delayed eye during the first 40 ticks of backing
                // away.
                if (p.back != null && p.stateTicks <= 40) lookLate(p);
            }
            default -> { }
        }
        // Marks and stand-stills follow the owner's delayed eye while acting or lingering.
        if ((p.purpose == Purpose.MARK || p.purpose == Purpose.STAND)
                && (p.state == Performance.State.ACT || p.state == Performance.State.LINGER)) {
            lookLate(p);
        }
    }

    private static boolean approached(Performance p, double dist, double range) {
        // Closer than range counts only if the figure was ever seen or the owner closed at least 4
        // blocks: startDist 50, range 32, dist 30, never seen gives 30 < 46, so it counts.
        return dist < range && (p.everVisible || dist < p.startDist - 4);
    }

    private static void behavePerfect(ServerPlayer owner, Performance p, double dist) {
        // The wave holds motion 2 ticks at a time and faces the owner for 36 ticks, then returns
        // to lingering if the part is done, otherwise to acting.
        if (p.state == Performance.State.WAVE) {
            p.holdMotion(2);
            face(p.entity, owner.getEyePosition());
            if (p.stateTicks >= 36) {
                setState(p, (p.partFinished() || p.ended) ? Performance.State.LINGER : Performance.State.ACT);
                if (p.purpose == Purpose.BORROWED_FACE) p.vanishWhenUnseen = true;
            }
            return;
        }
        if (!p.noticed && p.lookTicks >= 10) noticed(owner, p);
        // A sustained look, or being swung at, earns a wave, at most once per 300 ticks.
        boolean swungAtIt = p.looking && owner.swinging;
        // waveCooldown counts down by one each tick in tickOne, so a wave comes at most once per
        // 300 ticks.
        if (p.waveCooldown == 0 && (p.waveLook >= p.waveLookTicks || swungAtIt)) {
            if (!p.noticed) noticed(owner, p);
            setState(p, Performance.State.WAVE);
            p.holdMotion(36);
            face(p.entity, owner.getEyePosition());
            p.entity.triggerAction("wave");
            p.waveCooldown = 300;
            p.waveLook = 0;
            return;
        }
        // Standing still, it watches the owner.
        if (p.entity.mode() == UnderstudyMode.STAND) {
            Vec3 eye = owner.getEyePosition();
            p.entity.getLookControl().setLookAt(eye.x, eye.y, eye.z, 10.0f, 30.0f);
        }
        if (p.purpose == Purpose.BORROWED_FACE) {
            ServerPlayer friend = p.entity.targetUuid()
                    .map(u -> owner.server.getPlayerList().getPlayer(u)).orElse(null);
            // The friend being offline, in another level, or within 16 blocks of the figure sends
            // it away once unseen.
            if (friend == null || friend.level() != p.level || friend.distanceTo(p.entity) < 16) {
                p.vanishWhenUnseen = true; // the friend is gone or came close
            }
        }
        // Noticed marks and stand-stills leave once unseen after 200 ticks.
        if (p.noticed && (p.purpose == Purpose.MARK || p.purpose == Purpose.STAND)
                && p.age - p.noticedAge > 200) p.vanishWhenUnseen = true;
    }

    private static void noticed(ServerPlayer owner, Performance p) {
        p.noticed = true;
        // noticedAge is compared with age for the 200-tick limit in behavePerfect.
        p.noticedAge = p.age;
    }

    /** The first real sighting of this performance by its owner. */
    private static void sighted(ServerPlayer owner, Performance p) {
        // Runs once per performance; FlinchTracker gets the performance's event id.
        if (p.sighted) return;
        p.sighted = true;
        FlinchTracker.lookedAtPhantom(owner, p.eventId, EventFamily.SELF);
        // Only a figure that plays the owner, and is not a borrowed face, triggers the
        // first-sighting dolly zoom.
        boolean own = p.entity.targetUuid().map(owner.getUUID()::equals).orElse(false)
                && p.purpose != Purpose.BORROWED_FACE;
        if (own && p.stage != UnderstudyStage.NONE) DollyZoomEvent.firstSighting(owner, p.stage);
        // Seeing an opener also ends the pending opener.
        openerSeen(owner, p);
    }

    private static void startBackAway(ServerPlayer owner, Performance p) {
        // Already backing away: the goal is not rebuilt, so its progress is kept.
        if (p.state == Performance.State.BACK_AWAY) return;
        UUID viewerId = owner.getUUID();
        MinecraftServer server = owner.server;
        // Existing goals are finished before clearing, so they run their own end handling, which
        // may report the rehearsal end.
        if (p.replay != null) p.replay.finish();
        if (p.route != null) p.route.finish();
        p.entity.clearBehaviourGoals();
        p.entity.noPhysics = false;
        p.entity.setNoGravity(false);
        p.entity.setMode(UnderstudyMode.REHEARSE);
        // The goal looks up the owner by UUID on every call, so it gets null once they log out.
        BackAwayGoal goal = new BackAwayGoal(p.entity, () -> server.getPlayerList().getPlayer(viewerId));
        p.back = goal;
        p.entity.addBehaviourGoal(1, goal);
        // Backing away never vanishes on the spot; it waits until no one can see it.
        p.vanishWhenUnseen = true; // leaves once unseen, not instantly
        setState(p, Performance.State.BACK_AWAY);
    }

    private static void setState(Performance p, Performance.State state) {
        p.state = state;
        // Resetting stateTicks is what the 36, 40, 60 and 100 tick limits in the behaviour methods
        // count from.
        p.stateTicks = 0;
    }

    private static void lookLate(Performance p) {
        // The oldest buffered eye position, so the head follows where the owner was about ten
        // ticks ago.
        Vec3 late = p.viewerEyes.peekFirst();
        if (late != null) {
            p.entity.getLookControl().setLookAt(late.x, late.y, late.z, 8.0f, 30.0f);
        }
    }

    private static void face(UnderstudyEntity entity, Vec3 toward) {
        float yaw = yawTowards(entity.position(), toward);
        // Sets body, head and yaw together so the turn is instant rather than eased.
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        entity.getLookControl().setLookAt(toward.x, toward.y, toward.z, 30.0f, 30.0f);
    }

    // --- Footsteps (cue-only) ---

    /** One footstep cue per 1.7 blocks walked, matched to the floor, for the nearby audience. */
    private static void footsteps(Performance p) {
        // Only horizontal distance counts, so falling or rising makes no steps.
        Vec3 now = p.entity.position();
        double dx = now.x - p.lastStepPos.x;
        double dz = now.z - p.lastStepPos.z;
        p.stepDistance += Math.sqrt(dx * dx + dz * dz);
        p.lastStepPos = now;
        // The counter resets to zero rather than carrying the overshoot; at 0.2 blocks a tick that
        // is a step every ninth tick.
        if (p.stepDistance < 1.7) return;
        p.stepDistance = 0;
        // A figure lying in bed is silent even if it moves.
        if (p.bed != null && p.bed.laid()) return;
        // Samples 0.2 below the feet so a figure standing exactly on a block edge reads the floor.
        BlockPos below = BlockPos.containing(now.x, now.y - 0.2, now.z);
        BlockState floor = p.level.getBlockState(below);
        if (floor.isAir() || floor.getCollisionShape(p.level, below).isEmpty()) return; // on air: silence
        Holder<SoundEvent> sound = honestStep(floor);
        // Quiet cues at 0.2 volume for audience members within 20 blocks.
        for (ServerPlayer viewer : audience(p.entity, 20)) {
            CueSender.queue(viewer, Cue.sound(sound.value(), now, 0.2F, 1.0F, SoundSource.HOSTILE));
        }
    }

    /**
     * The footstep sound for a floor, mapped from the floor's own step sound; anything
     * unmapped counts as stone.
     */
    static Holder<SoundEvent> honestStep(BlockState floor) {
        // First match wins, so order matters: a path with "carpet" maps to wool before the "moss"
        // test for grass, and "soul_sand" maps to sand.
        String path = floor.getSoundType().getStepSound().getLocation().getPath();
        if (path.contains("deepslate") || path.contains("tuff")) return ModSounds.HONEST_FOOTSTEPS_DEEPSLATE;
        if (path.contains("wood") || path.contains("bamboo") || path.contains("scaffold")
                || path.contains("ladder")) return ModSounds.HONEST_FOOTSTEPS_WOOD;
        if (path.contains("gravel")) return ModSounds.HONEST_FOOTSTEPS_GRAVEL;
        if (path.contains("sand")) return ModSounds.HONEST_FOOTSTEPS_SAND;
        if (path.contains("wool") || path.contains("carpet") || path.contains("moss_carpet"))
            return ModSounds.HONEST_FOOTSTEPS_WOOL;
        if (path.contains("snow")) return ModSounds.HONEST_FOOTSTEPS_SNOW;
        if (path.contains("grass") || path.contains("moss") || path.contains("rooted_dirt")
                || path.contains("azalea") || path.contains("crop") || path.contains("nylium")
                || path.contains("roots") || path.contains("vine")) return ModSounds.HONEST_FOOTSTEPS_GRASS;
        return ModSounds.HONEST_FOOTSTEPS_STONE;
    }

    // --- Audience ---

    /** Players within {@code range} that the entity is broadcast to. */
    static List<ServerPlayer> audience(UnderstudyEntity entity, double range) {
        List<ServerPlayer> out = new ArrayList<>();
        // A figure outside a server level has no audience.
        if (!(entity.level() instanceof ServerLevel level)) return out;
        for (ServerPlayer player : level.players()) {
            // Range is compared squared; broadcastToPlayer applies the figure's public, viewer and
            // target rules.
            if (player.distanceToSqr(entity) <= range * range && entity.broadcastToPlayer(player)) {
                out.add(player);
            }
        }
        return out;
    }

    /** No audience member can see a body at this spot. */
    private static boolean unseenByAudience(Performance p, Vec3 pos) {
        // Everyone in the audience must fail to see the spot; an empty audience counts as unseen.
        for (ServerPlayer viewer : audience(p.entity, VISIBLE_RANGE)) {
            if (!unseenBy(viewer, pos)) return false;
        }
        return true;
    }

    /** True when {@code viewer} cannot plausibly see a standing body at {@code feet}. */
    static boolean unseenBy(ServerPlayer viewer, Vec3 feet) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 body = feet.add(0, 1.0, 0);
        // Past 160 blocks from the eye to body height, anything is unseen.
        if (eye.distanceToSqr(body) > VISIBLE_RANGE * VISIBLE_RANGE) return true;
        // Outside the view cone at both body height and just above head height counts as unseen.
        if (Sightlines.angleTo(viewer, body) > SEEN_HALF_ANGLE
                && Sightlines.angleTo(viewer, feet.add(0, 1.8, 0)) > SEEN_HALF_ANGLE) return true;
        ServerLevel level = viewer.serverLevel();
        // Inside the cone and range, it is unseen only if lines to the body, the head and just
        // above the feet are all blocked.
        return !Sightlines.clearLine(level, eye, body, viewer)
                && !Sightlines.clearLine(level, eye, feet.add(0, 1.7, 0), viewer)
                && !Sightlines.clearLine(level, eye, feet.add(0, 0.2, 0), viewer);
    }

    /**
     * Open a door for the audience only, through block update packets and a sound cue, then
     * close it again 50 ticks later. The real block never changes.
     */
    private static void openDoorForAudience(Performance p, BlockPos lower) {
        BlockState state = p.level.getBlockState(lower);
        if (!(state.getBlock() instanceof DoorBlock door)) return;
        // Only the lower half drives the fake; an upper half passed in does nothing.
        if (state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) return;
        BlockPos upper = lower.above();
        BlockState upperState = p.level.getBlockState(upper);
        List<ServerPlayer> viewers = new ArrayList<>();
        // Only viewers more than ten blocks from the door.
        for (ServerPlayer viewer : audience(p.entity, 96)) {
            // 100 is 10 squared, so viewers within 10 blocks are left out.
            if (viewer.distanceToSqr(Vec3.atCenterOf(lower)) > 100) viewers.add(viewer);
        }
        if (viewers.isEmpty()) return;
        BlockState openLower = state.setValue(DoorBlock.OPEN, true);
        // The upper half is shown open only when it is the same door block.
        BlockState openUpper = upperState.getBlock() == state.getBlock()
                ? upperState.setValue(DoorBlock.OPEN, true) : upperState;
        Vec3 at = Vec3.atCenterOf(lower);
        List<UUID> ids = new ArrayList<>();
        for (ServerPlayer viewer : viewers) {
            viewer.connection.send(new ClientboundBlockUpdatePacket(lower, openLower));
            viewer.connection.send(new ClientboundBlockUpdatePacket(upper, openUpper));
            CueSender.queue(viewer, Cue.sound(door.type().doorOpen(), at, 0.8F, 1.0F, SoundSource.BLOCKS));
            ids.add(viewer.getUUID());
        }
        ServerLevel level = p.level;
        // After 50 ticks the real states of both halves are sent back, with the close sound, to
        // viewers still in the level.
        ServerScheduler.later(50, () -> {
            for (UUID id : ids) {
                ServerPlayer viewer = level.getServer().getPlayerList().getPlayer(id);
                if (viewer == null || viewer.level() != level) continue;
                viewer.connection.send(new ClientboundBlockUpdatePacket(level, lower));
                viewer.connection.send(new ClientboundBlockUpdatePacket(level, upper));
                CueSender.queue(viewer, Cue.sound(door.type().doorClose(), at, 0.8F, 1.0F, SoundSource.BLOCKS));
            }
        });
    }

    // === Marks (spike_mark) + the script pages that follow them ===

    /**
     * Place pending spike marks and script pages. During the intermission and closing night the
     * pending ones are dropped.
     */
    private static void placePendingMarks(MinecraftServer server) {
        // Returns at once when nothing is queued, before the phase lookup.
        if (PENDING_MARKS.isEmpty() && PENDING_PAGES.isEmpty()) return;
        DescentPhase phase = DescentManager.phase(server);
        // Intermission and closing night discard everything queued, not just postpone it.
        if (phase == DescentPhase.INTERMISSION || phase == DescentPhase.CLOSING_NIGHT) {
            PENDING_MARKS.clear();
            PENDING_PAGES.clear();
            return;
        }
        placeMarks(server);
        placePages(server);
    }

    private static void placeMarks(MinecraftServer server) {
        long now = server.getTickCount();
        Iterator<PendingMark> it = PENDING_MARKS.iterator();
        int attempts = 0;
        // At most four placement attempts per sweep; drops and skips for players in another level
        // do not count.
        while (it.hasNext() && attempts < 4) {
            PendingMark mark = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(mark.player());
            // Offline players and expired entries are dropped.
            if (player == null || now > mark.expires()) { it.remove(); continue; }
            ServerLevel level = server.getLevel(mark.dimension());
            if (level == null) { it.remove(); continue; }
            EventContext ctx = EventContext.of(player, false);
            // Marks are dropped if confirmation is not done or the descent is still before the
            // REHEARSAL phase.
            if (!ctx.confirmationDone() || ctx.phaseId() < DescentPhase.REHEARSAL.id()) { it.remove(); continue; }
            BlockPos pos = markPos(level, mark.spot());
            if (pos == null) { it.remove(); continue; }
            Optional<GlobalPos> hearth = ctx.hearth();
            // Inside the hearth area marks are dropped, not postponed, until home tampering has
            // started.
            if (hearth.isPresent()
                    && DirectorHooks.isInHearthArea(hearth.get(), hearth.get().dimension().equals(level.dimension()), pos)
                    && !ctx.homeTamperingStarted()) {
                // No marks in the hearth area until home tampering has started.
                it.remove();
                continue;
            }
            // A player in another level keeps the mark queued without spending an attempt.
            if (player.level() != level) continue;
            attempts++;
            // Not allowed to edit here right now; try again on a later sweep.
            if (!ctx.mayEditReal(pos)) continue;
            // Each mark gets a random horizontal facing from the player's random source.
            Direction facing = Direction.Plane.HORIZONTAL.getRandomDirection(player.getRandom());
            BlockState spike = ModBlocks.SPIKE_MARK.get().defaultBlockState()
                    .setValue(SpikeMarkBlock.FACING, facing);
            // Only a successful placement spends the edit budget, writes the tamper log and
            // removes the entry.
            if (PropTracker.placeAmbient(level, pos, spike, player.getUUID(), BlockEditBudget.Channel.TAMPERING)) {
                ctx.tryRealEdit();
                ctx.logReal(TamperLog.Kind.SPIKE_MARK, pos, DETAIL_REHEARSAL);
                it.remove();
            }
            // else: placement failed — keep it pending, try again next sweep.
        }
    }

    /**
     * Leave a script page where the rehearsal stopped, once per day. If a mark is still coming to
     * the same spot the page waits for it.
     */
    private static void placePages(MinecraftServer server) {
        long now = server.getTickCount();
        Iterator<PendingPage> it = PENDING_PAGES.iterator();
        while (it.hasNext()) {
            PendingPage page = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(page.player());
            ServerLevel level = server.getLevel(page.dimension());
            if (player == null || level == null || now > page.expires()) { it.remove(); continue; }
            EventContext ctx = EventContext.of(player, false);
            // Pages are dropped, not delayed, once a script page has been used today or
            // confirmation is not done.
            if (!ctx.confirmationDone() || ctx.usedToday("script_page")) { it.remove(); continue; }
            boolean markStillComing = false;
            for (PendingMark mark : PENDING_MARKS) {
                // A pending mark within one block (squared distance under 1) of the page's spot
                // holds the page back.
                if (mark.player().equals(page.player()) && mark.spot().distanceToSqr(page.spot()) < 1) {
                    markStillComing = true;
                    break;
                }
            }
            if (markStillComing || player.level() != level) continue;
            // The page's block is the one at the stop raised 0.2, matching markPos.
            BlockPos at = BlockPos.containing(page.spot().x, page.spot().y + 0.2, page.spot().z);
            // Prefer the mark's own spot when it actually landed there.
            for (BlockPos candidate : new BlockPos[] {at, at.below(), at.above()}) {
                if (level.isLoaded(candidate) && level.getBlockState(candidate).is(ModBlocks.SPIKE_MARK.get())) {
                    at = candidate;
                    break;
                }
            }
            // A page that could not be left stays queued until it expires.
            if (ScriptPageEvent.leaveAt(player, level, at)) it.remove();
        }
    }

    @Nullable
    private static BlockPos markPos(ServerLevel level, Vec3 spot) {
        // Tries the feet block, then the one below, then the one above; one unloaded candidate
        // ends the search.
        BlockPos feet = BlockPos.containing(spot.x, spot.y + 0.2, spot.z);
        for (BlockPos pos : new BlockPos[] {feet, feet.below(), feet.above()}) {
            if (!level.isLoaded(pos)) return null;
            BlockState state = level.getBlockState(pos);
            // Replaceable plants are fine; fluids and fire aren't.
            boolean free = state.isAir() || (state.is(BlockTags.REPLACEABLE)
                    && state.getFluidState().isEmpty() && !state.is(BlockTags.FIRE));
            if (!free || state.is(ModBlocks.SPIKE_MARK.get()) || PropTracker.isProp(level, pos)) continue;
            BlockPos below = pos.below();
            // The block under the candidate must have a sturdy top face for the mark to rest on.
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return pos;
        }
        return null;
    }

    // === Shared helpers ===

    /** The player's understudy stage (director state). */
    static UnderstudyStage stageOf(ServerPlayer player) {
        // Read from the director attachment each time, so a stage change takes effect at the next
        // spawn.
        return player.getData(ModAttachments.DIRECTOR).understudyStage();
    }

    /** The main hand an understudy of this stage carries: the track's item, else from READER on their favourite tool, else nothing. */
    static ItemStack heldForStage(ServerPlayer player, UnderstudyStage stage, @Nullable ResourceLocation trackItem) {
        if (trackItem != null) {
            // An unknown track item resolves to empty and falls through to the stage default.
            ItemStack stack = stackOf(trackItem);
            if (!stack.isEmpty()) return stack;
        }
        // STAND_IN figures get no favourite tool, only the track's item.
        if (stage.atLeast(UnderstudyStage.READER)) {
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            Optional<ResourceLocation> fav = ledger.habits().favoriteTool();
            if (fav.isPresent()) return stackOf(fav.get());
        }
        return ItemStack.EMPTY;
    }

    static ItemStack stackOf(ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        // The item registry gives air for unknown ids, which becomes an empty stack.
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** A two-block column to stand in — not in fluid, not in a wall, and on loaded ticking ground. */
    static boolean canStandAt(ServerLevel level, Vec3 feet) {
        // Checks the block 0.1 above the feet, which must be loaded and entity-ticking.
        BlockPos pos = BlockPos.containing(feet.x, feet.y + 0.1, feet.z);
        if (!level.isLoaded(pos) || !level.isPositionEntityTicking(pos)) return false;
        // The box is 0.6 wide and 1.75 tall, starting 0.05 above the feet so the floor itself does
        // not collide.
        AABB box = new AABB(
                feet.x - 0.3, feet.y + 0.05, feet.z - 0.3, feet.x + 0.3, feet.y + 1.8, feet.z + 0.3);
        return level.noCollision(box) && level.getFluidState(pos).isEmpty();
    }

    /** Body yaw (vanilla convention) that faces from {@code from} towards {@code to}. */
    static float yawTowards(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // 57.295776 is degrees per radian; subtracting 90 gives Minecraft's yaw, where a target
        // straight along +Z gives 0 and one along +X gives -90.
        return (float) (Mth.atan2(dz, dx) * 57.295776F) - 90.0f;
    }

    /**
     * Distance in the X-Z plane only, ignoring height.
     */
    static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // === Player reactions: swings and the refuse-to-fight rule ===

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onAttack(AttackEntityEvent event) {
        // Lowest priority with cancelled events received, so swings are recorded even when another
        // handler cancelled the attack.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ArrayDeque<Long> swings = SWINGS.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        long now = player.server.getTickCount();
        // A gap of more than 60 ticks starts a new rhythm, so lastSwingGaps only sees unbroken
        // runs.
        if (!swings.isEmpty() && now - swings.peekLast() > 60) swings.clear();
        swings.addLast(now);
        while (swings.size() > 3) swings.removeFirst();
        // Understudies can't be hit.
        if (event.getTarget() instanceof UnderstudyEntity) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Right-click interactions with an Understudy are cancelled.
        if (event.getTarget() instanceof UnderstudyEntity) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // Interactions at a specific point on an Understudy are cancelled too.
        if (event.getTarget() instanceof UnderstudyEntity) event.setCanceled(true);
    }

    // === Session + server lifecycle ===

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A returning player ends every absence figure playing them, whichever viewer owns it.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The genuine return ends the impersonation.
        for (Performance p : new ArrayList<>(ACTIVE.values())) {
            if (p.purpose == Purpose.ABSENCE
                    && p.entity.targetUuid().map(player.getUUID()::equals).orElse(false)) {
                remove(p);
            }
        }
        AbsenceProfiles.get(player.server).update(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        Performance p = ACTIVE.get(uuid);
        // Figures allowed an offline owner, such as residents, stay; opener retry state and
        // attempts survive logout, but the outdoor streak restarts.
        if (p != null && !p.ownerMayBeOffline) remove(p);
        SWINGS.remove(uuid);
        OPENER_OUTDOORS_SINCE.remove(uuid);
        // Record the player's absence profile as of this logout.
        try {
            AbsenceProfiles.get(player.server).update(player);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO] could not update the absence profile of {}",
                    player.getGameProfile().getName(), e);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the maps without discarding entities; the bootstrap flag and end listeners are
        // kept.
        ACTIVE.clear();
        LAST_STOPS.clear();
        SWINGS.clear();
        PENDING_MARKS.clear();
        PENDING_PAGES.clear();
        OPENER_RETRY_AT.clear();
        OPENER_ATTEMPTS.clear();
        OPENER_OUTDOORS_SINCE.clear();
    }

    static Set<UUID> owners() {
        // Live key view of ACTIVE, not a copy.
        return ACTIVE.keySet();
    }

    public static Optional<Purpose> purposeOf(ServerPlayer owner) {
        // Reports the purpose even if the entity was removed but tick has not cleaned it up yet.
        Performance p = ACTIVE.get(owner.getUUID());
        return p == null ? Optional.empty() : Optional.of(p.purpose);
    }

    /**
     * Live view of ACTIVE's values, not a copy.
     */
    static Collection<Performance> performances() {
        return ACTIVE.values();
    }
}
