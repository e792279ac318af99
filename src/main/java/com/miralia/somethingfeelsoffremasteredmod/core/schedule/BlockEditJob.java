package com.miralia.somethingfeelsoffremasteredmod.core.schedule;

import net.minecraft.server.MinecraftServer;

/**
 * A resumable, budgeted block edit that runs across ticks.
 */
public interface BlockEditJob {
    /** For the log only. */
    String name();

    /**
     * The budget channel this job draws its edits from.
     */
    BlockEditBudget.Channel channel();

    /**
     * Advance one step. Returns true once finished.
     */
    boolean tick(MinecraftServer server);

    /**
     * Called if the job is removed before completion. Does nothing by default.
     */
    default void cancel(MinecraftServer server) {
    }
}
