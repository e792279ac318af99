package com.miralia.somethingfeelsoffremasteredmod.core.schedule;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The one shared per-tick budget for world block edits, split into channels.
 *
 * <p>Each approved edit is one {@code setBlock}, preceded by {@link #take}.
 * The budget refills once per server tick, never by wall-clock time.
 */
public final class BlockEditBudget {
    private BlockEditBudget() {
    }

    /** The systems that mutate blocks. Each takes from its own allowance, so
     *  one system's burst can never starve another. */
    public enum Channel {
        WITHERING,
        TAMPERING,
        THE_SET,
        WINGS,
        PASSAGE_SCARS,
        FINALE_PROPS
    }

    /** The {@code setBlock} flags used for every edit: notify clients, skip
     *  neighbour shape updates, suppress drops. */
    public static final int FLAGS = 50;

    /** Per-tick allowance left per channel. */
    private static final EnumMap<Channel, Integer> REMAINING = new EnumMap<>(Channel.class);
    /**
     * Long.MIN_VALUE never equals a real tick count, so the first beginTick always refills. Until
     * then every channel is 0 and take grants nothing.
     */
    private static long tick = Long.MIN_VALUE;

    static {
        for (Channel c : Channel.values()) {
            REMAINING.put(c, 0);
        }
    }

    /** Maximum approved edits per tick; zero when its subsystem is disabled. */
    public static int allowance(Channel channel, MinecraftServer server) {
        // Allowances are read fresh at each refill, so config changes and player-count changes
        // apply from the next tick.
        return switch (channel) {
            case WITHERING -> ServerConfig.decayEnabled() ? ServerConfig.decayBlocksPerTick() : 0;
            case TAMPERING -> ServerConfig.tamperingEnabled() ? 8 : 0;
            case THE_SET -> 512;
            // Fewer edits per tick with more than one player online.
            case WINGS -> server.getPlayerCount() > 1 ? 2048 : 8192;
            case PASSAGE_SCARS -> 16;
            case FINALE_PROPS -> 64;
        };
    }

    /** Refill at most once per server tick, regardless of how many callbacks
     *  run. */
    static void beginTick(MinecraftServer server) {
        long now = server.getTickCount();
        // An equality test rather than an ordering, so a tick count that restarts at a new server
        // still triggers a refill.
        if (now == tick) {
            return;
        }
        tick = now;
        for (Channel channel : Channel.values()) {
            REMAINING.put(channel, allowance(channel, server));
        }
    }

    public static int remaining(Channel channel) {
        return REMAINING.get(channel);
    }

    /** Claim one planned edit. */
    public static boolean take(Channel channel) {
        return take(channel, 1) == 1;
    }

    /** Claim up to {@code wanted}; returns how many edits may proceed. */
    public static int take(Channel channel, int wanted) {
        int left = REMAINING.get(channel);
        // A negative wanted grants 0. Example: 5 left and 8 wanted grants 5, leaving 0.
        int granted = Math.max(0, Math.min(left, wanted));
        if (granted > 0) {
            REMAINING.put(channel, left - granted);
        }
        return granted;
    }

    /**
     * Ambient edit: only in a loaded position, and only when the state would
     * actually change. Unloaded or unchanged positions cost no budget.
     */
    public static boolean placeAmbient(ServerLevel level, BlockPos pos, BlockState state,
                                       Channel channel) {
        // BlockState instances are shared per state, so == detects a no-op. Both checks run before
        // take so that skipped positions cost nothing.
        if (!level.isLoaded(pos) || level.getBlockState(pos) == state) {
            return false;
        }
        if (!take(channel)) {
            return false;
        }
        return level.setBlock(pos, state, FLAGS);
    }

    /**
     * Edit for a scene's own structure: only in a chunk already loaded. A block
     * that already has the state costs budget and counts as placed.
     */
    public static boolean placeBuilt(ServerLevel level, BlockPos pos, BlockState state,
                                     Channel channel) {
        // getChunkNow never loads or generates a chunk.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            // Block coordinates shift right by 4 to chunk coordinates, e.g. x -1 becomes chunk -1
            // and x 17 becomes chunk 1. An absent chunk costs no budget.
            return false;
        }
        if (!take(channel)) {
            return false;
        }
        // The budget is already spent here. Returning true lets a build count an already-correct
        // block as placed.
        if (level.getBlockState(pos) == state) {
            return true;
        }
        return level.setBlock(pos, state, FLAGS);
    }
}
