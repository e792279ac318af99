/*
 * Connects the audio code to incoming payloads at client setup: descent syncs go to DescentBlend
 * and camera effects go to AmbienceMixer.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientPayloadHandlers;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class AudioClientSetup {
    private AudioClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Listening from setup means a session's first descent sync reaches DescentBlend, which
        // takes that phase as it is, without a fade.
        ClientPayloadHandlers.listenDescent(DescentBlend::onSync);
        ClientPayloadHandlers.listenCamera(AmbienceMixer::onCamera);
    }
}
