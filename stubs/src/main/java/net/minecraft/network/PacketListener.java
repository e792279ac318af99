// Stand-in for Minecraft's PacketListener: an end of a connection that handles packets.
package net.minecraft.network;

public interface PacketListener {
}
