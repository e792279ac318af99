/*
 * Carries a document kind, an edition number and up to 40 text lines from server to client,
 * written and read in that field order.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Opens a written document on the client, such as the playbill. Lines travel as capped strings.
 */
public record OpenDocumentPayload(Kind kind, int edition, List<String> lines) implements CustomPacketPayload {

    public static final Type<OpenDocumentPayload> TYPE = NetCodecs.type("open_document");

    public static final int MAX_LINES = 40;
    public static final int MAX_LINE = 256;

    public enum Kind { PLAYBILL }

    /**
     * Trims to the first MAX_LINES lines and stores an unmodifiable copy, so later changes to the
     * caller's list do not reach the record; List.copyOf throws on a null line.
     */
    public OpenDocumentPayload {
        lines = List.copyOf(lines.size() > MAX_LINES ? lines.subList(0, MAX_LINES) : lines);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static OpenDocumentPayload readDocument(FriendlyByteBuf buf) {
        Kind kind = NetCodecs.readEnumByte(buf, Kind.values());
        // Edition travels as one byte and is read unsigned, so only 0 to 255 round-trip; 300 would
        // arrive as 44.
        int edition = buf.readUnsignedByte();
        List<String> lines = NetCodecs.readStrings(buf, MAX_LINES, MAX_LINE);
        return new OpenDocumentPayload(kind, edition, lines);
    }

    private static void writeDocument(FriendlyByteBuf buf, OpenDocumentPayload p) {
        NetCodecs.writeEnumByte(buf, p.kind);
        buf.writeByte(p.edition);
        NetCodecs.writeStrings(buf, p.lines, MAX_LINES, MAX_LINE);
    }

    public static final StreamCodec<FriendlyByteBuf, OpenDocumentPayload> STREAM_CODEC =
            StreamCodec.of(OpenDocumentPayload::writeDocument, OpenDocumentPayload::readDocument);
}
