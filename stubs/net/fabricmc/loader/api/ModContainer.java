// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer (host stub, not the real class).
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** One mod, described by its fabric.mod.json. */
public final class ModContainer {
    private final JsonObject json;
    private final ModMetadata metadata;

    ModContainer(JsonObject json) {
        this.json = json;
        this.metadata = new ModMetadata(json);
    }

    JsonObject json() {
        return json;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
