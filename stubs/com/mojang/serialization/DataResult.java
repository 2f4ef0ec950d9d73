// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult (host stub, not the real class).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a value or an error message. */
public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * The message is built at once here; DataFixerUpper keeps the supplier and builds the message
     * only when it is asked for.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message.get());
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<String> errorMessage() {
        return Optional.ofNullable(error);
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error);
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return error != null ? new DataResult<>(null, error) : success(f.apply(value));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        return error != null ? new DataResult<>(null, error) : f.apply(value);
    }

    @Override
    public String toString() {
        return error != null ? "DataResult.Error[" + error + "]" : "DataResult.Success[" + value + "]";
    }
}
