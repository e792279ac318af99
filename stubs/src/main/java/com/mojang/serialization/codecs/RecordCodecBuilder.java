// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a record codec from fields, each a MapCodec with a getter.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Each builder pairs a getter with a MapCodec; build joins a list of them into one MapCodec whose
 * decoder fills an Object[] for a constructor function, in place of the applicative Instance that
 * DataFixerUpper uses, and Instance.group here only wraps its up to 16 fields in a Products value.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        // Only the MapCodec of the returned builder is kept; its getter is identity from build and
        // is dropped here.
        RecordCodecBuilder<O, O> result = builder.apply(new Instance<>());
        return result.codec;
    }

    /** The record from its fields: decoding reads every field, then calls the constructor with their values. */
    public static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<O>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                List<String> errors = new ArrayList<>();
                for (int k = 0; k < values.length; k++) {
                    // Every field is decoded even after one fails, so all messages are collected
                    // and joined with semicolons; the constructor then never runs and no partial
                    // record comes back.
                    DataResult<?> r = fields.get(k).codec.decode(ops, input);
                    if (r.isError()) r.resultOrPartial(errors::add);
                    else values[k] = r.getOrThrow();
                }
                return errors.isEmpty() ? DataResult.success(constructor.apply(values))
                        : DataResult.error(() -> String.join("; ", errors));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> out) {
                List<String> errors = new ArrayList<>();
                // All fields write into the same map; a failed field adds its message, and the
                // error result still carries the map with the fields that did encode.
                for (RecordCodecBuilder<O, ?> field : fields) field.encodeField(input, ops, out).resultOrPartial(errors::add);
                return errors.isEmpty() ? DataResult.success(out) : DataResult.error(() -> String.join("; ", errors), out);
            }
        });
    }

    private <T> DataResult<Map<String, T>> encodeField(O input, DynamicOps<T> ops, Map<String, T> out) {
        return codec.encode(getter.apply(input), ops, out);
    }

    public static final class Instance<O> {
        public <T1> Products.P1<O, T1> group(RecordCodecBuilder<O, T1> f1) { return new Products.P1<>(List.of(f1)); }
        public <T1, T2> Products.P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) { return new Products.P2<>(List.of(f1, f2)); }
        public <T1, T2, T3> Products.P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3) { return new Products.P3<>(List.of(f1, f2, f3)); }
        public <T1, T2, T3, T4> Products.P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) { return new Products.P4<>(List.of(f1, f2, f3, f4)); }
        public <T1, T2, T3, T4, T5> Products.P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5) { return new Products.P5<>(List.of(f1, f2, f3, f4, f5)); }
        public <T1, T2, T3, T4, T5, T6> Products.P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6) { return new Products.P6<>(List.of(f1, f2, f3, f4, f5, f6)); }
        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7) { return new Products.P7<>(List.of(f1, f2, f3, f4, f5, f6, f7)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8) { return new Products.P8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> Products.P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9) { return new Products.P9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> Products.P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10) { return new Products.P10<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> Products.P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11) { return new Products.P11<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> Products.P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12) { return new Products.P12<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> Products.P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12, RecordCodecBuilder<O, T13> f13) { return new Products.P13<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> Products.P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12, RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14) { return new Products.P14<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> Products.P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12, RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14, RecordCodecBuilder<O, T15> f15) { return new Products.P15<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> Products.P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12, RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14, RecordCodecBuilder<O, T15> f15, RecordCodecBuilder<O, T16> f16) { return new Products.P16<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16)); }
    }
}
