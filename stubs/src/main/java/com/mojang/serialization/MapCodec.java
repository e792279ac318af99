// Stand-in for DataFixerUpper's MapCodec: encodes a value as some of the keys of a map (e.g. a record's fields).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Works on maps keyed by strings, where DataFixerUpper's MapCodec reads a MapLike and writes
 * through a RecordBuilder; codec() turns a map value's entries into such a map and back.
 */
public abstract class MapCodec<A> {
    /** Reads this codec's keys from the entries of a map value. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Writes this codec's keys into the map being built; returns that map (partial on error). */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<S>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> out) {
                return self.encode(from.apply(input), ops, out);
            }
        };
    }

    /** This map codec as a codec of a whole map value; encoding into a non-empty prefix adds to its keys. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<A>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> self.decode(ops, keyed(ops, entries)).map(a -> Pair.of(a, input)));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                if (!prefix.equals(ops.empty())) {
                    DataResult<Stream<Pair<T, T>>> old = ops.getMapValues(prefix);
                    if (old.isError()) return DataResult.error(() -> "Not a map: " + prefix, prefix);
                    out.putAll(keyed(ops, old.getOrThrow()));
                }
                return self.encode(input, ops, out).map(m -> {
                    Map<T, T> map = new LinkedHashMap<>();
                    m.forEach((k, v) -> map.put(ops.createString(k), v));
                    return ops.createMap(map);
                });
            }
        };
    }

    /**
     * Entries whose key is not a string are dropped, so encoding onto a prefix loses them, whereas
     * the library keeps the prefix's other entries.
     */
    private static <T> Map<String, T> keyed(DynamicOps<T> ops, Stream<Pair<T, T>> entries) {
        Map<String, T> map = new LinkedHashMap<>();
        entries.forEach(p -> ops.getStringValue(p.getFirst()).result().ifPresent(k -> map.put(k, p.getSecond())));
        return map;
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<A>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in MapLike" + input) : codec.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encodeStart(ops, input).map(t -> { out.put(name, t); return out; });
            }
        };
    }

    static <A> MapCodec<Optional<A>> optional(String name, Codec<A> codec, boolean lenient) {
        return new MapCodec<Optional<A>>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                DataResult<A> parsed = codec.parse(ops, value);
                return parsed.isError() && lenient ? DataResult.success(Optional.empty()) : parsed.map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                if (input.isEmpty()) return DataResult.success(out);
                return codec.encodeStart(ops, input.get()).map(t -> { out.put(name, t); return out; });
            }
        };
    }

    /** Absent reads as the default; the default itself is not written. */
    static <A> MapCodec<A> orDefault(MapCodec<Optional<A>> optional, A defaultValue) {
        return optional.xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
