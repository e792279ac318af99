// Stand-in (skeleton, to be filled): net.minecraft.server.network.ServerGamePacketListenerImpl.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
