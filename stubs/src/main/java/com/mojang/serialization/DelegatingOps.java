// Stand-in for DataFixerUpper's DelegatingOps: DynamicOps that forward to another (base of RegistryOps).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * Forwards each operation of this small DynamicOps to the wrapped ops; DataFixerUpper's class also
 * forwards the many operations this interface lacks, such as merging into lists and maps.
 */
public abstract class DelegatingOps<T> implements DynamicOps<T> {
    protected final DynamicOps<T> delegate;

    protected DelegatingOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createByte(byte value) { return delegate.createByte(value); }
    @Override public T createInt(int value) { return delegate.createInt(value); }
    @Override public T createLong(long value) { return delegate.createLong(value); }
    @Override public T createFloat(float value) { return delegate.createFloat(value); }
    @Override public T createDouble(double value) { return delegate.createDouble(value); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    @Override public T createList(Stream<T> input) { return delegate.createList(input); }
    @Override public T createMap(Map<T, T> map) { return delegate.createMap(map); }
    @Override public T createIntList(IntStream input) { return delegate.createIntList(input); }
    @Override public T createLongList(LongStream input) { return delegate.createLongList(input); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    @Override public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }
    @Override public DataResult<IntStream> getIntStream(T input) { return delegate.getIntStream(input); }
    @Override public DataResult<LongStream> getLongStream(T input) { return delegate.getLongStream(input); }
}
