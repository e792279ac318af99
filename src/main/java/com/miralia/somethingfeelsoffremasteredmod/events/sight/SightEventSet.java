package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;

/**
 * The sight event family: registers its events and bootstraps the shared watchers they rely on.
 */
public final class SightEventSet {

    private SightEventSet() {}

    /**
     * PresenceWatch.bootstrap adds a scheduled task and a report listener on every call, so this
     * runs once. Events are registered before their watchers are bootstrapped.
     */
    public static void register(EventRegistry registry) {
        registry.register(new OnlookerEvent());
        registry.register(new DollyZoomEvent());
        registry.register(new StillnessEvent());
        registry.register(new PetStareEvent());
        registry.register(new NightTerrorEvent());
        registry.register(new RemnantEvent());
        registry.register(new StandInEvent());
        registry.register(new AudienceRowsEvent());

        // The shared look-gate, the mob hold, and the stand-in listener.
        PresenceWatch.bootstrap();
        MobHold.bootstrap();
        StandInEvent.bootstrap();
        FirstOnlooker.bootstrap();
        // The understudy's sighting check, every 10 ticks per player.
        ServerScheduler.perPlayer(10, "sight.understudy_sighting",
                DollyZoomEvent::watchSightings);
    }
}
