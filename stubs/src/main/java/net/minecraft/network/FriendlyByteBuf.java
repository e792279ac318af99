// Stand-in (skeleton, to be filled): net.minecraft.network.FriendlyByteBuf.
package net.minecraft.network;

public class FriendlyByteBuf {
}
