// Stand-in (skeleton, to be filled): net.minecraft.network.RegistryFriendlyByteBuf.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
