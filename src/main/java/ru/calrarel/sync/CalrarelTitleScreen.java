/*
 * Custom main menu with four large buttons, a row of five square buttons, a logo and footer text,
 * all fading in on staggered delays counted from when the screen object is built. init computes
 * the layout fields that both extractRenderState and hitAt read, so drawing and hit-testing use
 * the same rectangles. A left press stores the hit id in pressed, and release runs the action only
 * if the same button is still under the cursor. enabled and consumeVanilla are static hooks for
 * outside code deciding whether this screen or the vanilla one is shown.
 */
package ru.calrarel.sync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Стильный кастомный главный экран: кнопки ведут в те же экраны, что и в vanilla. */
public final class CalrarelTitleScreen extends Screen {
    /**
     * The system property calrarel.server overrides the address; the same string is parsed for the
     * connection and stored in the ServerData.
     */
    static final String SERVER = System.getProperty("calrarel.server", "203.0.113.10:25876");
    static final String SITE = "https://site.example";
    static final String DISCORD = "https://discord.example/invite";

    /** Включён ли кастомный главный экран (без настроек или при ошибке — включён). */
    public static boolean enabled() {
        try {
            // Missing settings count as enabled, and any Throwable while reading them also returns
            // true, so the custom screen is the default.
            return MenuClient.settings == null || MenuClient.settings.newTitle;
        } catch (Throwable t) {
            return true;
        }
    }

    /** Разовый флаг: один раз показать vanilla TitleScreen; сбрасывается при чтении. */
    public static boolean consumeVanilla() {
        // Read-and-clear: after one true result, later calls return false until run(200) sets the
        // flag again.
        boolean v = showVanillaOnce;
        showVanillaOnce = false;
        return v;
    }

    static boolean showVanillaOnce;

    private static Identifier tex(String n) {
        return Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/title/" + n + ".png");
    }

    private static final Identifier BG = tex("bg");
    private static final Identifier LOGO = tex("logo");
    private static final Identifier BTN = tex("btn");
    private static final Identifier BTN_H = tex("btn_hover");
    private static final Identifier BTN_P = tex("btn_press");
    private static final Identifier SQ = tex("sq");
    private static final Identifier SQ_H = tex("sq_hover");
    private static final Identifier SQ_P = tex("sq_press");

