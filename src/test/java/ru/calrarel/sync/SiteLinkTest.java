/*
 * Starts one client as Steve in a temporary directory, shared by every test here and stopped after
 * all of them, so state such as the builder_I grant stays on its site for later tests. The tests
 * check three things: that entry points start in order and the menu and admin screens open; that
 * an achievement granted through AdminClient reaches the site and then comes back to the client
 * once as an acknowledged reveal; and that a request signed with another secret is refused.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import com.google.gson.JsonObject;
import host.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start through fabric.mod.json and the signed link to the website. */
class SiteLinkTest {
    static Launcher l;

    @BeforeAll
    static void start() throws Exception {
        l = Launcher.start(Files.createTempDirectory("calrarel-site"), "Steve");
    }

    @AfterAll
    static void stop() { l.stop(); }

    @Test
    void entryPointsRunInFileOrderAndTheMenuAndPanelOpen() {
        String start = String.join("\n", l.startOutput());
        assertTrue(start.indexOf("main entry point ru.calrarel.sync.HuntSmoke") < start.indexOf("main entry point ru.calrarel.sync.CalrarelSync"));
        assertTrue(start.indexOf("main entry point ru.calrarel.sync.SpringtrapSounds") < start.indexOf("client entry point ru.calrarel.sync.CalrarelClient"));
        assertTrue(l.run("key key.calrarel_sync.menu").contains("open ru.calrarel.sync.MenuScreen"));
        assertTrue(l.run("screen").contains("Привет, Steve!"));
        assertTrue(l.run("/admin").contains("open ru.calrarel.sync.AdminScreen"));
        l.run("press 256");
    }

    @Test
    void adminGrantComesBackInThePollAsTheReveal() {
        AdminClient.request("{\"action\":\"ach_grant\",\"target\":\"Steve\",\"value\":\"builder_I\",\"count\":0}");
        l.run("tick");
        assertTrue(l.site().owns("Steve", "builder_I"));
        String out = l.run("tick 1200");
        assertTrue(out.contains("Достижение будет получено через"), out);
        assertTrue(out.contains("calrarel_sync:reveal"), out);
        assertTrue(out.contains("ingame_bridge.php ack"), out);
        // acknowledged: the next polls don't bring it again
        assertFalse(l.run("tick 900").contains("calrarel_sync:reveal"));
    }

    @Test
    void requestSignedWithAnotherSecretIsRefused() {
        // Copies only the site URL, so the request reaches the same site but is signed with a
        // different 40-character secret.
        CalrarelConfig other = new CalrarelConfig();
        other.site_url = l.site().url();
        other.api_secret = "x".repeat(40);
        JsonObject poll = new JsonObject();
        poll.addProperty("action", "poll");
        // post reports the site's refusal as an IllegalStateException whose message carries the
        // HTTP status.
        Exception e = assertThrows(IllegalStateException.class, () -> new CalrarelHttp(other).post("ingame_bridge.php", poll));
        assertTrue(e.getMessage().contains("HTTP 401"), e.getMessage());
    }
}
