// Stand-in for NeoForge's PacketDistributor: sends payloads from the client to the (integrated) server's handler for the player.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class PacketDistributor {
    /**
     * Works only with an integrated server and otherwise drops payloads silently, unlike NeoForge,
     * which sends over the client connection.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getSingleplayerServer() == null) return;
        ServerPlayer sender = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        if (sender == null) return;
        NetworkRegistry.deliver(payload, false, sender);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(p, false, sender);
    }
}
