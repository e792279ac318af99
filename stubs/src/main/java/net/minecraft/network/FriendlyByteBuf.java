// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with Minecraft's wire helpers.
package net.minecraft.network;

import java.util.BitSet;
import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only some of the game's wire helpers; the game's FriendlyByteBuf also reads and writes
 * NBT, enums and byte arrays.
 */
public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public int readVarInt() { return VarInt.read(this); }
    public FriendlyByteBuf writeVarInt(int v) { VarInt.write(this, v); return this; }

    public String readUtf(int max) { return Utf8String.read(this, max); }
    public FriendlyByteBuf writeUtf(String s, int max) { Utf8String.write(this, s, max); return this; }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(32767)); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString(), 32767); }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }

    public GlobalPos readGlobalPos() {
        return GlobalPos.of(ResourceKey.create(Registries.DIMENSION, readResourceLocation()), readBlockPos());
    }
    public void writeGlobalPos(GlobalPos pos) { writeResourceLocation(pos.dimension().location()); writeBlockPos(pos.pos()); }

    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? Optional.of(reader.decode(this)) : Optional.empty();
    }
    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.encode(this, v));
    }

    public <E extends Enum<E>> EnumSet<E> readEnumSet(Class<E> type) {
        E[] values = type.getEnumConstants();
        BitSet bits = readFixedBitSet(values.length);
        EnumSet<E> set = EnumSet.noneOf(type);
        for (int i = 0; i < values.length; i++) if (bits.get(i)) set.add(values[i]);
        return set;
    }
    public <E extends Enum<E>> void writeEnumSet(EnumSet<E> set, Class<E> type) {
        E[] values = type.getEnumConstants();
        BitSet bits = new BitSet(values.length);
        for (int i = 0; i < values.length; i++) bits.set(i, set.contains(values[i]));
        writeFixedBitSet(bits, values.length);
    }

    public BitSet readFixedBitSet(int size) {
        byte[] b = new byte[(size + 7) / 8];
        readBytes(b);
        return BitSet.valueOf(b);
    }
    public void writeFixedBitSet(BitSet bits, int size) {
        if (bits.length() > size) throw new EncoderException("BitSet is larger than expected size (" + bits.length() + ">" + size + ")");
        writeBytes(java.util.Arrays.copyOf(bits.toByteArray(), (size + 7) / 8));
    }
}
