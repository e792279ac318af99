/*
 * Collects the encode and decode steps the payload records share, pairing each writer with a
 * reader that consumes fields in the same order. Writers shorten strings, lists and maps to a cap
 * before writing, so an over-long value is sent trimmed. Readers check the declared count against
 * the same cap and throw a DecoderException instead, so a bad packet never allocates past it.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Shared StreamCodec helpers and defensive clipping.
 *
 * Writers clip strings and collections to their caps instead of throwing; readers reject a
 * declared length above the cap as corruption.
 */
public final class NetCodecs {

    private NetCodecs() {}

    /**
     * Builds a payload id in the miralia namespace; for example type("track") yields
     * miralia:track.
     */
    public static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("miralia", path));
    }

    /**
     * A null string becomes empty, and only strings longer than max are cut, keeping their first
     * max characters.
     */
    public static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Clips first because writeUtf rejects a string longer than the max it is given.
     */
    public static void writeString(FriendlyByteBuf buf, String s, int max) {
        buf.writeUtf(clip(s, max), max);
    }

    public static String readString(FriendlyByteBuf buf, int max) {
        return buf.readUtf(max);
    }

    /** Writes a list under an explicit cap, clipping rather than throwing. */
    public static <T> void writeList(FriendlyByteBuf buf, List<T> items, int cap,
                                     BiConsumer<FriendlyByteBuf, T> writer) {
        // With 50 items and a cap of 40, the count written is 40 and only the first 40 items
        // follow, so the reader sees a consistent count.
        int n = Math.min(items.size(), cap);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) writer.accept(buf, items.get(i));
    }

    /** Reads a list, rejecting — not clipping — an oversized declared length as corruption. */
    public static <T> List<T> readList(FriendlyByteBuf buf, int cap, Function<FriendlyByteBuf, T> reader) {
        int n = buf.readVarInt();
        // readVarInt can yield a negative number, so both ends of the range are checked before the
        // list is sized.
        if (n < 0 || n > cap) {
            throw new DecoderException("list of " + n + " elements exceeds the cap of " + cap);
        }
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(buf));
        return out;
    }

    public static void writeStrings(FriendlyByteBuf buf, List<String> items, int cap, int maxEach) {
        writeList(buf, items, cap, (b, s) -> writeString(b, s, maxEach));
    }

    public static List<String> readStrings(FriendlyByteBuf buf, int cap, int maxEach) {
        return readList(buf, cap, b -> readString(b, maxEach));
    }

    /** Writes at most {@code cap} entries as string key / var-int value pairs, in iteration order. */
    public static void writeStringIntMap(FriendlyByteBuf buf, Map<String, Integer> map, int cap, int maxKey) {
        int n = Math.min(map.size(), cap);
        buf.writeVarInt(n);
        int i = 0;
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            // The counter stops the loop once n entries are written; with 5 entries and a cap of
            // 3, the first 3 in iteration order go out.
            if (i++ >= n) break;
            writeString(buf, e.getKey(), maxKey);
            buf.writeVarInt(e.getValue());
        }
    }

    public static Map<String, Integer> readStringIntMap(FriendlyByteBuf buf, int cap, int maxKey) {
        int n = buf.readVarInt();
        if (n < 0 || n > cap) {
            throw new DecoderException("map of " + n + " entries exceeds the cap of " + cap);
        }
        // LinkedHashMap keeps wire order; a repeated key overwrites its earlier value, leaving
        // fewer than n entries.
        Map<String, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) out.put(readString(buf, maxKey), buf.readVarInt());
        return out;
    }

    public static void writeVec3(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    public static Vec3 readVec3(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static <E extends Enum<E>> E readEnumByte(FriendlyByteBuf buf, E[] values) {
        int ordinal = buf.readUnsignedByte();
        // The byte is read unsigned, so it is 0 to 255 and only the upper bound needs checking;
        // for a one-constant enum any byte but 0 fails.
        if (ordinal >= values.length) {
            throw new DecoderException("enum ordinal " + ordinal + " out of range");
        }
        return values[ordinal];
    }

    public static void writeEnumByte(FriendlyByteBuf buf, Enum<?> e) {
        buf.writeByte(e.ordinal());
    }
}
