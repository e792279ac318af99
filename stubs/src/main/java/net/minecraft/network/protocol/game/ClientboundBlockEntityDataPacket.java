// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