    // id>=100 мелкие квадраты, >=200 служебные; label, icon (null — без иконки)
    private static final String[][] BIG = {
            {"\u0418\u0433\u0440\u0430\u0442\u044c", "i_play"},            // Играть (акцент)
            {"\u041e\u0434\u0438\u043d\u043e\u0447\u043d\u0430\u044f \u0438\u0433\u0440\u0430", null},
            {"\u0421\u0435\u0442\u0435\u0432\u0430\u044f \u0438\u0433\u0440\u0430", null},
            {"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "i_settings"},
    };
    /**
     * BIG index i is action id i and SMALL index i is id 100 + i in run, so reordering either
     * array means reordering the matching switch cases.
     */
    private static final String[][] SMALL = {
            {"\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u043d\u0430 \u0441\u0430\u0439\u0442\u0435", "i_profile"},
            {"\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u043a\u0438\u043d", "i_skins"},
            {"Discord CALRAREL", "i_discord"},
            {"\u0421\u0430\u0439\u0442 CALRAREL", "i_site"},
            {"\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b", "i_exit"},
    };

    /**
     * All fade delays count from this moment, so each new instance replays the intro animation.
     */
    private final long opened = System.currentTimeMillis();
    /**
     * -1 means no press; 0..3 are large buttons and 100..104 are squares.
     */
    private int pressed = -1;
    private int bx, by, bw, bh, gap;
    private int sx, sy, ss, sgap;

    public CalrarelTitleScreen() {
        super(Component.literal("CALRAREL"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    protected void init() {
        // Keeps the 512:120 button texture ratio. Example at 854x480: bw = 230, bh = max(26,
        // min(53, 50)) = 50, then bw = min(230, 213) = 213, gap = 5, ss = 34, sgap = 8.
        bw = Math.min(230, width - 40);
        bh = Math.max(26, Math.min(bw * 120 / 512, (int) (height * 0.105f)));
        bw = Math.min(bw, bh * 512 / 120);
        gap = Math.max(2, bh / 10);
        ss = Math.max(22, Math.min(34, bh * 7 / 10));
        sgap = ss / 4;
        int logoH = logoH();
        // Continuing the example: logoH = 113, total = 113 + 10 + 200 + 15 + 12 + 34 = 384, top =
        // 42, by = 165, srow = 202, sx = 326, sy = 392.
        int total = logoH + 10 + BIG.length * bh + (BIG.length - 1) * gap + 12 + ss;
        int top = Math.max(6, (height - total) / 2 - 6);
        bx = (width - bw) / 2;
        by = top + logoH + 10;
        int srow = SMALL.length * ss + (SMALL.length - 1) * sgap;
        sx = (width - srow) / 2;
        sy = by + BIG.length * bh + (BIG.length - 1) * gap + 12;
    }

    private int logoW() {
        // Logo width is capped by screen width minus 30, by 330, and by 30% of the height
        // converted through the 1024:351 image ratio; logoH derives from it by that same ratio.
        return Math.min(Math.min(width - 30, 330), (int) (height * 0.30f * 1024f / 351f));
    }

    private int logoH() {
        return logoW() * 351 / 1024;
    }

    /** Плавное появление за 450 мс после задержки delayMs (smoothstep). */
    private float fade(long delayMs) {
        // Smoothstep easing: 225 ms after the delay t = 0.5, giving 0.5 * 0.5 * (3 - 1) = 0.5.
        float t = (float) (System.currentTimeMillis() - opened - delayMs) / 450f;
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return t * t * (3f - 2f * t);
    }

    private static int alpha(float a) {
        // Packs opacity into the top byte over white RGB, used as the blit tint; a = 0.5 gives
        // 127, so 0x7FFFFFFF.
        return ((int) (a * 255) & 0xFF) << 24 | 0xFFFFFF;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // фон на весь экран с запасом 6%, по центру
        float cover = Math.max(width / 1600f, height / 900f) * 1.06f;
        int dw = (int) (1600 * cover), dh = (int) (900 * cover);
        int x = (int) ((width - dw) / 2f);
        int y = (int) ((height - dh) / 2f);
        g.blit(RenderPipelines.GUI_TEXTURED, BG, x, y, 0f, 0f, dw, dh, 1600, 900, 1600, 900);
        // The bottom third darkens toward mostly opaque, and the top sixth starts dark and fades
        // out.
        int horizon = height * 2 / 3;
        g.fillGradient(0, horizon, width, height, 0x00000000, 0xB0040A0E);
        g.fillGradient(0, 0, width, height / 6, 0x80040A0E, 0x00000000);
        RequiemMenuAtmosphere.draw(g, width, height); // искры Реквиема
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        int lw = logoW(), lh = logoH();
        double bob = (System.currentTimeMillis() - opened) / 900.0;
        int lx = (width - lw) / 2;
        // Logo bottom sits 10 px above the first button, matching the 10 px gap reserved in init.
        int ly = by - 10 - lh + (int) (0 * 2f);
        g.blit(RenderPipelines.GUI_TEXTURED, LOGO, lx, ly, 0f, 0f, lw, lh, 1024, 351, 1024, 351, alpha(fade(0)));

        for (int i = 0; i < BIG.length; i++) {
            // Button i starts fading at 120 + 70i ms and slides up from 8 px below its resting row
            // as it appears.
            float a = fade(120 + i * 70L);
            int ry = by + i * (bh + gap) + (int) ((1f - a) * 8f);
            boolean hover = over(mx, my, bx, ry, bw, bh);
            // The pressed texture shows only while the pressed button is still hovered; dragging
            // off falls back to the hover or normal texture.
            Identifier tx = pressed == i && hover ? BTN_P : hover ? BTN_H : BTN;
            g.blit(RenderPipelines.GUI_TEXTURED, tx, bx, ry, 0f, 0f, bw, bh, 512, 120, 512, 120, alpha(a));
            // подпись
            String label = BIG[i][0];
            // With bh = 50: floor(50 / 28 * 2) = 3, so ts = 1.5; the scale never drops below 1.
            float ts = Math.max(1f, (float) Math.floor(bh / 28f * 2) / 2f); // кратно 0.5 → меньше «каши»
            int tw = (int) (font.width(label) * ts);
            // Icon size is capped by both the scaled 16 px and bh - 14; with bh = 50 and ts = 1.5
            // that is 24.
            int ih = BIG[i][1] != null ? (int) Math.min(16 * ts, bh - 14) : 0;
            // Centres icon, 5 px gap and label together as one group.
            int gx = bx + (bw - tw - (ih > 0 ? ih + 5 : 0)) / 2;
            int tyc = ry + (int) ((bh - 8f * ts) / 2f) + (pressed == i && hover ? 1 : 0);
            if (ih > 0) {
                g.blit(RenderPipelines.GUI_TEXTURED, tex(BIG[i][1]), gx, ry + (bh - ih) / 2, 0f, 0f, ih, ih,
                        128, 128, 128, 128, alpha(a));
                gx += ih + 5;
            }
            if (a > 0.05f) {
                g.pose().pushMatrix();
                g.pose().translate((float) gx, (float) tyc);
                g.pose().scale(ts, ts);
                // Hovered, first-button accent and normal colours each get the fade opacity in the
                // top byte.
                g.text(font, label, 0, 0, (hover ? 0xE6FFFB : (i == 0 ? 0xF2D58A : 0xD7ECEA)) | ((int) (a * 255) << 24), true);
                g.pose().popMatrix();
            }
        }

        String tip = null;
        for (int i = 0; i < SMALL.length; i++) {
            // Squares start at 420 ms, 50 ms apart; each icon is 60% of the square, centred (ss =
            // 34 gives 20 px, inset 7).
            float a = fade(420 + i * 50L);
            int rx = sx + i * (ss + sgap);
            boolean hover = over(mx, my, rx, sy, ss, ss);
            Identifier tx = pressed == 100 + i && hover ? SQ_P : hover ? SQ_H : SQ;
            g.blit(RenderPipelines.GUI_TEXTURED, tx, rx, sy, 0f, 0f, ss, ss, 128, 128, 128, 128, alpha(a));
            int is = ss * 6 / 10;
            g.blit(RenderPipelines.GUI_TEXTURED, tex(SMALL[i][1]), rx + (ss - is) / 2, sy + (ss - is) / 2, 0f, 0f,
                    is, is, 128, 128, 128, 128, alpha(a));
            // Only one square can be hovered, and its label is drawn centred 5 px below the row.
            if (hover) tip = SMALL[i][0];
        }
        if (tip != null) {
            g.centeredText(font, tip, width / 2, sy + ss + 5, 0xFF9FF3EA);
        }

        // Footer fades in last, at 600 ms, with its opacity capped at 170.
        float ta = fade(600);
        if (ta > 0.05f) {
            int col = ((int) (ta * 170) << 24) | 0x9AB8B5;
            g.text(font, "CALRAREL · Minecraft 26.2", 4, height - 10, col, true);
            String site = "site.example";
            g.text(font, site, width - font.width(site) - 4, height - 10, col, true);
            String ds = "";
            int dsw = font.width(ds);
            boolean dho = over(mx, my, width - dsw - 4, 4, dsw, 10);
            g.text(font, ds, width - dsw - 4, 4, dho ? 0xFFE6FFFB : ((int) (ta * 120) << 24) | 0x9AB8B5, true);
        }
    }

    private static boolean over(int mx, int my, int x, int y, int w, int h) {
        // Half-open bounds exclude the right and bottom edges, so touching rectangles never both
        // match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Uses resting positions without the slide-in offset, so clicks during the fade hit where the
     * buttons will settle.
     */
    private int hitAt(double mx, double my) {
        for (int i = 0; i < BIG.length; i++)
            if (over((int) mx, (int) my, bx, by + i * (bh + gap), bw, bh))
                return i;
        for (int i = 0; i < SMALL.length; i++)
            if (over((int) mx, (int) my, sx + i * (ss + sgap), sy, ss, ss))
                return 100 + i;
        int dsw = font.width("");
        if (over((int) mx, (int) my, width - dsw - 4, 4, dsw, 10))
            return -1; // зона в правом верхнем углу пока без действия
        return -1;
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent e, boolean dbl) {
        // Only the left button is handled here; others go to the superclass.
        if (e.button() != 0) return super.mouseClicked(e, dbl);
        pressed = hitAt(e.x(), e.y());
        return pressed >= 0 || super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent e) {
        // pressed is cleared before any check, so an aborted press never carries over to a later
        // release.
        int id = pressed;
        pressed = -1;
        // The action needs a left release, an earlier press on a button, and that same id under
        // the cursor now.
        if (e.button() != 0 || id < 0 || hitAt(e.x(), e.y()) != id)
            return super.mouseReleased(e);
        click();
        run(id);
        return true;
    }

    private void click() {
        // Sound failures are swallowed so the button action still runs.
        try {
            minecraft.getSoundManager().play(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance
                            .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Screens opened here get this screen as parent, so backing out returns to the custom menu; id
     * 104 stops the client.
     */
    private void run(int id) {
        Minecraft mc = minecraft;
        switch (id) {
            case 0 -> net.minecraft.client.gui.screens.ConnectScreen.startConnecting(this, mc,
                    net.minecraft.client.multiplayer.resolver.ServerAddress.parseString(SERVER),
                    new net.minecraft.client.multiplayer.ServerData("CALRAREL", SERVER,
                            net.minecraft.client.multiplayer.ServerData.Type.OTHER), false, null);
            case 1 -> mc.gui.setScreen(new net.minecraft.client.gui.screens.worldselection.SelectWorldScreen(this));
            case 2 -> mc.gui.setScreen(
                    new net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen(this));
            case 3 -> mc.gui.setScreen(
                    new net.minecraft.client.gui.screens.options.OptionsScreen(this, mc.options, false));
            case 100 -> open(SITE + "/profile.php");
            case 101 -> open(SITE + "/profile.php#skin");
            case 102 -> open(DISCORD);
            case 103 -> open(SITE + "/");
            case 104 -> mc.stop();
            case 200 -> {               // служебный: один раз показать vanilla-титул
                // Flag is set before opening TitleScreen, so the next consumeVanilla call returns
                // true once.
                showVanillaOnce = true;
                mc.gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
            }
            default -> {
            }
        }
    }

    private static void open(String url) {
        try {
            // Failures to open the URI are swallowed and the menu stays open.
            net.minecraft.util.Util.getPlatform().openUri(url);
        } catch (Throwable ignored) {
        }
    }
}
