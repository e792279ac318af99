// Stand-in (skeleton, to be filled): net.minecraft.network.codec.ByteBufCodecs.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
