/*
 * Defines a payload pairing one finale choice with an accepted boolean. It is encoded as the
 * choice through writeEnumByte followed by the boolean, and decoded in that order.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The player's finale choice and whether it was accepted. */
public record FinaleChoicePayload(Choice choice, boolean accepted)
        implements CustomPacketPayload {

    public static final Type<FinaleChoicePayload> TYPE = NetCodecs.type("finale_choice");

    /**
     * The decoder resolves the choice against Choice.values(), so reordering or inserting
     * constants changes which choice an encoded value means.
     */
    public enum Choice {
        BOW,
        STRIKE_SIGNED,
        STAY,
        DRY_RUN_ACK
    }

    public static final StreamCodec<FriendlyByteBuf, FinaleChoicePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> { NetCodecs.writeEnumByte(buf, p.choice);
                        buf.writeBoolean(p.accepted); },
                    buf -> new FinaleChoicePayload(NetCodecs.readEnumByte(buf, Choice.values()),
                            buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
