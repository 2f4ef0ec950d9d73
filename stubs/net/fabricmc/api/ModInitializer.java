// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (host stub, not the real class).
package net.fabricmc.api;

/** A "main" entry point of fabric.mod.json. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
