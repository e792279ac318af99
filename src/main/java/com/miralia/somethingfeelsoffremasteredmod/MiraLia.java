/*
 * Entry point that the mod loader builds on both client and server for the "miralia" mod. The
 * constructor receives the mod event bus and container, hands the bus to each registry holder so
 * their entries get registered, and registers the server config spec. It then adds two bus
 * listeners: one for network payload registration and one for common setup. Common setup starts
 * six core managers in a fixed sequence and then logs a line confirming that loading finished.
 */
package com.miralia.somethingfeelsoffremasteredmod;

import com.mojang.logging.LogUtils;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerRecorder;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.net.ModPayloads;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlockEntities;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModCreativeTabs;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDataComponents;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEffects;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

@Mod(MiraLia.MODID)
public final class MiraLia {

    public static final String MODID = "miralia";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MiraLia(IEventBus modBus, ModContainer container) {
        ModDataComponents.register(modBus);
        ModSounds.register(modBus);
        ModBlocks.register(modBus);
        ModItems.register(modBus);
        ModBlockEntities.register(modBus);
        ModEntities.register(modBus);
        ModEffects.register(modBus);
        ModAttachments.register(modBus);
        ModCreativeTabs.register(modBus);

        // SERVER-type config values are held per world and are loaded when a server starts, so
        // they cannot be read during construction.
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);

        // The bus takes the event type from the referenced method's parameter, so no event class
        // is named here.
        modBus.addListener(ModPayloads::register);
        modBus.addListener(MiraLia::commonSetup);
    }

    /**
     * Runs once during the loader's common setup phase, after registration, and calls each
     * manager's bootstrap in the order written.
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        DescentManager.bootstrap();
        ShieldManager.bootstrap();
        IllusionManager.bootstrap();
        LedgerRecorder.bootstrap();
        StageManager.bootstrap();
        EventRegistry.bootstrap();
        LOGGER.info("[SFO] Something Feels Off: Remastered is loaded. The house lights are up.");
    }
}
