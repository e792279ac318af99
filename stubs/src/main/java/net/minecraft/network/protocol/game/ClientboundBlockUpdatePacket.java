// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket.
package net.minecraft.network.protocol.game;

public class ClientboundBlockUpdatePacket {
}
