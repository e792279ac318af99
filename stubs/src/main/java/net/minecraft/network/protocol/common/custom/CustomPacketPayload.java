// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.common.custom.CustomPacketPayload.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<T> {}
}
