// Stand-in for DataFixerUpper's Codec: encodes a value to, and decodes it from, any format given by DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.orDefault(MapCodec.optional(name, this, false), defaultValue);
    }

    /** Like optionalFieldOf, but a value that fails to decode reads as absent. */
    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) { return MapCodec.optional(name, this, true); }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return MapCodec.orDefault(MapCodec.optional(name, this, true), defaultValue);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<S>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }
        };
    }

    /** Elements that fail are left out and reported; the others are the partial result. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<List<A>>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(t -> element.parse(ops, t).resultOrPartial(errors::add).ifPresent(out::add));
                    // The rest is always ops.empty(); DataFixerUpper's list codec returns the
                    // elements that failed, as a list, as the rest.
                    return result(errors, Pair.of(out, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (A a : input) element.encodeStart(ops, a).resultOrPartial(errors::add).ifPresent(out::add);
                // Ignores prefix, which DataFixerUpper merges the encoded list into through its
                // list builder.
                return result(errors, ops.createList(out.stream()));
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<Map<K, V>>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach(e -> {
                        Optional<K> k = keyCodec.parse(ops, e.getFirst()).resultOrPartial(errors::add);
                        Optional<V> v = elementCodec.parse(ops, e.getSecond()).resultOrPartial(errors::add);
                        if (k.isPresent() && v.isPresent()) out.put(k.get(), v.get());
                    });
                    return result(errors, Pair.of(out, input));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                input.forEach((key, value) -> {
                    Optional<T> k = keyCodec.encodeStart(ops, key).resultOrPartial(errors::add);
                    Optional<T> v = elementCodec.encodeStart(ops, value).resultOrPartial(errors::add);
                    if (k.isPresent() && v.isPresent()) out.put(k.get(), v.get());
                });
                // Ignores prefix as well; DataFixerUpper builds the map onto prefix.
                return result(errors, ops.createMap(out));
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        // Only decoding checks the range: encoding goes through Function.identity, so 300 with
        // intRange(0, 255) encodes with no error, while DataFixerUpper checks both ways.
        return INT.comapFlatMap(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value must be within range [" + min + ";" + max + "]: " + v), Function.identity());
    }

    private static <R> DataResult<R> result(List<String> errors, R value) {
        return errors.isEmpty() ? DataResult.success(value) : DataResult.error(() -> String.join("; ", errors), value);
    }

    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    };
    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
        public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    };
    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
        public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    };
    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
        public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    };
    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
        public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    };
    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
        public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    };
    PrimitiveCodec<IntStream> INT_STREAM = new PrimitiveCodec<>() {
        public <T> DataResult<IntStream> read(DynamicOps<T> ops, T input) { return ops.getIntStream(input); }
        public <T> T write(DynamicOps<T> ops, IntStream value) { return ops.createIntList(value); }
    };
    PrimitiveCodec<LongStream> LONG_STREAM = new PrimitiveCodec<>() {
        public <T> DataResult<LongStream> read(DynamicOps<T> ops, T input) { return ops.getLongStream(input); }
        public <T> T write(DynamicOps<T> ops, LongStream value) { return ops.createLongList(value); }
    };
}
