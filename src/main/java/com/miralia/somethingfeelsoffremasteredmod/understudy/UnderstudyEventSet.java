package com.miralia.somethingfeelsoffremasteredmod.understudy;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;

/**
 * Wires the three understudy events into the director registry.
 */
public final class UnderstudyEventSet {

    private UnderstudyEventSet() {}

    /** Registers all three understudy events, then bootstraps the understudy manager. */
    public static void register(EventRegistry registry) {
        // All three events are registered before the manager is bootstrapped. Every call repeats
        // both steps.
        registry.register(new RehearsalEvent());
        registry.register(new AbsenceEvent());
        registry.register(new BorrowedFaceEvent());
        UnderstudyManager.bootstrap();
    }
}
