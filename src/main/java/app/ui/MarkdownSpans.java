/*
 * Converts Markdown-like chat text into a styled SpannableStringBuilder, one line at a time.
 * render normalizes line endings and, while streaming, first closes dangling markup with
 * completePartialMarkup. It then sorts each line into a code fence, divider, blank line, heading,
 * quote, list item or plain paragraph. Inline markup in each piece goes through appendFormatted,
 * and list bodies go through appendLabeledBody and appendKeywords. Short highlights are drawn by
 * HighlightSpan, which paints a rounded bar behind the lower part of the text.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import androidx.core.content.ContextCompat;

import cn.zentetra.vod.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarkdownSpans {
    /**
     * Finds any explicit highlight form (==, <u>, <highlight>) or the opening "[text](" of a link,
     * case-insensitively; render uses a hit to turn off automatic keyword highlighting in list
     * items.
     */
    public static final Pattern markupPattern =
            Pattern.compile("(==|<u>|<highlight>|\\[[^\\]]+\\]\\()", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the marker (•, -, *, + or digits followed by a dot) and group 2 is the item body;
     * at least one whitespace character must follow the marker.
     */
    public static final Pattern listItemPattern =
            Pattern.compile("^\\s*([•\\-*+]|\\d+\\.)\\s+(.*)$");

    // =================== AI 消息 Markdown 渲染入口 ===================

    public static CharSequence render(Context context, String content, boolean streaming) {
        // With no context the colors can't be resolved, so the raw content, or "" for null, is
        // returned unstyled.
        if (context == null || content == null || content.isEmpty()) {
            return content != null ? content : "";
        }
        // Only streamed text is patched, so a half-received "**bold" still parses as bold instead
        // of showing stray asterisks.
        String safeContent = streaming ? completePartialMarkup(content) : content;
        int highlightColor = ContextCompat.getColor(context, R.color.color_ai_highlight_bg);
        int codeColor = ContextCompat.getColor(context, R.color.color_ai_code_bg);
        int quoteColor = ContextCompat.getColor(context, R.color.color_ai_quote_bar);
        int textColor = ContextCompat.getColor(context, R.color.color_text_secondary);
        float density = context.getResources().getDisplayMetrics().density;
        // 高亮的圆角与水平内边距共用同一数值
        float hPad = 3f * density;
        // This evaluates to 0, so the first line of a list item is not indented; only wrapped
        // lines are indented, by listWrap.
        int listIndent = (int) (0 * density);
        int listWrap = (int) (14 * density);
        int codeIndent = (int) (10 * density);
        // Checked once on the whole message, so one explicit highlight anywhere disables auto
        // keywords for every list item.
        boolean explicitHighlight = markupPattern.matcher(safeContent).find();
        String normalized = safeContent.replace("\r\n", "\n").replace("\r", "\n");
        // The -1 limit keeps trailing empty strings; they reach the blank-line branch, which at
        // most ends the current line.
        String[] lines = normalized.split("\n", -1);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        boolean inCodeBlock = false;
        int codeBlockStart = -1;
        for (String line : lines) {
            String trimmed = line.trim();
            // A fence line toggles code mode and is never output itself; any text after the
            // backticks, such as a language name, is dropped.
            if (trimmed.startsWith("```")) {
                if (!inCodeBlock) {
                    inCodeBlock = true;
                    // The code block must start on a fresh line so that its spans cover whole
                    // lines.
                    if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) != '\n') {
                        ssb.append("\n");
                    }
                    codeBlockStart = ssb.length();
                } else {
                    inCodeBlock = false;
                    int codeBlockEnd = ssb.length();
                    // An empty fence pair adds no spans; codeBlockStart >= 0 guards against a
                    // close with no recorded open.
                    if (codeBlockEnd > codeBlockStart && codeBlockStart >= 0) {
                        ssb.setSpan(new TypefaceSpan("monospace"), codeBlockStart, codeBlockEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new BackgroundColorSpan(codeColor), codeBlockStart, codeBlockEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new RelativeSizeSpan(0.92f), codeBlockStart, codeBlockEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new LeadingMarginSpan.Standard(codeIndent), codeBlockStart, codeBlockEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    codeBlockStart = -1;
                }
                continue;
            }
            // Code lines are appended verbatim, without inline parsing, so asterisks and backticks
            // inside code stay literal.
            if (inCodeBlock) {
                ssb.append(line).append("\n");
                continue;
            }
            // Three or more of -, * or _ (spaces allowed between them) form a divider. It is
            // tested before the list pattern, so "- - -" is not read as a bullet item.
            if (line.matches("^\\s*([\\-*_]\\s*){3,}$")) {
                if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) != '\n') ssb.append("\n");
                int divStart = ssb.length();
                // The divider is fourteen box-drawing horizontal-line characters; the spans end at
                // length - 1 so they leave out the trailing newline.
                ssb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_divider)), divStart, ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new RelativeSizeSpan(0.85f), divStart, ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                continue;
            }
            // Blank lines only close the current line, so runs of blank lines collapse rather than
            // stacking empty rows.
            if (trimmed.isEmpty()) {
                if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) != '\n') ssb.append("\n");
                continue;
            }
            int headingLevel = 0;
            String headingText = null;
            // A marker needs a space after it. "#### x" matches none of the three prefixes and
            // falls through to the later checks.
            if (line.startsWith("# ")) { headingLevel = 1; headingText = line.substring(2).trim(); }
            else if (line.startsWith("## ")) { headingLevel = 2; headingText = line.substring(3).trim(); }
            else if (line.startsWith("### ")) { headingLevel = 3; headingText = line.substring(4).trim(); }
            else if (isSubheading(line)) { headingLevel = 2; headingText = line.trim(); }
            if (headingLevel > 0 && headingText != null) {
                if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) != '\n') ssb.append("\n\n");
                int headingStart = ssb.length();
                // Heading text never gets automatic keywords; only its own inline markup is
                // styled.
                appendFormatted(ssb, headingText, highlightColor, hPad, hPad, codeColor, false);
                int headingEnd = ssb.length();
                ssb.setSpan(new StyleSpan(Typeface.BOLD), headingStart, headingEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Level 1 → 1.22×, level 2 → 1.14×, level 3 → 1.06× of the base text size.
                float sizeMultiplier = headingLevel == 1 ? 1.22f : headingLevel == 2 ? 1.14f : 1.06f;
                ssb.setSpan(new RelativeSizeSpan(sizeMultiplier), headingStart, headingEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append("\n");
                continue;
            }
            // Only "> text" or a bare ">" counts as a quote; ">text" without the space is rendered
            // as a plain paragraph.
            if (line.startsWith("> ") || line.equals(">")) {
                String quoteText = line.length() > 2 ? line.substring(2) : "";
                if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) != '\n') ssb.append("\n");
                int quoteStart = ssb.length();
                appendFormatted(ssb, quoteText, highlightColor, hPad, hPad, codeColor, explicitHighlight);
                int quoteEnd = ssb.length();
                ssb.setSpan(new QuoteSpan(quoteColor), quoteStart, quoteEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(textColor), quoteStart, quoteEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append("\n");
                continue;
            }
            Matcher listMatcher = listItemPattern.matcher(line);
            if (listMatcher.matches()) {
                String marker = listMatcher.group(1);
                String itemBody = listMatcher.group(2);
                if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) != '\n') ssb.append("\n");
                int itemStart = ssb.length();
                String displayMarker;
                // Numbered markers such as "3." keep their number, while every bullet symbol is
                // replaced by "• ".
                if (marker.endsWith(".")) {
                    displayMarker = marker + " ";
                } else {
                    displayMarker = "• ";
                }
                ssb.append(displayMarker);
                appendLabeledBody(ssb, itemBody, highlightColor, hPad, hPad, codeColor, explicitHighlight);
                int itemEnd = ssb.length();
                // LeadingMarginSpan.Standard(first, rest): the first line starts at listIndent and
                // wrapped lines start at listWrap (14dp), which lines them up past the marker.
                ssb.setSpan(new LeadingMarginSpan.Standard(listIndent, listWrap), itemStart, itemEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append("\n");
                continue;
            }
            if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) != '\n') ssb.append("\n");
            appendFormatted(ssb, line, highlightColor, hPad, hPad, codeColor, explicitHighlight);
            ssb.append("\n");
        }
        // A fence still open at the end, as in a streamed reply cut mid-block, gets the code
        // typeface, background and size up to the end, without the indent margin.
        if (inCodeBlock && codeBlockStart >= 0 && ssb.length() > codeBlockStart) {
            int codeBlockEnd = ssb.length();
            ssb.setSpan(new TypefaceSpan("monospace"), codeBlockStart, codeBlockEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new BackgroundColorSpan(codeColor), codeBlockStart, codeBlockEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new RelativeSizeSpan(0.92f), codeBlockStart, codeBlockEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Every branch ends with "\n", so the trailing newlines are removed to stop the result
        // from ending in an empty line.
        while (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) == '\n') {
            ssb.delete(ssb.length() - 1, ssb.length());
        }
        return ssb;
    }

    // =================== 内联格式解析 ===================

    public static void appendFormatted(SpannableStringBuilder out,
                                       String text,
                                       int highlightColor,
                                       float cornerRadius,
                                       float paddingH,
                                       int codeColor,
                                       boolean noAutoKeywords) {
        // Null or empty text appends nothing.
        if (text == null || text.isEmpty()) return;
        // Order in the alternation decides precedence. The highlight forms and links come first,
        // then inline code. *** is tried before ** and ** before *, so "***x***" becomes bold
        // italic instead of bold wrapped in asterisks. For links only the bracket text (hl4) is
        // kept and highlighted; the URL is dropped.
        Pattern inline = Pattern.compile(
                "(==(?<hl1>.+?)==)"
                        + "|(<u>(?<hl2>.+?)</u>)"
                        + "|(<highlight>(?<hl3>.+?)</highlight>)"
                        + "|(\\[(?<hl4>[^\\]]+)\\]\\([^)]*\\))"
                        + "|(`(?<code>[^`\n]+)`)"
                        + "|(\\*\\*\\*(?<bolditalic>[^\\*\n]+)\\*\\*\\*)"
                        + "|(\\*\\*(?<bold>[^\\*\n]+)\\*\\*)"
                        + "|(\\*(?<italic>[^\\*\n]+)\\*)");
        Matcher match = inline.matcher(text);
        int cursor = 0;
        while (match.find()) {
            // Plain text between matches is copied unchanged; cursor marks the end of the last
            // consumed match.
            if (match.start() > cursor) out.append(text.substring(cursor, match.start()));
            String hl = firstMatchedGroup(match, "hl1", "hl2", "hl3", "hl4");
            if (hl != null) {
                int start = out.length();
                out.append(hl);
                int end = out.length();
                // A ReplacementSpan is measured and drawn as one unbreakable unit, so highlights
                // over 25 characters use BackgroundColorSpan instead, which can wrap across lines.
                if (hl.length() <= 25) {
                    out.setSpan(new HighlightSpan(highlightColor, cornerRadius, paddingH, false), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    out.setSpan(new BackgroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                String code = match.group("code");
                if (code != null) {
                    int start = out.length();
                    out.append(code);
                    int end = out.length();
                    out.setSpan(new TypefaceSpan("monospace"), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new BackgroundColorSpan(codeColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new RelativeSizeSpan(0.92f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String bi = match.group("bolditalic");
                    if (bi != null) {
                        int start = out.length();
                        out.append(bi);
                        out.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        String bold = match.group("bold");
                        if (bold != null) {
                            int start = out.length();
                            out.append(bold);
                            out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            String italic = match.group("italic");
                            if (italic != null) {
                                int start = out.length();
                                out.append(italic);
                                out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
            }
            // Unmatched markers, such as a lone "*", never match and are output as literal
            // characters.
            cursor = match.end();
        }
        if (cursor < text.length()) out.append(text.substring(cursor));
    }

    /**
     * Returns the first group among names that captured text, or null. A name the pattern does not
     * define throws from Matcher.group and is skipped.
     */
    public static String firstMatchedGroup(Matcher match, String... names) {
        for (String n : names) {
            try {
                String v = match.group(n);
                if (v != null) return v;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // =================== 段落/列表辅助 ===================

    public static boolean isSubheading(String line) {
        // Accepts 2–24 trimmed characters. Lines ending in a colon, full stop or exclamation mark
        // are treated as sentences or labels, not headings.
        String trimmed = line.trim();
        if (trimmed.length() < 2 || trimmed.length() > 24) return false;
        if (trimmed.endsWith(":") || trimmed.endsWith("：") || trimmed.endsWith("。")
                || trimmed.endsWith("！")) {
            return false;
        }
        // Either the line begins with one of a fixed list of prefixes, or it is 2–16 CJK, Latin,
        // digit or space characters followed by a bracketed tail, e.g. "Action (3)" → "Action "
        // then "(3)" → true.
        if (trimmed.matches("^(必看|热门|新片|高分|经典|推荐|总结|看点|演员|简介|剧情|榜单|年度).*$")) return true;
        return trimmed.matches("^[\\u4e00-\\u9fa5A-Za-z0-9\\s]{2,16}[（(].+?[）)]$");
    }

    public static void appendKeywords(SpannableStringBuilder out, String desc, int highlightColor, float cornerRadius, float paddingH, int codeColor) {
        // Words are runs of characters that are not commas, enumeration commas, slashes, full
        // stops, semicolons or whitespace; those separators are copied through between words.
        Pattern keywordSplit = Pattern.compile("([^，,、/。；;\\s]+)");
        Matcher keywordMatcher = keywordSplit.matcher(desc);
        int lastEnd = 0;
        int keywordCount = 0;
        while (keywordMatcher.find()) {
            int start = keywordMatcher.start(), end = keywordMatcher.end();
            String word = keywordMatcher.group(1);
            if (start > lastEnd) appendFormatted(out, desc.substring(lastEnd, start), highlightColor, cornerRadius, paddingH, codeColor, false);
            // Only the first two words of 2–10 characters that contain no "http" or "www" are
            // highlighted, e.g. "action, sci-fi, drama" highlights "action" and "sci-fi" and
            // leaves "drama" plain.
            boolean isKeyword = (keywordCount < 2) && (word.length() >= 2) && !(word.contains("http") || word.contains("www")) && word.length() <= 10;
            if (isKeyword) {
                // The word still goes through appendFormatted for its own inline markup, and the
                // HighlightSpan is then laid over its whole output range.
                int s = out.length(); appendFormatted(out, word, highlightColor, cornerRadius, paddingH, codeColor, false); int e = out.length();
                out.setSpan(new HighlightSpan(highlightColor, cornerRadius, paddingH, false), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                keywordCount++;
            } else {
                appendFormatted(out, word, highlightColor, cornerRadius, paddingH, codeColor, false);
            }
            lastEnd = end;
        }
        if (lastEnd < desc.length()) appendFormatted(out, desc.substring(lastEnd), highlightColor, cornerRadius, paddingH, codeColor, false);
    }

    public static void appendLabeledBody(SpannableStringBuilder out,
                                         String body,
                                         int highlightColor,
                                         float cornerRadius,
                                         float paddingH,
                                         int codeColor,
                                         boolean noAutoKeywords) {
        // A full-width colon is preferred; the ASCII colon is used only when none exists.
        int colon = body.indexOf("：");
        if (colon < 0) colon = body.indexOf(":");
        // The colon must have a non-empty label before it and sit within the first 30 characters,
        // or the whole body is treated as ordinary text.
        if (colon > 0 && colon < 30) {
            String label = body.substring(0, colon), desc = body.substring(colon + 1);
            int labelStart = out.length();
            // The label is always followed by a full-width colon, so "Director: Nolan" shows
            // "Director：" in bold, and " Nolan" then gets keyword highlighting.
            out.append(label).append("：");
            out.setSpan(new StyleSpan(Typeface.BOLD), labelStart, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!noAutoKeywords) appendKeywords(out, desc, highlightColor, cornerRadius, paddingH, codeColor);
            else appendFormatted(out, desc, highlightColor, cornerRadius, paddingH, codeColor, true);
        } else {
            appendFormatted(out, body, highlightColor, cornerRadius, paddingH, codeColor, noAutoKeywords);
        }
    }

    /**
     * Makes a partial streamed reply parse cleanly. It drops trailing cursor glyphs and spaces and
     * cuts off a half-typed tag or link opener. It then closes any unbalanced markers, e.g. "see
     * **bold▌" → "see **bold" → one "**" → "see **bold**".
     */
    public static String completePartialMarkup(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() > 0) {
            char last = sb.charAt(sb.length() - 1);
            if (last == '▌' || last == '▍' || last == '▎' || last == '▏' || last == ' ') {
                sb.deleteCharAt(sb.length() - 1);
            } else break;
        }
        String s = sb.toString();
        // A trailing "<", "<u", "<h" or "<hi" is cut back to before the last '<', so a tag still
        // arriving is not shown as literal text.
        if (s.endsWith("<") || s.endsWith("<u") || s.endsWith("<h") || s.endsWith("<hi")) {
            s = s.substring(0, s.lastIndexOf('<')); sb = new StringBuilder(s);
        } else if (s.endsWith("[")) { sb.deleteCharAt(sb.length() - 1); s = sb.toString(); }
        // The counts come from s, taken before anything is appended, and each closer is appended
        // at most once.
        if (countOccurrences(s, "==") % 2 != 0) sb.append("==");
        if (countOccurrences(s, "**") % 2 != 0) sb.append("**");
        if (countOccurrences(s, "`") % 2 != 0) sb.append("`");
        if (countOccurrences(s, "<u>") > countOccurrences(s, "</u>")) sb.append("</u>");
        // A trailing "(" after a "[" is taken as an unfinished link and closed with ")", so the
        // link pattern can match and hide the URL.
        if (s.contains("[") && s.endsWith("(")) sb.append(")");
        return sb.toString();
    }

    /**
     * Counts non-overlapping occurrences by jumping past each match, so "===" holds one "==" and
     * "====" holds two.
     */
    public static int countOccurrences(String s, String sub) {
        int c = 0, idx = 0;
        while ((idx = s.indexOf(sub, idx)) != -1) { c++; idx += sub.length(); }
        return c;
    }

    // =================== 内部高亮 Span ===================

    public static class HighlightSpan extends ReplacementSpan {
        public final int backgroundColor;
        public final float cornerRadius;
        public final float horizontalPadding;
        public final boolean bold;

        public HighlightSpan(int backgroundColor, float cornerRadius, float horizontalPadding, boolean bold) {
            this.backgroundColor = backgroundColor;
            this.cornerRadius = cornerRadius;
            this.horizontalPadding = horizontalPadding;
            this.bold = bold;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, @NonNull Paint paint) {
            // The paint is shared with the rest of the line, so its color and fake-bold state are
            // saved here and restored after drawing.
            int oldColor = paint.getColor();
            boolean fakeBold = paint.isFakeBoldText();
            if (bold) paint.setFakeBoldText(true);
            // The width must match getSize: text width plus padding on both sides.
            float w = paint.measureText(text, start, end) + horizontalPadding * 2f;
            Paint.FontMetrics fm = paint.getFontMetrics();
            float tTop = y + fm.ascent, tBottom = y + fm.descent;
            float tH = tBottom - tTop;
            paint.setColor(backgroundColor); paint.setStyle(Paint.Style.FILL);
            // 背景从文字高度的 40% 处开始，并略微超出底部，只高亮文字下半部分
            float bgTop = tTop + tH * 0.40f;
            float bgBottom = tBottom + tH * 0.05f;
            // For example, y = 100, ascent = -30, descent = 8 gives tTop 70, tBottom 108 and
            // height 38, so the bar runs from 85.2 to 109.9.
            RectF rect = new RectF(x, bgTop, x + w, bgBottom);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            paint.setColor(oldColor); paint.setStyle(Paint.Style.FILL);
            // The text is shifted right by the padding so it sits centred in the bar.
            canvas.drawText(text, start, end, x + horizontalPadding, y, paint);
            paint.setFakeBoldText(fakeBold);
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            if (bold) paint.setFakeBoldText(true);
            float textWidth = paint.measureText(text, start, end);
            // The paint's own font metrics are copied in, so the span does not change the line
            // height compared with the surrounding text.
            if (fm != null) {
                Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
                fm.ascent = fmi.ascent; fm.descent = fmi.descent; fm.top = fmi.top; fm.bottom = fmi.bottom; fm.leading = fmi.leading;
            }
            // Rounded up so the reserved width is never narrower than what draw paints, e.g. text
            // 40.3px + 2 × 6px padding → 53.
            int finalWidth = (int) Math.ceil(textWidth + horizontalPadding * 2f);
            return finalWidth;
        }
    }
}
