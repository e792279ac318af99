package com.miralia.somethingfeelsoffremasteredmod.world.set;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;

/**
 * Registers the set's event and its periodic watch.
 */
public final class SetEventSet {

    private SetEventSet() {}

    /** Watch interval in ticks. */
    private static final int WATCH_EVERY = 40;

    public static void register(EventRegistry registry) {
        registry.register(new SetEvent());

        // 40 ticks is two seconds at the normal 20 ticks per second.
        ServerScheduler.every(WATCH_EVERY, "set.watch", SetWatch::tick);
    }
}
