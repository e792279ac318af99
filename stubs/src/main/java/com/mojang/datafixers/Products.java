// Stand-in for DataFixerUpper's Products: the field groups of a RecordCodecBuilder, applied to a constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class Products {
    private Products() {}

    public abstract static class P<O> {
        /**
         * Holds the field builders as a list, where DataFixerUpper's products hold one App value
         * per type parameter.
         */
        final List<RecordCodecBuilder<O, ?>> fields;

        P(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        /**
         * Leaves combining to RecordCodecBuilder.build, with a constructor over an Object array of
         * decoded values in field-list order; DataFixerUpper's apply combines the App values
         * through the Applicative's ap methods instead.
         */
        RecordCodecBuilder<O, O> build(Function<Object[], O> f) { return RecordCodecBuilder.build(fields, f); }
    }

    public static final class P1<O, T1> extends P<O> {
        public P1(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        /**
         * Ignores i, which DataFixerUpper's apply uses to combine the values; a[0] is cast
         * unchecked to T1, so the first field in the list must decode to T1.
         */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function<T1, O> f) {
            return build(a -> f.apply((T1) a[0]));
        }
    }

    public static final class P2<O, T1, T2> extends P<O> {
        public P2(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, BiFunction<T1, T2, O> f) {
            // As in P1, i is ignored and a[n] is cast to the type at position n+1; the same holds
            // in each class up to P16.
            return build(a -> f.apply((T1) a[0], (T2) a[1]));
        }
    }

    public static final class P3<O, T1, T2, T3> extends P<O> {
        public P3(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function3<T1, T2, T3, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    public static final class P4<O, T1, T2, T3, T4> extends P<O> {
        public P4(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function4<T1, T2, T3, T4, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }

    public static final class P5<O, T1, T2, T3, T4, T5> extends P<O> {
        public P5(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function5<T1, T2, T3, T4, T5, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> extends P<O> {
        public P6(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function6<T1, T2, T3, T4, T5, T6, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]));
        }
    }

    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends P<O> {
        public P7(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function7<T1, T2, T3, T4, T5, T6, T7, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]));
        }
    }

    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> extends P<O> {
        public P8(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7]));
        }
    }

    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends P<O> {
        public P9(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8]));
        }
    }

    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> extends P<O> {
        public P10(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9]));
        }
    }

    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> extends P<O> {
        public P11(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10]));
        }
    }

    public static final class P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> extends P<O> {
        public P12(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11]));
        }
    }

    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> extends P<O> {
        public P13(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12]));
        }
    }

    public static final class P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> extends P<O> {
        public P14(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13]));
        }
    }

    public static final class P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> extends P<O> {
        public P15(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14]));
        }
    }

    public static final class P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> extends P<O> {
        public P16(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14], (T16) a[15]));
        }
    }
}
