// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.Packet.
package net.minecraft.network.protocol;

public class Packet<T> {
}
