/*
 * STAND-IN BACKEND, not the app's real server: the AI search answer and AI conversations. There is
 * no language model here: an answer is put together from the catalog (the films whose title,
 * cast, director, genre, region or year the question names), so it is computed, not canned.
 * Tasks finish at once ("completed"). Conversations and their messages are kept per user.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.obj;

public final class Ai {

    static final int DAILY_CHAT = 20, DAILY_SEARCH = 50;

    private final StandInBackend backend;
    private final AtomicLong seq = new AtomicLong(1);
    final Map<String, JsonObject> tasks = new ConcurrentHashMap<>();
    /** searchId -> keyword, recorded by the search path. */
    final Map<String, String> searches = new ConcurrentHashMap<>();

    Ai(StandInBackend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "content/ai/capabilities", this::capabilities);
        backend.route("POST", "content/search/assist", this::assist);
        backend.routeVars("GET", "content/ai/tasks/{id}", c -> {
            JsonObject t = tasks.get(c.var(0));
            if (t == null) throw new ApiError(404, "任务不存在");
            return t;
        });
        backend.route("GET", "content/ai/conversations", this::list);
        backend.route("POST", "content/ai/conversations", this::create);
        backend.routeVars("GET", "content/ai/conversations/{id}", c -> conversation(c).get("meta"));
        backend.routeVars("DELETE", "content/ai/conversations/{id}", c -> {
            conversations(c.needUser()).remove(c.var(0));
            return null;
        });
        backend.routeVars("POST", "content/ai/conversations/{id}/title", c -> {
            String title = c.str("title");
            if (title.isEmpty() || title.length() > 30) throw new ApiError(400, "标题需为1-30个字");
            conversation(c).getAsJsonObject("meta").addProperty("title", title);
            return null;
        });
        backend.routeVars("GET", "content/ai/conversations/{id}/messages", c -> conversation(c).getAsJsonArray("messages").deepCopy());
        backend.routeVars("POST", "content/ai/conversations/{id}/messages", this::send);
    }

    /** Remembers the keyword of a search so an assist call can refer to it by searchId. */
    void rememberSearch(String searchId, String keyword) {
        searches.put(searchId, keyword);
    }

    private int used(Accounts.User u, String kind) {
        Map<String, Integer> m = u.state("ai:" + Rewards.today(), ConcurrentHashMap::new);
        return m.getOrDefault(kind, 0);
    }

    private void use(Accounts.User u, String kind, int limit) {
        Map<String, Integer> m = u.state("ai:" + Rewards.today(), ConcurrentHashMap::new);
        if (m.merge(kind, 1, Integer::sum) > limit) {
            m.merge(kind, -1, Integer::sum);
            throw new ApiError(429, "今日AI次数已用完");
        }
    }

    private Object capabilities(Call c) {
        Accounts.User u = c.user();
        return obj("ready", true, "chat", u != null, "comment", false, "search", true, "allowCollapse", true,
                "chatRemaining", u == null ? 0 : DAILY_CHAT - used(u, "chat"), "commentRemaining", 0,
                "searchRemaining", u == null ? DAILY_SEARCH : DAILY_SEARCH - used(u, "search"),
                "chatUi", obj("nickname", "AI助手", "avatarUrl", backend.abs("/static/img/avatar-ai.png"), "inputPlaceholder", "想看什么，问问我",
                        "imageUploadEnabled", false, "maxImages", 0, "maxImageBytes", 0),
                "commentUi", obj("nickname", "AI助手", "avatarUrl", backend.abs("/static/img/avatar-ai.png")));
    }

    /** The answer for a question: {answer, recognizedTitle, notInCatalog, films, allowCollapse}. */
    JsonObject answer(String question) {
        String q = question.trim();
        String ql = q.toLowerCase(Locale.ROOT);
        Map<Catalog.Movie, Integer> score = new LinkedHashMap<>();
        Catalog.Movie titled = null;
        for (Catalog.Movie m : backend.catalog.movies.values()) {
            int s = 0;
            // A question naming a whole title, or a part of one as the search matches it.
            if (q.contains(m.name) || ql.contains(m.raw.get("enName").getAsString().toLowerCase(Locale.ROOT))
                    || !ql.isEmpty() && m.name.toLowerCase(Locale.ROOT).contains(ql)) {
                s += 10;
                titled = m;
            }
            for (String[] cr : Play.credits(m)) if (q.contains(cr[0])) s += 5;
            for (String cl : m.classes) if (q.contains(cl)) s += 2;
            if (q.contains(m.area)) s += 1;
            if (q.contains(String.valueOf(m.year))) s += 1;
            Catalog.Category root = backend.catalog.root(m.typeId);
            if (root != null && q.contains(root.name)) s += 1;
            if (s > 0) score.put(m, s);
        }
        List<Catalog.Movie> films = new ArrayList<>(score.keySet());
        films.sort((a, b) -> score.get(b) - score.get(a) != 0 ? score.get(b) - score.get(a) : Long.compare(b.hits, a.hits));
        JsonArray fj = new JsonArray();
        StringBuilder text = new StringBuilder();
        if (films.isEmpty()) {
            String title = q.replaceAll("[《》\"“”?？!！。,，]", "").replaceAll("^(我想看|想看|有没有|求|找)", "").trim();
            text.append("片库里暂时没有找到与「").append(q).append("」相关的影片，可以点击求片，上架后会通知你。");
            return obj("answer", text.toString(), "recognizedTitle", title, "notInCatalog", true, "films", fj, "allowCollapse", true);
        }
        text.append(titled != null ? "找到了《" + titled.name + "》" : "为你找到" + films.size() + "部相关影片").append("：\n");
        for (int i = 0; i < Math.min(5, films.size()); i++) {
            Catalog.Movie m = films.get(i);
            fj.add(backend.catalog.vodJson(m, false));
            text.append(i + 1).append(". 《").append(m.name).append("》（").append(m.year).append("，").append(m.area).append("，")
                    .append(String.join("/", m.classes)).append("，评分").append(backend.play.average(m)).append("）")
                    .append(m.raw.get("blurb").getAsString()).append("\n");
        }
        return obj("answer", text.toString().trim(), "recognizedTitle", titled == null ? "" : titled.name, "notInCatalog", false,
                "films", fj, "allowCollapse", true);
    }

    private JsonObject task(JsonObject result) {
        String id = "t" + seq.incrementAndGet();
        JsonObject t = obj("id", id, "status", "completed", "result", StandInBackend.GSON.toJson(result), "errorCode", "");
        tasks.put(id, t);
        return t;
    }

    private Object assist(Call c) {
        Accounts.User u = c.user();
        String kw = searches.get(c.str("searchId"));
        if (kw == null) kw = searches.get(c.str("searchSessionId"));
        if (kw == null) kw = c.str("keyword", "query");
        if (kw == null || kw.isEmpty()) throw new ApiError(400, "缺少搜索内容");
        if (u != null) use(u, "search", DAILY_SEARCH);
        return task(answer(kw));
    }

    // ---- conversations ----

    private Map<String, JsonObject> conversations(Accounts.User u) {
        return u.state("aiConversations", () -> java.util.Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>()));
    }

    private JsonObject conversation(Call c) {
        JsonObject conv = conversations(c.needUser()).get(c.var(0));
        if (conv == null) throw new ApiError(404, "会话不存在");
        return conv;
    }

    private Object list(Call c) {
        Accounts.User u = c.needUser();
        List<JsonObject> all;
        Map<String, JsonObject> m = conversations(u);
        synchronized (m) {
            all = new ArrayList<>(m.values());
        }
        java.util.Collections.reverse(all);
        int page = Math.max(1, c.num(1, "page")), size = Math.max(1, c.num(20, "pageSize"));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) list.add(all.get(i).get("meta"));
        return obj("list", list, "total", all.size());
    }

    private JsonObject message(String role, String content, JsonObject ans, String taskId) {
        JsonObject m = obj("id", seq.incrementAndGet(), "role", role, "content", content, "status", "completed", "taskId", taskId,
                "recognizedTitle", ans == null ? "" : ans.get("recognizedTitle").getAsString(),
                "notInCatalog", ans != null && ans.get("notInCatalog").getAsBoolean(),
                "films", ans == null ? new JsonArray() : ans.getAsJsonArray("films"));
        m.addProperty("createdAt", Accounts.time(System.currentTimeMillis()));
        return m;
    }

    /** A new conversation, seeded from a search (searchId) or a first question (keyword). */
    private Object create(Call c) {
        Accounts.User u = c.needUser();
        String kw = searches.get(c.str("searchId"));
        if (kw == null) kw = c.str("keyword", "query", "content");
        String id = "c" + seq.incrementAndGet();
        JsonObject meta = obj("id", id, "title", kw.isEmpty() ? "新对话" : kw, "seedAnswer", "", "keyword", kw, "searchId", c.str("searchId"),
                "recognizedTitle", "", "notInCatalog", false, "films", new JsonArray());
        JsonArray msgs = new JsonArray();
        if (!kw.isEmpty()) {
            JsonObject ans = answer(kw);
            meta.addProperty("seedAnswer", ans.get("answer").getAsString());
            meta.add("recognizedTitle", ans.get("recognizedTitle"));
            meta.add("notInCatalog", ans.get("notInCatalog"));
            meta.add("films", ans.get("films"));
            msgs.add(message("user", kw, null, ""));
            msgs.add(message("assistant", ans.get("answer").getAsString(), ans, ""));
        }
        JsonObject conv = obj("meta", meta, "messages", msgs);
        conversations(u).put(id, conv);
        return meta;
    }

    private Object send(Call c) {
        Accounts.User u = c.needUser();
        JsonObject conv = conversation(c);
        String content = c.str("content");
        if (content.isEmpty()) throw new ApiError(400, "消息不能为空");
        use(u, "chat", DAILY_CHAT);
        JsonArray msgs = conv.getAsJsonArray("messages");
        JsonObject ans = answer(content);
        JsonObject t = task(ans);
        JsonObject mine = message("user", content, null, "");
        synchronized (msgs) {
            msgs.add(mine);
            msgs.add(message("assistant", ans.get("answer").getAsString(), ans, t.get("id").getAsString()));
        }
        return obj("message", mine, "task", t);
    }
}
