// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoRemovePacket {
}
