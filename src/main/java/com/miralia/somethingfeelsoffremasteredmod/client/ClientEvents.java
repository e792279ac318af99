package com.miralia.somethingfeelsoffremasteredmod.client;

import com.miralia.somethingfeelsoffremasteredmod.client.meta.ClientMetaState;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Client bus subscriber — wires client systems into the lifecycle. */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {}

    /**
     * Only the setup listener goes on the mod bus. The login and logout handlers below reach this
     * class through the game-bus subscriber annotation.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(ClientEvents::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // Work enqueued here runs on the main thread after parallel setup, so the singleton is
        // created there rather than on a loader thread.
        event.enqueueWork(ClientMetaState::get); // touch the singleton at init time
    }

    /** A fresh connection is a fresh session. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Login and logout both reset, so state from a previous server never survives into a new
        // connection.
        ClientState.reset();
        ClientMetaState.get().newSession();
    }

    /** Disconnecting resets all of this client's per-descent state for the next server. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientState.reset();
        ClientMetaState.get().newSession();
    }
}
