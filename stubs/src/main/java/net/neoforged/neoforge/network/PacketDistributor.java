// Stand-in (skeleton, to be filled): net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
