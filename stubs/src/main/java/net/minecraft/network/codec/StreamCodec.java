// Stand-in (skeleton, to be filled): net.minecraft.network.codec.StreamCodec.
package net.minecraft.network.codec;

public class StreamCodec<T0, T1> {
}
