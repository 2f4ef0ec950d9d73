/*
 * Replaces the vanilla player-list HUD element, through Fabric's HudElementRegistry, with a custom
 * panel drawn every frame while the player-list key is held. register installs a wrapper that
 * hands off to the vanilla renderer when the list is hidden, the fancy-tab setting is off, or an
 * earlier draw threw. shownAt records the first visible frame, and every fade, slide and staggered
 * card reveal in draw is timed from it. draw sorts the players, fits them into columns, then
 * paints the panel, logo, counters, one card per player and a footer. nameOf builds each displayed
 * name and, unless title animation is active, keeps reusing an earlier component per UUID in
 * FROZEN.
 */
package ru.calrarel.sync;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Replaces the vanilla player list with a styled panel: logo, online count
 * and balance, a card per player with a ping meter, fading in when the list
 * opens.
 */
public final class CalrarelTab {

    /**
     * Palette colours are fully opaque ARGB; every colour drawn is passed through withAlpha so the
     * whole panel fades with the reveal.
     */
    private static final int CYAN = 0xFFF2C795;
    private static final int TEXT = 0xFFF4E4D5;
    private static final int MUTED = 0xFFC1ACA5;
    private static final int DIM = 0xFFA58B82;
    /**
     * Set when any draw throws and never cleared in this class, so the vanilla list is used for
     * the rest of the session.
     */
    private static boolean broken;
    // When the list opened — drives the reveal.
    private static long shownAt;

    private CalrarelTab() {
    }

    static void register() {
        // The lambda keeps the wrapped vanilla element so it can delegate to it on every fallback
        // path.
        HudElementRegistry.replaceElement(VanillaHudElements.PLAYER_LIST, vanilla -> (g, delta) -> {
            Minecraft client = Minecraft.getInstance();
            // Visibility also needs a live connection, because draw dereferences
            // client.player.connection without further checks.
            boolean visible = client.options.keyPlayerList.isDown()
                    && client.player != null && client.player.connection != null;
            if (!visible || broken || !MenuClient.settings.fancyTab) {
                // shownAt is reset only when the list is hidden, so each reopening replays the
                // reveal from the start.
                if (!visible) {
                    shownAt = 0;
                }
                vanilla.extractRenderState(g, delta);
                return;
            }
            // Zero means "not yet shown"; the first visible frame stamps the current time.
            if (shownAt == 0) {
                shownAt = System.currentTimeMillis();
            }
            // Any failure disables the custom list permanently and draws vanilla for this frame,
            // so the list does not vanish.
            try {
                draw(g, client);
            } catch (Throwable t) {
                broken = true;
                AdminServer.LOG.warn("CALRAREL tab list disabled: {}", t.toString());
                vanilla.extractRenderState(g, delta);
            }
        });
    }

