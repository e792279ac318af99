/*
 * Wires the change events in at startup. register() adds fourteen event instances to the given
 * registry and bootstraps the hearth manager. It attaches the ghost-light opener to the
 * WRONG_HOUSE descent phase, hooks the somnambulist handler to wake-ups, and schedules watch per
 * player under the key "change.watch".
 */
package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.SleepTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;

import net.minecraft.server.level.ServerPlayer;

/** Registers the change events and their per-player watchers. */
public final class ChangeEventSet {

    /**
     * Only static members; no instances.
     */
    private ChangeEventSet() {
    }

    public static void register(EventRegistry registry) {
        registry.register(new TorchShiftEvent());
        registry.register(new WrongSlotEvent());
        registry.register(new WornGroundEvent());
        registry.register(new SpikeMarkEvent());
        registry.register(new TorchOutEvent());
        registry.register(new DoorAjarEvent());
        registry.register(new HearthPaintingEvent());
        registry.register(new TallyBoardEvent());
        registry.register(new SomnambulistEvent());
        registry.register(new WhileYouWereAwayEvent());
        registry.register(new PetIgnoresEvent());
        registry.register(new SecondBedEvent());
        registry.register(new GhostLightBetrayalEvent());
        registry.register(new MisrememberingEvent());

        HearthManager.bootstrap();
        DescentManager.addOpener(DescentPhase.WRONG_HOUSE,
                GhostLightBetrayalEvent::opener);

        SleepTracker.onWake(SomnambulistEvent::onWake);

        ServerScheduler.perPlayer(20, "change.watch", ChangeEventSet::watch);
    }

    private static void watch(ServerPlayer player) {
        try {
            // The three watchers run in this order. A RuntimeException in one skips the rest for
            // that player on that run. It is logged with the player's name instead of reaching the
            // scheduler.
            GhostLightBetrayalEvent.watch(player);
            SpikeMarkEvent.watchStands(player);
            SecondBedEvent.watch(player);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error("[SFO] change watcher failed for {}",
                    player.getGameProfile().getName(), e);
        }
    }

}
