package bg.market.boot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader for release manifests, so the boot needs nothing beyond the JDK.
 *
 * <p>Objects are read as maps that keep their order, arrays as lists, integers as {@link Long},
 * other numbers as {@link Double}, and {@code true}, {@code false} and {@code null} as themselves.
 */
final class MiniJson {

    private final String text;
    private int at;

    private MiniJson(String text) {
        this.text = text;
    }

    /**
     * The value of a JSON text.
     *
     * @throws IllegalArgumentException when the text is malformed or has more after the value,
     *     saying what and where
     */
    static Object parse(String text) {
        MiniJson reader = new MiniJson(text);
        Object value = reader.value();
        reader.skipWhitespace();
        if (reader.at < text.length()) throw reader.error("text after the value");
        return value;
    }

    /** The value as an object, or {@code null} when it is not one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** The named member of {@code value} when {@code value} is an object and the member is one, else {@code null}. */
    static Map<String, Object> object(Object value, String name) {
        Map<String, Object> map = object(value);
        return map == null ? null : object(map.get(name));
    }

    /** The named member when it is a string, else {@code null}; a {@code null} map gives {@code null}. */
    static String string(Map<String, Object> map, String name) {
        return map != null && map.get(name) instanceof String s ? s : null;
    }

    /** The named member when it is an integer, else {@code null}; a {@code null} map gives {@code null}. */
    static Long number(Map<String, Object> map, String name) {
        return map != null && map.get(name) instanceof Long n ? n : null;
    }

    private Object value() {
        skipWhitespace();
        if (at >= text.length()) throw error("a value is missing");
        char c = text.charAt(at);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        if (text.startsWith("true", at)) return literal("true", Boolean.TRUE);
        if (text.startsWith("false", at)) return literal("false", Boolean.FALSE);
        if (text.startsWith("null", at)) return literal("null", null);
        throw error("unexpected '" + c + "'");
    }

    private Map<String, Object> object() {
        Map<String, Object> members = new LinkedHashMap<>();
        at++; // the '{'
        skipWhitespace();
        if (take('}')) return members;
        do {
            skipWhitespace();
            if (at >= text.length() || text.charAt(at) != '"') throw error("a member name is missing");
            String name = string();
            skipWhitespace();
            if (!take(':')) throw error("':' is missing");
            members.put(name, value());
            skipWhitespace();
        } while (take(','));
        if (!take('}')) throw error("',' or '}' is missing");
        return members;
    }

    private List<Object> array() {
        List<Object> items = new ArrayList<>();
        at++; // the '['
        skipWhitespace();
        if (take(']')) return items;
        do {
            items.add(value());
            skipWhitespace();
        } while (take(','));
        if (!take(']')) throw error("',' or ']' is missing");
        return items;
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        at++; // the opening quote
        while (true) {
            if (at >= text.length()) throw error("the string is not closed");
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw error("a control character in a string");
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (at >= text.length()) throw error("the string is not closed");
            char escape = text.charAt(at++);
            switch (escape) {
                case '"', '\\', '/' -> out.append(escape);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (at + 4 > text.length() || !text.substring(at, at + 4).matches("[0-9a-fA-F]{4}")) {
                        throw error("a \\u escape needs four hex digits");
                    }
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                }
                default -> {
                    at--;
                    throw error("unknown escape '\\" + escape + "'");
                }
            }
        }
    }

    private Object number() {
        int start = at;
        take('-');
        if (!take('0') && !digits()) throw error("a digit is missing");
        boolean integer = true;
        if (take('.')) {
            integer = false;
            if (!digits()) throw error("a digit is missing after '.'");
        }
        if (take('e') || take('E')) {
            integer = false;
            if (!take('+')) take('-');
            if (!digits()) throw error("a digit is missing in the exponent");
        }
        String number = text.substring(start, at);
        if (integer) {
            try {
                return Long.parseLong(number);
            } catch (NumberFormatException tooLarge) {
                // An integer beyond a long is still a number.
            }
        }
        return Double.parseDouble(number);
    }

    /** Skips digits; true when there was at least one. */
    private boolean digits() {
        int start = at;
        while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
        return at > start;
    }

    private Object literal(String word, Object value) {
        at += word.length();
        return value;
    }

    private boolean take(char c) {
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private void skipWhitespace() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("malformed JSON at offset " + at + ": " + what);
    }
}
