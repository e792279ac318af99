package com.miralia.somethingfeelsoffremasteredmod.core.schedule;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A scene structure built across ticks.
 *
 * <p>Lifecycle: TICKETS adds chunk tickets for the footprint → WAITING polls
 * until every footprint chunk is loaded (a cheap {@code getChunkNow}, never a
 * load) → PLACING places blocks within the channel budget → DONE. A footprint
 * that does not load in time, or a missing dimension, ends in FAILED.
 */
public abstract class BuildJob implements BlockEditJob {
    /**
     * DONE and FAILED are terminal; tick returns true once either is reached.
     */
    public enum Status { TICKETS, WAITING, PLACING, DONE, FAILED }

    private final String name;
    private final ResourceKey<Level> dimension;
    private final BlockEditBudget.Channel channel;
    /**
     * ticketed records exactly the chunks that got tickets, so they are released as added even
     * after retarget replaces the footprint.
     */
    private final List<ChunkPos> footprint = new ArrayList<>();
    private final List<ChunkPos> ticketed = new ArrayList<>();

    private Status status = Status.TICKETS;
    private long waitStart;
    private long lastRefresh;
    private String failure = "";

    /**
     * @param footprint every chunk the structure touches; duplicates are dropped
     */
    protected BuildJob(String name, ResourceKey<Level> dimension,
                       Collection<ChunkPos> footprint, BlockEditBudget.Channel channel) {
        this.name = name;
        this.dimension = dimension;
        this.channel = channel;
        // LinkedHashSet drops duplicates while keeping first-seen order, so each chunk is ticketed
        // once.
        this.footprint.addAll(new LinkedHashSet<>(footprint));
    }

