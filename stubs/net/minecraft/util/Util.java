// Stand-in for Minecraft's net.minecraft.util.Util (host stub, not the real class).
package net.minecraft.util;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Platform helpers. Opening links and folders is recorded, not performed. */
public final class Util {
    private Util() {}

    /** Every URI or path the mod asked the platform to open, in order. */
    public static final List<String> OPENED = new CopyOnWriteArrayList<>();

    /**
     * Always LINUX here, while the game detects the running system.
     */
    public static OS getPlatform() { return OS.LINUX; }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public void openUri(String uri) { OPENED.add(uri); }

        public void openPath(Path path) { OPENED.add(path.toString()); }
    }
}
