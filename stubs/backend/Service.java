/*
 * STAND-IN BACKEND, not the app's real server: service and social. The message inbox (filled by
 * what happens here: replies to comments, operator answers, orders), push settings and device
 * registration (recorded, nothing is pushed), feedback and want-see requests, invites with their
 * rewards, the customer-service chat with its FAQ, and community groups. Per user, in memory.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.obj;
import static backend.StandInBackend.page;

public final class Service {

    static final int INVITER_REWARD_DAYS = 3;
    static final int INVITEE_REWARD_DAYS = 1;
    static final int INVITE_GROUP = 3;
    static final int REGENERATE_COST = 10;
    static final long BIND_WINDOW_MS = 7L * 24 * 60 * 60 * 1000L;

    private final StandInBackend backend;
    private final JsonObject settings;
    private final AtomicLong seq = new AtomicLong(1);
    final List<JsonObject> feedback = new CopyOnWriteArrayList<>();
    final List<JsonObject> wantSee = new CopyOnWriteArrayList<>();
    /** Push registrations: registrationId -> {uid, provider, platform, deviceId}. */
    final Map<String, JsonObject> pushDevices = new ConcurrentHashMap<>();
    /** The invite-center web page (https, as InviteWebActivity requires). */
    final InvitePage invitePage;

    Service(StandInBackend backend, JsonObject data) {
        this.backend = backend;
        this.settings = data.has("service") ? data.getAsJsonObject("service") : new JsonObject();
        this.invitePage = new InvitePage(backend);
    }

    private JsonArray arr(String k) {
        return settings.has(k) ? settings.getAsJsonArray(k) : new JsonArray();
    }

    void register() {
        backend.route("GET", "user-center/user/messages/inbox", this::inbox);
        backend.route("GET", "user-center/user/messages/unread-count", this::unread);
        backend.route("POST", "user-center/user/messages/read", this::markRead);
        backend.route("GET", "user-center/user/messages/push-settings", c -> pushSettings(c.needUser()));
        backend.route("PUT", "user-center/user/messages/push-settings", this::savePushSettings);
        backend.route("POST", "user-center/push/register-device", this::registerPush);
        backend.route("GET", "service/jpush/client-config", c -> obj("appKey", "", "apnsProduction", false));
        backend.route("GET", "service/umeng/client-config", c -> obj("enabled", false, "appKey", "", "channel", "stand-in"));
        backend.route("GET", "service/geo-location/public", c -> obj("enabled", false, "provider", "none"));

        backend.route("GET", "user-center/user/feedback/types", c -> arr("feedbackTypes").deepCopy());
        backend.route("POST", "user-center/user/feedback", this::postFeedback);
        backend.route("GET", "user-center/user/feedback", c -> mine(c, feedback));
        backend.routeVars("GET", "user-center/user/feedback/{id}", c -> one(c, feedback));
        backend.route("GET", "user-center/user/want-see/config", c -> arr("wantSeeConfig").deepCopy());
        backend.route("POST", "user-center/user/want-see", this::postWantSee);
        backend.route("GET", "user-center/user/want-see", c -> mine(c, wantSee));

        backend.route("GET", "user-center/invite/system-config", c -> obj("enabled", true, "rule_introduction",
                "好友通过你的邀请码注册并绑定后，你获得" + INVITER_REWARD_DAYS + "天VIP会员，好友获得" + INVITEE_REWARD_DAYS + "天VIP会员。",
                "link_base_url", invitePage.baseUrl(), "bind_window_days", BIND_WINDOW_MS / 86400000L));
        backend.route("GET", "user-center/user/invite/invitee-reward-config", c -> obj("enabled", true, "days", INVITEE_REWARD_DAYS,
                "group_id", INVITE_GROUP, "group_name", backend.rewards.groupName(INVITE_GROUP)));
        backend.route("GET", "user-center/user/invite/regenerate-config", c -> obj("enabled", true, "cost", REGENERATE_COST));
        backend.route("GET", "user-center/user/invite/my-invite-flags", this::inviteFlags);
        backend.route("GET", "user-center/user/invite/my-status", this::inviteFlags);
        backend.route("GET", "user-center/user/invite/my-code", this::myCode);
        backend.route("GET", "user-center/user/invite/share-info", this::myCode);
        backend.route("POST", "user-center/user/invite/bind-code", this::bindCode);
        backend.route("POST", "user-center/user/invite/regenerate-code", this::regenerate);
        backend.route("GET", "user-center/user/invite/stats", this::inviteStats);
        backend.route("GET", "user-center/user/invite/my-list", this::inviteList);
        backend.route("GET", "user-center/user/invite/ranking", this::inviteRanking);
        backend.route("POST", "user-center/user/invite/web-session-ticket", c -> obj("ticket", invitePage.ticket(c.needUser()), "expire_in", 300));

        backend.route("GET", "user-center/user/cs/faqs", c -> obj("list", arr("faqs").deepCopy(), "service", serviceInfo()));
        backend.route("POST", "user-center/user/cs/faqs/search", this::faqSearch);
        backend.route("GET", "user-center/user/cs/chat/history", this::csHistory);
        backend.route("POST", "user-center/user/cs/chat/send", c -> csSend(c, "text", c.str("content")));
        backend.route("POST", "user-center/user/cs/chat/send-image", this::csImage);
        backend.route("GET", "user-center/user/cs/chat/unread-count", c -> obj("count", csUnread(c.needUser())));
        backend.route("POST", "user-center/user/cs/chat/mark-read", c -> {
            for (JsonObject m : chat(c.needUser())) if (m.get("source").getAsInt() == 2) m.addProperty("status", 1);
            return null;
        });
        backend.route("GET", "content/community-groups", c -> {
            JsonArray a = arr("communityGroups").deepCopy();
            for (JsonElement e : a) {
                JsonObject g = e.getAsJsonObject();
                for (String k : new String[]{"icon", "qr_code", "join_qr_code"}) if (g.has(k)) g.addProperty(k, backend.abs(g.get(k).getAsString()));
            }
            return a;
        });
    }

    // ---- messages ----

    private List<JsonObject> inboxOf(Accounts.User u) {
        return u.state("inbox", CopyOnWriteArrayList::new);
    }

    /** Puts a system message in a user's inbox (subType names the kind). */
    void message(long userId, String subType, String title, String content) {
        message(userId, "system", subType, title, content, new JsonObject());
    }

    /** Puts a message in a user's inbox: category like, reply, announcement or system; payload as the app's mapper reads it. */
    void message(long userId, String category, String subType, String title, String content, JsonObject payload) {
        Accounts.User u = backend.accounts.byId(userId);
        if (u == null) return;
        JsonObject ps = pushSettings(u);
        String key = "like".equals(category) ? "push_like_status" : "reply".equals(category) ? "push_reply_status"
                : "announcement".equals(category) ? "push_announce_status" : "push_system_status";
        boolean pushed = ps.get(key).getAsInt() == 1;
        long id = seq.incrementAndGet();
        payload.addProperty("message_id", id);
        payload.addProperty("pushed", pushed);
        inboxOf(u).add(0, obj("itemId", "m" + id, "category", category, "subType", subType, "title", title,
                "summary", content.length() > 40 ? content.substring(0, 40) + "…" : content, "content", content,
                "payload", payload, "read", false, "createdAt", Accounts.time(System.currentTimeMillis())));
    }

    private Object inbox(Call c) {
        Accounts.User u = c.needUser();
        String cat = c.str("category");
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject m : inboxOf(u)) if (cat.isEmpty() || "all".equals(cat) || cat.equals(m.get("category").getAsString())) out.add(m);
        JsonObject p = page(out, c.num(1, "page"), c.num(20, "pageSize", "limit"));
        p.addProperty("pageSize", p.get("limit").getAsInt());
        return p;
    }

    private Object unread(Call c) {
        Accounts.User u = c.needUser();
        long n = 0, a = 0;
        for (JsonObject m : inboxOf(u)) {
            if (m.get("read").getAsBoolean()) continue;
            if ("announcement".equals(m.get("category").getAsString())) a++;
            else n++;
        }
        return obj("total", n + a, "notificationUnread", n, "announcementUnread", a);
    }

    private Object markRead(Call c) {
        Accounts.User u = c.needUser();
        JsonElement ids = c.body.get("itemIds");
        boolean all = ids == null || (ids.isJsonArray() && ids.getAsJsonArray().size() == 0) || "true".equals(c.str("all"));
        java.util.Set<String> set = new java.util.HashSet<>();
        if (ids != null && ids.isJsonArray()) for (JsonElement e : ids.getAsJsonArray()) set.add(e.getAsString());
        int n = 0;
        for (JsonObject m : inboxOf(u)) {
            if ((all || set.contains(m.get("itemId").getAsString())) && !m.get("read").getAsBoolean()) {
                m.addProperty("read", true);
                n++;
            }
        }
        return obj("updated", n);
    }

    private JsonObject pushSettings(Accounts.User u) {
        return u.state("pushSettings", () -> obj("push_like_status", 1, "push_reply_status", 1, "push_service_status", 1,
                "push_announce_status", 1, "push_system_status", 1));
    }

    private Object savePushSettings(Call c) {
        JsonObject s = pushSettings(c.needUser());
        synchronized (s) {
            for (String k : new ArrayList<>(s.keySet())) {
                String v = c.str(k);
                if (v.isEmpty()) continue;
                int x = (int) Double.parseDouble(v);
                if (x != 0 && x != 1) throw new ApiError(400, "参数错误");
                s.addProperty(k, x);
            }
        }
        return s;
    }

    private Object registerPush(Call c) {
        Accounts.User u = c.needUser();
        String rid = c.str("registrationId");
        if (rid.isEmpty()) throw new ApiError(400, "缺少registrationId");
        pushDevices.put(rid, obj("uid", u.id, "provider", c.str("provider"), "platform", c.str("platform"), "deviceId", c.str("deviceId"),
                "onlineStatus", c.num(1, "onlineStatus")));
        return null;
    }

    // ---- feedback, want-see ----

    private Object postFeedback(Call c) {
        Accounts.User u = c.needUser();
        String type = c.str("feedbackType", "type");
        JsonObject t = null;
        for (JsonElement e : arr("feedbackTypes")) if (e.getAsJsonObject().get("code").getAsString().equals(type)) t = e.getAsJsonObject();
        if (t == null) throw new ApiError(400, "请选择反馈类型");
        if (t.get("vipOnly").getAsBoolean() && !u.isMember()) throw new ApiError(400, "该反馈类型仅限会员");
        String content = c.str("content");
        if (content.length() < 2) throw new ApiError(400, "请填写反馈内容");
        if (content.length() > 500) throw new ApiError(400, "反馈内容过长");
        int film = c.num(0, "filmId");
        Catalog.Movie m = film > 0 ? backend.catalog.movie(film) : null;
        JsonObject f = obj("id", (int) seq.incrementAndGet(), "uid", u.id, "uname", u.nickname, "filmId", m == null ? 0 : m.id,
                "filmName", m == null ? c.str("filmName") : m.name, "filmCover", m == null ? "" : backend.abs(m.raw.get("pic").getAsString()),
                "feedbackType", type, "playSource", c.str("playSource"), "content", content, "rewardGold", t.get("rewardGold").getAsInt(),
                "status", 0, "needReview", t.get("needReview").getAsBoolean(), "vipOnly", t.get("vipOnly").getAsBoolean(),
                "adminReply", "", "createdAt", Accounts.time(System.currentTimeMillis()));
        feedback.add(0, f);
        return obj("id", f.get("id").getAsInt(), "status", 0);
    }

    private Object postWantSee(Call c) {
        Accounts.User u = c.needUser();
        String title = c.str("title");
        if (title.isEmpty()) throw new ApiError(400, "请填写片名");
        int settingId = c.num(0, "settingId");
        JsonObject cfg = null;
        for (JsonElement e : arr("wantSeeConfig")) if (e.getAsJsonObject().get("id").getAsInt() == settingId) cfg = e.getAsJsonObject();
        if (cfg == null || cfg.get("status").getAsInt() != 1) throw new ApiError(400, "请选择期望上架天数");
        int cost = cfg.get("points_required").getAsInt();
        for (JsonObject w : wantSee) {
            if (w.get("uid").getAsLong() == u.id && w.get("title").getAsString().equals(title) && !w.get("isProcessed").getAsBoolean()) {
                throw new ApiError(400, "你已求过这部片，请耐心等待");
            }
        }
        synchronized (u) {
            if (u.points < cost) throw new ApiError(400, "积分不足，需要" + cost + "积分");
            u.points -= cost;
        }
        if (cost > 0) backend.rewards.coinLog(u, -cost, "求片：" + title);
        JsonObject w = obj("id", (int) seq.incrementAndGet(), "uid", u.id, "uname", u.nickname, "title", title, "isProcessed", false, "status", 0,
                "filmType", c.str("filmType"), "filmId", c.num(0, "filmId"), "content", c.str("content"), "expectDays", cfg.get("day_limit").getAsInt(),
                "goldPaid", cost, "sourceChannel", c.str("sourceChannel"), "reply", "",
                "createdAt", Accounts.time(System.currentTimeMillis()), "updatedAt", Accounts.time(System.currentTimeMillis()));
        wantSee.add(0, w);
        return obj("id", w.get("id").getAsInt(), "pointsCost", cost, "points", u.points);
    }

    private Object mine(Call c, List<JsonObject> all) {
        Accounts.User u = c.needUser();
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject o : all) if (o.get("uid").getAsLong() == u.id) out.add(o);
        return page(out, c.num(1, "page"), c.num(20, "pageSize", "limit"));
    }

    private Object one(Call c, List<JsonObject> all) {
        Accounts.User u = c.needUser();
        int id = Catalog.parseInt(c.var(0));
        for (JsonObject o : all) if (o.get("id").getAsInt() == id && o.get("uid").getAsLong() == u.id) return o;
        throw new ApiError(404, "记录不存在");
    }

    /** Operator answer (test-only, through StandInBackend.replyAsOperator); the user gets a message. */
    boolean operatorReply(String kind, long id, String reply, boolean done) {
        boolean fb = "feedback".equals(kind);
        for (JsonObject o : fb ? feedback : wantSee) {
            if (o.get("id").getAsInt() != id) continue;
            if (fb) {
                o.addProperty("adminReply", reply);
                o.addProperty("status", done ? 2 : 0); // NewFeedback: 1 已忽略, 2 已处理
                if (done && o.get("rewardGold").getAsInt() > 0) {
                    Accounts.User u = backend.accounts.byId(o.get("uid").getAsLong());
                    if (u != null) {
                        synchronized (u) {
                            u.points += o.get("rewardGold").getAsInt();
                        }
                        backend.rewards.coinLog(u, o.get("rewardGold").getAsInt(), "反馈奖励");
                    }
                }
            } else {
                o.addProperty("reply", reply);
                o.addProperty("processNote", reply); // WantSeeMyItem reads the answer as processNote
                o.addProperty("isProcessed", done);
                o.addProperty("status", done ? 2 : 1); // WantSeeMyItem: 1 上架中, 2 已上架
                o.addProperty("updatedAt", Accounts.time(System.currentTimeMillis()));
            }
            message(o.get("uid").getAsLong(), "system", fb ? (done ? "feedback_result" : "feedback_reply") : (done ? "want_see_result" : "want_see_reply"),
                    fb ? "反馈有新回复" : "求片有新进展", reply, obj("related_id", id, fb ? "feedback_id" : "want_see_id", id));
            return true;
        }
        return false;
    }

    // ---- invites ----

    private List<Long> invitees(Accounts.User u) {
        List<Long> out = new ArrayList<>();
        for (Accounts.User x : backend.accounts.users.values()) if (x.invitedBy == u.id) out.add(x.id);
        return out;
    }

    private Object inviteFlags(Call c) {
        Accounts.User u = c.needUser();
        boolean expired = System.currentTimeMillis() - u.registerAt > BIND_WINDOW_MS;
        return obj("has_inviter", u.invitedBy != 0, "has_invited", !invitees(u).isEmpty(), "bind_expired", expired,
                "can_bind", u.invitedBy == 0 && !expired, "invite_code", u.inviteCode);
    }

    private Object myCode(Call c) {
        Accounts.User u = c.needUser();
        String url = invitePage.baseUrl() + "/invite?code=" + u.inviteCode;
        return obj("invite_code", u.inviteCode, "invite_url", url, "link_base_url", invitePage.baseUrl(),
                "share_logo", backend.abs("/static/img/logo-share.png"), "invite_logo", backend.abs("/static/img/logo-invite.png"),
                "content", "我在看片，快用我的邀请码 " + u.inviteCode + " 注册领会员！" + url);
    }

    private Object bindCode(Call c) {
        Accounts.User u = c.needUser();
        String code = c.str("invite_code", "inviteCode");
        Accounts.User inviter = backend.accounts.byInviteCode(code);
        if (inviter == null) throw new ApiError(400, "邀请码无效");
        if (inviter == u) throw new ApiError(400, "不能绑定自己的邀请码");
        if (u.invitedBy != 0) throw new ApiError(400, "已绑定过邀请人");
        if (System.currentTimeMillis() - u.registerAt > BIND_WINDOW_MS) throw new ApiError(400, "已超过绑定期限");
        if (inviter.invitedBy == u.id) throw new ApiError(400, "不能互相邀请");
        bindInviter(u, inviter);
        return obj("inviter_nick_name", inviter.nickname, "reward_days", INVITEE_REWARD_DAYS);
    }

    /** Binds a user to the inviter (at register or by code): both get their member days, the inviter a reward row and a message. */
    void bindInviter(Accounts.User u, Accounts.User inviter) {
        u.invitedBy = inviter.id;
        backend.rewards.grantMember(u, INVITE_GROUP, INVITEE_REWARD_DAYS);
        backend.rewards.grantMember(inviter, INVITE_GROUP, INVITER_REWARD_DAYS);
        List<JsonObject> rewards = inviter.state("inviteRewards", CopyOnWriteArrayList::new);
        rewards.add(obj("invitee", u.id, "reward_type", "per_invitee_bonus", "reward_type_text", "邀请奖励",
                "reward_group_days", INVITER_REWARD_DAYS, "time", System.currentTimeMillis() / 1000));
        message(inviter.id, "invite", "邀请成功", u.nickname + " 绑定了你的邀请码，你获得" + INVITER_REWARD_DAYS + "天会员");
    }

    private Object regenerate(Call c) {
        Accounts.User u = c.needUser();
        if (!invitees(u).isEmpty()) throw new ApiError(400, "已有邀请记录，无法更换邀请码");
        synchronized (u) {
            if (u.points < REGENERATE_COST) throw new ApiError(400, "积分不足");
            u.points -= REGENERATE_COST;
            String code;
            do {
                code = Long.toString(Math.abs(new java.util.Random().nextLong()) % 2176782336L, 36).toUpperCase(java.util.Locale.ROOT);
            } while (backend.accounts.byInviteCode(code) != null);
            u.inviteCode = code;
        }
        return obj("invite_code", u.inviteCode, "cost", REGENERATE_COST, "remaining_points", u.points);
    }

    private int rewardDays(Accounts.User u, long invitee) {
        int d = 0;
        for (JsonObject r : u.<List<JsonObject>>state("inviteRewards", CopyOnWriteArrayList::new)) {
            if (invitee == 0 || r.get("invitee").getAsLong() == invitee) d += r.get("reward_group_days").getAsInt();
        }
        return d;
    }

    private Object inviteStats(Call c) {
        Accounts.User u = c.needUser();
        return obj("invite_stats", obj("total_invites", invitees(u).size()), "reward_stats", obj("total_days", rewardDays(u, 0)));
    }

    private Object inviteList(Call c) {
        Accounts.User u = c.needUser();
        List<JsonElement> rows = new ArrayList<>();
        for (long id : invitees(u)) {
            Accounts.User x = backend.accounts.byId(id);
            JsonArray details = new JsonArray();
            for (JsonObject r : u.<List<JsonObject>>state("inviteRewards", CopyOnWriteArrayList::new)) if (r.get("invitee").getAsLong() == id) details.add(r);
            rows.add(obj("user_id", x.id, "user_nick_name", x.nickname, "user_name", x.username, "user_portrait", backend.abs(x.avatarUrl),
                    "bind_time", x.registerAt / 1000, "bind_time_text", Accounts.time(x.registerAt), "total_reward_days", rewardDays(u, id),
                    "reward_details", details));
        }
        return page(rows, c.num(1, "page"), c.num(20, "limit", "pageSize"));
    }

    private Object inviteRanking(Call c) {
        c.needUser();
        List<Accounts.User> all = new ArrayList<>(backend.accounts.users.values());
        List<JsonElement> rows = new ArrayList<>();
        all.sort((a, b) -> invitees(b).size() - invitees(a).size());
        int rank = 0;
        for (Accounts.User x : all) {
            int n = invitees(x).size();
            if (n == 0) continue;
            rows.add(obj("rank", ++rank, "user_id", x.id, "user_nick_name", x.nickname, "user_portrait", backend.abs(x.avatarUrl), "invite_count", n));
        }
        return page(rows, c.num(1, "page"), c.num(50, "limit"));
    }

    // ---- customer service ----

    private JsonObject serviceInfo() {
        return obj("name", "在线客服", "avatar", backend.abs("/static/img/avatar-service.png"));
    }

    private List<JsonObject> chat(Accounts.User u) {
        return u.state("csChat", CopyOnWriteArrayList::new);
    }

    private int csUnread(Accounts.User u) {
        int n = 0;
        for (JsonObject m : chat(u)) if (m.get("source").getAsInt() == 2 && m.get("status").getAsInt() == 0) n++;
        return n;
    }

    private JsonObject chatMessage(String type, String content, int source) {
        long now = System.currentTimeMillis();
        return obj("id", (int) seq.incrementAndGet(), "type", type, "content", content, "source", source, "create_time", now / 1000,
                "time_text", Accounts.time(now), "status", source == 1 ? 1 : 0);
    }

    private Object faqSearch(Call c) {
        String k = c.str("keyword");
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("faqs")) {
            JsonObject f = e.getAsJsonObject();
            if (k.isEmpty() || f.get("question").getAsString().contains(k) || f.get("answer").getAsString().contains(k)) out.add(f.deepCopy());
        }
        return obj("list", out, "service", serviceInfo());
    }

    /** The newest messages last; page 1 is the newest page. */
    private Object csHistory(Call c) {
        Accounts.User u = c.needUser();
        List<JsonObject> all = chat(u);
        int pageNo = Math.max(1, c.num(1, "page")), size = Math.max(1, c.num(20, "limit", "page_size"));
        int to = Math.max(0, all.size() - (pageNo - 1) * size), from = Math.max(0, to - size);
        JsonArray list = new JsonArray();
        for (int i = from; i < to; i++) list.add(all.get(i));
        return obj("list", list, "page", pageNo, "page_size", size, "total", all.size(), "service", serviceInfo());
    }

    /** Keeps the user's message and answers from the FAQ (a matching answer, or a film search, or a hand-over note). */
    private Object csSend(Call c, String type, String content) {
        Accounts.User u = c.needUser();
        if (content.isEmpty()) throw new ApiError(400, "消息内容不能为空");
        if (content.length() > 1000) throw new ApiError(400, "消息过长");
        JsonObject mine = chatMessage(type, content, 1);
        chat(u).add(mine);
        if ("text".equals(type)) {
            JsonObject reply = null;
            for (JsonElement e : arr("faqs")) {
                JsonObject f = e.getAsJsonObject();
                for (JsonElement kw : f.getAsJsonArray("keywords")) {
                    if (reply == null && content.contains(kw.getAsString())) reply = chatMessage("text", f.get("answer").getAsString(), 2);
                }
            }
            if (reply == null) {
                JsonArray films = new JsonArray();
                for (Catalog.Movie m : backend.catalog.movies.values()) if (content.contains(m.name)) films.add(backend.catalog.vodJson(m, false));
                if (films.size() > 0) {
                    reply = chatMessage("films", "为你找到以下影片：", 2);
                    reply.add("films", films);
                } else {
                    reply = chatMessage("text", "已收到你的消息，客服会尽快回复。", 2);
                }
            }
            chat(u).add(reply);
        }
        return obj("message_id", mine.get("id").getAsInt(), "message_type", type, "content", content);
    }

    private Object csImage(Call c) {
        Accounts.User u = c.needUser();
        Object[] f = c.files.isEmpty() ? null : c.files.values().iterator().next();
        if (f == null || ((byte[]) f[2]).length == 0) throw new ApiError(400, "请选择图片");
        String name = "cs-" + u.id + "-" + seq.incrementAndGet();
        backend.security.uploads.put(name, new byte[][]{(byte[]) f[2], ((String) f[1]).getBytes(java.nio.charset.StandardCharsets.UTF_8)});
        return csSend(c, "image", backend.abs("/static/uploads/" + name));
    }
}