    /** The footprint of a box, as whole chunks. */
    public static List<ChunkPos> chunksOf(AABB box) {
        List<ChunkPos> chunks = new ArrayList<>();
        // Floor and an arithmetic shift round negative blocks down: x -1 is chunk -1, 15 is chunk
        // 0, 16 is chunk 1. A box from -1 to 16 covers chunks -1 to 1.
        int minX = (int) Math.floor(box.minX) >> 4;
        int maxX = (int) Math.floor(box.maxX) >> 4;
        int minZ = (int) Math.floor(box.minZ) >> 4;
        int maxZ = (int) Math.floor(box.maxZ) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                chunks.add(new ChunkPos(cx, cz));
            }
        }
        return chunks;
    }

    public static List<ChunkPos> chunksOf(BlockPos from, BlockPos to) {
        // Y is irrelevant to chunk columns. min and max let the corners be given in any order.
        return chunksOf(new AABB(
                Math.min(from.getX(), to.getX()), 0, Math.min(from.getZ(), to.getZ()),
                Math.max(from.getX(), to.getX()), 0, Math.max(from.getZ(), to.getZ())));
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public final BlockEditBudget.Channel channel() {
        return channel;
    }

    public final ResourceKey<Level> dimension() {
        return dimension;
    }

    public final Status status() {
        return status;
    }

    public final boolean isDone() {
        return status == Status.DONE || status == Status.FAILED;
    }

    public final String failure() {
        return failure;
    }

    /**
     * Ticks to wait for the footprint to load before the job fails.
     */
    protected int maxWaitTicks() {
        // 1200 ticks is one minute at 20 ticks per second.
        return 1200;
    }

    /** Place the next batch from the current budget only. Return true when the
     *  structure is whole. */
    protected abstract boolean place(ServerLevel level);

    /** Called once every footprint chunk is loaded, before placing starts. */
    protected void onReady(ServerLevel level) {
    }

    /** Called after the structure is finished and its tickets are released. */
    protected void onComplete(ServerLevel level) {
    }

    /** Called after the job failed and its tickets are released. */
    protected void onFailed(ServerLevel level, String reason) {
        MiraLia.LOGGER.debug("[SFO] build job {} failed: {}", name, reason);
    }

    // --- helpers for subclasses ---

    /**
     * Place one block through the channel budget, only in a loaded chunk.
     */
    protected final boolean placeBlock(ServerLevel level, BlockPos pos, BlockState state) {
        return BlockEditBudget.placeBuilt(level, pos, state, channel);
    }

    protected final int budgetLeft() {
        return BlockEditBudget.remaining(channel);
    }

    protected final void fail(String reason) {
        // Only sets state. Tickets are released and onFailed runs at the end of the current tick,
        // including when called from place or onReady.
        this.failure = reason;
        this.status = Status.FAILED;
    }

    /**
     * Replace the footprint: the old tickets are released and the job starts
     * again from TICKETS.
     */
    protected final void retarget(MinecraftServer server, Collection<ChunkPos> replacement) {
        // Old tickets are released before the footprint is cleared. New tickets are added on the
        // next tick, which also restarts the wait timer.
        releaseTickets(server);
        footprint.clear();
        footprint.addAll(new LinkedHashSet<>(replacement));
        status = Status.TICKETS;
    }

    @Override
    public final boolean tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            this.failure = "dimension " + dimension.location() + " is missing";
            this.status = Status.FAILED;
            releaseTickets(server);
            return true;
        }
        long now = server.getTickCount();

        switch (status) {
            case TICKETS -> {
                // TICKETS takes one whole tick; polling starts on the next tick in WAITING.
                addTickets(level);
                this.waitStart = now;
                this.lastRefresh = now;
                this.status = Status.WAITING;
            }
            case WAITING -> {
                // The first poll falls 5 ticks after waitStart. Polling uses the same 5-tick
                // cycle, so with the default wait the job fails at the first poll after 1200
                // ticks, which is tick 1205.
                if ((now - waitStart) % 5 == 0) {   // poll every 5 ticks
                    refresh(level, now);
                    if (allLoaded(level)) {
                        status = Status.PLACING;
                        // Status is set before onReady, so onReady may still call fail or retarget
                        // and that change wins.
                        onReady(level);
                    } else if (now - waitStart > maxWaitTicks()) {
                        fail("footprint did not load in " + maxWaitTicks() + " ticks");
                    }
                }
            }
            case PLACING -> {
                // Keep the tickets alive for as long as building continues.
                refresh(level, now);
                // The status check keeps a fail or retarget made inside place from being
                // overwritten with DONE.
                if (place(level) && status == Status.PLACING) {
                    status = Status.DONE;
                }
            }
            default -> {
            }
        }

        // Tickets are released before the callbacks run, and the job reports finished on this same
        // tick.
        if (status == Status.DONE) {
            releaseTickets(server);
            onComplete(level);
            return true;
        }
        if (status == Status.FAILED) {
            releaseTickets(server);
            onFailed(level, failure);
            return true;
        }
        return false;
    }

    @Override
    public void cancel(MinecraftServer server) {
        // Cancelling after DONE keeps DONE. onFailed is not called on cancel. A second release
        // does nothing because ticketed is empty.
        releaseTickets(server);
        if (status != Status.DONE) {
            status = Status.FAILED;
            failure = "cancelled";
        }
    }

    private void addTickets(ServerLevel level) {
        ServerChunkCache cache = level.getChunkSource();
        for (ChunkPos pos : footprint) {
            // The chunk itself is the ticket argument at distance 0. Removal must use the same
            // type, position, distance and argument to match.
            cache.addRegionTicket(ModTickets.SFO_BUILD, pos, ModTickets.BUILD_DISTANCE, pos);
            ticketed.add(pos);
        }
    }

    /**
     * Re-add every ticket at most every 100 ticks, so none runs out its
     * {@link ModTickets#SFO_BUILD_LIFESPAN} while the job is alive.
     */
    private void refresh(ServerLevel level, long now) {
        // Refreshing every 100 ticks stays well inside the 300-tick lifespan, even when the poll
        // timing delays a refresh by a few ticks.
        if (now - lastRefresh < 100) {
            return;
        }
        lastRefresh = now;
        ServerChunkCache cache = level.getChunkSource();
        // Iterates ticketed, not footprint, so only chunks that actually got a ticket are
        // re-added.
        for (ChunkPos pos : ticketed) {
            cache.addRegionTicket(ModTickets.SFO_BUILD, pos, ModTickets.BUILD_DISTANCE, pos);
        }
    }

    private boolean allLoaded(ServerLevel level) {
        ServerChunkCache cache = level.getChunkSource();
        for (ChunkPos pos : footprint) {
            // getChunkNow returns null for chunks not fully loaded and never loads one itself.
            if (cache.getChunkNow(pos.x, pos.z) == null) {
                return false;
            }
        }
        return true;
    }

    private void releaseTickets(MinecraftServer server) {
        if (ticketed.isEmpty()) {
            return;
        }
        ServerLevel level = server.getLevel(dimension);
        if (level != null) {
            ServerChunkCache cache = level.getChunkSource();
            for (ChunkPos pos : ticketed) {
                cache.removeRegionTicket(ModTickets.SFO_BUILD, pos, ModTickets.BUILD_DISTANCE, pos);
            }
        }
        ticketed.clear();
    }
}
