// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata (host stub, not the real class).
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonObject;
import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final String id;
    private final String name;
    private final Version version;

    public ModMetadata(JsonObject json) {
        this.id = json.get("id").getAsString();
        this.name = json.has("name") ? json.get("name").getAsString() : id;
        // A missing version becomes "0" here, while Fabric Loader rejects a fabric.mod.json
        // without one.
        this.version = new Version(json.has("version") ? json.get("version").getAsString() : "0");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }
}
