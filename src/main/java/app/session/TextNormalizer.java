package app.session;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Loose text matching for search: text is reduced to its letters and digits in NFKC form, so
 * full-width and half-width forms match and spaces and punctuation ("·", "：", "-") are ignored.
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    /** The letters and digits of the NFKC form of the text, case kept; "" for null. */
    public static String normalize(String text) {
        if (text == null || text.isEmpty()) return "";
        String nfkc = Normalizer.normalize(text, Normalizer.Form.NFKC);
        StringBuilder out = new StringBuilder(nfkc.length());
        int i = 0;
        while (i < nfkc.length()) {
            int cp = nfkc.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) out.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return out.toString();
    }

    /**
     * The first stretch of {@code text} whose normalized, lower-cased (Locale.ROOT) form contains
     * {@code normalizedKeyword} (already normalized and lower-cased), as {start, end} offsets
     * into {@code text}, end exclusive; null when there is none or the keyword is empty.
     */
    public static int[] findMatch(String text, String normalizedKeyword) {
        if (text == null || text.isEmpty() || normalizedKeyword == null || normalizedKeyword.isEmpty()) {
            return null;
        }
        // Normalize one code point at a time, remembering for each output char the original
        // range it came from.
        StringBuilder folded = new StringBuilder(text.length());
        int[] starts = new int[text.length() * 4 + 4];
        int[] ends = new int[text.length() * 4 + 4];
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int next = i + Character.charCount(cp);
            String piece = normalize(new String(Character.toChars(cp))).toLowerCase(Locale.ROOT);
            for (int k = 0; k < piece.length(); k++) {
                int pos = folded.length();
                if (pos >= starts.length) {
                    starts = Arrays.copyOf(starts, starts.length * 2);
                    ends = Arrays.copyOf(ends, ends.length * 2);
                }
                starts[pos] = i;
                ends[pos] = next;
                folded.append(piece.charAt(k));
            }
            i = next;
        }
        int at = folded.indexOf(normalizedKeyword);
        if (at < 0) return null;
        int last = at + normalizedKeyword.length() - 1;
        return new int[]{starts[at], ends[last]};
    }
}
