/*
 * Defines a payload carrying a shield id and an ACK or END action. It is encoded as a varint
 * followed by the action through writeEnumByte, and decoded in the same order.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client-to-server signal for one shield's lifecycle: {@code ACK} or {@code END}. */
public record ClientShieldPayload(int shieldId, Action action) implements CustomPacketPayload {

    public static final Type<ClientShieldPayload> TYPE = NetCodecs.type("client_shield");

    /**
     * The decoder looks actions up in Action.values(), so the order of these two constants is part
     * of the format.
     */
    public enum Action { ACK, END }

    public static final StreamCodec<FriendlyByteBuf, ClientShieldPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> { buf.writeVarInt(p.shieldId);
                        NetCodecs.writeEnumByte(buf, p.action); },
                    buf -> new ClientShieldPayload(buf.readVarInt(),
                            NetCodecs.readEnumByte(buf, Action.values())));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
