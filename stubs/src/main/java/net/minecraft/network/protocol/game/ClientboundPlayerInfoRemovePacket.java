// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: removes tab-list entries.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
    /**
     * Empty here; Minecraft calls the listener.
     */
    @Override public void handle(ClientGamePacketListener listener) {}
}
