// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.game.ClientboundBlockEventPacket.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEventPacket {
}
