/*
 * Immutable description of a title, plus the code that turns it into colored chat components. of()
 * reads a look from JSON and checks each field against FRAMES, SYMBOLS and FX; it uses
 * title_-prefixed keys when animations is true, while toJson() writes the unprefixed form.
 * prefix() combines the donor crystal glyph, drawn in the icons font, with title(). title() colors
 * each code point from base()'s gradient and then applies the time-based effect. mix(), hsv(),
 * parse() and hex() are the shared color helpers.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Оформление плашки: название в рамке с градиентом и анимацией, перед ним — кристалл донатера.
 */
public record TitleLook(String name, int color, int color2, String frame, String icon, String fx, int bright) {
    /**
     * Default look: its name is empty, so empty() is true, animated() is false, and prefix() adds
     * no title.
     */
    public static final TitleLook NONE = new TitleLook("", 0x8FFBEE, -1, "angle", "", "none", 0);

    /**
     * Filled in the static block in the same order as FRAME_NAMES; FX_NAMES likewise lines up
     * index by index with FX.
     */
    public static final Map<String, String[]> FRAMES = new LinkedHashMap<>();
    public static final List<String> FRAME_NAMES = List.of(
            "Уголки ⟨⟩", "Скобки [ ]", "Ёлочки « »", "Звёзды ✦", "Ромбы ◆", "Без рамки");

    public static final List<String> FX = List.of("none", "shine", "pulse", "wave", "flow", "rainbow");
    public static final List<String> FX_NAMES = List.of(
            "Без анимации", "Блеск", "Пульс", "Волна", "Перелив", "Радуга");

    public static final List<String> SYMBOLS = List.of(
            "✦", "✧", "◆", "◇", "⚜", "★", "☆", "❖", "✶", "❄", "☽", "⚔", "♛", "♦", "✺", "❂", "☀", "⚡", "♪", "✿");

