package ru.calrarel.sync;

import net.minecraft.network.chat.Component;

/** Помощники для префиксов команд: сравнение без учёта кадра кристалла и отключение анимации. */
public final class TeamFreeze {
    private TeamFreeze() {
    }

    /** Текст компонента, где все кадры кристалла (U+E000–U+E00F) сведены к первому. */
    public static String plain(Component c) {
        // Prefixes that differ only in the crystal frame compare equal; for example, U+E003
        // becomes U+E000. Null reads as "".
        return c == null ? "" : c.getString().replaceAll("[\\uE000-\\uE00F]", "\uE000");
    }

    /** Анимация выключена в настройках или включён режим низкой производительности. */
    public static boolean frozen() {
        // Any failure while reading the settings counts as not frozen.
        try {
            return !MenuClient.settings.titleAnim || MenuClient.lowPerformance();
        } catch (Throwable t) {
            return false;
        }
    }
}
