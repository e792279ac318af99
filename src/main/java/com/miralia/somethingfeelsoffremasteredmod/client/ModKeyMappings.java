/*
 * Defines a breathe key that is unbound by default and acts only in game, and forwards its presses
 * to the server. init must be given the mod bus so the key gets registered. The tick handler is
 * found through the class annotation. Each tick it drains the queued clicks and sends at most one
 * payload, and only while a connection and a player exist.
 */
package com.miralia.somethingfeelsoffremasteredmod.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.miralia.somethingfeelsoffremasteredmod.net.BreathePayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class ModKeyMappings {

    /**
     * Translation key of the controls category this mapping is listed under.
     */
    public static final String CATEGORY = "key.categories.miralia";



    /** Breathe key. Unbound by default. */
    public static final KeyMapping BREATHE = new KeyMapping(
            "key.miralia.breathe",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            CATEGORY);

    private ModKeyMappings() {}

    /** Registers the key mapping listener on the mod bus. */
    public static void init(IEventBus modBus) {
        modBus.addListener(ModKeyMappings::onRegister);
    }

    private static void onRegister(RegisterKeyMappingsEvent event) {
        event.register(BREATHE);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        boolean pressed = false;
        // Draining the whole queue keeps a leftover click from triggering another send on a later
        // tick.
        while (BREATHE.consumeClick()) {
            pressed = true;
        }
        // With no connection or no player, the drained clicks are thrown away rather than kept for
        // later.
        if (pressed && Minecraft.getInstance().getConnection() != null
                && Minecraft.getInstance().player != null) {
            // Any number of clicks this tick collapses into one packet.
            PacketDistributor.sendToServer(BreathePayload.INSTANCE);
        }
    }
}
