/*
 * Writes a config file with enabled false before the client starts, then checks that
 * CalrarelSync.HTTP was never set, that opening the menu shows the not-set-up notice, and that the
 * site logged no request; the launcher is stopped in finally so a failed check still shuts it
 * down.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;
import org.junit.jupiter.api.Test;

/** With sync switched off the mod makes no site calls and says the link is not set up. */
class SiteOffTest {
    @Test
    void menuSaysTheSiteLinkIsNotSetUp() throws Exception {
        Path dir = Files.createTempDirectory("calrarel-off");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/calrarel-sync.json"), "{\"enabled\": false}");
        Launcher l = Launcher.start(dir, "Steve");
        try {
            assertNull(CalrarelSync.HTTP);
            String out = l.run("key key.calrarel_sync.menu") + l.run("screen");
            assertTrue(out.contains("Связь с сайтом не настроена на сервере."), out);
            assertTrue(l.site().log().isEmpty());
        } finally {
            l.stop();
        }
    }
}
