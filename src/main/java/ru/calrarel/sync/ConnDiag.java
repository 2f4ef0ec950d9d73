/*
 * Tracks each client connection through its login, configuration and play phases, timestamps them,
 * and samples the player's latency while in play. The first disconnect event freezes the end time
 * and the phase name. When the disconnect screen initialises, its reason text is mapped to a hint,
 * and a report with timings, pings, system data and filtered log lines is written under the game
 * directory. All state sits in static fields shared by the event callbacks, so a new login, or a
 * connect screen after an ended session, resets it before the next attempt.
 */
package ru.calrarel.sync;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Connection diagnostics: detects the moment the client loses the server, captures the
 * final state and the recent ping history, writes a report file and shows a human hint
 * on the disconnect screen. Timings come from the client's own login/configuration/play phases —
 * they show in which phase the connection died.
 */
final class ConnDiag {
    private ConnDiag() {}

    /**
     * Epoch milliseconds, 0 meaning the phase has not been reached yet; the report subtracts these
     * to get phase durations, and several guards test for 0.
     */
    static long loginAt, configAt, playAt, endAt;
    /**
     * Holds one of the phase labels passed to end(); classify() looks for the English words inside
     * the parentheses, so a new label must keep them to be classified.
     */
    static String phaseAtEnd = "-";
    static String server = "-";
    /**
     * Bounded to the newest 36 samples by the tick handler; each entry's first slot is whole
     * seconds since playAt.
     */
    private static final ArrayDeque<int[]> PINGS = new ArrayDeque<>(); // {sec since play, ping ms}

    /**
     * Must run once: every call registers another set of listeners, and they all write the same
     * static fields.
     */
    static void init() {
        // Connection start: the timer for all later phases is anchored here
        ClientLoginConnectionEvents.INIT.register((handler, client) -> {
            // Clearing first keeps timings, pings and the hint of a previous session out of this
            // one.
            reset();
            loginAt = now();
            // Falls back to "-" when there is no current server entry; any exception leaves the
            // previous value in place.
            try { server = client.getCurrentServer() != null ? client.getCurrentServer().ip : "-"; } catch (Throwable ignored) {}
        });
        // Each DISCONNECT handler only supplies a label; end() keeps the first one, so a later
        // event from another phase cannot overwrite where the connection died.
        ClientLoginConnectionEvents.DISCONNECT.register((h, c) -> end("вход (login)"));

        ClientConfigurationConnectionEvents.START.register((h, c) -> {
            // Keeps the earliest configuration start if the START event fires more than once in a
            // session.
            if (configAt == 0) configAt = now();
        });
        ClientConfigurationConnectionEvents.DISCONNECT.register((h, c) -> end("загрузка данных сервера (configuration)"));

        // Arrival in play: playAt - configAt is the time spent loading the server data
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            // Same first-wins rule as configAt; playAt also anchors the seconds stored with each
            // ping sample.
            if (playAt == 0) playAt = now();
            try {
                if (c.getCurrentServer() != null) server = c.getCurrentServer().ip;
            } catch (Throwable ignored) {}
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> end("игра (play)"));

