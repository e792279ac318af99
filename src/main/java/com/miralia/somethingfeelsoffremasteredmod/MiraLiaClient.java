/*
 * Client-only entry point for the same mod id; because of dist = CLIENT, the loader builds it only
 * on the physical client, alongside the common entry point. It registers the client config,
 * provides the built-in config screen, queues item property registration for client setup, and
 * hands the mod bus to three client init helpers.
 */
package com.miralia.somethingfeelsoffremasteredmod;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientEvents;
import com.miralia.somethingfeelsoffremasteredmod.client.DebugOverlay;
import com.miralia.somethingfeelsoffremasteredmod.client.ModItemProperties;
import com.miralia.somethingfeelsoffremasteredmod.client.ModKeyMappings;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = MiraLia.MODID, dist = Dist.CLIENT)
public final class MiraLiaClient {

    public MiraLiaClient(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // The cast gives the constructor reference IConfigScreenFactory as its target type, so the
        // generic extension-point registration can accept it.
        container.registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) ConfigurationScreen::new);
        modBus.addListener(MiraLiaClient::onClientSetup);
        ClientEvents.init(modBus);
        ModKeyMappings.init(modBus);
        DebugOverlay.init(modBus);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // Runs on the main thread after the parallel setup phase.
        event.enqueueWork(ModItemProperties::register);
    }
}
