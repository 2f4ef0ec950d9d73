// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (host stub, not the real class).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * A map of named typed values: String, Integer, Long, Double, Byte (booleans as 0/1) and nested
 * CompoundTags. toString() writes SNBT ({a:1,b:"x",c:2L,d:0.5d,e:1b,f:{…}}), which {@link #CODEC} reads back.
 */
public final class CompoundTag {
    /**
     * This codec stores a tag as its SNBT string; Minecraft's CompoundTag.CODEC works on NBT data
     * through dynamic ops rather than through a string.
     */
    public static final Codec<CompoundTag> CODEC = Codec.STRING.comapFlatMap(s -> {
        try {
            return DataResult.success(parse(s));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Bad SNBT " + s + ": " + e.getMessage());
        }
    }, CompoundTag::toString);

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String v) { values.put(key, v); }

    public void put(String key, CompoundTag v) { values.put(key, v); }

    public Optional<String> getString(String key) { return get(key, String.class); }

    /**
     * Only a stored Integer matches, so a byte, long or double under the key gives empty;
     * Minecraft's getInt converts any numeric tag to an int.
     */
    public Optional<Integer> getInt(String key) { return get(key, Integer.class); }

    public Optional<Long> getLong(String key) { return get(key, Long.class); }

    /**
     * Only a stored Byte counts; Minecraft's getBoolean accepts any numeric tag, where non-zero
     * means true.
     */
    public Optional<Boolean> getBoolean(String key) { return get(key, Byte.class).map(b -> b != 0); }

    private <T> Optional<T> get(String key, Class<T> type) {
        Object v = values.get(key);
        return type.isInstance(v) ? Optional.of(type.cast(v)) : Optional.empty();
    }

    public boolean contains(String key) { return values.containsKey(key); }

    public void remove(String key) { values.remove(key); }

    public boolean isEmpty() { return values.isEmpty(); }

    public Set<String> keySet() { return values.keySet(); }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, v instanceof CompoundTag t ? t.copy() : v));
        return c;
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag t && values.equals(t.values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey().matches("[A-Za-z0-9_.+-]+") ? e.getKey() : quote(e.getKey())).append(':');
            Object v = e.getValue();
            sb.append(v instanceof String s ? quote(s) : v instanceof Long ? v + "L" : v instanceof Double ? v + "d"
                    : v instanceof Byte ? v + "b" : v.toString());
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Reads the SNBT that toString() writes. */
    public static CompoundTag parse(String snbt) {
        int[] pos = {0};
        CompoundTag t = readCompound(snbt, pos);
        skip(snbt, pos);
        if (pos[0] != snbt.length()) throw new IllegalArgumentException("trailing data at " + pos[0]);
        return t;
    }

    private static CompoundTag readCompound(String s, int[] p) {
        expect(s, p, '{');
        CompoundTag t = new CompoundTag();
        skip(s, p);
        if (peek(s, p) == '}') { p[0]++; return t; }
        while (true) {
            skip(s, p);
            String key = peek(s, p) == '"' ? readQuoted(s, p) : readBare(s, p);
            expect(s, p, ':');
            t.values.put(key, readValue(s, p));
            skip(s, p);
            char c = s.charAt(p[0]++);
            if (c == '}') return t;
            if (c != ',') throw new IllegalArgumentException("expected , or } at " + (p[0] - 1));
        }
    }

    private static Object readValue(String s, int[] p) {
        skip(s, p);
        char c = peek(s, p);
        if (c == '{') return readCompound(s, p);
        if (c == '"') return readQuoted(s, p);
        String raw = readBare(s, p);
        char last = Character.toLowerCase(raw.charAt(raw.length() - 1));
        String num = raw.substring(0, raw.length() - 1);
        return switch (last) {
            case 'l' -> Long.parseLong(num);
            case 'd' -> Double.parseDouble(num);
            case 'b' -> Byte.parseByte(num);
            default -> raw.equals("true") || raw.equals("false") ? (byte) (raw.equals("true") ? 1 : 0)
                    : raw.contains(".") ? (Object) Double.parseDouble(raw) : (Object) Integer.parseInt(raw);
        };
    }

    private static String readQuoted(String s, int[] p) {
        expect(s, p, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(p[0]++);
            if (c == '"') return sb.toString();
            sb.append(c == '\\' ? s.charAt(p[0]++) : c);
        }
    }

    private static String readBare(String s, int[] p) {
        int start = p[0];
        while (p[0] < s.length() && String.valueOf(s.charAt(p[0])).matches("[A-Za-z0-9_.+-]")) p[0]++;
        if (start == p[0]) throw new IllegalArgumentException("expected a value at " + start);
        return s.substring(start, p[0]);
    }

    private static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    private static char peek(String s, int[] p) {
        if (p[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        return s.charAt(p[0]);
    }

    private static void expect(String s, int[] p, char c) {
        skip(s, p);
        if (peek(s, p) != c) throw new IllegalArgumentException("expected " + c + " at " + p[0]);
        p[0]++;
    }
}
