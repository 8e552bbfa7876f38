/*
 * Builds and normalizes the filter controls of the movie library screen. createTitles builds the
 * pay-type row from filter metadata. appendTags and appendSubCategories extend a selector with
 * server values and skip duplicate values. hasMultipleTitles and nonEmptyTitles decide whether a
 * row has enough entries to show. normalizePayType, normalizeSortKey and splitCsv clean request
 * parameters, turning null or unknown input into an empty string or an empty array.
 */
package cn.zentetra.vod.ui.screen;

import cn.zentetra.vod.bean.MovieLibraryFilterMetaBean;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 接口筛选与排序规范化（纯逻辑）。
 */
public final class MovieFilterHelper {

    /**
     * 根据筛选元数据构建付费类型标签栏。若应隐藏标签栏则返回 null。
     */
    @Nullable
    public static TitleSelector createTitles(@Nullable MovieLibraryFilterMetaBean meta) {
        if (meta == null) {
            return null;
        }
        // Only an explicit FALSE hides the row; a null flag still shows it.
        if (Boolean.FALSE.equals(meta.getShowAccessTypeFilter())) {
            return null;
        }
        TitleSelector titleSelector = new TitleSelector();
        List<TitleItem> titles = new ArrayList<>();
        // The "all" entry carries an empty value, the same value normalizePayType returns for
        // unknown input, so "all" and an invalid request both mean no pay-type filter.
        titles.add(new TitleItem("全部付费", ""));
        titles.add(new TitleItem("免费观看", "free"));
        titles.add(new TitleItem("VIP专属", "vip"));
        titles.add(new TitleItem("单片付费", "ppv"));
        titleSelector.setTitles(titles);
        // Preselects the "all" entry, so the row starts unrestricted.
        titleSelector.select(titles.get(0));
        return titleSelector;
    }

    /**
     * 标签多于 1 个时才需要显示整组标签。
     *
     * @see #nonEmptyTitles(TitleSelector)
     */
    public static boolean hasMultipleTitles(@Nullable TitleSelector ts) {
        // A selector holding only one entry, such as a lone "all" item, counts as not worth
        // showing.
        return ts != null && ts.getTitles() != null && ts.getTitles().size() > 1;
    }

    public static String normalizePayType(@Nullable String requested) {
        if (requested == null) {
            return "";
        }
        // Matching happens on the trimmed text and is case-sensitive: " vip " returns "vip", while
        // "VIP" returns "".
        switch (requested.trim()) {
            case "free":
            case "vip":
            case "ppv":
                return requested.trim();
            default:
                return "";
        }
    }

    public static String normalizeSortKey(@Nullable String requested) {
        if (requested == null) {
            return "";
        }
        // Unlike normalizePayType, the input is not trimmed here, so " time" returns "".
        switch (requested) {
            case "time":
            case "score":
            case "hits":
            case "store_num":
                return requested;
            default:
                return "";
        }
    }

    /**
     * 在已有标签后追加接口 tags（若与已有项 value 重复则跳过）。
     */
    public static void appendTags(@Nullable TitleSelector ts, @Nullable List<String> fromApi) {
        if (ts == null || ts.getTitles() == null || fromApi == null || fromApi.isEmpty()) {
            return;
        }
        // Empty values such as the "all" entry's are left out of the set; blank tags are skipped
        // below, so they never need to match it.
        Set<String> existing = new HashSet<>();
        for (TitleItem item : ts.getTitles()) {
            String v = normalizedValue(item);
            if (!v.isEmpty()) {
                existing.add(v);
            }
        }
        // The titles are copied into a new list and set back, instead of the selector's own list
        // being changed in place.
        List<TitleItem> merged = new ArrayList<>(ts.getTitles());
        for (String tag : fromApi) {
            if (tag == null) {
                continue;
            }
            String trimmed = tag.trim();
            // Each accepted tag joins the set, so duplicates inside fromApi are dropped too. For
            // example, ["vip","new","new"] added to the pay-type row adds only "new", because
            // "vip" already exists.
            if (trimmed.isEmpty() || existing.contains(trimmed)) {
                continue;
            }
            existing.add(trimmed);
            // The trimmed tag serves as both the label and the value.
            merged.add(new TitleItem(trimmed, trimmed));
        }
        ts.setTitles(merged);
    }

    /**
     * 在已有标签后追加子分类：以 slug 为 value（无 slug 时用 name）、name 为展示名（有 name 用 name，否则展示 value）。
     */
    public static void appendSubCategories(@Nullable TitleSelector ts, @Nullable List<MovieLibraryFilterMetaBean.SubCategoryBean> fromApi) {
        if (ts == null || ts.getTitles() == null || fromApi == null || fromApi.isEmpty()) {
            return;
        }
        Set<String> existing = new HashSet<>();
        for (TitleItem item : ts.getTitles()) {
            String v = normalizedValue(item);
            if (!v.isEmpty()) {
                existing.add(v);
            }
        }
        List<TitleItem> merged = new ArrayList<>(ts.getTitles());
        for (MovieLibraryFilterMetaBean.SubCategoryBean sub : fromApi) {
            if (sub == null) {
                continue;
            }
            String slug = sub.getSlug() != null ? sub.getSlug().trim() : "";
            String name = sub.getName() != null ? sub.getName().trim() : "";
            // For slug " action " with name "Action", the value is "action" and the title is
            // "Action". With a null slug and name "Drama", both are "Drama". When both are blank,
            // the entry is skipped.
            String value = slug.isEmpty() ? name : slug;
            if (value.isEmpty() || existing.contains(value)) {
                continue;
            }
            existing.add(value);
            String title = name.isEmpty() ? value : name;
            merged.add(new TitleItem(title, value));
        }
        ts.setTitles(merged);
    }

    public static String normalizedValue(@Nullable TitleItem item) {
        if (item == null || item.getValue() == null) {
            return "";
        }
        // Trimming makes " vip" and "vip" count as the same value during duplicate checks.
        return item.getValue().trim();
    }

    public static String[] splitCsv(@Nullable String raw) {
        if (raw == null) {
            return new String[0];
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return new String[0];
        }
        // The pieces are not trimmed, and empty pieces are kept except trailing ones. For example,
        // "a,,b" gives ["a","","b"], " a, b" gives ["a"," b"], and "a,b," gives ["a","b"].
        return trimmed.split(",");
    }

    /**
     * 仅当存在多于一个 {@link TitleItem} 时返回该 {@link TitleSelector}，否则返回 {@code null}。
     */
    @Nullable
    public static TitleSelector nonEmptyTitles(@Nullable TitleSelector titleSelector) {
        // A null selector, a null title list, or a list of zero or one entry all give null here.
        if (!hasMultipleTitles(titleSelector)) {
            return null;
        }
        return titleSelector;
    }
}
