// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (host stub, not the real class).
package net.fabricmc.api;

/** A "client" entry point of fabric.mod.json. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
