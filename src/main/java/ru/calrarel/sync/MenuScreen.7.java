package ru.calrarel.sync;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;

public final class MenuScreen extends Screen {

    private int cw;

    /** Вкладка настроек: переключатели идут столбиком, каждый возвращает y для следующего. Возвращает высоту содержимого. */
    private int settingsTab(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int left, int top) {
        MenuClient.Settings settings = MenuClient.settings;
        // Each toggle returns the y where the next row starts, so the rows must stay in this order
        // to stack without overlap.
        int y = toggle(extractor, mouseX, mouseY, left, top,
                "\u041a\u0440\u0430\u0441\u0438\u0432\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a \u0438\u0433\u0440\u043e\u043a\u043e\u0432 (TAB)",
                "\u041f\u0430\u043d\u0435\u043b\u044c CALRAREL \u0441 \u0433\u043e\u043b\u043e\u0432\u0430\u043c\u0438, \u0442\u0438\u0442\u0443\u043b\u0430\u043c\u0438 \u0438 \u043f\u0438\u043d\u0433\u043e\u043c.",
                settings.fancyTab, () -> {
            settings.fancyTab = !settings.fancyTab;
            // Every click saves to disk at once, so no separate save step is needed when the
            // screen closes.
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e CALRAREL",
                "\u041d\u043e\u0432\u043e\u0435 \u043c\u0435\u043d\u044e \u043f\u0440\u0438 \u0437\u0430\u043f\u0443\u0441\u043a\u0435 \u0438\u0433\u0440\u044b \u0432\u043c\u0435\u0441\u0442\u043e \u043e\u0431\u044b\u0447\u043d\u043e\u0433\u043e.",
                settings.newTitle, () -> {
            settings.newTitle = !settings.newTitle;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0411\u0430\u043b\u0430\u043d\u0441 \u041e\u0441\u043a\u043e\u043b\u043a\u043e\u0432 \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435",
                "\u0421\u043f\u0440\u0430\u0432\u0430 \u0441\u043d\u0438\u0437\u0443 \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0438\u0433\u0440\u044b.",
                settings.balanceHud, () -> {
            settings.balanceHud = !settings.balanceHud;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0417\u0432\u0443\u043a\u0438 \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441\u0430",
                "\u0422\u0438\u0445\u0438\u0435 \u0437\u0432\u0443\u043a\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439 \u043c\u0435\u043d\u044e.",
                settings.uiSounds, () -> {
            settings.uiSounds = !settings.uiSounds;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
                "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0432 \u0443\u0433\u043b\u0443 \u044d\u043a\u0440\u0430\u043d\u0430 (\u043e\u0448\u0438\u0431\u043a\u0438 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e\u0442\u0441\u044f \u0432\u0441\u0435\u0433\u0434\u0430).",
                settings.toasts, () -> {
            settings.toasts = !settings.toasts;
            MenuClient.saveSettings();
        });
        // режим слабого ПК может быть включён лаунчером, а не только этим переключателем
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u26a1 \u0423\u043f\u0440\u043e\u0449\u0451\u043d\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 (\u0441\u043b\u0430\u0431\u044b\u0439 \u041f\u041a)",
                MenuClient.lowPerformance() && !settings.lowPerf
                ? "\u0412\u043a\u043b\u044e\u0447\u0451\u043d \u043b\u0430\u0443\u043d\u0447\u0435\u0440\u043e\u043c CALRAREL (\u0440\u0435\u0436\u0438\u043c \u0441\u043b\u0430\u0431\u043e\u0433\u043e \u041f\u041a)."
                : "\u041c\u0435\u043d\u044c\u0448\u0435 \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u0439 \u0438 \u044d\u0444\u0444\u0435\u043a\u0442\u043e\u0432 \u0432 \u043c\u0435\u043d\u044e \u0438 HUD. \u0412\u0441\u0451 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043a\u0430\u043a \u0440\u0430\u043d\u044c\u0448\u0435.",
                MenuClient.lowPerformance(), () -> {
            settings.lowPerf = !settings.lowPerf;
            MenuClient.saveSettings();
        });

        // The section header is drawn at y + 2, and the next toggle starts at y + 14, which leaves
        // 14 px for the header line. The same spacing is used before each section.
        extractor.text(font,
                "\u0414\u041e\u0421\u0422\u0418\u0416\u0415\u041d\u0418\u0415 \u0411\u041b\u0418\u0417\u041a\u041e", left,
                y + 2, -5928062, false);
        y = toggle(extractor, mouseX, mouseY, left, y + 14,
                "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u00ab\u0414\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u0435 \u0431\u043b\u0438\u0437\u043a\u043e\u00bb",
                "\u041f\u0430\u043d\u0435\u043b\u044c \u0441\u043f\u0440\u0430\u0432\u0430 \u0441\u0432\u0435\u0440\u0445\u0443, \u043a\u043e\u0433\u0434\u0430 \u0434\u043e \u0434\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u044f \u043e\u0441\u0442\u0430\u043b\u043e\u0441\u044c \u043d\u0435\u043c\u043d\u043e\u0433\u043e.",
                settings.nearEnabled, () -> {
            settings.nearEnabled = !settings.nearEnabled;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0417\u0432\u0443\u043a \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
                "\u0422\u0438\u0445\u0438\u0439 \u0437\u0432\u043e\u043d \u043f\u0440\u0438 \u043f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u0438 \u043f\u0430\u043d\u0435\u043b\u0438.",
                settings.nearSound, () -> {
            settings.nearSound = !settings.nearSound;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0414\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c: " + settings.nearSeconds
                + " \u0441",
                "\u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0441\u043c\u0435\u043d\u0438\u0442\u044c: 3 / 5 / 8 / 12 \u0441\u0435\u043a\u0443\u043d\u0434.",
                true, () -> {
            // Steps 3 → 5 → 8 → 12 → 3. The checks are "less than", so an off-cycle stored value
            // joins the cycle at the next step up. For example, 7 becomes 8 and 20 becomes 3.
            settings.nearSeconds = settings.nearSeconds < 5 ? 5
                    : settings.nearSeconds < 8 ? 8 : settings.nearSeconds < 12 ? 12 : 3;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0420\u0430\u0437\u043c\u0435\u0440 \u043f\u0430\u043d\u0435\u043b\u0438: "
                + (new String[]{"\u043c\u0430\u043b\u0435\u043d\u044c\u043a\u0438\u0439",
                "\u043e\u0431\u044b\u0447\u043d\u044b\u0439", "\u043a\u0440\u0443\u043f\u043d\u044b\u0439"})[Math.max(0,
                Math.min(2, settings.nearSize))],
                "\u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0441\u043c\u0435\u043d\u0438\u0442\u044c.",
                true, () -> {
            // Cycles 0, 1, 2. The label clamps the index to 0..2, so a stored value outside that
            // range never throws. For example, 5 becomes 0 on the next click.
            settings.nearSize = (settings.nearSize + 1) % 3;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0427\u0430\u0441\u0442\u043e\u0442\u0430: " + (settings.nearGap == 0 ? "\u0441\u0440\u0430\u0437\u0443"
                : "\u043d\u0435 \u0447\u0430\u0449\u0435 \u0440\u0430\u0437\u0430 \u0432 " + (settings.nearGap >= 60
                ? settings.nearGap / 60 + " \u043c\u0438\u043d" : settings.nearGap + " \u0441")),
                "\u041f\u0430\u0443\u0437\u0430 \u043c\u0435\u0436\u0434\u0443 \u043f\u0430\u043d\u0435\u043b\u044f\u043c\u0438: \u0441\u0440\u0430\u0437\u0443 / 30 \u0441 / 2 \u043c\u0438\u043d / 5 \u043c\u0438\u043d.",
                true, () -> {
            // Only exact matches advance (0 → 30 → 120 → 300 → 0). Any other stored value resets
            // to 0. The label uses integer minutes from 60 up, so 120 shows 2 and 300 shows 5.
            settings.nearGap = settings.nearGap == 0 ? 30
                    : settings.nearGap == 30 ? 120 : settings.nearGap == 120 ? 300 : 0;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u041f\u0435\u0440\u0432\u043e\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435 \u0441 "
                + settings.nearFirst + "%",
                "\u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0441\u043c\u0435\u043d\u0438\u0442\u044c: 50 / 75 / 90 / 95 %.",
                true, () -> {
            // Steps 50 → 75 → 90 → 95 → 50. Values in between round up to the next step, and
            // anything from 95 up wraps to 50.
            settings.nearFirst = settings.nearFirst < 75 ? 75
                    : settings.nearFirst < 90 ? 90 : settings.nearFirst < 95 ? 95 : 50;
            MenuClient.saveSettings();
        });

        extractor.text(font,
                "\u042d\u0424\u0424\u0415\u041a\u0422\u042b \u0414\u041e\u0421\u0422\u0418\u0416\u0415\u041d\u0418\u0419",
                left, y + 2, -5928062, false);
        y = toggle(extractor, mouseX, mouseY, left, y + 14,
                "\u041a\u0430\u0447\u0435\u0441\u0442\u0432\u043e: "
                + (new String[]{"\u043d\u0438\u0437\u043a\u043e\u0435", "\u0441\u0440\u0435\u0434\u043d\u0435\u0435",
                "\u0432\u044b\u0441\u043e\u043a\u043e\u0435", "\u0443\u043b\u044c\u0442\u0440\u0430"})[Math.max(0,
                Math.min(3, settings.fxQuality))] + (MenuClient.lowPerformance()
                ? " (\u0441\u043b\u0430\u0431\u044b\u0439 \u041f\u041a \u2192 \u043d\u0438\u0437\u043a\u043e\u0435)"
                : ""),
                "\u041b\u0443\u0447\u0438, \u043a\u043e\u043b\u044c\u0446\u0430, \u0440\u0443\u043d\u044b \u0438 \u0438\u0441\u043a\u0440\u044b \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0439. \u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0441\u043c\u0435\u043d\u0438\u0442\u044c.",
                true, () -> {
            // Cycles 0..3. The label clamps the index, so a negative stored value still draws. For
            // example, -2 becomes -1 and shows as index 0, then the next click gives 0.
            settings.fxQuality = (settings.fxQuality + 1) % 4;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0414\u0438\u0441\u0442\u0430\u043d\u0446\u0438\u044f \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0439: "
                + settings.fxDistance + " \u0431\u043b\u043e\u043a\u043e\u0432",
                "\u041a\u0430\u043a \u0434\u0430\u043b\u0435\u043a\u043e \u0432\u0438\u0434\u043d\u044b \u0447\u0443\u0436\u0438\u0435 \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0438: 32 / 64 / 96 / 128.",
                true, () -> {
            // Steps 32 → 64 → 96 → 128 → 32. Anything below 64 goes to 64, and anything from 128
            // up wraps to 32.
            settings.fxDistance = settings.fxDistance < 64 ? 64
                    : settings.fxDistance < 96 ? 96 : settings.fxDistance < 128 ? 128 : 32;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0413\u0440\u043e\u043c\u043a\u043e\u0441\u0442\u044c \u0437\u0432\u0443\u043a\u043e\u0432: "
                + settings.fxVolume + "%",
                "\u0417\u0432\u0443\u043a\u0438 \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0439: 0 / 25 / 50 / 75 / 100 %.",
                settings.fxVolume > 0, () -> {
            // Adds 25 until the value reaches at least 100, then wraps to 0. An off-step value
            // stays off-step until it wraps, for example 10 → 35 → 60 → 85 → 110 → 0. The toggle
            // shows as on whenever the volume is above 0.
            settings.fxVolume = settings.fxVolume >= 100 ? 0 : settings.fxVolume + 25;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0422\u0440\u044f\u0441\u043a\u0430 \u043a\u0430\u043c\u0435\u0440\u044b",
                "\u041b\u0451\u0433\u043a\u0430\u044f \u0432\u0438\u0431\u0440\u0430\u0446\u0438\u044f \u043d\u0430 \u044d\u043f\u0438\u0447\u0435\u0441\u043a\u0438\u0445 \u0438 \u0432\u044b\u0448\u0435.",
                settings.fxShake, () -> {
            settings.fxShake = !settings.fxShake;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u042d\u043a\u0440\u0430\u043d\u043d\u044b\u0435 \u044d\u0444\u0444\u0435\u043a\u0442\u044b",
                "\u0417\u0430\u0442\u0435\u043c\u043d\u0435\u043d\u0438\u0435, \u0440\u0443\u043d\u044b \u0438 \u0432\u0441\u043f\u044b\u0448\u043a\u0438 \u043d\u0430 \u0442\u0432\u043e\u0451\u043c \u044d\u043a\u0440\u0430\u043d\u0435.",
                settings.fxScreen, () -> {
            settings.fxScreen = !settings.fxScreen;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u041f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u0442\u044c \u0441\u0432\u043e\u044e \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u044e",
                "\u0421\u0440\u0430\u0437\u0443 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c \u043c\u0430\u043b\u0435\u043d\u044c\u043a\u0438\u0439 \u0431\u0430\u043d\u043d\u0435\u0440 (Backspace \u2014 \u043f\u0440\u043e\u043f\u0443\u0441\u043a \u0432\u0440\u0443\u0447\u043d\u0443\u044e).",
                settings.fxSkipSelf, () -> {
            settings.fxSkipSelf = !settings.fxSkipSelf;
            MenuClient.saveSettings();
        });

        extractor.text(font, "\u0418\u041d\u0422\u0415\u0420\u0424\u0415\u0419\u0421", left, y + 2, -5928062, false);
        y = toggle(extractor, mouseX, mouseY, left, y + 14,
                "\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u0438 \u0442\u0438\u0442\u0443\u043b\u043e\u0432",
                "\u0412\u044b\u043a\u043b\u044e\u0447\u0438 \u043d\u0430 \u0441\u043b\u0430\u0431\u043e\u043c \u041f\u041a: \u0442\u0438\u0442\u0443\u043b\u044b \u0432 TAB \u0438 \u043c\u0435\u043d\u044e \u0441\u0442\u0430\u043d\u0443\u0442 \u0441\u0442\u0430\u0442\u0438\u0447\u043d\u044b\u043c\u0438.",
                settings.titleAnim, () -> {
            settings.titleAnim = !settings.titleAnim;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u041f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0430 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u0432 \u043c\u0435\u043d\u044e",
                "\u041d\u0430\u0434\u043f\u0438\u0441\u044c \u00abR \u2014 \u043c\u0435\u043d\u044e\u00bb \u0432\u043d\u0438\u0437\u0443 \u043f\u0430\u043d\u0435\u043b\u0438.",
                settings.menuHint, () -> {
            settings.menuHint = !settings.menuHint;
            MenuClient.saveSettings();
        }) + 4;

        // две кнопки в ряд, каждая на половину ширины содержимого
        button(extractor, mouseX, mouseY, left, y, (cw - 6) / 2, 18,
                "\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \u043c\u0435\u043d\u044e",
                false, false, () -> {
            // If the key binds screen cannot be opened, a toast with the path to the setting is
            // shown instead of failing. Passing this as the parent returns the player here
            // afterwards.
            try {
                minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options));
            } catch (Throwable e) {
                MenuClient.toast("info",
                        "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u2192 \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u2192 \u00ab\u041c\u0435\u043d\u044e CALRAREL\u00bb");
            }
        });
        button(extractor, mouseX, mouseY, left + (cw - 6) / 2 + 6, y, (cw - 6) / 2, 18, "\u0421\u0430\u0439\u0442 CALRAREL", false,
                false, () -> ConfirmLinkScreen.confirmLinkNow(this, "https://mod-site.example"));
        // The footer sits 26 px below the button top, which is the 18 px button height plus an 8
        // px gap.
        int footer = y + 26;
        extractor.text(font,
                "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0445\u0440\u0430\u043d\u044f\u0442\u0441\u044f \u0443 \u0442\u0435\u0431\u044f: config/calrarel-client.json",
                left, footer, -5928062, false);
        // The height is measured from top, not an absolute y. The extra 12 covers the one footer
        // text line.
        return footer + 12 - top;
    }
}
