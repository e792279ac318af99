package com.miralia.somethingfeelsoffremasteredmod.net;

import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep;
import com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: one step of the finale, with its seed, strike mode and
 * string arguments. {@code args} is capped at {@link #MAX_ARGS} entries of at
 * most {@link #MAX_ARG} characters each on the wire.
 */
public record FinalePayload(
        FinaleStep step,
        int seed,
        StrikeMode strikeMode,
        List<String> args
) implements CustomPacketPayload {

    public static final Type<FinalePayload> TYPE = NetCodecs.type("finale");

    public static final int MAX_ARGS = 64;
    public static final int MAX_ARG = 256;

    /**
     * The writer and reader must list the fields in the same order, because the wire carries no
     * field tags.
     */
    public static final StreamCodec<FriendlyByteBuf, FinalePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                NetCodecs.writeEnumByte(buf, p.step);
                // The seed is sent as a fixed four-byte int, so every int value, negative ones
                // included, survives the trip unchanged.
                buf.writeInt(p.seed);
                NetCodecs.writeEnumByte(buf, p.strikeMode);
                NetCodecs.writeStrings(buf, p.args, MAX_ARGS, MAX_ARG);
            },
            buf -> new FinalePayload(
                    NetCodecs.readEnumByte(buf, FinaleStep.values()),
                    buf.readInt(),
                    NetCodecs.readEnumByte(buf, StrikeMode.values()),
                    NetCodecs.readStrings(buf, MAX_ARGS, MAX_ARG)
            )
    );

    /**
     * Longer lists are cut rather than rejected: 70 args keep the first 64. List.copyOf throws on
     * a null list or a null element.
     */
    public FinalePayload {
        // Keep at most MAX_ARGS arguments, as an immutable copy.
        args = List.copyOf(args.size() > MAX_ARGS ? args.subList(0, MAX_ARGS) : args);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