        // ping history once every 5 seconds during the game
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            // Sampling runs only after joining play and before the end is recorded, and only while
            // a player and a connection exist.
            if (playAt == 0 || endAt != 0 || c.player == null || c.getConnection() == null) return;
            // tickCount is the local player's own counter, so the sample times follow that
            // player's ticks, not wall-clock alignment.
            if (c.player.tickCount % 100 != 0) return;
            try {
                var info = c.getConnection().getPlayerInfo(c.player.getUUID());
                if (info != null) {
                    // Truncated to whole seconds: 12,400 ms after joining becomes 12.
                    PINGS.addLast(new int[]{(int) ((now() - playAt) / 1000), info.getLatency()});
                    while (PINGS.size() > 36) PINGS.removeFirst(); // last 3 minutes
                }
            } catch (Throwable ignored) {}
        });

        // AFTER_INIT fires again whenever the screen is re-initialised, which is why the analysis
        // below is guarded by screen identity while the widgets are added every time.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // A new connection attempt after an ended session starts from a clean state
            if (screen instanceof ConnectScreen && endAt != 0) { reset(); server = "-"; }
            // Only disconnect screens get the hint and button; any other screen leaves after the
            // reset check above.
            if (!(screen instanceof DisconnectedScreen ds)) return;
            String reason = reasonOf(ds);
            // we analyze / create the report only ONCE per disconnect (the screen can be re-inited)
            if (hintFor != screen) {
                hintFor = screen;
                // If no DISCONNECT event was seen before this screen, the end is stamped now with
                // the label "неизвестно", which contains neither phase keyword, so classify()
                // treats it as a play-time loss.
                if (endAt == 0) end("неизвестно");
                // The hint must be set before writeReport, because the report copies hint.title
                // into its "Объяснение" line.
                hint = classify(reason, phaseAtEnd);
                lastReport = writeReport(client, reason);
            }
            // report button at the very bottom of the screen
            Screens.getWidgets(screen).add(Button.builder(
                    Component.literal("📄 Отчёт о подключении (открыть папку)"), b -> openReports()
            ).bounds(scaledWidth / 2 - 110, scaledHeight - 26, 220, 20).build());
            // the hint is drawn after the vanilla screen contents
            ScreenEvents.afterExtract(screen).register((sc, gfx, mx, my, td) -> {
                // Nothing is drawn once reset() has cleared the hint, for example after a new
                // connection started.
                if (hint == null) return;
                Font f = Screens.getFont(sc);
                int y = 8;
                // Hint colours are 24-bit RGB; OR-ing in the alpha byte makes them opaque, so
                // 0xF5C542 is drawn as 0xFFF5C542.
                gfx.centeredText(f, "CALRAREL: " + hint.title, sc.width / 2, y, 0xFF000000 | hint.color);
                // Wrap width is the screen width minus a 20 px margin, capped at 420: a 300 px
                // wide screen wraps at 280, a 1000 px one at 420.
                for (String wl : wrap(f, hint.advice, Math.min(sc.width - 20, 420))) {
                    // Each wrapped advice line goes 11 px below the previous one, starting under
                    // the title at y = 8.
                    y += 11;
                    gfx.centeredText(f, wl, sc.width / 2, y, 0xFFDDE8EA);
                }
                // Drawn 38 px above the bottom edge, just over the report button placed 26 px from
                // the bottom; skipped when writing the report failed.
                if (lastReport != null) gfx.centeredText(f,
                        "Отчёт сохранён: " + lastReport.getFileName(), sc.width / 2, sc.height - 38, 0xFF9AA8AE);
            });
        });
    }

    /**
     * Colour is plain RGB without alpha; the render code adds the alpha byte.
     */
    record Hint(String title, String advice, int color) {}

    /**
     * Identity of the disconnect screen already analysed, so re-initialising the same screen does
     * not classify or write a second report.
     */
    private static Screen hintFor;

    /**
     * Leaves server, hintFor and lastReport untouched; the connect-screen path resets server
     * itself.
     */
    static void reset() {
        loginAt = configAt = playAt = endAt = 0;
        phaseAtEnd = "-";
        PINGS.clear();
        hint = null;
    }

    private static long now() { return System.currentTimeMillis(); }

    /**
     * First call wins: later calls are ignored until reset() sets endAt back to 0.
     */
    private static void end(String fallbackPhase) {
        if (endAt == 0) { endAt = now(); phaseAtEnd = fallbackPhase; }
    }

    /** We pull the original Disconnection reason from DisconnectedScreen (there is no public API). */
    private static String reasonOf(DisconnectedScreen ds) {
        // Any reflection failure, or a null field value, falls through to the empty string.
        try {
            // Takes the first declared field whose type is DisconnectionDetails, found by type
            // rather than by name.
            for (var f : DisconnectedScreen.class.getDeclaredFields()) {
                if (f.getType() == net.minecraft.network.DisconnectionDetails.class) {
                    f.setAccessible(true);
                    return ((net.minecraft.network.DisconnectionDetails) f.get(ds)).reason().getString();
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /** Maps the disconnect text to a human hint. Keywords are matched both in RU and EN (the reason can come in either of them). */
    static Hint classify(String reasonRaw, String phase) {
        // A null reason behaves like an empty one, which matches no keyword and yields the generic
        // hint at the end.
        String r = reasonRaw == null ? "" : reasonRaw.toLowerCase(java.util.Locale.ROOT);
        // Both flags depend on the English word inside phaseAtEnd; only the timeout branch reads
        // them.
        boolean midLoad = phase.contains("configuration");
        boolean midLogin = phase.contains("login");
        // mod and server are of differing versions
        if (r.contains("calrarel") && (r.contains("устарев") || r.contains("старая версия")))
            return new Hint("нужно обновить сборку",
                    "Закрой игру, открой лаунчер CALRAREL и нажми «Играть» — обновление скачается само.", 0xF5C542);
        // the player didn't authorize in time (/login)
        if (r.contains("authentication time") || r.contains("время авторизации") || r.contains("login timeout"))
            return new Hint("не успел войти в аккаунт",
                    "После захода на сервер нужно быстро ввести /login <пароль>. Зайди снова и введи пароль сразу.", 0xF5C542);
        // the server stopped answering; before play this means the loading didn't finish in time
        if (r.contains("timed out") || r.contains("timeout") || r.contains("тайм"))
            return midLoad || midLogin
                    ? new Hint("сервер не дождался окончания загрузки",
                    "Данные сервера грузились слишком долго. Почти всегда это медленный или нестабильный интернет (Wi-Fi, мобильная сеть, VPN). Попробуй зайти ещё раз; если повторяется — отправь отчёт администрации.", 0xFF9A5A)
                    : new Hint("связь с сервером пропала",
                    "Сервер перестал получать ответы от игры. Проверь интернет, отключи VPN/торренты и зайди снова. Если повторяется — отправь отчёт.", 0xFF9A5A);
        // Checks run top to bottom and the first match wins, so a reason containing both "timeout"
        // and "refused" gets the timeout hint.
        if (r.contains("refused") || r.contains("no further information") || r.contains("отказ"))
            return new Hint("сервер сейчас не отвечает",
                    "Скорее всего, сервер перезапускается или выключен. Подожди 1–2 минуты и попробуй снова.", 0xF5C542);
        if (r.contains("server closed") || r.contains("сервер закрыт"))
            return new Hint("сервер перезапускается",
                    "Подожди 1–2 минуты и зайди снова.", 0xF5C542);
        if (r.contains("unknownhost") || r.contains("unresolved") || r.contains("unknown host"))
            return new Hint("не найден адрес сервера",
                    "Компьютер не смог найти адрес сервера. Проверь подключение к интернету или смени DNS (например, 1.1.1.1 / 8.8.8.8).", 0xFF9A5A);
        if (r.contains("connection reset") || r.contains("forcibly closed") || r.contains("разорвано") || r.contains("broken pipe"))
            return new Hint("соединение разорвано сетью",
                    "Соединение оборвал провайдер, роутер, VPN или антивирус. Перезапусти роутер / отключи VPN и зайди снова.", 0xFF9A5A);
        // the session is stale / under this nick someone logged in from another device
        if (r.contains("invalid session") || r.contains("failed to verify username") || r.contains("invalid session"))
            return new Hint("сессия устарела",
                    "Перезапусти лаунчер CALRAREL и зайди снова.", 0xF5C542);
        if (r.contains("logged in from another location") || r.contains("другого места"))
            return new Hint("под этим ником зашли с другого устройства",
                    "Кто-то вошёл под твоим ником. Если это не ты — смени пароль на сайте.", 0xFF5A5A);
        // These broad keywords sit after the more specific checks; any reason containing "missing"
        // or "mods" that reaches this point is reported as a mod-set mismatch.
        if (r.contains("outdated") || r.contains("incompatible") || r.contains("registry")
                || r.contains("mismatch") || r.contains("missing") || r.contains("mods") || r.contains("мод"))
            return new Hint("сборка модов не совпадает с сервером",
                    "Закрой игру, открой лаунчер CALRAREL и нажми «Играть» — лаунчер проверит и докачает моды.", 0xF5C542);
        // administrative kick
        if (r.contains("ban") || r.contains("kick") || r.contains("кик") || r.contains("бан"))
            return new Hint("тебя отключил администратор",
                    "Причина указана выше. Если не согласен — напиши администрации.", 0xFF5A5A);
        // Reached when no keyword matched, including an empty reason from reasonOf.
        return new Hint("соединение прервано",
                "Попробуй зайти ещё раз. Если повторяется — открой папку отчётов кнопкой ниже и отправь последний файл администрации.", 0xFF9A5A);
    }

    /** Secret masking: tokens and long key-like strings from the log must not get into the report — it can be sent to support. */
    private static final java.util.regex.Pattern SECRET = java.util.regex.Pattern.compile(
            "(?i)(access.?token|session|password|пароль|secret|api.?key|token|authorization)[\"'=: ]+\\S+"
                    + "|[A-Za-z0-9_-]{16,}\\.[A-Za-z0-9_-]{16,}\\.[A-Za-z0-9_-]{8,}" // JWT
                    + "|\\b[A-Za-z0-9+/_-]{40,}={0,2}"); // long base64/hash
    /**
     * Every match of any alternative is replaced with the same marker: a keyword followed by
     * quote, equals, colon or space loses its following non-space run, a dot-separated three-part
     * run loses entirely, and so does any run of 40 or more base64-style characters.
     */
    static String redact(String s) { return SECRET.matcher(s).replaceAll("<скрыто>"); }

    /**
     * Shared with the render callback; cleared by reset().
     */
    static Hint hint;
    /**
     * Path of the newest report written here, or null after a failed write.
     */
    static Path lastReport;

    /**
     * Returns the written file's path, or null on any failure; every error is logged at warn level
     * instead of reaching the screen callback.
     */
    private static Path writeReport(Minecraft client, String reason) {
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("calrarel-reports");
            Files.createDirectories(dir);
            // The sortable yyyyMMdd-HHmmss stamp makes name order match time order, which the
            // cleanup below relies on.
            Path file = dir.resolve("connection-" + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
            StringBuilder sb = new StringBuilder();
            sb.append("CALRAREL — отчёт о подключении\n");
            sb.append("Время: ").append(LocalDateTime.now()).append('\n');
            sb.append("Сервер: ").append(server).append('\n');
            // The raw reason passes through redact before being written, like the log lines
            // further down.
            sb.append("Причина (как её прислал сервер/игра): ").append(redact(reason)).append('\n');
            sb.append("Объяснение: ").append(hint == null ? "-" : hint.title).append('\n');
            sb.append("Обрыв на этапе: ").append(phaseAtEnd).append('\n');
            // phase timings up to the disconnect
            if (loginAt > 0) {
                // Example: loginAt 1000, configAt 1800, playAt 5300, endAt 9000 gives 800 ms here,
                // 3500 ms on the next line and 8000 ms total.
                sb.append("Вход начат → загрузка данных: ")
                        .append(configAt > 0 ? (configAt - loginAt) + " мс" : "не дошли").append('\n');
                sb.append("Загрузка данных → в игре: ")
                        .append(playAt > 0 && configAt > 0 ? (playAt - configAt) + " мс" : "не дошли").append('\n');
                // endAt is already set because the caller ran end() before writing the report.
                sb.append("Всего от входа до обрыва: ").append(endAt - loginAt).append(" мс\n");
            }
            sb.append("Пинг во время игры (секунда: мс): ");
            if (PINGS.isEmpty()) sb.append("нет данных");
            else for (int[] p : PINGS) sb.append(p[0]).append(':').append(p[1]).append(' ');
            sb.append('\n');
            // Falls back to "?" when no mod container with that id is loaded.
            String v = FabricLoader.getInstance().getModContainer("calrarel_sync")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
            sb.append("CALRAREL Sync: ").append(v).append(" (протокол ")
                    .append(56).append(")\n");
            sb.append("Модов загружено: ").append(FabricLoader.getInstance().getAllMods().size()).append('\n');
            Runtime rt = Runtime.getRuntime();
            // Memory figures are integer-divided into mebibytes, so 3,221,225,472 bytes prints as
            // 3072.
            sb.append("Java: ").append(System.getProperty("java.version")).append(", ОС: ")
                    .append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
                    .append(", ядер: ").append(rt.availableProcessors())
                    .append(", память Java: ").append(rt.maxMemory() / 1048576).append(" МБ (занято ")
                    .append((rt.totalMemory() - rt.freeMemory()) / 1048576).append(" МБ)\n");
            sb.append("\nПоследние предупреждения и ошибки из logs/latest.log (секреты вырезаны):\n");
            for (String l : tailWarnings(client, 80)) sb.append(redact(l)).append('\n');
            Files.writeString(file, sb.toString(), java.nio.charset.StandardCharsets.UTF_8);
            // keep the last 15, delete the older ones
            File[] old = dir.toFile().listFiles((d, n) -> n.startsWith("connection-") && n.endsWith(".txt"));
            // With 17 report files the loop deletes indices 0 and 1, the two oldest by name,
            // leaving 15.
            if (old != null && old.length > 15) {
                java.util.Arrays.sort(old);
                for (int i = 0; i < old.length - 15; i++) old[i].delete();
            }
            CalrarelSync.LOG.info("CALRAREL connection report: {} ({})", file.getFileName(),
                    hint == null ? "-" : hint.title);
            return file;
        } catch (Throwable t) {
            // Only the exception's toString is logged, without a stack trace.
            CalrarelSync.LOG.warn("CALRAREL connection report: {}", t.toString());
            return null;
        }
    }

    /** Last matching log lines: WARN/ERROR, exceptions and connect/disconnect messages. */
    private static java.util.List<String> tailWarnings(Minecraft client, int maxLines) {
        // Reads the whole log file, keeps matching lines in file order, then trims to the newest
        // maxLines.
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            Path log = FabricLoader.getInstance().getGameDir().resolve("logs").resolve("latest.log");
            // A missing log file yields an empty list, so the report section has only its header.
            if (!Files.exists(log)) return out;
            java.util.List<String> all = Files.readAllLines(log, java.nio.charset.StandardCharsets.UTF_8);
            for (String s : all) {
                if (s.contains("/WARN]") || s.contains("/ERROR]") || s.contains("Disconnect")
                        || s.contains("Connecting to") || s.contains("lost connection") || s.contains("Exception")) {
                    // Each kept line is cut to 300 characters before redaction, so a secret split
                    // by the cut may not match the pattern.
                    out.add(s.length() > 300 ? s.substring(0, 300) : s);
                }
            }
            // Example: 95 matches with maxLines 80 keeps indices 15 to 94; the copy detaches the
            // result from the full list.
            if (out.size() > maxLines) out = new java.util.ArrayList<>(out.subList(out.size() - maxLines, out.size()));
        } catch (Throwable t) {
            // The failure note is appended after any lines already collected, so the report still
            // shows why the log is incomplete.
            out.add("(лог не прочитан: " + t.getClass().getSimpleName() + ")");
        }
        return out;
    }

    /**
     * Creating the folder first lets the button work even before any report exists.
     */
    static void openReports() {
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("calrarel-reports");
            Files.createDirectories(dir);
            net.minecraft.util.Util.getPlatform().openPath(dir); // opens in the system file manager
        } catch (Throwable t) {
            CalrarelSync.LOG.warn("open reports: {}", t.toString());
        }
    }

    /**
     * Greedy word wrap measured in font pixels: words are added until the next one would exceed
     * width, then a new line starts.
     */
    private static List<String> wrap(Font f, String text, int width) {
        List<String> out = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // Splitting on single spaces means consecutive spaces yield empty words, which still
            // add a space to the line.
            String cand = line.length() == 0 ? word : line + " " + word;
            // The line.length() > 0 test keeps a single word wider than width on its own line
            // unsplit instead of emitting an empty line.
            if (f.width(cand) > width && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(cand);
        }
        // Flushes the last partial line; an empty input gives one empty word, so the result is a
        // single empty string.
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
}