    /**
     * Index 0 of RARITY is an empty label, but RARITY_COLOR still has a color at every index.
     */
    public static final String[] RARITY = {"", "Обычный", "Редкий", "Эпический", "Мифический", "Легендарный", "Вечный"};
    public static final int[] RARITY_COLOR = {0x9AA2AC, 0x9AA2AC, 0x62AAF3, 0xB08AFF, 0xF28FC1, 0xE8BB69, 0x6FFFE9};
    // кристалл рисуется своим шрифтом calrarel_sync:icons
    static final Style CRYSTAL_FONT = Style.EMPTY
            .withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath("calrarel_sync", "icons")));

    static {
        FRAMES.put("angle", new String[]{"⟨", "⟩"});
        FRAMES.put("square", new String[]{"[", "]"});
        FRAMES.put("guillemet", new String[]{"«", "»"});
        FRAMES.put("star", new String[]{"✦ ", " ✦"});
        FRAMES.put("diamond", new String[]{"◆ ", " ◆"});
        FRAMES.put("none", new String[]{"", ""});
    }

    public boolean empty() {
        return name == null || name.isEmpty();
    }

    public boolean animated() {
        return !empty() && !"none".equals(fx);
    }

    public static TitleLook of(JsonObject object, boolean animations) {
        if (object == null) {
            return NONE;
        }
        // With animations, the name comes from title and every other key gets the title_ prefix;
        // otherwise the plain name, color and other keys are read, as written by toJson().
        String pre = animations ? "title_" : "";
        String name = str(object, animations ? "title" : "name");
        // Each field falls back instead of failing: an unknown frame becomes angle, an icon not in
        // SYMBOLS becomes none, an unknown fx becomes shine or none, a missing color2 becomes −1
        // (one color), and bright is clamped to −1..1.
        return new TitleLook(clean(name, true, 32), parse(str(object, pre + "color"), 0x8FFBEE),
                str(object, pre + "color2").isEmpty() ? -1 : parse(str(object, pre + "color2"), -1),
                FRAMES.containsKey(str(object, pre + "frame")) ? str(object, pre + "frame") : "angle",
                SYMBOLS.contains(str(object, pre + "icon")) ? str(object, pre + "icon") : "",
                FX.contains(str(object, pre + "fx")) ? str(object, pre + "fx") : (animations ? "shine" : "none"),
                Math.max(-1, Math.min(1, num(object, pre + "bright"))));
    }

    /** Ключи без префикса title_ — читаются обратно через of(object, false). */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("name", name);
        object.addProperty("color", hex(color));
        // −1 is written as an empty string, so of() reads it back as no second color.
        object.addProperty("color2", color2 < 0 ? "" : hex(color2));
        object.addProperty("frame", frame);
        object.addProperty("icon", icon);
        object.addProperty("fx", fx);
        object.addProperty("bright", bright);
        return object;
    }

    public TitleLook withName(String v) { return new TitleLook(v, color, color2, frame, icon, fx, bright); }
    public TitleLook withColor(int v) { return new TitleLook(name, v, color2, frame, icon, fx, bright); }
    public TitleLook withColor2(int v) { return new TitleLook(name, color, v, frame, icon, fx, bright); }
    public TitleLook withFrame(String v) { return new TitleLook(name, color, color2, v, icon, fx, bright); }
    public TitleLook withIcon(String v) { return new TitleLook(name, color, color2, frame, v, fx, bright); }
    public TitleLook withFx(String v) { return new TitleLook(name, color, color2, frame, icon, v, bright); }
    public TitleLook withBright(int v) { return new TitleLook(name, color, color2, frame, icon, fx, v); }

    /** Оставляет буквы, цифры, пробел и знаки " -'.!?&+" (и символы из SYMBOLS при keepSymbols);
     * управляющие, форматирующие, приватные и суррогатные коды и § выбрасывает, обрезает до max кодовых точек. */
    public static String clean(String value, boolean keepSymbols, int max) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Works on code points, so characters outside the BMP are kept or dropped whole.
        value.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            boolean ok = Character.isLetterOrDigit(cp) || " -'.!?&+".indexOf(cp) >= 0
                    || keepSymbols && SYMBOLS.contains(ch);
            int type = Character.getType(cp);
            // These character types override the allow-list above, and so does the section sign.
            if (type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.PRIVATE_USE || type == Character.SURROGATE
                    || cp == 0x00A7) {
                ok = false;
            }
            if (ok) {
                out.append(ch);
            }
        });
        // Example: clean("a  §b ", false, 32) drops §, collapses the double space and trims,
        // giving "a b"; with max 1 the result would be "a".
        String result = out.toString().replaceAll("\\s{2,}", " ").trim();
        return result.codePointCount(0, result.length()) > max
                ? result.substring(0, result.offsetByCodePoints(0, max)) : result;
    }

    /** Кадр кристалла: цикл из 16 шагов по 3 тика, первые 4 шага — кадры 0–3, остальное время — кадр 0. */
    public static int crystalFrame(long tick, boolean donor) {
        if (!donor) {
            return 0;
        }
        // Example: ticks 0–11 give frames 0, 1, 2, 3; ticks 12–47 give 0; tick 51 is step 17 mod
        // 16 = 1 again.
        long pos = (tick / 3) % 16;
        return pos < 4 ? (int) pos : 0;
    }

    public static Component crystal(long tick, boolean donor) {
        // The glyph is 0xE000 plus the frame, drawn white in the icons font; TeamFreeze.plain()
        // maps these frames back to one character.
        return Component.literal(String.valueOf((char) (0xE000 + crystalFrame(tick, donor))))
                .withStyle(CRYSTAL_FONT.withColor(0xFFFFFF));
    }

    public static Component crystalStatic() {
        return crystal(0, false);
    }

    /** Кристалл донатера и плашка, каждый с пробелом после. */
    public Component prefix(boolean donor, long tick, boolean defaultFirstFrame) {
        MutableComponent out = Component.empty();
        if (donor) {
            // defaultFirstFrame is passed as crystal's donor flag, so when it is false the crystal
            // stays on frame 0.
            out.append(crystal(tick, defaultFirstFrame)).append(Component.literal(" "));
        }
        if (!empty()) {
            out.append(title(tick, defaultFirstFrame)).append(Component.literal(" "));
        }
        return out;
    }

    public MutableComponent title(long tick, boolean defaultFirstFrame) {
        MutableComponent out = Component.empty();
        if (empty()) {
            return out;
        }
        String[] frameParts = FRAMES.getOrDefault(frame, FRAMES.get("angle"));
        String text = (icon.isEmpty() ? "" : icon + " ") + name;
        int[] cp = text.codePoints().toArray();
        int total = cp.length;
        double time = tick / 20.0;
        // When defaultFirstFrame is false, every effect, flow included, is turned off and the
        // title renders static.
        String effect = defaultFirstFrame ? fx : "none";
        int baseFirst = base(0, total, time, effect);
        int baseLast = base(total - 1, total, time, effect);
        if (!frameParts[0].isEmpty()) {
            // The opening bracket takes the first letter's base color darkened 42% toward black;
            // the closing bracket uses the last letter's.
            out.append(Component.literal(frameParts[0]).withStyle(Style.EMPTY.withColor(mix(baseFirst, 0, 0.42f))));
        }
        for (int i = 0; i < total; i++) {
            int c = base(i, total, time, effect);
            switch (effect) {
                case "shine" -> {
                    // A highlight sweeps at 9 letters per second over total + 14 positions,
                    // starting 4 before the text. Example: with total 6 at tick 20, 9 % 20 − 4 =
                    // 5, so letter 5 gets 85% white, letter 4 gets 50% and letter 3 gets 15%.
                    double lightP = time * 9.0 % (total + 14) - 4.0;
                    c = mix(c, 0xFFFFFF, (float) Math.max(0.0, 0.85 - Math.abs(i - lightP) * 0.35));
                }
                case "pulse" -> {
                    double pulse = 0.5 + 0.5 * Math.sin(time * 3.0 - i * 0.35);
                    // Blends between a 25%-darker and a 45%-lighter version of the base color,
                    // with each letter lagging the previous one by 0.35 rad.
                    c = mix(mix(c, 0, 0.25f), mix(c, 0xFFFFFF, 0.45f), (float) pulse);
                }
                case "wave" -> {
                    double wave = 0.5 + 0.5 * Math.sin(time * 5.0 - i * 0.7);
                    c = mix(c, 0xFFFFFF, (float) (wave * 0.38));
                }
                // The hue completes a cycle every 4 seconds and shifts 0.06 per letter; the result
                // is 65% rainbow color and 35% base color.
                case "rainbow" -> c = mix(hsv((float) ((time * 0.25 + i * 0.06) % 1.0), 0.55f, 1.0f), c, 0.35f);
                default -> {
                    // "flow" уже посчитан в base(), "none" — статика
                }
            }
            out.append(Component.literal(new String(Character.toChars(cp[i]))).withStyle(Style.EMPTY.withColor(c)));
        }
        if (!frameParts[1].isEmpty()) {
            out.append(Component.literal(frameParts[1]).withStyle(Style.EMPTY.withColor(mix(baseLast, 0, 0.42f))));
        }
        return out;
    }

    /** Базовая раскраска: градиент color→color2; у "flow" градиент бегает туда-обратно со временем. */
    private int base(int i, int total, double time, String effect) {
        int a = color;
        // Without color2 the gradient is flat, except for flow, which runs toward color lightened
        // by 55%.
        int b = color2 >= 0 ? color2 : "flow".equals(effect) ? mix(color, 0xFFFFFF, 0.55f) : color;
        // t spans 0..1 across the letters; a one-letter text stays at 0.
        double t = total <= 1 ? 0.0 : (double) i / (total - 1);
        if ("flow".equals(effect)) {
            // The phase runs over 0..2 and is folded into a triangle wave; e.g. t 0.5 at time 2
            // gives 0.4 + 0.7 = 1.1, which folds to 0.9.
            double phase = (t * 0.8 + time * 0.35) % 2.0;
            t = phase > 1.0 ? 2.0 - phase : phase;
        }
        int out = mix(a, b, (float) t);
        // bright −1 darkens by 28% and +1 lightens by 22%; 0 leaves the gradient unchanged.
        if (bright < 0) {
            out = mix(out, 0, 0.28f);
        } else if (bright > 0) {
            out = mix(out, 0xFFFFFF, 0.22f);
        }
        return out;
    }

    static String str(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull()
                ? "" : object.get(key).getAsString();
    }

    /**
     * Any failure to read an int, including a non-numeric value, gives 0.
     */
    static int num(JsonObject object, String key) {
        try {
            return object == null || !object.has(key) || object.get(key).isJsonNull()
                    ? 0 : object.get(key).getAsInt();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static int parse(String raw, int def) {
        try {
            // Every # is removed and exactly six characters are required; e.g. "#8FFBEE" gives
            // 0x8FFBEE, while "FFF" or "GGGGGG" gives def.
            String hex = raw == null ? "" : raw.trim().replace("#", "");
            return hex.length() != 6 ? def : Integer.parseInt(hex, 16);
        } catch (Exception ignored) {
            return def;
        }
    }

    public static String hex(int rgb) {
        // Masks to 24 bits, so −1 would print as #FFFFFF; toJson() handles −1 before calling this.
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    public static int mix(int a, int b, float t) {
        // t is clamped to 0..1, and each channel is interpolated and truncated; e.g. mix(0xFF0000,
        // 0, 0.5) gives red 127, that is 0x7F0000. Bits above the low 24 are ignored.
        float f = Math.max(0f, Math.min(1f, t));
        int r = (int) (((a >> 16) & 255) * (1 - f) + ((b >> 16) & 255) * f);
        int g = (int) (((a >> 8) & 255) * (1 - f) + ((b >> 8) & 255) * f);
        int bb = (int) ((a & 255) * (1 - f) + (b & 255) * f);
        return r << 16 | g << 8 | bb;
    }

    static int hsv(float h, float s, float v) {
        // The sector i = floor(h·6) decides which channel takes v, p, q or t. Example: h 0, s
        // 0.55, v 1 gives r 1 and g and b 0.45, returning 0xFF7272.
        int i = (int) (h * 6);
        float f = h * 6 - i;
        float p = v * (1 - s);
        float q = v * (1 - f * s);
        float t = v * (1 - (1 - f) * s);
        float r;
        float g;
        float b;
        switch (i % 6) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return ((int) (r * 255)) << 16 | ((int) (g * 255)) << 8 | (int) (b * 255);
    }
}
