/*
 * Defines a payload holding a list of cues, each written and read by the Cue type itself, with
 * MAX_CUES given as the limit to both list helpers.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A batch of engine cues, capped at {@link #MAX_CUES}. */
public record CueBatchPayload(List<Cue> cues) implements CustomPacketPayload {

    public static final Type<CueBatchPayload> TYPE = NetCodecs.type("cue_batch");
    public static final int MAX_CUES = 32;

    public static final StreamCodec<FriendlyByteBuf, CueBatchPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> NetCodecs.writeList(buf, p.cues, MAX_CUES, (b, cue) -> cue.write(b)),
                    buf -> new CueBatchPayload(NetCodecs.readList(buf, MAX_CUES, Cue::read)));

    public CueBatchPayload {
        // Keeps the first 32 of a longer list, so 40 cues become cues 0 to 31, and copies them
        // into an unmodifiable list; a null list or a null cue throws.
        cues = List.copyOf(cues.size() > MAX_CUES ? cues.subList(0, MAX_CUES) : cues);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
