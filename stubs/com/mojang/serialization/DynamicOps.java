// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps (host stub, not the real class).
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** A data format. Codecs here work on JSON, so a format only converts its values to and from JSON. */
public interface DynamicOps<T> {
    T fromJson(JsonElement json);

    JsonElement toJson(T value);
}
