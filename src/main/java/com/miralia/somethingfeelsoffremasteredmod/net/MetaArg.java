package com.miralia.somethingfeelsoffremasteredmod.net;

import io.netty.handler.codec.DecoderException;

import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A positional argument of a {@link MetaEventPayload}. Only {@link Type#NAME}
 * carries a string, and it must match {@link #NAME_PATTERN}.
 */
public record MetaArg(Type type, int number, String name) {

    /**
     * Each type is sent as its ordinal byte and read back through VALUES, so reordering constants
     * changes what existing bytes mean.
     */
    public enum Type {
        SELF,
        WORLD,
        VERSION,
        /** Carries {@code number}. */
        COUNT,
        /** Carries {@code number}, an in-game day clamped to be non-negative. */
        DAY,
        /** Carries {@code name}. */
        NAME;

        /**
         * This caches values(), so read() does not clone the array on every decode.
         */
        private static final Type[] VALUES = values();
    }

    /** Letters, digits, space and {@code _.,!?-}, 1 to 32 characters. */
    public static final Pattern NAME_PATTERN =
            Pattern.compile("^[\\p{L}\\p{N} _.,!?-]{1,32}$");

    /** Maximum name length on the wire. */
    public static final int MAX_NAME = 32;

    public MetaArg {
        // A null name becomes empty, so every MetaArg holds a non-null string, including ones
        // built by self(), count() and the other factories.
        name = name == null ? "" : name;
    }

    public static MetaArg self() { return new MetaArg(Type.SELF, 0, ""); }
    public static MetaArg world() { return new MetaArg(Type.WORLD, 0, ""); }
    public static MetaArg version() { return new MetaArg(Type.VERSION, 0, ""); }
    public static MetaArg count(int count) { return new MetaArg(Type.COUNT, count, ""); }
    public static MetaArg day(long day) {
        // The day is clamped before the cast, so it never wraps: -5 becomes 0, and 3_000_000_000
        // becomes Integer.MAX_VALUE.
        return new MetaArg(Type.DAY, (int) Math.max(0, Math.min(Integer.MAX_VALUE, day)), "");
    }

    /** Build a {@link Type#NAME} only if it matches {@link #NAME_PATTERN};
     *  otherwise empty. */
    public static Optional<MetaArg> name(String name) {
        return isValidName(name) ? Optional.of(new MetaArg(Type.NAME, 0, name))
                : Optional.empty();
    }

    public static boolean isValidName(String name) {
        return name != null && NAME_PATTERN.matcher(name).matches();
    }

    /** Every type is valid except a {@link Type#NAME} that fails {@link #NAME_PATTERN}. */
    public boolean isValid() {
        return type != Type.NAME || isValidName(name);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeByte(type.ordinal());
        switch (type) {
            case COUNT, DAY -> buf.writeVarInt(number);
            // The name is clipped first, so writeUtf's MAX_NAME limit is not exceeded for
            // over-long names built directly through the constructor.
            case NAME -> buf.writeUtf(NetCodecs.clip(name, MAX_NAME), MAX_NAME);
            default -> { /* no payload */ }
        }
    }

    public static MetaArg read(FriendlyByteBuf buf) {
        // The byte is read unsigned (0..255). Anything past the last ordinal is rejected, not
        // wrapped or clamped.
        int ordinal = buf.readUnsignedByte();
        if (ordinal >= Type.VALUES.length) {
            throw new DecoderException("bad MetaArg type " + ordinal);
        }
        Type type = Type.VALUES[ordinal];
        return switch (type) {
            // The decoded number is kept as sent. The non-negative DAY clamp applies only through
            // day().
            case COUNT, DAY -> new MetaArg(type, buf.readVarInt(), "");
            case NAME -> new MetaArg(type, 0, buf.readUtf(MAX_NAME));
            default -> new MetaArg(type, 0, "");
        };
    }
}
