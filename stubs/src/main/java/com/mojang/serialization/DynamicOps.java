// Stand-in for DataFixerUpper's DynamicOps: how codecs create and read values of one data format (e.g. NBT tags).
// An implementation (NbtOps) provides: empty, createByte, createInt, createLong, createFloat, createDouble,
// createString, createList, createMap, getNumberValue, getStringValue, getStream, getMapValues; it may override
// the defaults createBoolean/getBooleanValue (byte 0/1) and createIntList/createLongList/getIntStream/getLongStream
// (int and long arrays; getStream should also accept an array tag and stream its elements).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createByte(byte value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createString(String value);

    T createList(Stream<T> input);

    /** A map value from encoded keys (strings) and values. */
    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    default T createIntList(IntStream input) { return createList(input.mapToObj(this::createInt)); }

    default T createLongList(LongStream input) { return createList(input.mapToObj(this::createLong)); }

    default DataResult<IntStream> getIntStream(T input) {
        return numbers(input, "ints").map(l -> l.stream().mapToInt(Number::intValue));
    }

    default DataResult<LongStream> getLongStream(T input) {
        return numbers(input, "longs").map(l -> l.stream().mapToLong(Number::longValue));
    }

    private DataResult<List<Number>> numbers(T input, String what) {
        return getStream(input).flatMap(s -> {
            List<DataResult<Number>> all = s.map(this::getNumberValue).toList();
            if (all.stream().anyMatch(DataResult::isError))
                return DataResult.error(() -> "Some elements are not " + what + ": " + input);
            return DataResult.success(all.stream().map(DataResult::getOrThrow).toList());
        });
    }
}
