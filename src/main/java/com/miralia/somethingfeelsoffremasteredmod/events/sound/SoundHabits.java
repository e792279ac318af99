package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerRecorder;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * SoundHabits — per-player memory of what the player has been doing lately:
 *
 *   - recent building sessions (dense block placements lately, applause
 *     when the session stops),
 *   - boss deaths the player caused or witnessed nearby,
 *   - underground mining state + the last rock broken,
 *   - per-player footfall and echo flags.
 *
 * Passive: this class only listens and never alters vanilla flow. All state
 * is in memory, per player, dropped on logout and on server stop.
 */
@EventBusSubscriber(modid = "miralia")
public final class SoundHabits {
    private SoundHabits() {}

    // ---------- building applause ----------

    /** Placements this close to the placer count as one building. */
    public static final double BUILD_RADIUS = 64.0;
    /** Blocks that must be placed near each other to count as a structure. */
    public static final int BUILD_BLOCKS = 150;
    /** How long the session window reaches back from the finishing moment. */
    public static final long BUILD_WINDOW_TICKS = 12000; // 10 min
    /** Idle gap that ends the session. */
    public static final long BUILD_IDLE_TICKS = 1200; // 60 s
    /** How long after the idle gap the finished build still counts for applause. */
    public static final long BUILD_APPLAUSE_TICKS = 6000; // 5 min
    /** Players within this many blocks of a boss death witness it. */
    public static final double BOSS_WITNESS_RANGE = 128.0;
    /** A boss death within this long still counts as recent. */
    public static final long BOSS_WINDOW_TICKS = 2400; // 2 min
    /**
     * Hard cap on stored placements. onPlace drops the oldest beyond it, so a session never counts
     * more than 2048 blocks.
     */
    private static final int MAX_PLACEMENTS = 2048;

    /**
     * The position is packed with BlockPos.asLong and unpacked with BlockPos.of in buildSize.
     */
    private record Placement(long tick, ResourceKey<Level> dim, long pos) {}

    private static final class State {
        final ArrayDeque<Placement> placements = new ArrayDeque<>();
        /**
         * Long.MIN_VALUE means "never". Readers test for it before subtracting, since now minus
         * Long.MIN_VALUE would overflow.
         */
        long lastPlace = Long.MIN_VALUE;
        long bossKill = Long.MIN_VALUE;
        // mining
        final ArrayDeque<Long> breaks = new ArrayDeque<>(); // break ticks, recent
        long lastBreak = Long.MIN_VALUE;
        @Nullable BlockState lastRock;
        @Nullable ResourceKey<Level> breakDimension;
        // footfall and echo flags
        boolean footfallDone;
        boolean footfallArmed;
        boolean echoRunning;
    }

    /**
     * Entries are created only through state(). The read-only queries use get() and treat a
     * missing entry as no history.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), uuid -> new State());
    }

    /**
     * Fake players and spectators never feed or create state.
     */
    private static boolean realPlayer(Object entity) {
        return entity instanceof ServerPlayer player
                && !(entity instanceof FakePlayer) && !player.isSpectator();
    }

    // ---------- building ----------

    /**
     * True when the player just quit placing: a dense session (150+ nearby
     * placements in the last 10 min) ended 60 s to 6 min ago.
     */
    public static boolean bigBuildFinished(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        if (s == null || s.lastPlace == Long.MIN_VALUE) {
            return false;
        }
        long now = player.server.getTickCount();
        long idle = now - s.lastPlace;
        // Eligible only while idle is 1200..7200 ticks inclusive. With lastPlace at tick 10000,
        // applause can fire from tick 11200 through 17200.
        if (idle < BUILD_IDLE_TICKS || idle > BUILD_IDLE_TICKS + BUILD_APPLAUSE_TICKS) {
            return false;
        }
        // Counted around where the player stands now and in their current dimension, so moving 64+
        // blocks away or changing dimension drops the count.
        return buildSize(player, s) >= BUILD_BLOCKS;
    }

    /** Near, in-window placements of this session. */
    public static int recentBuildSize(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s == null ? 0 : buildSize(player, s);
    }

    private static int buildSize(ServerPlayer player, State s) {
        // The window reaches back from the last placement, not from now.
        long from = s.lastPlace - BUILD_WINDOW_TICKS;
        ResourceKey<Level> dim = player.level().dimension();
        double r2 = BUILD_RADIUS * BUILD_RADIUS;
        int count = 0;
        for (Placement p : s.placements) {
            if (p.tick >= from && p.dim == dim
                    && BlockPos.of(p.pos).distToCenterSqr(player.position()) <= r2) {
                count++;
            }
        }
        return count;
    }

    /** A boss death caused or witnessed by the player within the last 2 min. */
    public static boolean bossKilledRecently(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.bossKill != Long.MIN_VALUE
                && player.server.getTickCount() - s.bossKill <= BOSS_WINDOW_TICKS;
    }

    /** The applause fired — clears the build session and the boss kill. */
    public static void consumeApplause(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        if (s != null) {
            // Placements and the boss kill are cleared together, so the next applause needs a
            // fresh session.
            s.placements.clear();
            s.lastPlace = Long.MIN_VALUE;
            s.bossKill = Long.MIN_VALUE;
        }
    }

