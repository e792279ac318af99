// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createString(String v) { return StringTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createIntList(IntStream s) { return new IntArrayTag(s.toArray()); }
    @Override public Tag createLongList(LongStream s) { return new LongArrayTag(s.toArray()); }

    /** Like the game: a list of bytes/ints/longs becomes an array tag; a list of mixed types wraps each element as {"": element}. */
    @Override public Tag createList(Stream<Tag> input) {
        List<Tag> items = input.collect(Collectors.toList());
        if (items.isEmpty()) return new ListTag();
        byte type = items.get(0).getId();
        boolean same = items.stream().allMatch(t -> t.getId() == type);
        if (same && type == Tag.TAG_BYTE) {
            byte[] a = new byte[items.size()];
            for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) items.get(i)).getAsByte();
            return new ByteArrayTag(a);
        }
        if (same && type == Tag.TAG_INT) return new IntArrayTag(items.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
        if (same && type == Tag.TAG_LONG) return new LongArrayTag(items.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
        ListTag list = new ListTag();
        for (Tag t : items) {
            // When every element is a compound, nothing is wrapped, so an element that is itself
            // {"": x} comes back from getStream as x. The game's collector still wraps such
            // compounds, so they read back unchanged.
            if (!same && !(t instanceof CompoundTag c && !isWrapper(c))) {
                CompoundTag w = new CompoundTag();
                w.put("", t);
                t = w;
            }
            list.add(t);
        }
        return list;
    }

    private static boolean isWrapper(CompoundTag c) { return c.size() == 1 && c.contains(""); }

    @Override public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag c = new CompoundTag();
        map.forEach((k, v) -> c.put(k.getAsString(), v));
        return c;
    }

    @Override public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + t);
    }

    @Override public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + t);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag t) {
        if (t instanceof ListTag l) {
            List<Tag> out = new ArrayList<>();
            for (Tag e : l) out.add(e instanceof CompoundTag c && isWrapper(c) ? c.get("") : e);
            return DataResult.success(out.stream());
        }
        if (t instanceof ByteArrayTag a) {
            byte[] b = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, b.length).mapToObj(i -> ByteTag.valueOf(b[i])));
        }
        if (t instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (t instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        return DataResult.error(() -> "Not a list: " + t);
    }

    @Override public DataResult<IntStream> getIntStream(Tag t) {
        return t instanceof IntArrayTag a ? DataResult.success(IntStream.of(a.getAsIntArray())) : DynamicOps.super.getIntStream(t);
    }

    @Override public DataResult<LongStream> getLongStream(Tag t) {
        return t instanceof LongArrayTag a ? DataResult.success(LongStream.of(a.getAsLongArray())) : DynamicOps.super.getLongStream(t);
    }

    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag t) {
        if (!(t instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + t);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    @Override public String toString() { return "NBT"; }
}
