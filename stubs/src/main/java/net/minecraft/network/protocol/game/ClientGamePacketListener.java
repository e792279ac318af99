// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.game.ClientGamePacketListener.
package net.minecraft.network.protocol.game;

public class ClientGamePacketListener {
}
