/*
 * Filters and orders a list of video items for a search page from a FilterState, where an empty
 * string means no selection and the tag selection is a comma-separated id list.
 * collectFilterOptions scans a result list for distinct regions, categories and years, and for
 * configured tag groups, and sets whether each row is offered. resetInvalidFilters checks a state
 * against such a FilterOptions and the page config and clears any selection they do not allow.
 * buildFilterOptionsWithLabel and getSelectedLabelWithTag turn options and state into chip rows
 * and header text. filterAndSortMoviesByKeyword applies the state and hands the survivors to
 * sortMoviesByKeyword, whose default order ranks by keyword match, then year, then sequence.
 */
package cn.zentetra.vod.ui.seek;

import android.text.TextUtils;

import app.session.TextNormalizer;

import cn.zentetra.vod.bean.AppSearchPageConfigBean;
import cn.zentetra.vod.bean.AppTagFilterConfigBean;
import cn.zentetra.vod.bean.MovieBadgeTagBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.FilterOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class VodFilterUtils {

    /**
     * Selects which row buildFilterOptionsWithLabel, getSelectedLabelWithTag and getDimensionName
     * work on; any other int yields an empty list or an empty string.
     */
    public static final int DIMENSION_REGION = 0;
    public static final int DIMENSION_TYPE = 1;
    public static final int DIMENSION_YEAR = 2;
    public static final int DIMENSION_TAG = 3;
    public static final int DIMENSION_SORT = 4;

    /**
     * These keys are stored in FilterState.sortBy and used as the values of the sort options;
     * sortMoviesByKeyword treats anything other than hits or score, including null or unknown
     * keys, like time.
     */
    public static final String SORT_BY_TIME = "time";
    public static final String SORT_BY_HITS = "hits";
    public static final String SORT_BY_SCORE = "score";

    /**
     * Display labels for option rows and headers; the tag row's leading entry is
     * ALL_TAG_LABEL_PREFIX followed by the tag display name.
     */
    private static final String DEFAULT_TAG_DISPLAY_NAME = "标签";
    private static final String ALL_REGION_LABEL = "全部地区";
    private static final String ALL_TYPE_LABEL = "全部类型";
    private static final String ALL_YEAR_LABEL = "全部年份";
    private static final String ALL_TAG_LABEL_PREFIX = "全部";
    private static final String LATEST_LABEL = "最新";
    private static final String POPULAR_LABEL = "最热";
    private static final String SCORE_LABEL = "评分";

    /**
     * Candidate values per dimension plus flags saying whether each row is offered;
     * collectFilterOptions fills it, while resetInvalidFilters and buildFilterOptionsWithLabel
     * read it. The lists are final but mutable, so they are filled in place rather than replaced.
     */
    public static final class FilterOptions {
        public final List<String> regions = new ArrayList<>();
        public final List<String> types = new ArrayList<>();
        public final List<String> years = new ArrayList<>();
        /**
         * Each entry's value is a comma-separated list of tag ids, compared as one whole string
         * against FilterState.tagIds.
         */
        public final List<FilterOption> tagOptions = new ArrayList<>();
        public boolean regionEnabled;
        public boolean typeEnabled;
        public boolean yearEnabled;
        public boolean tagEnabled;
        public boolean sortEnabled;
    }

    /**
     * Current selection per dimension, with an empty string meaning no restriction; sortBy falls
     * back to SORT_BY_TIME instead.
     */
    public static final class FilterState {
        public String region = "";
        public String type = "";
        public String year = "";
        /**
         * Holds the value of one tag option, such as "3,5", not a single id.
         */
        public String tagIds = "";
        public String sortBy = SORT_BY_TIME;

        /**
         * Goes through copyFrom, so the copy already has nulls replaced by empty strings and an
         * empty sortBy replaced by time.
         */
        public FilterState copy() {
            FilterState copy = new FilterState();
            copy.copyFrom(this);
            return copy;
        }

        public void copyFrom(FilterState source) {
            if (source == null) {
                reset();
                return;
            }
            // Nulls become empty strings, so later equals and contains checks never see null.
            region = source.region == null ? "" : source.region;
            type = source.type == null ? "" : source.type;
            year = source.year == null ? "" : source.year;
            tagIds = source.tagIds == null ? "" : source.tagIds;
            sortBy = TextUtils.isEmpty(source.sortBy) ? SORT_BY_TIME : source.sortBy;
        }

        /**
         * Time is the default order, so choosing it does not count as an active filter; hits or
         * score do.
         */
        public boolean hasActiveFilter() {
            return !TextUtils.isEmpty(region)
                    || !TextUtils.isEmpty(type)
                    || !TextUtils.isEmpty(year)
                    || !TextUtils.isEmpty(tagIds)
                    || (!TextUtils.isEmpty(sortBy) && !SORT_BY_TIME.equals(sortBy));
        }

        public void reset() {
            region = "";
            type = "";
            year = "";
            tagIds = "";
            sortBy = SORT_BY_TIME;
        }
    }

    /**
     * Mutates and returns the given state, or a fresh one when null. A value survives only when
     * its row is shown in config, enabled in options and the value is one of the offered
     * candidates; otherwise it is cleared to empty.
     */
    public static FilterState resetInvalidFilters(
            FilterState nextState,
            AppSearchPageConfigBean resolvedConfig,
            FilterOptions options
    ) {
        FilterState state = nextState == null ? new FilterState() : nextState;
        AppSearchPageConfigBean config = resolvedConfig == null ? new AppSearchPageConfigBean() : resolvedConfig;
        FilterOptions filterOptions = options == null ? new FilterOptions() : options;

        // collectFilterOptions never adds an empty region, so an empty selection also lands here
        // and is just written back as empty.
        if (!config.isShowRegionFilter()
                || !filterOptions.regionEnabled
                || !filterOptions.regions.contains(state.region)) {
            state.region = "";
        }

        if (!config.isShowTypeFilter()
                || !filterOptions.typeEnabled
                || !filterOptions.types.contains(state.type)) {
            state.type = "";
        }

        if (!config.isShowYearFilter()
                || !filterOptions.yearEnabled
                || !filterOptions.years.contains(state.year)) {
            state.year = "";
        }

        // The tag selection must equal one option value exactly as a string; "3,5" does not match
        // an option whose value is "5,3".
        boolean validTag = false;
        if (config.isShowTagFilter() && filterOptions.tagEnabled) {
            for (FilterOption option : filterOptions.tagOptions) {
                if (option != null && TextUtils.equals(option.getValue(), state.tagIds)) {
                    validTag = true;
                    break;
                }
            }
        }
        if (!validTag) {
            state.tagIds = "";
        }

        // Only the config flag is checked for sort, not sortEnabled; any non-empty key, even an
        // unrecognised one, is kept when sorting is shown.
        if (!config.isShowSortFilter()) {
            state.sortBy = SORT_BY_TIME;
        } else if (TextUtils.isEmpty(state.sortBy)) {
            state.sortBy = SORT_BY_TIME;
        }
        return state;
    }

    public static List<VodBean> filterAndSortMovies(List<VodBean> source, FilterState state) {
        return filterAndSortMoviesByKeyword(source, state, null);
    }

    /**
     * Filters combine with AND: an item must pass every non-empty dimension, and null items are
     * dropped. The keyword only affects ordering and never removes an item.
     */
    public static List<VodBean> filterAndSortMoviesByKeyword(
            List<VodBean> source,
            FilterState state,
            String keyword
    ) {
        List<VodBean> input = source == null ? Collections.emptyList() : source;
        // Without a state the list is returned as is, unfiltered and unsorted.
        if (state == null) {
            return new ArrayList<>(input);
        }
        FilterState filterState = state;
        List<VodBean> result = new ArrayList<>();
        for (VodBean item : input) {
            if (item == null) {
                continue;
            }
            // Region and year are compared exactly and case-sensitively against the item's trimmed
            // value.
            if (!TextUtils.isEmpty(filterState.region)
                    && !filterState.region.equals(trimOrEmpty(item.getArea()))) {
                continue;
            }
            // hasCategory checks the item's deduplicated category names, so a type matches when it
            // equals any one of them.
            if (!TextUtils.isEmpty(filterState.type)
                    && !hasCategory(item, filterState.type)) {
                continue;
            }
            if (!TextUtils.isEmpty(filterState.year)
                    && !filterState.year.equals(trimOrEmpty(item.getVodYear()))) {
                continue;
            }
            // An empty or wholly unparseable tag selection lets every item through.
            if (!matchesAnyTagId(item, filterState.tagIds)) {
                continue;
            }
            result.add(item);
        }
        // The state's key picks the order; under time order the keyword ranking also applies.
        return sortMoviesByKeyword(result, filterState.sortBy, keyword);
    }

    public static List<FilterOption> buildFilterOptions(int dimension, FilterOptions options, FilterState state) {
        return buildFilterOptionsWithLabel(dimension, options, state, DEFAULT_TAG_DISPLAY_NAME);
    }

    /**
     * Builds one chip row: a leading entry with an empty value, selected when the state has
     * nothing for that dimension, then one entry per candidate, selected when it equals the
     * state's value.
     */
    public static List<FilterOption> buildFilterOptionsWithLabel(
            int dimension,
            FilterOptions options,
            FilterState state,
            String tagDisplayName
    ) {
        List<FilterOption> result = new ArrayList<>();
        FilterOptions resolvedOptions = options == null ? new FilterOptions() : options;
        FilterState resolvedState = state == null ? new FilterState() : state;
        // A blank or whitespace-only display name falls back to the default; for example "  "
        // trims to "" and is replaced.
        String resolvedTagDisplayName = TextUtils.isEmpty(tagDisplayName)
                ? DEFAULT_TAG_DISPLAY_NAME
                : tagDisplayName.trim();
        if (TextUtils.isEmpty(resolvedTagDisplayName)) {
            resolvedTagDisplayName = DEFAULT_TAG_DISPLAY_NAME;
        }

        switch (dimension) {
            case DIMENSION_REGION:
                result.add(new FilterOption(ALL_REGION_LABEL, "", TextUtils.isEmpty(resolvedState.region)));
                for (String value : resolvedOptions.regions) {
                    result.add(new FilterOption(value, value, value.equals(resolvedState.region)));
                }
                break;
            case DIMENSION_TYPE:
                result.add(new FilterOption(ALL_TYPE_LABEL, "", TextUtils.isEmpty(resolvedState.type)));
                for (String value : resolvedOptions.types) {
                    result.add(new FilterOption(value, value, value.equals(resolvedState.type)));
                }
                break;
            case DIMENSION_YEAR:
                result.add(new FilterOption(ALL_YEAR_LABEL, "", TextUtils.isEmpty(resolvedState.year)));
                for (String value : resolvedOptions.years) {
                    result.add(new FilterOption(value, value, value.equals(resolvedState.year)));
                }
                break;
            case DIMENSION_TAG:
                result.add(new FilterOption(ALL_TAG_LABEL_PREFIX + resolvedTagDisplayName, "", TextUtils.isEmpty(resolvedState.tagIds)));
                // Null tag options are skipped; the rest are copied so the selected flag reflects
                // this state, not whatever flag the stored option carries.
                for (FilterOption option : resolvedOptions.tagOptions) {
                    if (option == null) {
                        continue;
                    }
                    result.add(new FilterOption(
                            option.getTitle(),
                            option.getValue(),
                            TextUtils.equals(option.getValue(), resolvedState.tagIds)
                    ));
                }
                break;
            case DIMENSION_SORT:
                // Time is also marked selected when sortBy is empty, matching the default; an
                // unknown key leaves all three unselected.
                result.add(new FilterOption(LATEST_LABEL, SORT_BY_TIME, SORT_BY_TIME.equals(resolvedState.sortBy) || TextUtils.isEmpty(resolvedState.sortBy)));
                result.add(new FilterOption(POPULAR_LABEL, SORT_BY_HITS, SORT_BY_HITS.equals(resolvedState.sortBy)));
                result.add(new FilterOption(SCORE_LABEL, SORT_BY_SCORE, SORT_BY_SCORE.equals(resolvedState.sortBy)));
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Scans the list once, collecting distinct trimmed regions, non-generic category names,
     * non-zero years and positive tag ids, each in first-seen order. Years are then sorted newest
     * first.
     */
    public static FilterOptions collectFilterOptions(
            List<VodBean> source,
            AppSearchPageConfigBean resolvedConfig,
            AppTagFilterConfigBean tagFilterConfig
    ) {
        FilterOptions result = new FilterOptions();
        AppSearchPageConfigBean config = resolvedConfig == null ? new AppSearchPageConfigBean() : resolvedConfig;
        List<VodBean> movies = source == null ? Collections.emptyList() : source;

        Set<String> regionSet = new LinkedHashSet<>();
        Set<String> typeSet = new LinkedHashSet<>();
        Set<String> yearSet = new LinkedHashSet<>();
        Set<Long> filteredTagIds = new LinkedHashSet<>();

        for (VodBean item : movies) {
            if (item == null) {
                continue;
            }
            String regionName = trimOrEmpty(item.getArea());
            if (!TextUtils.isEmpty(regionName)) {
                regionSet.add(regionName);
            }
            // Names accepted by isGenericCategory are left out of the type row.
            for (String typeName : getCategoryNames(item)) {
                if (isGenericCategory(typeName)) {
                    continue;
                }
                typeSet.add(typeName);
            }
            String yearName = trimOrEmpty(item.getVodYear());
            // The year "0" is excluded along with blanks.
            if (!TextUtils.isEmpty(yearName)
                    && !"0".equals(yearName)) {
                yearSet.add(yearName);
            }
            List<Long> tagIds = item.getFilterTagIds();
            if (tagIds != null) {
                for (Long filterTagId : tagIds) {
                    if (filterTagId != null && filterTagId.longValue() > 0) {
                        filteredTagIds.add(filterTagId);
                    }
                }
            }
        }

        result.regions.addAll(regionSet);
        result.types.addAll(typeSet);
        result.years.addAll(yearSet);
        result.years.sort((a, b) -> compareYearDesc(a, b));
        // A row is enabled only when config shows it and at least two distinct values exist; with
        // one value, choosing it could not narrow the list.
        result.regionEnabled = config.isShowRegionFilter() && result.regions.size() > 1;
        result.typeEnabled = config.isShowTypeFilter() && result.types.size() > 1;
        result.yearEnabled = config.isShowYearFilter() && result.years.size() > 1;
        // Sort is enabled whenever the source list is non-empty, even if it holds only null
        // entries.
        result.sortEnabled = config.isShowSortFilter() && !movies.isEmpty();

        // Only configured tag groups that match at least one tag of the result are offered.
        if (config.isShowTagFilter()
                && tagFilterConfig != null
                && tagFilterConfig.isEnabled()
                && tagFilterConfig.getItems() != null
                && !filteredTagIds.isEmpty()) {
            List<AppTagFilterConfigBean.Item> items = new ArrayList<>(tagFilterConfig.getItems());
            // Items are ordered by their sort field, ascending; a null item counts as 0, and
            // List.sort is stable, so equal sort values keep config order.
            items.sort(Comparator.comparingInt(VodFilterUtils::getItemSortOrder));
            for (AppTagFilterConfigBean.Item item : items) {
                if (item == null || !item.isEnabled()) {
                    continue;
                }
                String title = trimOrEmpty(item.getTitle());
                // The value is the item's positive ids joined with commas; an item with a blank
                // title or no positive id is skipped.
                String value = joinTagIds(item.getTagIds());
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(value)) {
                    continue;
                }
                if (containsAnyTagId(value, filteredTagIds)) {
                    result.tagOptions.add(new FilterOption(title, value, false));
                }
            }
            // When the enclosing condition fails, tagEnabled keeps its default of false.
            result.tagEnabled = !result.tagOptions.isEmpty();
        }
        return result;
    }

    public static List<VodBean> sortMovies(List<VodBean> source, String sortBy) {
        return sortMoviesByKeyword(source, sortBy, null);
    }

    /**
     * Returns a new sorted list and leaves the input order alone. Collections.sort is stable, so
     * items that compare equal keep their input order.
     */
    public static List<VodBean> sortMoviesByKeyword(List<VodBean> source, String sortBy, String keyword) {
        List<VodBean> result = new ArrayList<>(source);
        // A null keyword becomes empty, which makes getKeywordMatchRank rank every unmarked item
        // 3.
        String resolvedKeyword = keyword == null ? "" : keyword.trim();
        if (SORT_BY_HITS.equals(sortBy)) {
            Collections.sort(result, (left, right) -> compareHitsDesc(left, right));
        } else if (SORT_BY_SCORE.equals(sortBy)) {
            Collections.sort(result, (left, right) -> compareScoreDesc(left, right));
        } else {
            Collections.sort(result, (left, right) -> compareByKeywordThenHits(resolvedKeyword, left, right));
        }
        return result;
    }

    public static String getSelectedLabel(int dimension, FilterState state) {
        return getSelectedLabelWithTag(dimension, state, DEFAULT_TAG_DISPLAY_NAME);
    }

    /**
     * Returns header text: the chosen value for region, type and year, or the dimension name when
     * nothing is chosen.
     */
    public static String getSelectedLabelWithTag(int dimension, FilterState state, String tagDisplayName) {
        String resolvedTagDisplayName = TextUtils.isEmpty(tagDisplayName)
                ? DEFAULT_TAG_DISPLAY_NAME
                : tagDisplayName.trim();
        if (TextUtils.isEmpty(resolvedTagDisplayName)) {
            resolvedTagDisplayName = DEFAULT_TAG_DISPLAY_NAME;
        }
        if (state == null) {
            return getDimensionName(dimension, resolvedTagDisplayName);
        }
        switch (dimension) {
            case DIMENSION_REGION:
                return TextUtils.isEmpty(state.region) ? getDimensionName(dimension, resolvedTagDisplayName) : state.region;
            case DIMENSION_TYPE:
                return TextUtils.isEmpty(state.type) ? getDimensionName(dimension, resolvedTagDisplayName) : state.type;
            case DIMENSION_YEAR:
                return TextUtils.isEmpty(state.year) ? getDimensionName(dimension, resolvedTagDisplayName) : state.year;
            // Always the display name, never the selected id list.
            case DIMENSION_TAG:
                return resolvedTagDisplayName;
            case DIMENSION_SORT:
                if (SORT_BY_HITS.equals(state.sortBy)) {
                    return POPULAR_LABEL;
                }
                if (SORT_BY_SCORE.equals(state.sortBy)) {
                    return SCORE_LABEL;
                }
                // Time order, an empty key or an unknown key shows the sort dimension name, not
                // the latest label.
                return getDimensionName(dimension, resolvedTagDisplayName);
            default:
                return "";
        }
    }

    /**
     * For the tag dimension the given name is returned unchanged, including null; no default is
     * applied here.
     */
    public static String getDimensionName(int dimension, String tagDisplayName) {
        switch (dimension) {
            case DIMENSION_REGION:
                return "地区";
            case DIMENSION_TYPE:
                return "类型";
            case DIMENSION_YEAR:
                return "年份";
            case DIMENSION_TAG:
                return tagDisplayName;
            case DIMENSION_SORT:
                return "排序";
            default:
                return "";
        }
    }

    public static String getDefaultDimensionName(int dimension) {
        return getDimensionName(dimension, DEFAULT_TAG_DISPLAY_NAME);
    }

    /**
     * Example: selection "12, 7" parses to {12, 7}; an item with tags [7, 30] matches, one with
     * [30] does not, and one with no tags never matches a non-empty selection.
     */
    public static boolean matchesAnyTagId(VodBean item, String selectedTagIds) {
        if (TextUtils.isEmpty(selectedTagIds)) {
            return true;
        }
        Set<Long> selected = parseTagIds(selectedTagIds);
        if (selected.isEmpty()) {
            return true;
        }
        List<Long> filterTagIds = item.getFilterTagIds();
        if (filterTagIds == null || filterTagIds.isEmpty()) {
            return false;
        }
        for (Long tagId : filterTagIds) {
            if (tagId != null && selected.contains(tagId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on commas, trims each piece, and drops non-numeric pieces, non-positive ids and
     * duplicates while keeping order; for example "3, x,0,3,5" gives {3, 5}. Empty input gives an
     * empty set.
     */
    public static Set<Long> parseTagIds(String tagIds) {
        Set<Long> result = new LinkedHashSet<>();
        if (TextUtils.isEmpty(tagIds)) {
            return result;
        }
        String[] pieces = tagIds.split(",");
        for (String piece : pieces) {
            try {
                long tagId = Long.parseLong(piece.trim());
                if (tagId > 0) {
                    result.add(tagId);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * An item counts as marked when it has a positive filter tag id, a non-empty mark or at least
     * one badge tag.
     */
    public static boolean hasSpecialMark(VodBean item) {
        List<Long> filterTagIds = item.getFilterTagIds();
        if (filterTagIds != null && !filterTagIds.isEmpty()) {
            for (Long tagId : filterTagIds) {
                if (tagId != null && tagId.longValue() > 0) {
                    return true;
                }
            }
        }
        if (!TextUtils.isEmpty(item.getMark())) {
            return true;
        }
        List<MovieBadgeTagBean> badgeTags = item.getBadgeTags();
        return badgeTags != null && !badgeTags.isEmpty();
    }

    // Lower ranks sort first: marked items, then title matches, then actor matches.
    public static int getKeywordMatchRank(VodBean item, String keyword) {
        // A null item ranks last.
        if (item == null) {
            return 3;
        }
        // Marked items rank first even when the keyword is empty or matches nothing.
        if (hasSpecialMark(item)) {
            return 0;
        }
        if (TextUtils.isEmpty(keyword)) {
            return 3;
        }
        // Keyword, title and actor all pass through the same normalizer and lower-casing, so
        // matching is a substring test on comparable forms; a keyword that normalizes to empty
        // ranks every unmarked item 3.
        String normalized = TextNormalizer.normalize(keyword).toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(normalized)) {
            return 3;
        }
        String title = TextNormalizer.normalize(trimOrEmpty(item.getName())).toLowerCase(Locale.ROOT);
        if (!TextUtils.isEmpty(title) && title.contains(normalized)) {
            return 1;
        }
        String actor = TextNormalizer.normalize(trimOrEmpty(item.getActor())).toLowerCase(Locale.ROOT);
        if (!TextUtils.isEmpty(actor) && actor.contains(normalized)) {
            return 2;
        }
        return 3;
    }

    /**
     * The comparison is exact and case-sensitive, although names were deduplicated ignoring case;
     * a selected "Action" does not match an item whose only category is "action".
     */
    public static boolean hasCategory(VodBean item, String category) {
        for (String value : getCategoryNames(item)) {
            if (category.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the option's id string and reports whether any of its ids occurs in the set; an empty
     * or unparseable string returns false.
     */
    public static boolean containsAnyTagId(String tagIds, Set<Long> resultTagIds) {
        List<Long> ids = new ArrayList<>(parseTagIds(tagIds));
        for (Long id : ids) {
            if (resultTagIds.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims and lower-cases, then checks a fixed set of English keys and Chinese labels for broad
     * content kinds.
     */
    public static boolean isGenericCategory(String value) {
        String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.equals("movie")
                || normalized.equals("series")
                || normalized.equals("anime")
                || normalized.equals("variety")
                || normalized.equals("documentary")
                || normalized.equals("short_drama")
                || normalized.equals("电影")
                || normalized.equals("电视剧")
                || normalized.equals("动漫")
                || normalized.equals("综艺")
                || normalized.equals("纪录片")
                || normalized.equals("少儿")
                || normalized.equals("短剧");
    }

    /**
     * Uses the item's category list when it is non-empty, otherwise splits the comma-separated
     * category text. A non-empty list whose entries are all blank yields an empty result without
     * falling back. For example, "Action, action ,Drama" gives [Action, Drama].
     */
    public static List<String> getCategoryNames(VodBean item) {
        List<String> result = new ArrayList<>();
        List<String> categoryNames = item.getCategoryNames();
        if (categoryNames != null && !categoryNames.isEmpty()) {
            for (String name : categoryNames) {
                String value = trimOrEmpty(name);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                addDistinctIgnoreCase(result, value);
            }
            return result;
        }
        String rawCategoryNames = item.getCategoryText();
        if (TextUtils.isEmpty(rawCategoryNames)) {
            return result;
        }
        String[] pieces = rawCategoryNames.split(",");
        for (String piece : pieces) {
            String value = trimOrEmpty(piece);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            addDistinctIgnoreCase(result, value);
        }
        return result;
    }

    /**
     * Linear scan over the target, so the first spelling seen is the one kept.
     */
    public static void addDistinctIgnoreCase(List<String> target, String value) {
        for (String current : target) {
            if (current.equalsIgnoreCase(value)) {
                return;
            }
        }
        target.add(value);
    }

    /**
     * Drops null and non-positive ids; for example [5, null, 0, 9] gives "5,9", and a list with no
     * positive id gives "", which makes collectFilterOptions skip that item.
     */
    public static String joinTagIds(List<Integer> tagIds) {
        if (tagIds == null || tagIds.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Integer tagId : tagIds) {
            if (tagId == null || tagId <= 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(tagId);
        }
        return builder.toString();
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A blank or non-numeric year becomes 0, so in the newest-first comparison such items follow
     * every item with a positive year.
     */
    public static int getYearValue(VodBean item) {
        if (item == null) {
            return 0;
        }
        try {
            return Integer.parseInt(trimOrEmpty(item.getVodYear()));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Arguments are swapped so newer comes first, for example "2023" before "2019"; if either side
     * fails to parse, it falls back to reverse string order.
     */
    public static int compareYearDesc(String left, String right) {
        try {
            return Integer.compare(Integer.parseInt(right), Integer.parseInt(left));
        } catch (Exception ignored) {
            return right.compareTo(left);
        }
    }

    public static int getItemSortOrder(AppTagFilterConfigBean.Item item) {
        return item == null ? 0 : item.getSort();
    }

    public static int getHitCount(VodBean item) {
        return item == null ? 0 : item.getHits();
    }

    /**
     * A blank or unparseable score yields 0, which ranks it alongside real zero scores.
     */
    public static float getScoreValue(VodBean item) {
        if (item == null) {
            return 0f;
        }
        try {
            String value = trimOrEmpty(item.getScore());
            if (TextUtils.isEmpty(value)) {
                return 0f;
            }
            return Float.parseFloat(value);
        } catch (Exception ignored) {
            return 0f;
        }
    }

    /**
     * A null item counts as sequence 0 in the final tie-break of compareByKeywordThenHits.
     */
    public static int getSequence(VodBean item) {
        return item == null ? 0 : item.getSequence();
    }

    /**
     * Arguments are swapped so higher counts come first: hits 10 against 3 gives
     * Integer.compare(3, 10) = -1, placing the 10 first.
     */
    public static int compareHitsDesc(VodBean left, VodBean right) {
        return Integer.compare(getHitCount(right), getHitCount(left));
    }

    public static int compareScoreDesc(VodBean left, VodBean right) {
        return Float.compare(getScoreValue(right), getScoreValue(left));
    }

    /**
     * Orders by keyword rank ascending, then year newest first, then sequence highest first; hit
     * counts are not consulted.
     */
    public static int compareByKeywordThenHits(String keyword, VodBean left, VodBean right) {
        int compare = Integer.compare(getKeywordMatchRank(left, keyword), getKeywordMatchRank(right, keyword));
        if (compare != 0) {
            return compare;
        }
        compare = Integer.compare(getYearValue(right), getYearValue(left));
        if (compare != 0) {
            return compare;
        }
        return Integer.compare(getSequence(right), getSequence(left));
    }
}
