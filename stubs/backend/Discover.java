/*
 * STAND-IN BACKEND, not the app's real server: browsing beyond the plain movie list. Topics (list
 * and detail), rank boards computed from the catalog's play counts and scores, search with its
 * filters and sorting, library filter values, home recommendation rows and the search logs the
 * daily tasks count. Everything is computed over catalog.json on each call.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.obj;
import static backend.StandInBackend.page;

public final class Discover {

    private final StandInBackend backend;
    /** Keyword -> times searched, across users. */
    final Map<String, Integer> searchCounts = new ConcurrentHashMap<>();
    final List<JsonObject> searchFeedback = new java.util.concurrent.CopyOnWriteArrayList<>();

    Discover(StandInBackend backend) {
        this.backend = backend;
    }

    JsonObject topic(int id) {
        for (JsonObject t : backend.catalog.topics) if (t.get("id").getAsInt() == id) return t;
        return null;
    }

    void register() {
        backend.route("GET", "content/topic/list", this::topicList);
        backend.routeVars("GET", "content/topic/{id}/detail", c -> topicDetail(c, Catalog.parseInt(c.var(0))));
        backend.route("GET", "content/topic/detail", c -> topicDetail(c, c.num(0, "id", "topic_id", "topicId")));
        backend.routeVars("GET", "discovery/rank-boards/{id}", this::rankBoardDetail);
        backend.route("GET", "discovery/rank-board-categories", this::rankBoardCategories);
        backend.route("GET", "content/search", this::search);
        backend.route("POST", "content/search/feedback", this::searchFeedback);
        backend.route("GET", "content/movie/filter-meta", this::filterMeta);
        backend.route("GET", "content/app/recommend-list", this::recommendList);
        backend.route("GET", "content/app/type-cards", this::typeCards);
    }

    // ---- topics ----

    /** SpecialtTopicBean: id, title, cover, description, content, tags, type, video_count, video_ids (plus level, subTitle). */
    JsonObject topicJson(JsonObject t) {
        StringBuilder ids = new StringBuilder();
        int n = 0;
        for (JsonElement e : t.getAsJsonArray("movieIds")) {
            if (backend.catalog.movie(e.getAsInt()) == null) continue;
            ids.append(ids.length() == 0 ? "" : ",").append(e.getAsInt());
            n++;
        }
        return obj("id", t.get("id").getAsInt(), "title", t.get("title").getAsString(), "subTitle", t.get("subTitle").getAsString(),
                "cover", backend.abs(t.get("cover").getAsString()), "description", t.get("description").getAsString(),
                "content", t.get("description").getAsString(), "tags", t.get("subTitle").getAsString(),
                "type", t.get("type").getAsString(), "video_count", n, "video_ids", ids.toString(),
                "level", t.get("level").getAsInt(), "parentCategoryId", t.get("parentCategoryId").getAsInt(),
                "createdAt", t.get("added").getAsString());
    }

    private Object topicList(Call c) {
        int parent = c.num(-1, "parent_category_id", "parentCategoryId");
        int level = c.num(0, "topic_level", "level");
        boolean withMovies = "1".equals(c.str("only_with_movies"));
        String type = c.str("topic_type", "type");
        String keyword = c.str("keyword");
        List<JsonObject> list = new ArrayList<>(backend.catalog.topics);
        list.sort(Comparator.comparingInt(t -> t.get("sort").getAsInt()));
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject t : list) {
            if (parent > 0 && t.get("parentCategoryId").getAsInt() != parent) continue;
            if (level > 0 && t.get("level").getAsInt() != level) continue;
            if (!type.isEmpty() && !type.equals(t.get("type").getAsString())) continue;
            if (!keyword.isEmpty() && !t.get("title").getAsString().contains(keyword)) continue;
            JsonObject j = topicJson(t);
            if (withMovies && j.get("video_count").getAsInt() == 0) continue;
            out.add(j);
        }
        return page(out, c.num(1, "page"), c.num(20, "pageSize", "limit"));
    }

    private Object topicDetail(Call c, int id) {
        JsonObject t = topic(id);
        if (t == null) throw new ApiError(404, "专题不存在");
        List<JsonElement> movies = new ArrayList<>();
        for (JsonElement e : t.getAsJsonArray("movieIds")) {
            Catalog.Movie m = backend.catalog.movie(e.getAsInt());
            if (m != null) movies.add(backend.catalog.vodJson(m, false));
        }
        JsonObject p = page(movies, c.num(1, "page"), c.num(50, "pageSize", "limit"));
        JsonObject topic = topicJson(t);
        Accounts.User u = c.user();
        if (u != null) {
            Map<Integer, Long> favs = u.state("favTopics", () -> java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<Integer, Long>()));
            topic.addProperty("favorite", favs.containsKey(id));
        }
        p.add("topic", topic);
        return p;
    }

    // ---- rank boards ----

    private Object rankBoardCategories(Call c) {
        JsonArray out = new JsonArray();
        out.add(obj("id", 0, "name", "全部"));
        for (Catalog.Category cat : backend.catalog.categories.values()) {
            if (cat.parentId == 0) out.add(obj("id", cat.id, "name", cat.name));
        }
        return out;
    }

    /** RankBoardDetailBean: board and list of {rank, subject, value, valueText}; categoryId narrows the board. */
    private Object rankBoardDetail(Call c) {
        int id = Catalog.parseInt(c.var(0));
        JsonObject board = null;
        for (JsonObject b : backend.catalog.rankBoards) if (b.get("id").getAsInt() == id) board = b;
        if (board == null) throw new ApiError(404, "榜单不存在");
        int cat = c.num(0, "categoryId");
        if (cat == 0) cat = board.get("contentCategoryId").getAsInt();
        String metric = board.get("metricType").getAsString();
        String range = board.get("timeRange").getAsString();
        List<Catalog.Movie> list = new ArrayList<>();
        for (Catalog.Movie m : backend.catalog.movies.values()) if (cat == 0 || backend.catalog.inCategory(m, cat)) list.add(m);
        String sort = metric.equals("hits") ? ("week".equals(range) ? "week" : "month".equals(range) ? "month" : "day".equals(range) ? "day" : "hits") : metric;
        list.sort(Catalog.order(sort));
        JsonArray entries = new JsonArray();
        int limit = board.get("displayLimit").getAsInt();
        for (int i = 0; i < Math.min(limit, list.size()); i++) {
            Catalog.Movie m = list.get(i);
            double value;
            String text;
            if (metric.equals("score")) {
                value = backend.play.average(m);
                text = String.valueOf(value);
            } else if (metric.equals("hits")) {
                value = "week".equals(range) ? m.hitsWeek : "month".equals(range) ? m.hitsMonth : "day".equals(range) ? m.hitsDay : m.hits;
                text = String.valueOf((long) value);
            } else {
                value = 0;
                text = m.updated.substring(0, 10);
            }
            entries.add(obj("rank", i + 1, "subject", subject(m), "value", value, "valueText", text));
        }
        JsonObject b = backend.catalog.rankBoardJson(board);
        if (cat != board.get("contentCategoryId").getAsInt()) {
            Catalog.Category cc = backend.catalog.categories.get(cat);
            b.addProperty("contentCategoryId", cat);
            b.addProperty("contentCategoryName", cc == null ? "全部" : cc.name);
            b.addProperty("scopeLabel", cc == null ? "全部" : cc.name);
        }
        return obj("board", b, "list", entries);
    }

    /** RankBoardEntryBean.Subject. */
    JsonObject subject(Catalog.Movie m) {
        Catalog.Category root = backend.catalog.root(m.typeId);
        JsonObject tag = null;
        for (int t : m.tagIds) {
            tag = backend.catalog.tags.get(t);
            if (tag != null) break;
        }
        return obj("id", m.id, "title", m.name, "coverImg", backend.abs(m.raw.get("pic").getAsString()),
                "contentType", root == null ? "" : root.slug, "contentTypeLabel", root == null ? "" : root.name,
                "remarks", m.raw.get("remarks").getAsString(), "resourceVersion", "HD", "score", backend.play.average(m),
                "actors", m.actor, "intro", m.raw.get("blurb").getAsString(), "releaseYear", m.year,
                "categoryNames", StandInBackend.tree(m.classes), "isVip", "vip".equals(m.access) ? 1 : 0,
                "isPayPerView", "ppv".equals(m.access) ? 1 : 0, "tagText", tag == null ? "" : tag.get("name").getAsString(),
                "tagColor", tag == null ? "" : tag.get("color").getAsString(), "tagTextColor", "#FFFFFF", "tagPriority", 1);
    }

    // ---- search ----

    /**
     * Searches name, English name, actors, director and blurb ("exact" matchMode: the name only);
     * typeCategoryId narrows it, sort orders it, and includeOffline is accepted (the catalog has
     * no offline titles). The page carries a searchId for the search feedback call.
     */
    private Object search(Call c) {
        String kw = c.str("keyword", "wd", "kw");
        if (kw.isEmpty()) throw new ApiError(400, "请输入搜索关键词");
        String k = kw.toLowerCase(Locale.ROOT);
        boolean exact = "exact".equalsIgnoreCase(c.str("matchMode"));
        int type = c.num(0, "typeCategoryId", "type", "type_id");
        List<Catalog.Movie> hits = new ArrayList<>();
        for (Catalog.Movie m : backend.catalog.movies.values()) {
            if (type > 0 && !backend.catalog.inCategory(m, type)) continue;
            boolean match = exact ? m.name.equalsIgnoreCase(kw)
                    : m.name.toLowerCase(Locale.ROOT).contains(k) || m.raw.get("enName").getAsString().toLowerCase(Locale.ROOT).contains(k)
                    || m.actor.toLowerCase(Locale.ROOT).contains(k) || m.director.toLowerCase(Locale.ROOT).contains(k)
                    || m.raw.get("blurb").getAsString().contains(kw) || m.classes.contains(kw);
            if (match) hits.add(m);
        }
        String sort = c.str("sort");
        if (sort.isEmpty() || "relevance".equalsIgnoreCase(sort) || "default".equalsIgnoreCase(sort)) {
            hits.sort(Comparator.comparingInt((Catalog.Movie m) -> m.name.equalsIgnoreCase(kw) ? 0 : m.name.toLowerCase(Locale.ROOT).contains(k) ? 1 : 2)
                    .thenComparing(Catalog.order("hits")));
        } else {
            hits.sort(Catalog.order(sort));
        }
        searchCounts.merge(kw, 1, Integer::sum);
        Accounts.User u = c.user();
        if (u != null) {
            List<String> history = u.state("searchHistory", java.util.concurrent.CopyOnWriteArrayList::new);
            history.remove(kw);
            history.add(0, kw);
        }
        List<JsonElement> out = new ArrayList<>();
        for (Catalog.Movie m : hits) out.add(backend.catalog.vodJson(m, false));
        JsonObject p = page(out, c.num(1, "page"), c.num(20, "pageSize", "limit"));
        String session = c.str("searchSessionId");
        String searchId = UUID.randomUUID().toString();
        backend.ai.rememberSearch(searchId, kw);
        if (!session.isEmpty()) backend.ai.rememberSearch(session, kw);
        p.addProperty("searchId", searchId);
        p.addProperty("sort_by", sort.isEmpty() ? "relevance" : sort);
        p.addProperty("aiTrigger", hits.isEmpty() ? "empty" : "");
        return p;
    }

    private Object searchFeedback(Call c) {
        JsonObject f = c.body.deepCopy();
        Accounts.User u = c.user();
        f.addProperty("uid", u == null ? 0 : u.id);
        searchFeedback.add(f);
        return null;
    }

    /** The configured hot words first, then the most searched keywords. */
    JsonArray hotWords() {
        Set<String> words = new LinkedHashSet<>();
        for (JsonElement e : backend.catalog.hotWords()) words.add(e.getAsString());
        List<Map.Entry<String, Integer>> counted = new ArrayList<>(searchCounts.entrySet());
        counted.sort((a, b) -> b.getValue() - a.getValue());
        for (Map.Entry<String, Integer> e : counted) words.add(e.getKey());
        JsonArray a = new JsonArray();
        for (String w : words) a.add(w);
        return a;
    }

    // ---- library filters, home rows ----

    /** MovieLibraryFilterMetaBean of a root category: langs, regions, years, subCategories, showAccessTypeFilter. */
    private Object filterMeta(Call c) {
        int type = c.num(0, "typeCategoryId", "type_id");
        Catalog.Category root = backend.catalog.root(type);
        if (root == null) throw new ApiError(404, "分类不存在");
        JsonArray subs = new JsonArray();
        for (Catalog.Category cat : backend.catalog.categories.values()) {
            if (cat.parentId == root.id) subs.add(obj("id", cat.id, "name", cat.name, "slug", cat.slug));
        }
        return obj("langs", copy(root.raw, "langs"), "regions", copy(root.raw, "areas"), "years", copy(root.raw, "years"),
                "subCategories", subs, "showAccessTypeFilter", true, "classes", copy(root.raw, "classes"));
    }

    private static JsonArray copy(JsonObject o, String k) {
        return o.has(k) ? o.getAsJsonArray(k).deepCopy() : new JsonArray();
    }

    /** One row per root category: its recommended movies, else its most played. */
    private Object recommendList(Call c) {
        List<JsonElement> rows = new ArrayList<>();
        List<Catalog.Category> roots = new ArrayList<>();
        for (Catalog.Category cat : backend.catalog.categories.values()) if (cat.parentId == 0) roots.add(cat);
        roots.sort(Comparator.comparingInt(x -> x.sort));
        for (Catalog.Category root : roots) {
            List<Catalog.Movie> ms = new ArrayList<>();
            for (Catalog.Movie m : backend.catalog.movies.values()) if (backend.catalog.inCategory(m, root.id) && m.recommend) ms.add(m);
            if (ms.isEmpty()) for (Catalog.Movie m : backend.catalog.movies.values()) if (backend.catalog.inCategory(m, root.id)) ms.add(m);
            if (ms.isEmpty()) continue;
            ms.sort(Catalog.order("hits"));
            JsonArray list = new JsonArray();
            for (Catalog.Movie m : ms) list.add(backend.catalog.vodJson(m, false));
            rows.add(obj("vod_type_id", root.id, "vod_type_name", root.name, "vod_list", list));
        }
        return page(rows, c.num(1, "page"), c.num(Math.max(1, rows.size()), "limit", "pageSize"));
    }

    private Object typeCards(Call c) {
        int id = c.num(0, "type_id", "typeId", "id");
        Catalog.Category cat = backend.catalog.categories.get(id);
        if (cat == null) throw new ApiError(404, "分类不存在");
        JsonObject t = backend.catalog.typeJson(cat);
        JsonArray children = new JsonArray();
        for (Catalog.Category x : backend.catalog.categories.values()) if (x.parentId == cat.id) children.add(backend.catalog.typeJson(x));
        t.add("children", children);
        return t;
    }
}
