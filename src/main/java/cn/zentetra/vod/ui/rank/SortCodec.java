package cn.zentetra.vod.ui.rank;

import java.util.Locale;

/**
 * Rank sort values. The screens use the plain periods "day", "week", "month" and "total";
 * {@link #encode} gives the hits ordering the list API sorts by for a period.
 */
public final class SortCodec {

    private SortCodec() {
    }

    /** One of "day", "week", "month" or "total"; null, blank and unknown values give "month". */
    public static String normalize(String sort) {
        if (sort == null) {
            return "month";
        }
        String s = sort.trim().toLowerCase(Locale.ROOT);
        if (s.contains("day")) {
            return "day";
        }
        if (s.contains("week")) {
            return "week";
        }
        if (s.contains("month")) {
            return "month";
        }
        if (s.contains("total") || s.equals("hits")) {
            return "total";
        }
        return "month";
    }

    /** "hits_day", "hits_week", "hits_month", or "hits" for the total. */
    public static String encode(String sort) {
        String period = normalize(sort);
        return "total".equals(period) ? "hits" : "hits_" + period;
    }
}
