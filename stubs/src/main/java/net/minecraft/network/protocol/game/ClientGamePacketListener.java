// Stand-in for Minecraft's ClientGamePacketListener: the client end in play; the stand-in's client
// dispatches packets itself (ClientPacketListener.receive), so nothing is required here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
