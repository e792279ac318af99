// Stand-in (skeleton, to be filled): net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
