/*
 * STAND-IN BACKEND, not the app's real server: what the play screen calls. Play start and progress
 * (watch history), favourites of movies and topics, ratings, try-see and pay-per-view rights,
 * comments with replies, reactions and reports, danmaku with likes, withdrawal, reports and
 * per-user settings, actor profiles and skip intro/outro rules. All kept in memory over the
 * catalog's movies; nothing is canned.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.obj;
import static backend.StandInBackend.page;

public final class Play {

    /** One watch-history row of a user (UcPlayProgressItemBean). */
    static final class Progress {
        long id;
        int contentId;
        long episodeId;
        int sid, nid;
        String episodeName = "";
        long progressSeconds, durationSeconds;
        String platform = "android";
        long lastPlayAt;
    }

    static final class Comment {
        final long id;
        final int movieId;
        final long userId;
        final long parentId, replyTo;
        final String content;
        final long createdAt = System.currentTimeMillis();
        final Map<Long, Integer> votes = new ConcurrentHashMap<>();
        final List<JsonObject> reports = new CopyOnWriteArrayList<>();
        volatile boolean deleted;

        Comment(long id, int movieId, long userId, long parentId, long replyTo, String content) {
            this.id = id;
            this.movieId = movieId;
            this.userId = userId;
            this.parentId = parentId;
            this.replyTo = replyTo;
            this.content = content;
        }

        int count(int v) {
            int n = 0;
            for (int x : votes.values()) if (x == v) n++;
            return n;
        }
    }

    static final class Danmaku {
        final long id;
        final long filmId;
        final long uid;
        final double appearAt;
        final String type, color, content;
        final long createdAt = System.currentTimeMillis();
        final Set<Long> likes = ConcurrentHashMap.newKeySet();
        final List<JsonObject> reports = new CopyOnWriteArrayList<>();
        volatile int status = 1;

        Danmaku(long id, long filmId, long uid, double appearAt, String type, String color, String content) {
            this.id = id;
            this.filmId = filmId;
            this.uid = uid;
            this.appearAt = appearAt;
            this.type = type;
            this.color = color;
            this.content = content;
        }
    }

    static final class SkipRule {
        final long id;
        final int movieId;
        final long userId;
        final int introSeconds, outroSeconds;
        final long createdAt = System.currentTimeMillis();
        volatile String status = "pending";

        SkipRule(long id, int movieId, long userId, int intro, int outro) {
            this.id = id;
            this.movieId = movieId;
            this.userId = userId;
            this.introSeconds = intro;
            this.outroSeconds = outro;
        }
    }

    private final StandInBackend backend;
    private final AtomicLong ids = new AtomicLong(1000);
    final Map<Long, Comment> comments = new ConcurrentHashMap<>();
    final Map<Long, Danmaku> danmaku = new ConcurrentHashMap<>();
    /** movieId -> userId -> score (1..10). */
    final Map<Integer, Map<Long, Integer>> ratings = new ConcurrentHashMap<>();
    final Map<Long, SkipRule> skipRules = new ConcurrentHashMap<>();
    /** People (actors and directors), by id, from the catalog's movie credits. */
    final Map<Integer, JsonObject> people = new LinkedHashMap<>();

    Play(StandInBackend backend, JsonObject data) {
        this.backend = backend;
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        if (data.has("people")) {
            for (JsonElement e : data.getAsJsonArray("people")) {
                JsonObject p = e.getAsJsonObject();
                people.put(p.get("id").getAsInt(), p);
                byName.put(p.get("name").getAsString(), p);
            }
        }
        int next = 5000;
        for (Catalog.Movie m : backend.catalog.movies.values()) {
            for (String[] credit : credits(m)) {
                if (byName.containsKey(credit[0])) continue;
                JsonObject p = obj("id", ++next, "name", credit[0], "careerType", credit[1], "gender", 0,
                        "avatar", "/static/img/avatar-person-" + next + ".png", "biography", "", "birthday", "", "birthplace", "");
                people.put(next, p);
                byName.put(credit[0], p);
            }
        }
    }

    /** [name, careerType] of a movie's actors then directors. */
    static List<String[]> credits(Catalog.Movie m) {
        List<String[]> out = new ArrayList<>();
        for (String a : m.actor.split(",")) {
            String n = a.replaceFirst("^配音[:：]", "").trim();
            if (!n.isEmpty()) out.add(new String[]{n, "演员"});
        }
        for (String d : m.director.split(",")) if (!d.trim().isEmpty()) out.add(new String[]{d.trim(), "导演"});
        return out;
    }

    /** The credits of a movie with their person ids, for the detail answer ("actors"). */
    JsonArray creditsJson(Catalog.Movie m) {
        JsonArray a = new JsonArray();
        for (String[] c : credits(m)) {
            for (JsonObject p : people.values()) {
                if (p.get("name").getAsString().equals(c[0])) {
                    a.add(obj("id", p.get("id").getAsInt(), "name", c[0], "role", c[1], "avatar", backend.abs(p.get("avatar").getAsString())));
                    break;
                }
            }
        }
        return a;
    }

    void register() {
        backend.route("POST", "content/play/resolve", this::resolve);
        backend.routeVars("POST", "content/movie/{id}/play/start", this::playStart);
        backend.routeVars("POST", "content/movie/{id}/play/progress", this::playProgress);
        backend.route("POST", "user-center/user/play-progress", c -> saveProgress(c, c.needUser(), c.num(0, "contentId", "vodId", "vod_id", "id")));
        backend.route("GET", "user-center/user/play-progress", this::progressList);
        backend.route("DELETE", "user-center/user/play-progress", this::progressDelete);
        backend.route("GET", "content/movie/check-try-see", this::checkTrySee);
        backend.routeVars("POST", "content/movie/{id}/buy-ppv", this::buyPpv);
        backend.route("GET", "user-center/user/purchase-movies", this::purchaseMovies);

        backend.routeVars("GET", "content/movie/{id}/favorite", c -> favStatus(c, "favMovies"));
        backend.routeVars("POST", "content/movie/{id}/favorite", c -> favSet(c, "favMovies", true));
        backend.routeVars("DELETE", "content/movie/{id}/favorite", c -> favSet(c, "favMovies", false));
        backend.route("GET", "content/movie/favorites", this::movieFavorites);
        backend.routeVars("GET", "content/topic/{id}/favorite", c -> favStatus(c, "favTopics"));
        backend.routeVars("POST", "content/topic/{id}/favorite", c -> favSet(c, "favTopics", true));
        backend.routeVars("DELETE", "content/topic/{id}/favorite", c -> favSet(c, "favTopics", false));
        backend.route("GET", "content/topic/favorites", this::topicFavorites);

        backend.routeVars("POST", "content/movie/{id}/rating", this::rate);
        backend.route("POST", "user-center/user/daily-task/rating-log", c -> backend.rewards.logTask(c, "rating"));
        backend.route("GET", "content/person/profile", this::person);

        backend.routeVars("GET", "content/movie/{id}/comments", this::commentList);
        backend.routeVars("POST", "content/movie/{id}/comments", this::commentPost);
        backend.route("GET", "content/comment", this::commentListLegacy);
        backend.routeVars("GET", "content/comment/{id}", this::commentDetail);
        backend.routeVars("DELETE", "content/comment/{id}", this::commentDelete);
        backend.routeVars("POST", "content/comment/{id}/reaction", this::commentReact);
        backend.routeVars("POST", "content/comment/{id}/report", this::commentReport);
        backend.route("GET", "content/report/types", this::reportTypes);

        backend.route("GET", "content/danmaku/list", this::danmakuList);
        backend.route("POST", "content/danmaku/send", this::danmakuSend);
        backend.routeVars("POST", "content/danmaku/{id}/like", this::danmakuLike);
        backend.routeVars("POST", "content/danmaku/{id}/withdraw", this::danmakuWithdraw);
        backend.routeVars("POST", "content/danmaku/{id}/report", this::danmakuReport);
        backend.route("GET", "content/danmaku/setting", c -> danmakuSetting(c.needUser()));
        backend.route("POST", "content/danmaku/setting", this::danmakuSettingSave);
        backend.route("GET", "content/danmaku/external", c -> obj("enabled", false, "eligible", false, "providerCode", "", "list", new JsonArray()));

        backend.route("GET", "user-center/user/skip-rule/rule", this::skipRule);
        backend.route("GET", "user-center/user/skip-rule/has", this::skipHas);
        backend.route("POST", "user-center/user/skip-rule/submit", this::skipSubmit);
        backend.route("GET", "user-center/user/skip-rule/my", c -> skipList(c, false));
        backend.route("GET", "user-center/user/skip-rule/pending", c -> skipList(c, true));
        backend.route("POST", "user-center/user/skip-rule/cancel", this::skipCancel);
    }

    private Catalog.Movie movie(Call c, int id) {
        Catalog.Movie m = backend.catalog.movie(id);
        if (m == null) throw new ApiError(404, "影片不存在");
        return m;
    }

    private static int varInt(Call c) {
        return Catalog.parseInt(c.var(0));
    }

    // ---- play URL resolution ----

    /**
     * Resolves a play address the app holds (playUrl) to what the player opens: an episode URL of
     * the catalog (served by this stand-in) comes back as itself with its play type and one
     * quality; anything else cannot be resolved here.
     */
    private Object resolve(Call c) {
        String url = c.str("playUrl", "url");
        if (url.isEmpty()) throw new ApiError(400, "缺少播放地址");
        for (Catalog.Movie m : backend.catalog.movies.values()) {
            for (JsonElement se : m.sources()) {
                JsonObject s = se.getAsJsonObject();
                for (JsonElement ee : s.getAsJsonArray("episodes")) {
                    JsonObject e = ee.getAsJsonObject();
                    String abs = backend.abs(e.get("url").getAsString());
                    if (!abs.equals(url) && !e.get("url").getAsString().equals(url)) continue;
                    String type = abs.endsWith(".m3u8") ? "m3u8" : abs.endsWith(".mp4") ? "mp4" : "auto";
                    boolean vip = "vip".equals(m.access), ppv = "ppv".equals(m.access);
                    JsonArray q = new JsonArray();
                    q.add(obj("quality", "hd", "qualityName", "高清", "url", abs, "sort", 1, "playType", type, "needVip", vip,
                            "needLogin", false, "vipBadge", vip ? "VIP" : "", "vipAllowedMemberGroupIds", new JsonArray(),
                            "vipDisplayMemberGroupIds", new JsonArray(), "isPayPerView", ppv, "pointsPlay", 0, "subtitles", new JsonArray()));
                    return obj("url", abs, "headers", new JsonObject(), "playType", type, "resolver", "direct",
                            "sourceTag", s.get("code").getAsString(), "qualities", q);
                }
            }
        }
        throw new ApiError(404, "无法解析该播放地址");
    }

    // ---- play start, progress, history ----

    private Object playStart(Call c) {
        Catalog.Movie m = movie(c, varInt(c));
        Accounts.User u = c.user();
        long logId = ids.incrementAndGet();
        if (u != null) {
            Progress p = saveProgressRow(u, m.id, c);
            logId = p.id;
        }
        return obj("playLogId", logId);
    }

    private Object playProgress(Call c) {
        return saveProgress(c, c.needUser(), varInt(c));
    }

    private Object saveProgress(Call c, Accounts.User u, int movieId) {
        movie(c, movieId);
        Progress p = saveProgressRow(u, movieId, c);
        return progressJson(p);
    }

    private Map<Integer, Progress> history(Accounts.User u) {
        return u.state("playProgress", ConcurrentHashMap::new);
    }

    /** Upserts the user's row for a movie from progressSeconds/progress/position(ms), duration, episode (sid, nid). */
    private Progress saveProgressRow(Accounts.User u, int movieId, Call c) {
        Map<Integer, Progress> h = history(u);
        Progress p = h.computeIfAbsent(movieId, k -> {
            Progress n = new Progress();
            n.id = ids.incrementAndGet();
            n.contentId = movieId;
            return n;
        });
        synchronized (p) {
            String sec = c.str("progressSeconds", "progress", "playSeconds", "seconds");
            if (!sec.isEmpty()) p.progressSeconds = (long) Double.parseDouble(sec);
            else if (!c.str("position", "positionMs").isEmpty()) p.progressSeconds = c.num(0, "position", "positionMs") / 1000;
            String dur = c.str("durationSeconds", "duration", "totalSeconds");
            if (!dur.isEmpty()) p.durationSeconds = (long) Double.parseDouble(dur);
            else if (!c.str("durationMs").isEmpty()) p.durationSeconds = c.num(0, "durationMs") / 1000;
            int sid = c.num(0, "sid", "sourceId"), nid = c.num(0, "nid", "episodeIndex");
            long epId = (long) c.num(0, "episodeId", "episode_id", "playItemId");
            Catalog.Movie m = backend.catalog.movie(movieId);
            if (epId > 0 && sid == 0) {
                sid = (int) (epId % 10000 / 100);
                nid = (int) (epId % 100);
            }
            if (sid > 0 || nid > 0) {
                p.sid = Math.max(sid, 1);
                p.nid = Math.max(nid, 1);
                p.episodeId = movieId * 10000L + p.sid * 100L + p.nid;
                p.episodeName = episodeName(m, p.sid, p.nid);
            } else if (p.episodeId == 0) {
                p.sid = 1;
                p.nid = 1;
                p.episodeId = movieId * 10000L + 100 + 1;
                p.episodeName = episodeName(m, 1, 1);
            }
            String platform = c.str("platform");
            if (!platform.isEmpty()) p.platform = platform;
            p.lastPlayAt = System.currentTimeMillis();
        }
        return p;
    }

    private static String episodeName(Catalog.Movie m, int sid, int nid) {
        if (m == null) return "";
        for (JsonElement se : m.sources()) {
            JsonObject s = se.getAsJsonObject();
            if (s.get("id").getAsInt() != sid) continue;
            JsonArray eps = s.getAsJsonArray("episodes");
            if (nid >= 1 && nid <= eps.size()) return eps.get(nid - 1).getAsJsonObject().get("name").getAsString();
        }
        return "";
    }

    private JsonObject progressJson(Progress p) {
        Catalog.Movie m = backend.catalog.movie(p.contentId);
        Catalog.Category root = m == null ? null : backend.catalog.root(m.typeId);
        return obj("id", p.id, "contentId", p.contentId, "episodeId", p.episodeId, "episodeDisplay", p.episodeName,
                "progressSeconds", p.progressSeconds, "durationSeconds", p.durationSeconds, "platform", p.platform,
                "lastPlayAt", Accounts.time(p.lastPlayAt), "title", m == null ? "" : m.name,
                "cover", m == null ? "" : backend.abs(m.raw.get("pic").getAsString()),
                "subTitle", m == null ? "" : m.raw.get("remarks").getAsString(), "contentType", root == null ? "" : root.slug,
                "sid", p.sid, "nid", p.nid);
    }

    private Object progressList(Call c) {
        Accounts.User u = c.needUser();
        List<Progress> rows = new ArrayList<>(history(u).values());
        rows.sort(Comparator.comparingLong((Progress p) -> p.lastPlayAt).reversed());
        int contentId = c.num(0, "contentId", "vodId");
        List<JsonElement> out = new ArrayList<>();
        for (Progress p : rows) if (contentId == 0 || p.contentId == contentId) out.add(progressJson(p));
        return page(out, c.num(1, "page"), c.num(20, "pageSize", "limit"));
    }

    /** Deletes rows by ids (history row ids or content ids), or all with {"all": true} / no ids. */
    private Object progressDelete(Call c) {
        Accounts.User u = c.needUser();
        Map<Integer, Progress> h = history(u);
        List<Long> list = longs(c, "ids");
        if (list.isEmpty()) {
            if ("true".equals(c.str("all")) || "1".equals(c.str("all"))) h.clear();
            else throw new ApiError(400, "请选择要删除的记录");
        }
        int removed = 0;
        for (long id : list) {
            for (Map.Entry<Integer, Progress> e : new ArrayList<>(h.entrySet())) {
                if (e.getValue().id == id || e.getKey() == id) {
                    h.remove(e.getKey());
                    removed++;
                }
            }
        }
        return obj("deleted", removed);
    }

    static List<Long> longs(Call c, String name) {
        List<Long> out = new ArrayList<>();
        JsonElement e = c.body.get(name);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsLong());
        } else {
            for (String s : c.str(name).replaceAll("[\\[\\]\\s]", "").split(",")) if (!s.isEmpty()) out.add((long) Double.parseDouble(s));
        }
        return out;
    }

    // ---- rights: try-see, pay per view, purchases ----

    Set<Integer> purchased(Accounts.User u) {
        return u.state("purchasedMovies", () -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }

    /** CheckVodTrySeeBean: status 0 = watch in full, 1 = try-see (trysee minutes), 2 = needs buying. */
    private Object checkTrySee(Call c) {
        Catalog.Movie m = movie(c, c.num(0, "id", "vod_id"));
        Accounts.User u = c.user();
        boolean vip = "vip".equals(m.access), ppv = "ppv".equals(m.access);
        boolean bought = u != null && purchased(u).contains(m.id);
        boolean member = u != null && u.isMember();
        if ((!vip && !ppv) || bought || (vip && member)) {
            return obj("code", 1, "msg", bought ? "已购买" : "可完整观看", "status", 0, "trysee", 0, "user_video", bought ? 1 : 0);
        }
        if (vip) return obj("code", 1, "msg", "开启试看模式", "status", 1, "trysee", 5, "user_video", 0);
        return obj("code", 1, "msg", "需付费观看", "status", 2, "trysee", 0, "user_video", 0, "price", price(m));
    }

    static int price(Catalog.Movie m) {
        return m.raw.has("price") ? m.raw.get("price").getAsInt() : 0;
    }

    /** Buys a pay-per-view movie with the user's points (the one balance, shown as coins). */
    private Object buyPpv(Call c) {
        Accounts.User u = c.needUser();
        Catalog.Movie m = movie(c, varInt(c));
        if (!"ppv".equals(m.access)) throw new ApiError(400, "该影片无需购买");
        synchronized (u) {
            if (purchased(u).contains(m.id)) throw new ApiError(400, "已购买过该影片");
            int price = price(m);
            if (u.points < price) throw new ApiError(400, "金币不足");
            u.points -= price;
            purchased(u).add(m.id);
            backend.rewards.coinLog(u, -price, "购买影片《" + m.name + "》");
            List<JsonObject> rows = u.state("purchaseRows", CopyOnWriteArrayList::new);
            rows.add(0, obj("id", ids.incrementAndGet(), "contentId", m.id, "contentTitle", m.name,
                    "cover", backend.abs(m.raw.get("pic").getAsString()), "coinsPaid", price,
                    "createdAt", Accounts.time(System.currentTimeMillis())));
        }
        return obj("vodId", m.id, "points", u.points);
    }

    private Object purchaseMovies(Call c) {
        Accounts.User u = c.needUser();
        List<JsonObject> rows = u.state("purchaseRows", CopyOnWriteArrayList::new);
        return page(new ArrayList<JsonElement>(rows), c.num(1, "page"), c.num(20, "limit", "pageSize"));
    }

    // ---- favourites ----

    private Map<Integer, Long> favs(Accounts.User u, String kind) {
        return u.state(kind, () -> Collections.synchronizedMap(new LinkedHashMap<Integer, Long>()));
    }

    private void checkTarget(Call c, String kind, int id) {
        if (kind.equals("favMovies")) movie(c, id);
        else if (backend.discover.topic(id) == null) throw new ApiError(404, "专题不存在");
    }

    private Object favStatus(Call c, String kind) {
        int id = varInt(c);
        checkTarget(c, kind, id);
        Accounts.User u = c.user();
        Long t = u == null ? null : favs(u, kind).get(id);
        return obj("favorite", t != null, "favTime", t == null ? 0 : t / 1000);
    }

    private Object favSet(Call c, String kind, boolean on) {
        Accounts.User u = c.needUser();
        int id = varInt(c);
        checkTarget(c, kind, id);
        Map<Integer, Long> f = favs(u, kind);
        if (on) f.putIfAbsent(id, System.currentTimeMillis());
        else f.remove(id);
        return obj("favorite", on, "favTime", on ? f.get(id) / 1000 : 0);
    }

    private List<Map.Entry<Integer, Long>> newestFirst(Map<Integer, Long> f) {
        List<Map.Entry<Integer, Long>> list;
        synchronized (f) {
            list = new ArrayList<>(f.entrySet());
        }
        list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return list;
    }

    private Object movieFavorites(Call c) {
        Accounts.User u = c.needUser();
        List<JsonElement> out = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : newestFirst(favs(u, "favMovies"))) {
            Catalog.Movie m = backend.catalog.movie(e.getKey());
            if (m == null) continue;
            JsonObject v = backend.catalog.vodJson(m, false);
            v.addProperty("favTime", e.getValue() / 1000);
            out.add(v);
        }
        return page(out, c.num(1, "page"), c.num(20, "pageSize", "limit"));
    }

    private Object topicFavorites(Call c) {
        Accounts.User u = c.needUser();
        List<JsonElement> out = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : newestFirst(favs(u, "favTopics"))) {
            JsonObject t = backend.discover.topic(e.getKey());
            if (t == null) continue;
            out.add(obj("id", e.getKey(), "title", t.get("title").getAsString(), "subTitle", t.get("subTitle").getAsString(),
                    "cover", backend.abs(t.get("cover").getAsString()), "favoritedAt", Accounts.time(e.getValue())));
        }
        return page(out, c.num(1, "page"), c.num(20, "pageSize", "limit"));
    }

    // ---- ratings ----

    private Object rate(Call c) {
        Accounts.User u = c.needUser();
        Catalog.Movie m = movie(c, varInt(c));
        String s = c.str("score", "rating");
        double score;
        try {
            score = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "请选择评分");
        }
        int v = (int) Math.round(score);
        if (v < 1 || v > 10) throw new ApiError(400, "评分需为1-10分");
        ratings.computeIfAbsent(m.id, k -> new ConcurrentHashMap<>()).put(u.id, v);
        backend.rewards.count(u, "rating", 1);
        backend.rewards.completeDaily(u, "mark");
        return obj("score", String.format(java.util.Locale.ROOT, "%.1f", average(m)), "myScore", v, "ratingCount", ratings.get(m.id).size());
    }

    /** The catalog score blended with the users' ratings (the catalog counts as ten votes). */
    double average(Catalog.Movie m) {
        Map<Long, Integer> r = ratings.get(m.id);
        if (r == null || r.isEmpty()) return m.score;
        double sum = m.score * 10;
        for (int x : r.values()) sum += x;
        return Math.round(sum / (10 + r.size()) * 10) / 10.0;
    }

    /** Adds rating and comment counts to a movie's JSON (score, rating, ratingCount, starCounts, commentCount). */
    void decorate(Catalog.Movie m, JsonObject v, Accounts.User viewer) {
        Map<Long, Integer> r = ratings.getOrDefault(m.id, Collections.emptyMap());
        String avg = String.format(java.util.Locale.ROOT, "%.1f", average(m));
        v.addProperty("score", avg);
        v.addProperty("vod_score", avg);
        v.addProperty("rating", avg);
        v.addProperty("ratingCount", r.size());
        long[] stars = new long[5];
        for (int x : r.values()) stars[Math.min(4, Math.max(0, (x - 1) / 2))]++;
        JsonArray sc = new JsonArray();
        for (long s : stars) sc.add(s);
        v.add("starCounts", sc);
        int n = 0;
        for (Comment cm : comments.values()) if (cm.movieId == m.id && !cm.deleted) n++;
        v.addProperty("commentCount", n);
        v.add("actors", creditsJson(m));
        if (viewer != null) {
            Integer mine = r.get(viewer.id);
            v.addProperty("myScore", mine == null ? 0 : mine);
            v.addProperty("isFavorite", favs(viewer, "favMovies").containsKey(m.id));
            v.addProperty("purchased", purchased(viewer).contains(m.id));
        }
    }

    // ---- people ----

    private Object person(Call c) {
        JsonObject p = people.get(c.num(0, "id", "personId"));
        if (p == null) throw new ApiError(404, "人物不存在");
        String name = p.get("name").getAsString();
        JsonArray works = new JsonArray();
        for (Catalog.Movie m : backend.catalog.movies.values()) {
            boolean in = false;
            for (String[] cr : credits(m)) if (cr[0].equals(name)) in = true;
            if (!in) continue;
            Catalog.Category root = backend.catalog.root(m.typeId);
            works.add(obj("contentId", m.id, "title", m.name, "coverImg", backend.abs(m.raw.get("pic").getAsString()),
                    "releaseYear", m.year, "contentType", root == null ? "" : root.slug, "updateRemark", m.raw.get("remarks").getAsString()));
        }
        JsonObject o = p.deepCopy();
        o.addProperty("avatar", backend.abs(p.get("avatar").getAsString()));
        o.add("works", works);
        return o;
    }

    // ---- comments ----

    private JsonObject commentJson(Comment cm, Accounts.User viewer, boolean withReplies) {
        Accounts.User author = backend.accounts.byId(cm.userId);
        String name = author == null ? "已注销用户" : author.nickname;
        List<Comment> replies = replies(cm.id);
        JsonObject o = obj("id", cm.id, "content", cm.content, "userId", cm.userId, "userName", name, "nickname", name,
                "avatar", author == null ? "" : backend.abs(author.avatarUrl.isEmpty() ? "/static/img/avatar-" + cm.userId + ".png" : author.avatarUrl),
                "createTime", cm.createdAt / 1000, "createTimeText", Accounts.time(cm.createdAt),
                "likeCount", cm.count(1), "dislikeCount", cm.count(-1),
                "voteStatus", viewer == null ? 0 : cm.votes.getOrDefault(viewer.id, 0),
                "replyCount", replies.size(), "expandLimit", 3, "isAiReply", false, "isAiMention", false,
                "parentId", cm.parentId, "replyToCommentId", cm.replyTo, "vodId", cm.movieId,
                "userInfo", obj("groupId", author == null ? "1" : String.valueOf(author.isMember() ? author.memberGroupId : 1),
                        "level", "1", "score", author == null ? 0 : author.points, "avatar", author == null ? "" : backend.abs(author.avatarUrl)));
        if (cm.replyTo > 0 && cm.replyTo != cm.parentId) {
            Comment target = comments.get(cm.replyTo);
            Accounts.User tu = target == null ? null : backend.accounts.byId(target.userId);
            o.addProperty("replyToUserName", tu == null ? "" : tu.nickname);
        }
        if (withReplies) {
            JsonArray r = new JsonArray();
            for (Comment x : replies) r.add(commentJson(x, viewer, false));
            o.add("replies", r);
        } else {
            o.add("replies", new JsonArray());
        }
        return o;
    }

    private List<Comment> replies(long parentId) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) if (c.parentId == parentId && !c.deleted) out.add(c);
        out.sort(Comparator.comparingLong((Comment x) -> x.createdAt).thenComparingLong(x -> x.id));
        return out;
    }

    private List<JsonElement> topLevel(int movieId, String sort, Accounts.User viewer) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) if (c.movieId == movieId && c.parentId == 0 && !c.deleted) list.add(c);
        Comparator<Comment> newest = Comparator.comparingLong((Comment x) -> x.createdAt).thenComparingLong(x -> x.id).reversed();
        if (sort.contains("hot") || sort.contains("like")) {
            list.sort(Comparator.comparingInt((Comment x) -> x.count(1) + replies(x.id).size()).reversed().thenComparing(newest));
        } else if (sort.contains("old") || sort.contains("asc")) {
            list.sort(newest.reversed());
        } else {
            list.sort(newest);
        }
        List<JsonElement> out = new ArrayList<>();
        for (Comment c : list) out.add(commentJson(c, viewer, true));
        return out;
    }

    private Object commentList(Call c) {
        Catalog.Movie m = movie(c, varInt(c));
        return page(topLevel(m.id, c.str("sort"), c.user()), c.num(1, "page"), c.num(20, "pageSize", "limit"));
    }

    /** The older list shape: PageResult, i.e. the same page as data. */
    private Object commentListLegacy(Call c) {
        Catalog.Movie m = movie(c, c.num(0, "rid", "vodId", "vod_id"));
        return page(topLevel(m.id, c.str("sort"), c.user()), c.num(1, "page"), c.num(20, "limit", "pageSize"));
    }

    private Object commentDetail(Call c) {
        Comment cm = comments.get((long) varInt(c));
        if (cm == null || cm.deleted) throw new ApiError(404, "评论不存在");
        return commentJson(cm, c.user(), true);
    }

    private Object commentPost(Call c) {
        Accounts.User u = c.needUser();
        Catalog.Movie m = movie(c, varInt(c));
        String content = c.str("content");
        if (content.isEmpty()) throw new ApiError(400, "评论内容不能为空");
        if (content.length() > 500) throw new ApiError(400, "评论内容过长");
        long parent = c.num(0, "parentId");
        long replyTo = c.num(0, "replyToCommentId");
        if (parent > 0) {
            Comment p = comments.get(parent);
            if (p == null || p.deleted || p.movieId != m.id) throw new ApiError(404, "回复的评论不存在");
            if (p.parentId > 0) parent = p.parentId; // replies stay one level deep
            if (replyTo == 0) replyTo = p.id;
        }
        String requestId = c.str("requestId");
        if (!requestId.isEmpty()) {
            Map<String, Long> seen = u.state("commentRequests", ConcurrentHashMap::new);
            Long prev = seen.get(requestId);
            if (prev != null && comments.containsKey(prev)) return obj("id", prev, "status", 1);
        }
        Comment cm = new Comment(ids.incrementAndGet(), m.id, u.id, parent, replyTo, content);
        comments.put(cm.id, cm);
        if (!requestId.isEmpty()) u.<Map<String, Long>>state("commentRequests", ConcurrentHashMap::new).put(requestId, cm.id);
        if (parent > 0) {
            Comment target = comments.get(replyTo);
            if (target != null && target.userId != u.id) {
                backend.service.message(target.userId, "reply", "comment_reply", "收到新回复",
                        u.nickname + " 回复了你在《" + m.name + "》下的评论：" + content,
                        obj("comment_id", cm.id, "parent_comment_id", parent, "vod_id", m.id, "vod_name", m.name,
                                "vod_pic", backend.abs(m.raw.get("pic").getAsString()), "sender_id", u.id, "sender_name", u.nickname,
                                "sender_portrait", backend.abs(u.avatarUrl), "content", content));
            }
        }
        return obj("id", cm.id, "status", 1);
    }

    private Object commentDelete(Call c) {
        Accounts.User u = c.needUser();
        Comment cm = comments.get((long) varInt(c));
        if (cm == null || cm.deleted) throw new ApiError(404, "评论不存在");
        if (cm.userId != u.id) throw new ApiError(403, "只能删除自己的评论");
        cm.deleted = true;
        for (Comment r : comments.values()) if (r.parentId == cm.id) r.deleted = true;
        return null;
    }

    /** vote 1 = like, -1 = dislike, 0 = take back. */
    private Object commentReact(Call c) {
        Accounts.User u = c.needUser();
        Comment cm = comments.get((long) varInt(c));
        if (cm == null || cm.deleted) throw new ApiError(404, "评论不存在");
        int vote = c.num(0, "vote");
        Integer before = cm.votes.get(u.id);
        if (vote > 0 && (before == null || before != 1) && cm.userId != u.id) {
            Catalog.Movie m = backend.catalog.movie(cm.movieId);
            backend.service.message(cm.userId, "like", "comment_like", "收到点赞", u.nickname + " 赞了你的评论：" + cm.content,
                    obj("comment_id", cm.id, "parent_comment_id", cm.parentId, "vod_id", cm.movieId, "vod_name", m == null ? "" : m.name,
                            "vod_pic", m == null ? "" : backend.abs(m.raw.get("pic").getAsString()), "sender_id", u.id,
                            "sender_name", u.nickname, "sender_portrait", backend.abs(u.avatarUrl)));
        }
        if (vote > 0) cm.votes.put(u.id, 1);
        else if (vote < 0) cm.votes.put(u.id, -1);
        else cm.votes.remove(u.id);
        return obj("likeCount", cm.count(1), "dislikeCount", cm.count(-1), "voteStatus", cm.votes.getOrDefault(u.id, 0));
    }

    private Object commentReport(Call c) {
        Accounts.User u = c.needUser();
        Comment cm = comments.get((long) varInt(c));
        if (cm == null || cm.deleted) throw new ApiError(404, "评论不存在");
        String type = c.str("reportType");
        if (!validReportType(type, "comment")) throw new ApiError(400, "请选择举报类型");
        for (JsonObject r : cm.reports) if (r.get("uid").getAsLong() == u.id) throw new ApiError(400, "你已举报过该评论");
        cm.reports.add(obj("uid", u.id, "reportType", type, "reason", c.str("reason")));
        return null;
    }

    private static final String[][] REPORT_TYPES = {
            {"spam", "垃圾广告"}, {"abuse", "辱骂攻击"}, {"porn", "色情低俗"}, {"politics", "违法违规"},
            {"spoiler", "恶意剧透"}, {"other", "其他"}};

    private static boolean validReportType(String type, String target) {
        for (String[] t : REPORT_TYPES) if (t[0].equals(type)) return true;
        return false;
    }

    private Object reportTypes(Call c) {
        String target = c.str("targetType");
        if (target.isEmpty()) target = "comment";
        JsonArray out = new JsonArray();
        for (String[] t : REPORT_TYPES) out.add(obj("code", t[0], "name", t[1], "targetType", target));
        return out;
    }

    // ---- danmaku ----

    private JsonObject danmakuJson(Danmaku d) {
        Accounts.User u = backend.accounts.byId(d.uid);
        Catalog.Movie m = backend.catalog.movie((int) (d.filmId >= 10000 * 100L ? d.filmId / 10000 : d.filmId));
        return obj("id", d.id, "filmId", d.filmId, "appearAt", d.appearAt, "danmakuType", d.type, "color", d.color,
                "content", d.content, "createdAt", Accounts.time(d.createdAt), "likeCount", d.likes.size(),
                "status", d.status, "uid", d.uid, "uname", u == null ? "" : u.nickname, "filmName", m == null ? "" : m.name);
    }

    /** Danmaku of a film (a movie id, or an episode id), by time; at most max (default 1000). */
    private Object danmakuList(Call c) {
        long film = (long) c.num(0, "filmId", "film_id", "id");
        int max = c.num(1000, "max");
        if (max <= 0) max = 1000;
        Accounts.User viewer = c.user();
        List<Danmaku> list = new ArrayList<>();
        for (Danmaku d : danmaku.values()) {
            if (d.filmId != film || d.status != 1) continue;
            if (viewer != null && d.reports.stream().anyMatch(r -> r.get("uid").getAsLong() == viewer.id)) continue;
            list.add(d);
        }
        list.sort(Comparator.comparingDouble((Danmaku d) -> d.appearAt).thenComparingLong(d -> d.id));
        JsonArray out = new JsonArray();
        for (int i = 0; i < Math.min(max, list.size()); i++) {
            JsonObject o = danmakuJson(list.get(i));
            if (viewer != null) o.addProperty("liked", list.get(i).likes.contains(viewer.id));
            out.add(o);
        }
        return obj("list", out, "total", list.size());
    }

    private Object danmakuSend(Call c) {
        Accounts.User u = c.needUser();
        long film = (long) c.num(0, "filmId", "film_id");
        if (film <= 0) throw new ApiError(400, "缺少影片");
        if (backend.catalog.movie((int) film) == null && backend.catalog.movie((int) (film / 10000)) == null) throw new ApiError(404, "影片不存在");
        JsonObject set = danmakuSetting(u);
        if (!set.get("allowSend").getAsBoolean()) throw new ApiError(400, "弹幕发送已关闭");
        String content = c.str("content");
        if (content.isEmpty()) throw new ApiError(400, "弹幕内容不能为空");
        if (content.length() > 50) throw new ApiError(400, "弹幕内容不能超过50字");
        String at = c.str("appearAt");
        double appearAt = at.isEmpty() ? 0 : Double.parseDouble(at);
        String type = c.str("danmakuType");
        if (type.isEmpty()) type = "scroll";
        String color = c.str("color");
        if (color.isEmpty()) color = "#FFFFFF";
        Danmaku d = new Danmaku(ids.incrementAndGet(), film, u.id, appearAt, type, color, content);
        danmaku.put(d.id, d);
        return danmakuJson(d);
    }

    private Danmaku danmakuById(Call c) {
        Danmaku d = danmaku.get(Long.parseLong(c.var(0)));
        if (d == null || d.status != 1) throw new ApiError(404, "弹幕不存在");
        return d;
    }

    /** Like toggles: a second like takes it back. */
    private Object danmakuLike(Call c) {
        Accounts.User u = c.needUser();
        Danmaku d = danmakuById(c);
        boolean liked = d.likes.add(u.id);
        if (!liked) d.likes.remove(u.id);
        return obj("liked", liked, "likeCount", d.likes.size());
    }

    /** The sender may withdraw within two minutes. */
    private Object danmakuWithdraw(Call c) {
        Accounts.User u = c.needUser();
        Danmaku d = danmakuById(c);
        if (d.uid != u.id) throw new ApiError(403, "只能撤回自己的弹幕");
        if (System.currentTimeMillis() - d.createdAt > 2 * 60 * 1000L) throw new ApiError(400, "超过2分钟的弹幕无法撤回");
        d.status = 0;
        return null;
    }

    private Object danmakuReport(Call c) {
        Accounts.User u = c.needUser();
        Danmaku d = danmakuById(c);
        String type = c.str("reportType");
        if (!validReportType(type, "danmaku")) throw new ApiError(400, "请选择举报类型");
        for (JsonObject r : d.reports) if (r.get("uid").getAsLong() == u.id) throw new ApiError(400, "你已举报过该弹幕");
        d.reports.add(obj("uid", u.id, "reportType", type, "content", c.str("content", "reason")));
        if (d.reports.size() >= 3) d.status = 2; // hidden after three reports
        return null;
    }

    JsonObject danmakuSetting(Accounts.User u) {
        return u.state("danmakuSetting", () -> obj("enabled", true, "allowSend", true, "opacity", 80, "fontScale", 100,
                "speed", 5, "area", 50, "blockTop", false, "blockBottom", false, "blockScroll", false, "blockColor", false,
                "maxLength", 50, "blockWords", new JsonArray()));
    }

    private Object danmakuSettingSave(Call c) {
        Accounts.User u = c.needUser();
        JsonObject s = danmakuSetting(u);
        synchronized (s) {
            for (Map.Entry<String, JsonElement> e : c.body.entrySet()) {
                if (s.has(e.getKey()) && !"maxLength".equals(e.getKey())) s.add(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, String> e : c.query.entrySet()) {
                if (s.has(e.getKey()) && !"maxLength".equals(e.getKey())) s.add(e.getKey(), StandInBackend.tree(e.getValue()));
            }
        }
        return s;
    }

    // ---- skip intro/outro rules ----

    private SkipRule bestRule(int movieId, long userId) {
        SkipRule mine = null, approved = null;
        for (SkipRule r : skipRules.values()) {
            if (r.movieId != movieId || "cancelled".equals(r.status)) continue;
            if (r.userId == userId && (mine == null || r.createdAt > mine.createdAt)) mine = r;
            if ("approved".equals(r.status) && (approved == null || r.createdAt > approved.createdAt)) approved = r;
        }
        return mine != null ? mine : approved;
    }

    private JsonObject ruleJson(SkipRule r) {
        Catalog.Movie m = backend.catalog.movie(r.movieId);
        return obj("id", r.id, "vodId", r.movieId, "contentId", r.movieId, "title", m == null ? "" : m.name,
                "introSeconds", r.introSeconds, "outroSeconds", r.outroSeconds, "skipIntro", r.introSeconds,
                "skipOutro", r.outroSeconds, "status", r.status, "createdAt", Accounts.time(r.createdAt));
    }

    private Object skipRule(Call c) {
        int id = c.num(0, "vodId", "contentId", "id");
        movie(c, id);
        Accounts.User u = c.user();
        SkipRule r = bestRule(id, u == null ? -1 : u.id);
        return r == null ? obj("vodId", id, "introSeconds", 0, "outroSeconds", 0, "skipIntro", 0, "skipOutro", 0, "status", "none") : ruleJson(r);
    }

    private Object skipHas(Call c) {
        int id = c.num(0, "vodId", "contentId", "id");
        Accounts.User u = c.user();
        SkipRule r = bestRule(id, u == null ? -1 : u.id);
        return obj("has", r != null, "rule", r == null ? null : ruleJson(r));
    }

    private Object skipSubmit(Call c) {
        Accounts.User u = c.needUser();
        int id = c.num(0, "vodId", "contentId", "id");
        movie(c, id);
        int intro = c.num(0, "introSeconds", "skipIntro", "intro", "head");
        int outro = c.num(0, "outroSeconds", "skipOutro", "outro", "tail");
        if (intro < 0 || outro < 0 || intro > 600 || outro > 600) throw new ApiError(400, "片头片尾时长需在0-600秒");
        SkipRule r = new SkipRule(ids.incrementAndGet(), id, u.id, intro, outro);
        skipRules.put(r.id, r);
        return ruleJson(r);
    }

    private Object skipList(Call c, boolean pendingOnly) {
        Accounts.User u = c.needUser();
        List<JsonElement> out = new ArrayList<>();
        List<SkipRule> list = new ArrayList<>(skipRules.values());
        list.sort(Comparator.comparingLong((SkipRule r) -> r.createdAt).reversed());
        for (SkipRule r : list) {
            if (r.userId != u.id || "cancelled".equals(r.status)) continue;
            if (pendingOnly && !"pending".equals(r.status)) continue;
            out.add(ruleJson(r));
        }
        return page(out, c.num(1, "page"), c.num(20, "pageSize", "limit"));
    }

    private Object skipCancel(Call c) {
        Accounts.User u = c.needUser();
        SkipRule r = skipRules.get((long) c.num(0, "id", "ruleId"));
        if (r == null || r.userId != u.id) throw new ApiError(404, "规则不存在");
        r.status = "cancelled";
        return null;
    }

    /** Test-only: approves a submitted skip rule so every viewer gets it. */
    void approveSkipRule(long id) {
        SkipRule r = skipRules.get(id);
        if (r != null) r.status = "approved";
    }
}
