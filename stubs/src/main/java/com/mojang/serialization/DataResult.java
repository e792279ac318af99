// Stand-in for DataFixerUpper's DataResult: a value, or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    /**
     * Carries no Lifecycle, unlike DataFixerUpper's DataResult.
     */
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R result) { return new DataResult<>(result, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return new DataResult<>(partialResult, message);
    }

    public boolean isSuccess() { return message == null; }

    public boolean isError() { return message != null; }

    public Optional<R> result() { return message == null ? Optional.of(value) : Optional.empty(); }

    /** On error reports the message and returns the partial value, if any. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (message != null) onError.accept(message.get());
        return Optional.ofNullable(value);
    }

    public R getOrThrow() {
        if (message != null) throw new IllegalStateException(message.get());
        return value;
    }

    public <R2> DataResult<R2> map(Function<? super R, ? extends R2> function) {
        return new DataResult<>(value == null ? null : function.apply(value), message);
    }

    public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
        // A success holding null skips function and stays a success with null; DataFixerUpper's
        // success calls function on null.
        if (value == null) return new DataResult<>(null, message);
        DataResult<R2> next = function.apply(value);
        if (message == null) return next;
        Supplier<String> first = message;
        return new DataResult<>(next.value,
                next.message == null ? first : () -> first.get() + "; " + next.message.get());
    }

    @Override
    public String toString() {
        return message == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }
}
