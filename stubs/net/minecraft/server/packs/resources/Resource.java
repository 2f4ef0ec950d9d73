// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource (host stub, not the real class).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** One asset file found on the classpath. */
public class Resource {
    /**
     * A resource holds only a URL; the game's Resource also carries its source pack and metadata.
     */
    private final URL url;

    public Resource(URL url) { this.url = url; }

    public InputStream open() throws IOException { return url.openStream(); }
}
