/*
 * Defines a network payload for a chat or Tab-list illusion: a kind, a sender name, a text and an
 * int seed. The constructor clips sender and text, and the same limits are passed to the codec's
 * string writes and reads. senderValid lets callers check the name against the username pattern
 * separately.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import java.util.regex.Pattern;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A client-rendered chat or Tab-list illusion. Sender and text are clipped to
 * {@link #MAX_SENDER} and {@link #MAX_TEXT} characters.
 */
public record ChatIllusionPayload(Kind kind, String sender, String text, int seed)
        implements CustomPacketPayload {

    public static final Type<ChatIllusionPayload> TYPE = NetCodecs.type("chat_illusion");

    /**
     * The sender cap equals the pattern's 16-character limit, so clipping alone never makes a name
     * too long to match; other characters still fail it, for example "Steve!" fails on the '!'.
     */
    public static final int MAX_SENDER = 16;
    public static final int MAX_TEXT = 256;

    /** Up to 16 letters, digits or underscores, as in a vanilla username. */
    public static final Pattern SENDER_PATTERN = Pattern.compile("^[A-Za-z0-9_]{0,16}$");

    public enum Kind {
        ECHO,
        VANISHING,
        FAKE_JOIN,
        FAKE_LEAVE,
        FAKE_WHISPER,
        FRIEND_REPLAY,
        ACTIONBAR_LINE
    }

    public static final StreamCodec<FriendlyByteBuf, ChatIllusionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> { NetCodecs.writeEnumByte(buf, p.kind);
                        NetCodecs.writeString(buf, p.sender, MAX_SENDER);
                        NetCodecs.writeString(buf, p.text, MAX_TEXT);
                        // The seed is written as a fixed four-byte int, not a varint.
                        buf.writeInt(p.seed); },
                    buf -> new ChatIllusionPayload(NetCodecs.readEnumByte(buf, Kind.values()),
                            NetCodecs.readString(buf, MAX_SENDER),
                            NetCodecs.readString(buf, MAX_TEXT),
                            buf.readInt()));

    /**
     * Runs for every instance, including the ones the decoder builds, so a 300-character text is
     * held within 256 characters either way.
     */
    public ChatIllusionPayload {
        sender = NetCodecs.clip(sender, MAX_SENDER);
        text = NetCodecs.clip(text, MAX_TEXT);
    }

    /** Whether {@link #sender} matches {@link #SENDER_PATTERN}. */
    public boolean senderValid() { return SENDER_PATTERN.matcher(sender).matches(); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
