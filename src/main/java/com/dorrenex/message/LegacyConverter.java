/*
 * Rewrites legacy ampersand codes as MiniMessage tags in one left-to-right pass and copies every
 * other character unchanged. For each & that has a character after it, convert first tries the
 * &#rrggbb form, checked by isHex, and then a one-letter code looked up by tag. A match appends
 * one tag and skips the characters it used; a miss copies the & itself.
 */
package com.dorrenex.message;

/**
 * Turns legacy {@code &} codes into MiniMessage tags: {@code &0}-{@code &f} colours,
 * {@code &k}-{@code &o} formats, {@code &r} reset and {@code &#rrggbb} hex colours. Codes match
 * case-insensitively; an {@code &} before anything else is kept as typed.
 */
public final class LegacyConverter {

    private LegacyConverter() {}

    public static String convert(String input) {
        // With no & in the input nothing can change, so the input itself is returned without
        // building a copy.
        if (input.indexOf('&') < 0) return input;
        StringBuilder out = new StringBuilder(input.length() + 16);
        int len = input.length();
        for (int i = 0; i < len; i++) {
            char c = input.charAt(i);
            // A trailing & fails this bound and is copied as typed.
            if (c == '&' && i + 1 < len) {
                // &#rrggbb -> <#rrggbb>
                if (input.charAt(i + 1) == '#' && i + 8 <= len && isHex(input, i + 2, i + 8)) {
                    // The bound i + 8 <= len guarantees all six digits exist. The # and the digits
                    // are copied with their case, so &#FF8800 becomes <#FF8800>.
                    out.append('<').append(input, i + 1, i + 8).append('>');
                    // Seven here plus the loop's own step skips all eight characters of the code.
                    i += 7;
                    continue;
                }
                String tag = tag(Character.toLowerCase(input.charAt(i + 1)));
                if (tag != null) {
                    out.append('<').append(tag).append('>');
                    // Skips the code letter. An unknown letter such as &z leaves tag null, so the
                    // & and the letter are both copied.
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static boolean isHex(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) return false;
        }
        return true;
    }

    private static String tag(char code) {
        return switch (code) {
            case '0' -> "black";
            case '1' -> "dark_blue";
            case '2' -> "dark_green";
            case '3' -> "dark_aqua";
            case '4' -> "dark_red";
            case '5' -> "dark_purple";
            case '6' -> "gold";
            case '7' -> "gray";
            case '8' -> "dark_gray";
            case '9' -> "blue";
            case 'a' -> "green";
            case 'b' -> "aqua";
            case 'c' -> "red";
            case 'd' -> "light_purple";
            case 'e' -> "yellow";
            case 'f' -> "white";
            case 'k' -> "obfuscated";
            case 'l' -> "bold";
            case 'm' -> "strikethrough";
            case 'n' -> "underlined";
            case 'o' -> "italic";
            case 'r' -> "reset";
            default -> null;
        };
    }
}
