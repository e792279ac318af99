/*
 * Drives WitheringEngine.attemptNear from a scheduled block-edit job until an edit target is
 * reached or an attempt budget is spent. Each tick it looks up the level, builds command options
 * for the clamped stage and, only at stage 4, scar-based creep sources. It then makes at most
 * ATTEMPTS_PER_TICK attempts, stopping early once the tick reaches EDITS_PER_TICK edits. The
 * totals done and attemptsLeft carry over between ticks. tick returns false while work remains,
 * and onDone receives the edit count when the job finishes, when its level is missing, or when it
 * is cancelled.
 */
package com.miralia.somethingfeelsoffremasteredmod.world.decay;

import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditJob;

import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * A withering pass that places a fixed target of {@link WitheringEngine}
 * edits near a centre, at the command options for its stage (clamped to
 * 1..4), spread over ticks on the withering edit channel. It stops when the
 * target is met or its attempt budget runs out, and reports how many edits
 * it made.
 */
public final class DecayRunJob implements BlockEditJob {
    public static final int EDITS_PER_TICK = 128;
    public static final int ATTEMPTS_PER_TICK = 1024;
    /** Sample attempts budgeted per target edit. */
    public static final int ATTEMPTS_PER_BLOCK = 400;

    /**
     * Static and shared by all jobs, so each new job gets the next suffix: the first is
     * withering.run.1.
     */
    private static int counter;

    private final String name;
    private final ResourceKey<Level> dimension;
    private final BlockPos center;
    private final int radiusChunks;
    private final int target;
    private final int stage;
    private final IntConsumer onDone;
    private final RandomSource random = RandomSource.create();
    private long attemptsLeft;
    private int done;

    public DecayRunJob(
            ResourceKey<Level> dimension, BlockPos center, int radiusChunks, int target,
            int stage, IntConsumer onDone) {
        this.name = "withering.run." + (++counter);
        this.dimension = dimension;
        this.center = center.immutable();
        this.radiusChunks = radiusChunks;
        this.target = target;
        this.stage = Math.max(1, Math.min(4, stage));
        this.onDone = onDone;
        // A target of 10 gives 4000 attempts, which is raised to the floor of 20000, while a
        // target of 100 gives 40000; the long cast keeps large targets from overflowing.
        this.attemptsLeft = Math.max(20000L, (long) target * ATTEMPTS_PER_BLOCK);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public BlockEditBudget.Channel channel() {
        return BlockEditBudget.Channel.WITHERING;
    }

    public int done() {
        return done;
    }

    @Override
    public boolean tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            onDone.accept(done);
            return true;
        }
        WitheringEngine.Options options = WitheringEngine.Options.command(stage);
        DecayRules.Sources sources = stage >= 4 ? PassageScars.sources(level) : DecayRules.Sources.NONE;
        int edits = 0;
        // Whatever attemptNear reports is added in full, so the tick's edits and done can end
        // above their limits if one attempt reports several edits.
        for (int i = 0; i < ATTEMPTS_PER_TICK && edits < EDITS_PER_TICK && done < target && attemptsLeft > 0; i++) {
            attemptsLeft--;
            int made = WitheringEngine.attemptNear(level, center, radiusChunks, options, sources, random);
            edits += made;
            done += made;
        }
        // This is reached with done below target only when the attempts are exhausted, so onDone
        // can receive fewer edits than the target.
        if (done < target && attemptsLeft > 0) {
            return false;
        }
        onDone.accept(done);
        return true;
    }

    @Override
    public void cancel(MinecraftServer server) {
        onDone.accept(done);
    }
}
