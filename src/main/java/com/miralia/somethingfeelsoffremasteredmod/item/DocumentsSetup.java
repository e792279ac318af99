/*
 * At common setup, installs PlaybillWriter::open as the playbill opener; a playbill used before
 * this runs opens nothing.
 */
package com.miralia.somethingfeelsoffremasteredmod.item;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Installs the server-side playbill opener at common setup.
 */
@EventBusSubscriber(modid = "miralia")
public final class DocumentsSetup {
    private DocumentsSetup() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        PlaybillItem.setOpener(PlaybillWriter::open);
    }
}
