// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version (host stub, not the real class).
package net.fabricmc.loader.api;

public final class Version {
    private final String text;

    public Version(String text) {
        this.text = text;
    }

    public String getFriendlyString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
