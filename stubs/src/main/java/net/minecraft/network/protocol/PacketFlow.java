// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.PacketFlow.
package net.minecraft.network.protocol;

public class PacketFlow {
}
