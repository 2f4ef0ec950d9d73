// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (host stub, not the real class).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/** Turns values into JSON and back. Every codec here works on JSON; other formats convert through their ops. */
public interface Codec<A> {
    DataResult<JsonElement> encodeJson(A value);

    DataResult<A> decodeJson(JsonElement json);

    /**
     * Goes through JSON for every format; DataFixerUpper's codecs write through the ops directly,
     * with no JSON step between.
     */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return encodeJson(value).map(ops::fromJson);
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        JsonElement json = ops.toJson(input);
        return json == null ? DataResult.error(() -> "No input") : decodeJson(json);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
                a -> a == null || a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public DataResult<JsonElement> encodeJson(S value) {
                return from.apply(value).flatMap(self::encodeJson);
            }

            @SuppressWarnings("unchecked")
            public DataResult<S> decodeJson(JsonElement json) {
                return self.decodeJson(json).flatMap(a -> (DataResult<S>) to.apply(a));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    private static <A> Codec<A> primitive(String what, Predicate<JsonPrimitive> accepts,
                                          Function<JsonPrimitive, A> read, Function<A, JsonPrimitive> write) {
        return new Codec<>() {
            public DataResult<JsonElement> encodeJson(A value) {
                return value == null ? DataResult.error(() -> "Null " + what) : DataResult.success(write.apply(value));
            }

            public DataResult<A> decodeJson(JsonElement json) {
                if (json.isJsonPrimitive() && accepts.test(json.getAsJsonPrimitive()))
                    return DataResult.success(read.apply(json.getAsJsonPrimitive()));
                return DataResult.error(() -> "Not a " + what + ": " + json);
            }
        };
    }

    Codec<String> STRING = primitive("string", JsonPrimitive::isString, JsonPrimitive::getAsString, JsonPrimitive::new);
    Codec<Boolean> BOOL = primitive("boolean", JsonPrimitive::isBoolean, JsonPrimitive::getAsBoolean, JsonPrimitive::new);
    Codec<Integer> INT = primitive("number", JsonPrimitive::isNumber, JsonPrimitive::getAsInt, JsonPrimitive::new);
    Codec<Long> LONG = primitive("number", JsonPrimitive::isNumber, JsonPrimitive::getAsLong, JsonPrimitive::new);
    Codec<Float> FLOAT = primitive("number", JsonPrimitive::isNumber, JsonPrimitive::getAsFloat, JsonPrimitive::new);
    Codec<Double> DOUBLE = primitive("number", JsonPrimitive::isNumber, JsonPrimitive::getAsDouble, JsonPrimitive::new);
}
