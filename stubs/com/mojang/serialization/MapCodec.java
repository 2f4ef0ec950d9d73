// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec (host stub, not the real class).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Function;

/** Reads and writes some fields of a JSON object. */
public abstract class MapCodec<A> {
    /**
     * Reads only a JSON object; DataFixerUpper's MapCodec decodes a MapLike of any format.
     */
    public abstract DataResult<A> decodeFrom(JsonObject obj);

    /** Adds this codec's fields to {@code obj} and returns it. */
    public abstract DataResult<JsonObject> encodeInto(A value, JsonObject obj);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public DataResult<JsonElement> encodeJson(A value) {
                return self.encodeInto(value, new JsonObject()).map(o -> (JsonElement) o);
            }

            public DataResult<A> decodeJson(JsonElement json) {
                return json.isJsonObject() ? self.decodeFrom(json.getAsJsonObject())
                        : DataResult.error(() -> "Not a map: " + json);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public DataResult<S> decodeFrom(JsonObject obj) {
                return self.decodeFrom(obj).map(to);
            }

            public DataResult<JsonObject> encodeInto(S value, JsonObject obj) {
                return self.encodeInto(from.apply(value), obj);
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public DataResult<A> decodeFrom(JsonObject obj) {
                JsonElement e = obj.get(name);
                if (e == null || e.isJsonNull()) return DataResult.error(() -> "No key " + name + " in " + obj);
                DataResult<A> r = codec.decodeJson(e);
                return r.isError() ? DataResult.error(() -> name + ": " + r.errorMessage().orElse("")) : r;
            }

            public DataResult<JsonObject> encodeInto(A value, JsonObject obj) {
                return codec.encodeJson(value).map(j -> {
                    obj.add(name, j);
                    return obj;
                });
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public DataResult<Optional<A>> decodeFrom(JsonObject obj) {
                JsonElement e = obj.get(name);
                if (e == null || e.isJsonNull()) return DataResult.success(Optional.empty());
                return codec.decodeJson(e).map(Optional::ofNullable);
            }

            public DataResult<JsonObject> encodeInto(Optional<A> value, JsonObject obj) {
                if (value == null || value.isEmpty()) return DataResult.success(obj);
                return codec.encodeJson(value.get()).map(j -> {
                    obj.add(name, j);
                    return obj;
                });
            }
        };
    }
}