    /**
     * LOWEST priority runs after the other listeners, so isCanceled reflects their final decision.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !realPlayer(event.getEntity())
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        State s = state(player);
        long now = player.server.getTickCount();
        s.placements.addLast(new Placement(now, level.dimension(), event.getPos().asLong()));
        s.lastPlace = now;
        // Nothing older than 12000 + 1200 + 6000 = 19200 ticks can ever count. Applause ends 7200
        // ticks after lastPlace, and the window reaches 12000 ticks further back.
        long keep = now - (BUILD_WINDOW_TICKS + BUILD_IDLE_TICKS + BUILD_APPLAUSE_TICKS);
        while (!s.placements.isEmpty()
                && (s.placements.size() > MAX_PLACEMENTS || s.placements.peekFirst().tick < keep)) {
            s.placements.pollFirst();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (event.isCanceled() || !dead.getType().is(Tags.EntityTypes.BOSSES)
                || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getServer().getTickCount();
        double r2 = BOSS_WITNESS_RANGE * BOSS_WITNESS_RANGE;
        for (ServerPlayer player : level.players()) {
            if (realPlayer(player)
                    && (player.distanceToSqr(dead) <= r2 || event.getSource().getEntity() == player)) {
                state(player).bossKill = now;
            }
        }
    }

    // ---------- mining ----------

    /** The last underground break must be within this long (5 s). */
    public static final long MINING_RECENT_TICKS = 100;
    /** Window for the 3+ breaks (20 s) sustained-mining rule. */
    public static final long MINING_WINDOW_TICKS = 400;
    public static final int MINING_MIN_BREAKS = 3;
    private static final int MAX_BREAKS = 64;

    /** Sustained underground mining in the current dimension, right now. */
    public static boolean miningNow(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        // breakDimension is set only in onBreak, together with lastBreak. A null here therefore
        // also guards the Long.MIN_VALUE sentinel in the subtraction below.
        if (s == null || s.breakDimension != player.level().dimension()) {
            return false;
        }
        long now = player.server.getTickCount();
        if (now - s.lastBreak > MINING_RECENT_TICKS) {
            return false;
        }
        int recent = 0;
        // Breaks are trimmed only when a new one arrives, so the 400-tick window is checked again
        // against now.
        for (long t : s.breaks) {
            if (now - t <= MINING_WINDOW_TICKS) {
                recent++;
            }
        }
        return recent >= MINING_MIN_BREAKS;
    }

    /** Tick of the last qualifying underground break (Long.MIN_VALUE if none). */
    public static long lastUndergroundBreak(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s == null ? Long.MIN_VALUE : s.lastBreak;
    }

    /** The block state of the player's last qualifying break. */
    public static Optional<BlockState> lastRock(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s == null ? Optional.empty() : Optional.ofNullable(s.lastRock);
    }

    /** Average tick spacing of the recent break cluster — the player's rhythm. */
    public static float recentBreakInterval(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        if (s == null || s.breaks.size() < 2) {
            return 0f;
        }
        // The deque is trimmed only on a break, so an old cluster stays here until the next break.
        long first = s.breaks.peekFirst();
        long last = s.breaks.peekLast();
        return (float) (last - first) / (s.breaks.size() - 1);
    }

    public static boolean echoRunning(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.echoRunning;
    }

    public static void setEchoRunning(ServerPlayer player, boolean running) {
        state(player).echoRunning = running;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !realPlayer(event.getPlayer())
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getPlayer();
        BlockState rock = event.getState();
        BlockPos pos = event.getPos();
        // Only underground blocks that are not props count as mining.
        if (!LedgerRecorder.isUnderground(level, pos, rock) || PropTracker.isProp(level, pos)) {
            return;
        }
        State s = state(player);
        long now = player.server.getTickCount();
        if (s.breakDimension != level.dimension()) {
            s.breaks.clear(); // a new dimension starts a new cluster
            s.breakDimension = level.dimension();
        }
        s.breaks.addLast(now);
        // This runs after addLast, so the new break always survives. The loop drops the oldest
        // beyond 64 entries or older than 400 ticks.
        while (s.breaks.size() > MAX_BREAKS
                || (!s.breaks.isEmpty() && now - s.breaks.peekFirst() > MINING_WINDOW_TICKS)) {
            s.breaks.pollFirst();
        }
        // lastBreak and lastRock change only for underground, non-prop breaks.
        s.lastBreak = now;
        s.lastRock = rock;
    }

    // ---------- footfall flags ----------

    public static boolean footfallUsed(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        // An armed footfall counts as used, so one in flight is not started twice.
        return s != null && (s.footfallDone || s.footfallArmed);
    }

    public static void armFootfall(ServerPlayer player) {
        state(player).footfallArmed = true;
    }

    /**
     * A run that did not play clears the arm without setting done, so it may be tried again. Done
     * stays set until logout.
     */
    public static void footfallDone(ServerPlayer player, boolean played) {
        State s = state(player);
        s.footfallArmed = false;
        if (played) {
            s.footfallDone = true;
        }
    }

    // ---------- lifecycle ----------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops everything for the player, including the footfall and echo flags.
        STATES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
    }
}
