/*
 * Defines a network payload with no fields, so its meaning lies entirely in its type.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A payload with no data. */
public record BreathePayload() implements CustomPacketPayload {
    public static final Type<BreathePayload> TYPE = NetCodecs.type("breathe");
    public static final BreathePayload INSTANCE = new BreathePayload();
    /**
     * Encodes nothing and decodes to the shared INSTANCE, so receivers always get that one object.
     */
    public static final StreamCodec<FriendlyByteBuf, BreathePayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
