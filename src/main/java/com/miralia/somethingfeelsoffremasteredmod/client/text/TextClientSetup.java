package com.miralia.somethingfeelsoffremasteredmod.client.text;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientPayloadHandlers;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Wires the client side of the text effects.
 * <ul>
 *   <li>{@link #onClientSetup} — the chat-illusion and ledger-echo payload listeners.</li>
 *   <li>{@link #onRegisterLayers} — the vanishing-chat layer, drawn above vanilla chat.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class TextClientSetup {
    private TextClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registered once at client setup. The ledger-echo payload's contents are not read; its
        // arrival alone calls DeathDrift.
        ClientPayloadHandlers.listenChat(FakeChat::onIllusion);
        ClientPayloadHandlers.listenLedgerEcho(p -> DeathDrift.onEcho());
    }

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // Placed above CHAT so vanishing lines draw over vanilla chat rather than under it.
        event.registerAbove(VanillaGuiLayers.CHAT, VanishingChatLayer.LAYER,
                (graphics, delta) -> VanishingChatLayer.render(graphics, delta));
    }
}
