// Stand-in for the maker's library class nl.ixvodex.util.TextUtils.
package nl.ixvodex.util;

import java.text.ParseException;

import nl.ixvodex.util.text.Translator;

public final class TextUtils {

    private TextUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Replaces every tag, written open + key + close, by translator.translate(key).
     */
    public static String replaceTags(String text, char open, char close, Translator translator) throws ParseException {
        StringBuilder result = new StringBuilder(text.length());
        int pos = 0;
        while (true) {
            int start = text.indexOf(open, pos);
            if (start < 0) break;
            int end = text.indexOf(close, start + 1);
            if (end < 0) throw new ParseException("Unterminated tag in " + text, start);
            String key = text.substring(start + 1, end);
            String value = translator.translate(key);
            if (value == null) throw new ParseException("Unknown tag " + key + " in " + text, start);
            result.append(text, pos, start).append(value);
            pos = end + 1;
        }
        return result.append(text.substring(pos)).toString();
    }
}
