package com.miralia.somethingfeelsoffremasteredmod.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A client's account of what it saw of an event cue. The server checks the cue id rather than
 * trusting the outcome: {@code CLOSED} must name a shield created for this player (or 0), answers
 * must match an open question, and every other outcome must name a cue the server actually sent.
 */
public record PerceptionReportPayload(int cueId, Outcome outcome, int reactionMillis) implements CustomPacketPayload {

    public static final Type<PerceptionReportPayload> TYPE = NetCodecs.type("perception_report");

    /**
     * Declaration order sets the wire ordinals, so any change here needs a VERSION bump.
     */
    public enum Outcome {
        LOOKED_AT, LOOKED_AWAY, IGNORED, CLOSED, ANSWERED_YES, ANSWERED_NO, TOUCHED
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static PerceptionReportPayload readReport(FriendlyByteBuf buf) {
        // For ANSWERED_YES and ANSWERED_NO, cueId carries the question's template id. For CLOSED
        // it carries a shield id or 0.
        return new PerceptionReportPayload(buf.readVarInt(),
                NetCodecs.readEnumByte(buf, Outcome.values()),
                buf.readVarInt());
    }

    private static void writeReport(FriendlyByteBuf buf, PerceptionReportPayload p) {
        buf.writeVarInt(p.cueId);
        NetCodecs.writeEnumByte(buf, p.outcome);
        // Negative times go out as 0, which also keeps the varint to one byte instead of five.
        buf.writeVarInt(Math.max(0, p.reactionMillis));
    }

    public static final StreamCodec<FriendlyByteBuf, PerceptionReportPayload> STREAM_CODEC =
            StreamCodec.of(PerceptionReportPayload::writeReport, PerceptionReportPayload::readReport);
}
