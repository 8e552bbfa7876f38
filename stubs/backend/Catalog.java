/*
 * STAND-IN BACKEND, not the app's real server: the catalog. Categories, movies with play sources
 * and episodes, tags, topics and rank boards from catalog.json; filters, sorting and paging are
 * computed over that data on every call.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.obj;
import static backend.StandInBackend.page;

public final class Catalog {

    /** One category: a root (parentId 0) or a child of a root. */
    public static final class Category {
        public final int id, parentId, sort;
        public final String name, slug;
        final JsonObject raw;

        Category(JsonObject o) {
            raw = o;
            id = o.get("id").getAsInt();
            parentId = o.get("parentId").getAsInt();
            sort = o.get("sort").getAsInt();
            name = o.get("name").getAsString();
            slug = o.get("slug").getAsString();
        }
    }

    /** One movie as the catalog holds it. */
    public static final class Movie {
        public final int id, typeId, year;
        public final String name, area, lang, actor, director, added, updated, access;
        public final List<String> classes = new ArrayList<>();
        public final List<Integer> tagIds = new ArrayList<>();
        public final double score;
        public final long hits, hitsMonth, hitsWeek, hitsDay;
        public final boolean recommend;
        final JsonObject raw;

        Movie(JsonObject o) {
            raw = o;
            id = o.get("id").getAsInt();
            typeId = o.get("typeId").getAsInt();
            year = o.get("year").getAsInt();
            name = o.get("name").getAsString();
            area = o.get("area").getAsString();
            lang = o.get("lang").getAsString();
            actor = o.get("actor").getAsString();
            director = o.get("director").getAsString();
            added = o.get("added").getAsString();
            updated = o.get("updated").getAsString();
            access = o.get("access").getAsString();
            for (JsonElement e : o.getAsJsonArray("classes")) classes.add(e.getAsString());
            for (JsonElement e : o.getAsJsonArray("tagIds")) tagIds.add(e.getAsInt());
            score = o.get("score").getAsDouble();
            hits = o.get("hits").getAsLong();
            hitsMonth = o.get("hitsMonth").getAsLong();
            hitsWeek = o.get("hitsWeek").getAsLong();
            hitsDay = o.get("hitsDay").getAsLong();
            recommend = o.get("recommend").getAsInt() == 1;
        }

        public JsonArray sources() {
            return raw.getAsJsonArray("sources");
        }
    }

    private final StandInBackend backend;
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Movie> movies = new LinkedHashMap<>();
    final Map<Integer, JsonObject> tags = new LinkedHashMap<>();
    final List<JsonObject> topics = new ArrayList<>();
    final List<JsonObject> rankBoards = new ArrayList<>();
    private final JsonArray hotWords;

    Catalog(StandInBackend backend, JsonObject data) {
        this.backend = backend;
        for (JsonElement e : data.getAsJsonArray("categories")) {
            Category c = new Category(e.getAsJsonObject());
            categories.put(c.id, c);
        }
        for (JsonElement e : data.getAsJsonArray("movies")) {
            Movie m = new Movie(e.getAsJsonObject());
            movies.put(m.id, m);
        }
        for (JsonElement e : data.getAsJsonArray("tags")) tags.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("topics")) topics.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("rankBoards")) rankBoards.add(e.getAsJsonObject());
        hotWords = data.getAsJsonArray("hotWords");
    }

    JsonArray hotWords() {
        return hotWords.deepCopy();
    }

    public Movie movie(int id) {
        return movies.get(id);
    }

    /** The root category of a category id (itself when it is a root); null if unknown. */
    public Category root(int categoryId) {
        Category c = categories.get(categoryId);
        while (c != null && c.parentId != 0) c = categories.get(c.parentId);
        return c;
    }

    void register() {
        backend.route("GET", "content/category/list", this::categoryList);
        backend.route("GET", "content/movie/list", this::movieList);
        backend.route("GET", "content/movie/detail", this::movieDetail);
        backend.route("GET", "discovery/rank-boards", this::rankBoardList);
    }

    // ---- categories ----

    private Object categoryList(Call c) {
        boolean rootsOnly = "1".equals(c.str("rootsOnly")) || "true".equals(c.str("rootsOnly"));
        int parent = c.num(-1, "parentId", "parent_id", "pid");
        List<JsonElement> out = new ArrayList<>();
        List<Category> sorted = new ArrayList<>(categories.values());
        sorted.sort(Comparator.comparingInt((Category x) -> x.parentId).thenComparingInt(x -> x.sort).thenComparingInt(x -> x.id));
        for (Category cat : sorted) {
            if (rootsOnly && cat.parentId != 0) continue;
            if (parent >= 0 && cat.parentId != parent) continue;
            out.add(typeJson(cat));
        }
        return page(out, c.num(1, "page"), c.num(Math.max(out.size(), 1), "limit", "pageSize"));
    }

    /**
     * A category in the app's TypeBean shape: type_id, type_name, type_pid, type_sort, type_status,
     * display_name and type_extend (ExtendBean: class, area, year, plus lang; comma lists of the
     * root category's filter values).
     */
    JsonObject typeJson(Category cat) {
        Category root = root(cat.id);
        JsonObject r = root == null ? cat.raw : root.raw;
        JsonObject extend = obj("class", join(r.getAsJsonArray("classes")), "area", join(r.getAsJsonArray("areas")),
                "year", join(r.getAsJsonArray("years")), "lang", join(r.getAsJsonArray("langs")));
        return obj("type_id", cat.id, "type_name", cat.name, "type_pid", cat.parentId, "type_sort", cat.sort,
                "type_status", 1, "display_name", cat.name, "type_extend", extend);
    }

    private static String join(JsonArray a) {
        if (a == null) return "";
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : a) sb.append(sb.length() == 0 ? "" : ",").append(e.getAsString());
        return sb.toString();
    }

    // ---- movie list: filters, sort, paging ----

    /**
     * Filters by every parameter name the app's list calls send: typeCategoryId/type/type_id (a
     * root or child category), categoryId (a child), categorySlug/class (a child slug or name, or a
     * movie class), area/region, year (a year or a range "2010-2019"), lang, keyword/wd (name,
     * actor, director), actor, tagIds (any of), ids (that order), isRecommend, accessType; sorts by
     * sort/by; pages by page and limit/pageSize.
     */
    public List<Movie> query(Call c) {
        String ids = c.str("ids");
        if (!ids.isEmpty()) {
            List<Movie> out = new ArrayList<>();
            for (String s : ids.split(",")) {
                Movie m = movies.get(parseInt(s.trim()));
                if (m != null && !out.contains(m)) out.add(m);
            }
            return out;
        }
        int type = c.num(0, "typeCategoryId", "type", "type_id", "typeId");
        int child = c.num(0, "categoryId", "category_id");
        String slug = c.str("categorySlug", "class", "category");
        String area = c.str("area", "region");
        String year = c.str("year");
        String lang = c.str("lang", "language");
        String keyword = c.str("keyword", "wd", "kw").toLowerCase(Locale.ROOT);
        String actor = c.str("actor");
        String tagIds = c.str("tagIds", "tag_ids", "tagId", "tag");
        boolean recommend = "1".equals(c.str("isRecommend", "is_recommend"));
        String accessType = c.str("accessType");
        List<Movie> out = new ArrayList<>();
        for (Movie m : movies.values()) {
            if (type > 0 && !inCategory(m, type)) continue;
            if (child > 0 && !inCategory(m, child)) continue;
            if (!slug.isEmpty() && !isAll(slug) && !matchesClass(m, slug)) continue;
            if (!area.isEmpty() && !isAll(area) && !m.area.equals(area)) continue;
            if (!lang.isEmpty() && !isAll(lang) && !m.lang.equals(lang)) continue;
            if (!year.isEmpty() && !isAll(year) && !matchesYear(m.year, year)) continue;
            if (!keyword.isEmpty() && !(m.name.toLowerCase(Locale.ROOT).contains(keyword)
                    || m.raw.get("enName").getAsString().toLowerCase(Locale.ROOT).contains(keyword)
                    || m.actor.toLowerCase(Locale.ROOT).contains(keyword) || m.director.toLowerCase(Locale.ROOT).contains(keyword))) continue;
            if (!actor.isEmpty() && !m.actor.contains(actor)) continue;
            if (!tagIds.isEmpty() && !matchesTags(m, tagIds)) continue;
            if (recommend && !m.recommend) continue;
            if (!accessType.isEmpty() && !isAll(accessType) && !m.access.equalsIgnoreCase(accessType)) continue;
            out.add(m);
        }
        out.sort(order(c.str("sort", "by", "order", "sortBy", "request_type")));
        return out;
    }

    private static boolean isAll(String v) {
        return "全部".equals(v) || "all".equalsIgnoreCase(v) || "0".equals(v);
    }

    boolean inCategory(Movie m, int categoryId) {
        if (m.typeId == categoryId) return true;
        Category c = categories.get(m.typeId);
        while (c != null && c.parentId != 0) {
            if (c.parentId == categoryId) return true;
            c = categories.get(c.parentId);
        }
        return false;
    }

    private boolean matchesClass(Movie m, String v) {
        if (m.classes.contains(v)) return true;
        Category c = categories.get(m.typeId);
        return c != null && (c.slug.equalsIgnoreCase(v) || c.name.equals(v));
    }

    private static boolean matchesYear(int y, String v) {
        String s = v.trim();
        if (s.matches("\\d{4}\\s*-\\s*\\d{4}")) {
            String[] p = s.split("-");
            int a = parseInt(p[0].trim()), b = parseInt(p[1].trim());
            return y >= Math.min(a, b) && y <= Math.max(a, b);
        }
        if (s.matches("\\d{4}以前|更早|\\d{4}-")) return y < parseInt(s.replaceAll("\\D", "").isEmpty() ? "2000" : s.replaceAll("\\D", ""));
        return s.equals(String.valueOf(y));
    }

    private static boolean matchesTags(Movie m, String tagIds) {
        for (String s : tagIds.split(",")) {
            int t = parseInt(s.trim());
            if (t > 0 && m.tagIds.contains(t)) return true;
        }
        return false;
    }

    /** latest/time/update (default): newest first; hits/hot/day/week/month: most played; score/rating: best rated. */
    static Comparator<Movie> order(String sort) {
        String s = sort.toLowerCase(Locale.ROOT);
        Comparator<Movie> cmp;
        if (s.contains("score") || s.contains("rating") || s.contains("rate")) {
            cmp = Comparator.comparingDouble((Movie m) -> m.score).reversed();
        } else if (s.contains("day")) {
            cmp = Comparator.comparingLong((Movie m) -> m.hitsDay).reversed();
        } else if (s.contains("week")) {
            cmp = Comparator.comparingLong((Movie m) -> m.hitsWeek).reversed();
        } else if (s.contains("month")) {
            cmp = Comparator.comparingLong((Movie m) -> m.hitsMonth).reversed();
        } else if (s.contains("hit") || s.contains("hot") || s.contains("play") || s.contains("view") || s.contains("total")
                || s.contains("store")) {
            cmp = Comparator.comparingLong((Movie m) -> m.hits).reversed();
        } else {
            cmp = Comparator.comparing((Movie m) -> m.updated).reversed();
        }
        return cmp.thenComparing(Comparator.comparingInt((Movie m) -> m.id).reversed());
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object movieList(Call c) {
        List<JsonElement> out = new ArrayList<>();
        for (Movie m : query(c)) out.add(vodJson(m, false));
        return page(out, c.num(1, "page", "pg"), c.num(20, "limit", "pageSize", "page_size"));
    }

    private Object movieDetail(Call c) {
        int id = c.num(0, "id", "vod_id", "vodId");
        Movie m = movies.get(id);
        if (m == null) throw new ApiError(404, "影片不存在");
        JsonObject v = vodJson(m, true);
        int rel = c.num(6, "rel_limit", "relLimit");
        JsonArray related = new JsonArray();
        List<Movie> same = new ArrayList<>();
        Category root = root(m.typeId);
        for (Movie o : movies.values()) if (o != m && root != null && inCategory(o, root.id)) same.add(o);
        same.sort(order("hits"));
        for (int i = 0; i < Math.min(rel, same.size()); i++) related.add(vodJson(same.get(i), false));
        v.add("rel_vods", related);
        backend.play.decorate(m, v, c.user());
        return v;
    }

    // ---- shapes ----

    /**
     * A movie in the app's VodBean shape: the catalogue's vod_* keys, type_id/type_name, and the
     * content API's camel-case keys (title, picUrl, coverUrl, score, hits, tags, badgeTags,
     * filterTagIds, categoryNames, isVip, isPayPerView, status: 2 released when it has play sources,
     * else 1 pending, ...). With detail also vod_content,
     * category_tags and the play sources: vod_play_from/vod_play_url ("name$url#name$url", lines
     * joined by "$$$"), vod_play_list (PlayFromBean: urls of UrlBean, parser, source_info) and playSources
     * (id, name, needVip, episodes of id/nid/name with their qualities).
     */
    public JsonObject vodJson(Movie m, boolean detail) {
        Category type = categories.get(m.typeId);
        Category root = root(m.typeId);
        JsonArray badges = new JsonArray();
        JsonArray tagIdArr = new JsonArray();
        StringBuilder tagNames = new StringBuilder();
        int priority = m.tagIds.size();
        for (int t : m.tagIds) {
            JsonObject tag = tags.get(t);
            if (tag == null) continue;
            badges.add(obj("id", t, "name", tag.get("name").getAsString(), "color", tag.get("color").getAsString(),
                    "textColor", "#FFFFFF", "priority", priority--));
            tagIdArr.add(t);
            tagNames.append(tagNames.length() == 0 ? "" : ",").append(tag.get("name").getAsString());
        }
        String pic = backend.abs(m.raw.get("pic").getAsString());
        String cover = backend.abs(m.raw.get("cover").getAsString());
        String blurb = m.raw.get("blurb").getAsString();
        String remarks = m.raw.get("remarks").getAsString();
        int episodeCount = 0;
        for (JsonElement se : m.sources()) episodeCount = Math.max(episodeCount, se.getAsJsonObject().getAsJsonArray("episodes").size());
        boolean vip = "vip".equals(m.access), ppv = "ppv".equals(m.access);
        JsonObject v = obj("vod_id", m.id, "vod_name", m.name, "vod_sub", m.raw.get("enName").getAsString(),
                "vod_en", m.raw.get("enName").getAsString(), "vod_pic", pic, "vod_pic_thumb", pic,
                "vod_actor", m.actor, "vod_director", m.director, "vod_class", String.join(",", m.classes),
                "vod_year", String.valueOf(m.year), "vod_area", m.area, "vod_lang", m.lang, "vod_remarks", remarks,
                "vod_blurb", blurb, "vod_score", String.valueOf(m.score), "vod_hits", m.hits,
                "vod_version", "HD", "vod_definition", "HD", "vod_current_episode", String.valueOf(episodeCount),
                "vod_total_episodes", String.valueOf(episodeCount),
                "type_id", m.typeId, "type_name", type == null ? "" : type.name,
                "title", m.name, "pic", pic, "picUrl", pic, "coverUrl", cover, "bigCoverUrl", cover, "bannerUrl", cover,
                "score", String.valueOf(m.score), "hits", m.hits, "isRecommend", m.recommend ? 1 : 0, "status", m.sources().size() > 0 ? 2 : 1, "published", 1,
                "tags", tagNames.toString(), "badgeTags", badges, "filterTagIds", tagIdArr,
                "categoryNames", StandInBackend.tree(m.classes), "categoryText", String.join(" / ", m.classes),
                "contentType", root == null ? "" : root.slug, "resourceVersion", "HD", "mark", remarks,
                "isVip", vip ? 1 : 0, "isPayPerView", ppv ? 1 : 0, "needVip", vip, "requiredPurchase", ppv,
                "price", ppv ? m.raw.has("price") ? m.raw.get("price").getAsInt() : 0 : 0);
        if (detail) {
            v.addProperty("vod_content", blurb);
            v.addProperty("vod_intro", blurb);
            if (type != null) v.add("type", typeJson(type));
            JsonArray catTags = new JsonArray();
            if (root != null) catTags.add(obj("id", root.id, "name", root.name, "slug", root.slug, "parentId", 0));
            if (type != null && type != root) catTags.add(obj("id", type.id, "name", type.name, "slug", type.slug, "parentId", type.parentId));
            v.add("category_tags", catTags);
            StringBuilder from = new StringBuilder(), urls = new StringBuilder();
            JsonArray playList = new JsonArray(), sources = new JsonArray();
            for (JsonElement se : m.sources()) {
                JsonObject s = se.getAsJsonObject();
                String code = s.get("code").getAsString();
                if (from.length() > 0) {
                    from.append("$$$");
                    urls.append("$$$");
                }
                from.append(code);
                JsonArray urlBeans = new JsonArray(), eps = new JsonArray();
                int n = 0;
                for (JsonElement ee : s.getAsJsonArray("episodes")) {
                    JsonObject e = ee.getAsJsonObject();
                    String url = backend.abs(e.get("url").getAsString());
                    String name = e.get("name").getAsString();
                    if (n > 0) urls.append('#');
                    urls.append(name).append('$').append(url);
                    n++;
                    urlBeans.add(obj("name", name, "url", url, "from", code, "nid", n));
                    JsonArray qualities = new JsonArray();
                    // An episode's own qualities (best first, some member-only), else its one url as 高清.
                    JsonArray given = e.has("qualities") ? e.getAsJsonArray("qualities") : new JsonArray();
                    if (given.isEmpty()) given.add(obj("name", "高清", "url", e.get("url").getAsString()));
                    for (JsonElement qe : given) {
                        JsonObject q = qe.getAsJsonObject();
                        boolean qVip = vip || q.has("needVip") && q.get("needVip").getAsInt() == 1;
                        qualities.add(obj("name", q.get("name").getAsString(), "url", backend.abs(q.get("url").getAsString()),
                                "needVip", qVip ? 1 : 0, "needLogin", 0, "isPayPerView", ppv ? 1 : 0));
                    }
                    eps.add(obj("id", m.id * 10000L + s.get("id").getAsInt() * 100L + n, "nid", n, "name", name, "url", url,
                            "needVip", vip ? 1 : 0, "qualities", qualities));
                }
                playList.add(obj("urls", urlBeans, "parser", obj("api", "", "mode", "direct"),
                        "source_info", obj("display_name", s.get("name").getAsString())));
                sources.add(obj("id", s.get("id").getAsInt(), "name", s.get("name").getAsString(), "code", code,
                        "needVip", vip ? 1 : 0, "episodes", eps));
            }
            v.addProperty("vod_play_from", from.toString());
            v.addProperty("vod_play_url", urls.toString());
            v.add("vod_play_list", playList);
            v.add("playSources", sources);
        }
        return v;
    }

    // ---- rank boards ----

    private Object rankBoardList(Call c) {
        JsonArray out = new JsonArray();
        List<JsonObject> sorted = new ArrayList<>(rankBoards);
        sorted.sort(Comparator.comparingInt(b -> b.get("sort").getAsInt()));
        for (JsonObject b : sorted) out.add(rankBoardJson(b));
        return out;
    }

    /** RankBoardBean: id, contentCategoryId(+Name), name, displayName, metricType, displayUnit, displayLimit, ... */
    JsonObject rankBoardJson(JsonObject b) {
        JsonObject o = b.deepCopy();
        int cat = b.get("contentCategoryId").getAsInt();
        Category c = categories.get(cat);
        o.addProperty("contentCategoryName", c == null ? "全部" : c.name);
        o.addProperty("scopeLabel", c == null ? "全部" : c.name);
        o.addProperty("icon", backend.abs(b.get("icon").getAsString()));
        o.addProperty("enabled", true);
        o.addProperty("customDisplayName", "");
        return o;
    }
}