    /**
     * Scale an ARGB colour's alpha, for fading the whole list in.
     */
    private static int withAlpha(int argb, float factor) {
        // The factor is clamped to 0..1 before scaling; alpha 0xF0 (240) with factor 0.5 becomes
        // 120 (0x78).
        int a = (int) (((argb >>> 24) & 0xFF) * Math.max(0, Math.min(1, factor)));
        // The RGB bits are carried over unchanged; only the top byte is replaced.
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    private static void draw(GuiGraphicsExtractor g, Minecraft client) {
        Font font = client.font;
        long now = System.currentTimeMillis();
        // The reveal: the panel slides down and fades in over 200 ms.
        float reveal = Math.min(1f, (now - shownAt) / 200f);
        // Quadratic ease-out: reveal 0.5 gives eased 0.75, so motion is fast at first and settles
        // at the end.
        float eased = 1f - (1f - reveal) * (1f - reveal);
        Collection<PlayerInfo> entries =
                client.player.connection.getListedOnlinePlayers();
        List<PlayerInfo> players = new ArrayList<>(entries);
        // Titled players first, spectators last within each group, then by name.
        players.sort((a, b) -> {
            boolean ta = hasTitle(a);
            // Players with a non-empty team prefix sort ahead of those without.
            if (ta != hasTitle(b)) return ta ? -1 : 1;
            boolean sa = a.getGameMode() == GameType.SPECTATOR;
            if (sa != (b.getGameMode() == GameType.SPECTATOR))
                return sa ? 1 : -1;
            // Ties fall back to a case-insensitive name comparison.
            return a.getProfile().name()
                    .compareToIgnoreCase(b.getProfile().name());
        });

        int screenW = g.guiWidth();
        // Up to four columns of at most twelve rows each.
        int cap = 12;
        // Columns are ceil(n / 12) clamped to 1..4, and rows are ceil(n / columns); 30 players
        // give 3 columns of 10, and an empty list still gives 1 column and 1 row.
        int columns = Math.max(1, Math.min(4, (players.size() + cap - 1) / cap));
        int rows = Math.max(1, Math.min(cap, (players.size() + columns - 1) / columns));
        int colW = 0;
        for (PlayerInfo entry : players) {
            // Width per column is the widest name plus 22 px for the head and 48 px for the ping
            // area, later clamped to 170..270.
            colW = Math.max(colW, font.width(nameOf(entry)) + 22 + 48);
        }
        colW = Math.max(170, Math.min(270, colW));
        int rowH = 19;
        // The panel adds 8 px between columns and 24 px of padding, and is at least 300 wide;
        // cardW spreads any extra, so one 170-wide column gives panelW 300 and cardW 276.
        int panelW = Math.max(300, columns * colW + (columns - 1) * 8 + 24);
        int cardW = (panelW - 24 - (columns - 1) * 8) / columns;
        int bodyH = rows * rowH;
        // Logo, title, counters, then the columns and the footer.
        int panelH = 60 + bodyH + 24;
        int left = (screenW - panelW) / 2;
        // The panel starts 12 px higher and slides down to y = 8 as eased reaches 1.
        int top = 8 - Math.round((1f - eased) * 12);

        // Soft glow all around, then the panel itself.
        for (int i = 6; i >= 1; i--) {
            // Six rings widen by 2 px each; the factor (7 - i) / 6 makes the outermost ring (i =
            // 6) faintest at 1/6 and the innermost full.
            g.fill(left - i * 2, top - i * 2, left + panelW + i * 2,
                    top + panelH + i * 2, withAlpha(0x0CA33B48, eased * (7 - i) / 6f));
        }
        g.fillGradient(left, top, left + panelW, top + panelH,
                withAlpha(0xF02B1520, eased), withAlpha(0xF6110C12, eased));
        g.outline(left, top, panelW, panelH, withAlpha(0x66F2C795, eased));
        // Corner brackets.
        int bracket = withAlpha(0xFFC39262, eased);
        int cs = 10;
        g.fill(left + 2, top + 2, left + 2 + cs, top + 3, bracket);
        g.fill(left + 2, top + 3, left + 3, top + cs, bracket);
        g.fill(left + 4, top + 4, left + 6, top + 6, bracket);
        g.fill(left + 2, top + panelH - 3, left + 2 + cs, top + panelH - 2, bracket);
        g.fill(left + 2, top + panelH - cs, left + 3, top + panelH - 3, bracket);
        g.fill(left + 4, top + panelH - 6, left + 6, top + panelH - 4, bracket);
        g.fill(left + panelW - 2 - cs, top + 2, left + panelW - 2, top + 3, bracket);
        g.fill(left + panelW - 3, top + 3, left + panelW - 2, top + cs, bracket);
        g.fill(left + panelW - 6, top + 4, left + panelW - 4, top + 6, bracket);
        g.fill(left + panelW - 2 - cs, top + panelH - 3, left + panelW - 2, top + panelH - 2, bracket);
        g.fill(left + panelW - 3, top + panelH - cs, left + panelW - 2, top + panelH - 3, bracket);
        g.fill(left + panelW - 6, top + panelH - 6, left + panelW - 4, top + panelH - 4, bracket);
        // A bright top edge to cap the panel.
        g.fill(left + 1, top + 1, left + panelW - 1, top + 2, withAlpha(0xFFD8A36C, eased));

        // A light streak sweeps across the top edge on a loop.
        int streak = (int) ((now / 6) % (panelW + 80)) - 40;
        // streak cycles from -40 to panelW + 39, one pixel every 6 ms, and only pixels strictly
        // inside the panel edge are drawn.
        for (int i = 0; i < 40; i++) {
            int at = left + streak + i;
            if (at > left && at < left + panelW - 1) {
                // A half sine gives alpha 0 at both ends of the 40-px streak and up to 200 in the
                // middle.
                int boost = (int) (200 * Math.sin(i / 40.0 * Math.PI));
                g.fill(at, top + 1, at + 1, top + 2,
                        withAlpha((boost << 24) | 0x00FFFFFF, eased));
            }
        }

        // Inner light from the top, so it has depth.
        g.fillGradient(left + 1, top + 2, left + panelW - 1, top + 44,
                withAlpha(0x2EA33B48, eased), 0);

        // Accent ticks at the top-left and bottom-right corners.
        int star = withAlpha(0xAAD8A36C, eased);
        g.fill(left - 1, top - 1, left + 7, top, star);
        g.fill(left - 1, top - 1, left, top + 7, star);
        g.fill(left + panelW - 7, top + panelH, left + panelW + 1,
                top + panelH + 1, star);
        g.fill(left + panelW, top + panelH - 7, left + panelW + 1,
                top + panelH + 1, star);

        // The logo, scaled up and centred.
        String label = "A R C H E O N";
        float logoScale = 1.5f;
        int logoW = Math.round(font.width(label) * logoScale);
        // The push/pop pair confines the 1.5x scale to the logo; the translate uses unscaled
        // pixels, so subtracting half of the scaled width logoW centres it.
        g.pose().pushMatrix();
        g.pose().translate(left + panelW / 2f - logoW / 2f, top + 9);
        g.pose().scale(logoScale, logoScale);
        RequiemTabLogo.draw(g, font, label, 0, 0,
                withAlpha(CYAN, eased), true);
        g.pose().popMatrix();

        int railY = top + 15;
        // A gold rule on each side of the title, fading out toward the
        // panel edges.
        int lx2 = left + panelW / 2 - logoW / 2 - 10;
        int rx1 = left + panelW / 2 + logoW / 2 + 10;
        int gild = 0xD8A36C;
        // The left rule's alpha climbs from 0 toward 150 as it nears the centre; Math.max(1, ...)
        // avoids division by zero when there is no room.
        for (int i = 0; i < lx2 - 4 - (left + 18); i++) {
            g.fill(left + 18 + i, railY, left + 19 + i, railY + 1,
                    withAlpha((int) (150.0 * i / Math.max(1, lx2 - 4 - (left + 18))) << 24 | gild, eased));
        }
        for (int i = 0; i < (left + panelW - 18) - (rx1 + 4); i++) {
            // The right rule mirrors the left one, with k falling from 1, so alpha drops from 150
            // toward 0 at the outer edge.
            double k = 1.0 - (double) i / Math.max(1, ((left + panelW - 18) - (rx1 + 4)));
            g.fill(rx1 + 4 + i, railY, rx1 + 5 + i, railY + 1,
                    withAlpha((int) (150.0 * k) << 24 | gild, eased));
        }
        // A star at the inner end of each rule.
        g.centeredText(font, "\u2726", lx2, railY - 4, withAlpha(0xFFD8A36C, eased));
        g.centeredText(font, "\u2726", rx1, railY - 4, withAlpha(0xFFD8A36C, eased));

        int countY = top + 28;
        String amount = players.size() + " \u0432 \u0441\u0435\u0442\u0438";
        Long balance = BalanceHud.balance();
        // Grouping commas under Locale.ROOT become spaces, so 1234567 is shown as "1 234 567";
        // with no balance the second pill is skipped.
        String money = balance == null ? null
                : String.format(Locale.ROOT, "%,d", balance).replace(',', ' ');
        int countW = font.width(amount) + 18;
        int moneyW = money == null ? 0 : font.width(money) + 22;
        // Both pills and the 6-px gap between them are centred as one group.
        int totalW = countW + (money == null ? 0 : 6 + moneyW);
        int cx = left + (panelW - totalW) / 2;

        MenuScreen.rrect(g, cx, countY, countW, 13, withAlpha(0x55D8A36C, eased));
        MenuScreen.rrect(g, cx + 1, countY + 1, countW - 2, 11, withAlpha(0xCC552731, eased));
        // Alpha of the status dot swings between 140 and 255 with a period of about 1.9 s (2π ×
        // 300 ms).
        int pulse = (int) (140f + 115f * (float) (0.5 + 0.5 * Math.sin(now / 300.0)));
        g.fill(cx + 6, countY + 4, cx + 10, countY + 9, withAlpha((pulse << 24) | 0x8DFFC6, eased));
        g.text(font, amount, cx + 13, countY + 3, withAlpha(TEXT, eased), false);

        if (money != null) {
            int mx = cx + countW + 6;
            MenuScreen.rrect(g, mx, countY, moneyW, 13, withAlpha(0x55D8A36C, eased));
            MenuScreen.rrect(g, mx + 1, countY + 1, moneyW - 2, 11, withAlpha(0xCC552731, eased));
            // Shard icon before the balance.
            MenuScreen.shard(g, mx + 5, countY + 3, withAlpha(0xFFD8A36C, eased));
            g.text(font, money, mx + 16, countY + 3, withAlpha(0xFFD8A36C, eased), false);
        }

        int bodyTop = top + 50;
        // At most 4 × 12 = 48 cards are drawn; any further players are left out of the panel.
        for (int i = 0; i < players.size() && i < columns * cap; i++) {
            PlayerInfo entry = players.get(i);
            // Cards fill column by column: with 10 rows, index 13 lands in column 1, row 3.
            int col = i / rows;
            int row = i % rows;
            int cardX = left + 12 + col * (cardW + 8);
            int cardY = bodyTop + row * rowH;
            // Each card fades in a moment after the one before it.
            float rowReveal = Math.max(0, Math.min(1,
                    (now - shownAt - i * 18L) / 160f));

            // The local player's card is found by comparing profile UUIDs.
            boolean me = entry.getProfile().id()
                    .equals(client.player.getUUID());
            boolean spectating = entry.getGameMode() == GameType.SPECTATOR;

            int ch = rowH - 2;
            // The card, lit brighter for the player's own row.
            MenuScreen.rrect(g, cardX, cardY, cardW, ch,
                    withAlpha(0x10FFFFFF, eased * rowReveal));
            g.fillGradient(cardX + 1, cardY + 1, cardX + cardW - 1, cardY + ch - 1,
                    withAlpha(me ? 0x3A8E493F : (row % 2 == 0 ? 0x1CFFFFFF : 0x10FFFFFF), eased * rowReveal),
                    withAlpha(me ? 0x1A8E493F : 0x08FFFFFF, eased * rowReveal));
            if (me) {
                g.fill(cardX, cardY, cardX + 2, cardY + ch, withAlpha(0xFFD8A36C, eased * rowReveal));
                g.outline(cardX, cardY, cardW, ch, withAlpha(0x55D8A36C, eased * rowReveal));
            }

            // The head on a square backing, different for spectators.
            g.fill(cardX + 4, cardY + 2, cardX + 17, cardY + 15,
                    withAlpha(spectating ? 0x5561483E : 0x88D8A36C, eased * rowReveal));
            // Errors while drawing the face are swallowed here, so one bad skin does not trip the
            // global broken flag.
            try {
                PlayerFaceExtractor.extractRenderState(g, entry.getSkin(), cardX + 5, cardY + 3, 11);
            } catch (Throwable ignored) {
            }

            // The name, with its team prefix and colours.
            int seen = withAlpha(spectating ? DIM : TEXT, eased * rowReveal);
            g.text(font, nameOf(entry), cardX + 22, cardY + 5, seen, false);

            // Ping as four bars, coloured by latency.
            int ping = entry.getLatency();
            // Latency bands: negative gives grey with no lit bars, under 80 lights 4, under 150
            // lights 3, under 300 lights 2, else 1; a ping of 120 lights 3 bars.
            int pingColor = ping < 0 ? 0xFFA58B82 : ping < 80 ? 0xFF8DFFC6
                    : ping < 150 ? 0xFFC9F28D : ping < 300 ? 0xFFFFC56B : 0xFFFF8A9A;
            int lit = ping < 0 ? 0 : ping < 80 ? 4 : ping < 150 ? 3 : ping < 300 ? 2 : 1;
            int pingX = cardX + cardW - 18;
            for (int b = 0; b < 4; b++) {
                // Bars are 3, 5, 7 and 9 px tall, bottom-aligned at cardY + 13 and 3 px apart.
                int bh = 3 + b * 2;
                int bx = pingX + b * 3;
                g.fill(bx, cardY + 13 - bh, bx + 2, cardY + 13,
                        withAlpha(b < lit ? pingColor : 0x40FFFFFF, eased * rowReveal));
            }
            // The exact number lives on your own card.
            if (me && ping >= 0) {
                // The text is right-aligned so it ends 5 px left of the bars.
                String exact = ping + " \u043c\u0441";
                g.text(font, exact, pingX - 5 - font.width(exact), cardY + 5,
                        withAlpha(pingColor, eased * rowReveal), false);
            }
        }

        // A quiet footer line: server, our own ping, and the local hour.
        int footY = top + panelH - 18;
        g.fill(left + 12, footY - 4, left + panelW - 12, footY - 3,
                withAlpha(0x22F2C795, eased));
        // The player's own entry is looked up separately for the footer; when it is absent, the
        // ping part is dropped and only the hour is shown.
        PlayerInfo self = client.player.connection.getPlayerInfo(client.player.getUUID());
        String hour = LocalTime.now()
                .format(DateTimeFormatter.ofPattern("HH:mm"));
        g.text(font, "tab.server.example", left + 14, footY + 2,
                withAlpha(MUTED, eased), false);
        String right = (self != null ? "пинг " + self.getLatency() + " мс  ·  " : "")
                + hour;
        // The right-hand footer text is right-aligned 14 px from the panel edge.
        g.text(font, right, left + panelW - 14 - font.width(right), footY + 2,
                withAlpha(DIM, eased), false);
    }

    private static boolean hasTitle(PlayerInfo info) {
        var team = info.getTeam();
        // A title means a team with a prefix whose plain string is non-empty.
        return team != null && !team.getPlayerPrefix().getString().isEmpty();
    }

    // Last name component per player, reused while its plain text stays
    // the same.
    private static final Map<UUID, Component[]> FROZEN = new HashMap<>();

    private static Component nameOf(PlayerInfo info) {
        // A server-supplied tab-list name takes priority and bypasses the cache.
        if (info.getTabListDisplayName() != null) {
            return info.getTabListDisplayName();
        }
        // Team prefix, name and suffix as one component.
        var team = info.getTeam();
        MutableComponent built = PlayerTeam.formatNameForTeam(
                team, Component.literal(info.getProfile().name()));
        // With title animation on, the fresh component is used every frame.
        if (MenuClient.settings.titleAnim
                && !MenuClient.lowPerformance()) {
            // The cache is cleared so that stale components don't reappear once animation is
            // switched off.
            FROZEN.clear();
            return built;
        }
        // Otherwise keep the previous component until the plain text changes.
        String key = TeamFreeze.plain(built);
        var seen = FROZEN.get(info.getProfile().id());
        // A new one-element array replaces the entry on the first sight of a UUID or when the
        // plain text changes.
        if (seen == null || !TeamFreeze.plain(seen[0]).equals(key)) {
            seen = new Component[] { built };
            FROZEN.put(info.getProfile().id(), seen);
        }
        return seen[0];
    }
}
