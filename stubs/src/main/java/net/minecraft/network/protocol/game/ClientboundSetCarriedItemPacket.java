// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket.
package net.minecraft.network.protocol.game;

public class ClientboundSetCarriedItemPacket {
}
