// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.game.ClientboundOpenBookPacket.
package net.minecraft.network.protocol.game;

public class ClientboundOpenBookPacket {
}
