/*
 * STAND-IN BACKEND, not the app's real server: membership and rewards. The VIP storefront, payment
 * orders (they stay unpaid: only a test's own Java call, StandInBackend.markOrderPaid, marks one
 * paid, as a gateway callback would), card keys from catalog.json, coins with their log and
 * exchange for VIP days, daily tasks counted from what the user really did here, growth tasks and
 * chests, weekly sign-in and the growth log. All per user, in memory.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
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

public final class Rewards {

    static final ZoneId ZONE = ZoneId.systemDefault();
    /** Days the stand-in's calendar runs ahead of the system's (test-only, StandInBackend.setDaysAhead). */
    static volatile int daysAhead;

    static final class Order {
        final String orderNo;
        final long userId;
        final String bizType;
        final JsonObject pkg;
        final String channel;
        final long createdAt = System.currentTimeMillis();
        /** 0 unpaid, 1 paid, 2 closed. */
        volatile int status;
        volatile long paidAt;

        Order(String orderNo, long userId, String bizType, JsonObject pkg, String channel) {
            this.orderNo = orderNo;
            this.userId = userId;
            this.bizType = bizType;
            this.pkg = pkg;
            this.channel = channel;
        }
    }

    private final StandInBackend backend;
    private final JsonObject settings;
    private final AtomicLong seq = new AtomicLong(1);
    final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Card key -> {group, days, coins, usedBy}. */
    final Map<String, JsonObject> cards = new ConcurrentHashMap<>();

    Rewards(StandInBackend backend, JsonObject data) {
        this.backend = backend;
        this.settings = data.has("rewards") ? data.getAsJsonObject("rewards") : new JsonObject();
        if (settings.has("cardKeys")) {
            for (JsonElement e : settings.getAsJsonArray("cardKeys")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                cards.put(c.get("key").getAsString(), c);
            }
        }
    }

    private JsonArray arr(String k) {
        return settings.has(k) ? settings.getAsJsonArray(k) : new JsonArray();
    }

    void register() {
        backend.route("GET", "user-center/user/pay/storefront", this::storefront);
        backend.route("POST", "user-center/user/pay/order/create", this::createOrder);
        backend.route("GET", "user-center/user/pay/order/status", this::orderStatus);
        backend.route("GET", "user-center/user/pay/order/list", this::orderList);
        backend.route("POST", "user-center/user/pay/card-key/redeem", this::redeem);
        backend.route("GET", "user-center/user/pay/coin-log", this::coinLogList);
        backend.route("POST", "user-center/user/pay/coin-exchange", this::coinExchange);

        backend.route("GET", "user-center/user/daily-tasks", this::dailyTasks);
        backend.route("POST", "user-center/user/daily-task/share-log", c -> logTask(c, "share"));
        backend.route("POST", "user-center/user/daily-task/search-log", c -> logTask(c, "search"));
        backend.route("GET", "user-center/user/growth-tasks", this::growthTasks);
        backend.route("POST", "user-center/user/growth-tasks/claim", this::claimGrowthTask);
        backend.route("GET", "user-center/user/task-chests", this::chests);
        backend.route("POST", "user-center/user/task-chests/claim", this::claimChest);
        backend.route("GET", "user-center/user/growth-log", this::growthLogList);
        backend.route("GET", "user-center/user/weekly-sign/info", this::signInfo);
        backend.route("POST", "user-center/user/weekly-sign/sign", this::sign);
        backend.route("POST", "user-center/user/weekly-sign/claim", this::claimSign);
    }

    // ---- member groups ----

    String groupName(int id) {
        for (JsonElement e : backend.platform.memberGroups()) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("id").getAsInt() == id) return g.get("group_name").getAsString();
        }
        return "普通用户";
    }

    int level(Accounts.User u) {
        long g = u.growthValue;
        return g >= 500 ? 3 : g >= 100 ? 2 : 1;
    }

    /** Adds member days in a group: extends the same group, upgrades to a higher one, keeps a higher one. */
    JsonObject grantMember(Accounts.User u, int group, int days) {
        synchronized (u) {
            int before = u.isMember() ? u.memberGroupId : Accounts.DEFAULT_GROUP;
            long now = System.currentTimeMillis();
            boolean extended = u.isMember() && before == group;
            if (!u.isMember() || group > before) {
                u.memberGroupId = group;
                u.memberExpireAt = now + days * 86400000L;
            } else {
                u.memberExpireAt += days * 86400000L;
            }
            return obj("actual_group_id", u.memberGroupId, "actual_group_name", groupName(u.memberGroupId), "end_time", u.memberExpireAt / 1000,
                    "is_extended", extended, "is_upgraded", u.memberGroupId != before, "original_group_id", before,
                    "reward_group_days", days, "reward_group_id", group, "reward_group_name", groupName(group));
        }
    }

    // ---- coins and points logs ----

    private List<JsonObject> log(Accounts.User u, String name) {
        return u.state(name, CopyOnWriteArrayList::new);
    }

    /** Records a change of the balance (the user's points, already applied by the caller); points_change is its direction, 1 or -1. */
    void coinLog(Accounts.User u, long change, String remark) {
        log(u, "coinLog").add(0, obj("plog_id", seq.incrementAndGet(), "plog_points", Math.abs(change), "plog_remarks", remark,
                "plog_time", System.currentTimeMillis() / 1000, "plog_type", change >= 0 ? 1 : 2, "plog_type_text", change >= 0 ? "收入" : "支出",
                "points_change", change >= 0 ? 1 : -1, "user_id", u.id));
    }

    /** Adds points and growth and records the growth log. */
    void reward(Accounts.User u, int points, int growth, String remark, int type) {
        synchronized (u) {
            u.points += points;
            u.growthValue += growth;
        }
        if (points != 0) coinLog(u, points, remark);
        if (growth != 0 || points != 0) {
            log(u, "growthLog").add(0, obj("glog_id", seq.incrementAndGet(), "glog_points", growth, "glog_points_display", Math.abs(growth),
                    "glog_points_prefix", growth >= 0 ? "+" : "-", "glog_remarks", remark + (points > 0 ? "（积分+" + points + "）" : ""),
                    "glog_time", System.currentTimeMillis() / 1000, "glog_type", type, "glog_type_text", GROWTH_TYPES.getOrDefault(type, "其他"),
                    "points_change", points, "user_id", u.id, "user_id_1", u.id));
        }
    }

    static final Map<Integer, String> GROWTH_TYPES = Map.of(1, "每日任务", 2, "签到", 3, "成长任务", 4, "宝箱", 5, "会员");

    private JsonObject logPage(Call c, List<JsonObject> all, String timeKey, JsonObject types) {
        int type = c.num(0, "type");
        long from = c.num(0, "start_time"), to = c.num(0, "end_time");
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject o : all) {
            if (type > 0 && o.get(timeKey.startsWith("plog") ? "plog_type" : "glog_type").getAsInt() != type) continue;
            long t = o.get(timeKey).getAsLong();
            if (from > 0 && t < from) continue;
            if (to > 0 && t > to) continue;
            out.add(o);
        }
        JsonObject p = page(out, c.num(1, "page"), c.num(20, "limit", "pageSize"));
        p.add("type_list", types);
        return p;
    }

    private Object coinLogList(Call c) {
        Accounts.User u = c.needUser();
        return logPage(c, log(u, "coinLog"), "plog_time", obj("1", "收入", "2", "支出"));
    }

    private Object growthLogList(Call c) {
        Accounts.User u = c.needUser();
        JsonObject types = new JsonObject();
        for (Map.Entry<Integer, String> e : GROWTH_TYPES.entrySet()) types.addProperty(String.valueOf(e.getKey()), e.getValue());
        return logPage(c, log(u, "growthLog"), "glog_time", types);
    }

    // ---- storefront and orders ----

    private JsonObject pkg(long id) {
        for (JsonElement e : arr("vipPackages")) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    private Object storefront(Call c) {
        JsonArray vip = new JsonArray();
        for (JsonElement e : arr("vipPackages")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("effectivePriceCny", p.get("priceCny").getAsDouble());
            vip.add(p);
        }
        JsonArray rules = new JsonArray();
        for (JsonElement e : arr("coinExchangeRules")) rules.add(e.getAsJsonObject().deepCopy());
        return obj("coinExchange", obj("enabled", rules.size() > 0, "rules", rules),
                "gateway", obj("xunhupayEnabled", false, "epayEnabled", true),
                "channels", arr("payChannels").deepCopy(), "vipList", vip, "coinList", new JsonArray(), "pointList", new JsonArray(),
                "setting", obj("cardButtonText", "卡密兑换", "cardInputPlaceholder", "请输入卡密", "coinExchangeEnabled", rules.size() > 0,
                        "rechargeCardEnabled", true, "rechargeCoinEnabled", false, "rechargeEnabled", true, "rechargePackageEnabled", true,
                        "rechargePointEnabled", false));
    }

    private Object createOrder(Call c) {
        Accounts.User u = c.needUser();
        String biz = c.str("bizType");
        if (!biz.isEmpty() && !"vip".equals(biz)) throw new ApiError(400, "不支持的订单类型");
        JsonObject p = pkg(c.num(0, "packageId"));
        if (p == null) throw new ApiError(404, "套餐不存在");
        String channel = c.str("channelCode");
        boolean known = channel.isEmpty();
        for (JsonElement e : arr("payChannels")) if (e.getAsJsonObject().get("channelCode").getAsString().equals(channel)) known = true;
        if (!known) throw new ApiError(400, "支付方式不可用");
        String no = "VO" + System.currentTimeMillis() + seq.incrementAndGet();
        Order o = new Order(no, u.id, "vip", p, channel.isEmpty() ? "epay" : channel);
        orders.put(no, o);
        return obj("amount", p.get("priceCny").getAsDouble(), "orderNo", no, "payMode", "url",
                "payUrl", backend.baseUrl() + "/pay/checkout?orderNo=" + no);
    }

    private Order ownOrder(Call c) {
        Accounts.User u = c.needUser();
        Order o = orders.get(c.str("orderNo", "order_no"));
        if (o == null || o.userId != u.id) throw new ApiError(404, "订单不存在");
        return o;
    }

    private Object orderStatus(Call c) {
        Order o = ownOrder(c);
        return obj("orderNo", o.orderNo, "status", o.status, "paidAt", o.paidAt == 0 ? "" : Accounts.time(o.paidAt));
    }

    private Object orderList(Call c) {
        Accounts.User u = c.needUser();
        String biz = c.str("bizType");
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) if (o.userId == u.id && (biz.isEmpty() || biz.equals(o.bizType))) list.add(o);
        list.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        List<JsonElement> rows = new ArrayList<>();
        for (Order o : list) {
            rows.add(obj("orderNo", o.orderNo, "status", o.status, "amountTotal", o.pkg.get("priceCny").getAsDouble(),
                    "paymentMethod", o.channel, "subject", o.pkg.get("displayName").getAsString(), "createdAt", Accounts.time(o.createdAt),
                    "paidAt", o.paidAt == 0 ? "" : Accounts.time(o.paidAt), "bizType", o.bizType));
        }
        int size = c.num(20, "pageSize", "limit");
        JsonObject p = page(rows, c.num(1, "page"), size);
        p.addProperty("pageSize", p.get("limit").getAsInt());
        return p;
    }

    /** The page the order's payUrl opens: it shows the order and its state; nothing here can pay it. */
    String checkoutPage(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) return null;
        String state = o.status == 1 ? "已支付" : o.status == 2 ? "已关闭" : "待支付";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>收银台</title></head><body>"
                + "<h1>收银台（本地替身，不收款）</h1><p>订单号：" + o.orderNo + "</p><p>商品：" + o.pkg.get("displayName").getAsString()
                + "</p><p>金额：¥" + o.pkg.get("priceCny").getAsDouble() + "</p><p>状态：" + state + "</p></body></html>";
    }

    /** Test-only (via StandInBackend.markOrderPaid): the gateway callback. Grants the package once. */
    boolean markPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) return false;
        synchronized (o) {
            if (o.status != 0) return false;
            o.status = 1;
            o.paidAt = System.currentTimeMillis();
        }
        Accounts.User u = backend.accounts.byId(o.userId);
        if (u == null) return false;
        grantMember(u, o.pkg.get("memberGroupId").getAsInt(), o.pkg.get("durationDays").getAsInt());
        long coins = o.pkg.has("bonusCoin") ? o.pkg.get("bonusCoin").getAsLong() : 0;
        if (coins > 0) {
            synchronized (u) {
                u.points += coins;
            }
            coinLog(u, coins, "购买" + o.pkg.get("displayName").getAsString() + "赠送");
        }
        reward(u, o.pkg.has("bonusPoint") ? o.pkg.get("bonusPoint").getAsInt() : 0,
                o.pkg.has("bonusGrowth") ? o.pkg.get("bonusGrowth").getAsInt() : 0, "购买" + o.pkg.get("displayName").getAsString(), 5);
        backend.service.message(u.id, "system", "会员开通成功", "你已成功开通" + o.pkg.get("displayName").getAsString() + "，订单号 " + o.orderNo);
        return true;
    }

    private Object redeem(Call c) {
        Accounts.User u = c.needUser();
        String key = c.str("cardKey", "card_key", "key");
        if (key.isEmpty()) throw new ApiError(400, "请输入卡密");
        JsonObject card = cards.get(key);
        if (card == null) throw new ApiError(400, "卡密不存在");
        synchronized (card) {
            if (card.has("usedBy")) throw new ApiError(400, "卡密已被使用");
            card.addProperty("usedBy", u.id);
        }
        StringBuilder msg = new StringBuilder("兑换成功");
        int days = card.has("days") ? card.get("days").getAsInt() : 0;
        if (days > 0) {
            int group = card.get("memberGroupId").getAsInt();
            grantMember(u, group, days);
            msg.append("，获得").append(groupName(group)).append(days).append("天");
        }
        long coins = card.has("coins") ? card.get("coins").getAsLong() : 0;
        if (coins > 0) {
            synchronized (u) {
                u.points += coins;
            }
            coinLog(u, coins, "卡密兑换");
            msg.append("，获得").append(coins).append("金币");
        }
        return obj("msg", msg.toString());
    }

    private Object coinExchange(Call c) {
        Accounts.User u = c.needUser();
        int id = c.num(0, "ruleId", "rule_id");
        JsonObject rule = null;
        for (JsonElement e : arr("coinExchangeRules")) if (e.getAsJsonObject().get("id").getAsInt() == id) rule = e.getAsJsonObject();
        if (rule == null || rule.get("status").getAsInt() != 1) throw new ApiError(404, "兑换规则不存在");
        int cost = rule.get("coinCost").getAsInt();
        synchronized (u) {
            if (u.points < cost) throw new ApiError(400, "金币不足");
            u.points -= cost;
        }
        coinLog(u, -cost, "兑换" + rule.get("displayTitle").getAsString());
        JsonObject granted = grantMember(u, rule.get("memberGroupId").getAsInt(), rule.get("durationDays").getAsInt());
        granted.addProperty("points", u.points);
        return granted;
    }

    // ---- daily tasks: counted from what the user did today ----

    static LocalDate day() {
        return LocalDate.now(ZONE).plusDays(daysAhead);
    }

    static String today() {
        return day().toString();
    }

    /** Today's count of one kind of action (rating, comment, danmu, favorite, search, share, sign, view minutes). */
    int todayCount(Accounts.User u, String kind) {
        Map<String, Integer> m = u.state("daily:" + today(), ConcurrentHashMap::new);
        return m.getOrDefault(kind, 0);
    }

    void count(Accounts.User u, String kind, int n) {
        Map<String, Integer> m = u.state("daily:" + today(), ConcurrentHashMap::new);
        m.merge(kind, n, Integer::sum);
    }

    /** The share/search/rating logs the app posts; each counts toward today's task. */
    Object logTask(Call c, String kind) {
        Accounts.User u = c.needUser();
        count(u, kind, 1);
        completeDaily(u, kind);
        return obj("kind", kind, "count", todayCount(u, kind));
    }

    private static final String[][] DAILY = {
            {"sign", "每日签到", "完成今日签到", "5", "2"}, {"comment", "发表评论", "发表1条评论", "5", "2"},
            {"danmu", "发送弹幕", "发送1条弹幕", "3", "1"}, {"mark", "影片评分", "为1部影片评分", "3", "1"},
            {"favorite", "收藏影片", "收藏1部影片", "3", "1"}, {"search", "搜索影片", "搜索1次", "2", "1"},
            {"share", "分享影片", "分享1次", "5", "2"}};

    /** Gives a daily task's reward the first time it is done today. */
    void completeDaily(Accounts.User u, String kind) {
        String k = "rating".equals(kind) ? "mark" : kind;
        for (String[] t : DAILY) {
            if (!t[0].equals(k)) continue;
            Set<String> done = u.state("dailyDone:" + today(), () -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
            if (done.add(t[0])) reward(u, Integer.parseInt(t[3]), Integer.parseInt(t[4]), "完成每日任务：" + t[1], 1);
        }
    }

    private boolean didToday(Accounts.User u, String kind) {
        Set<String> done = u.state("dailyDone:" + today(), () -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
        return done.contains(kind);
    }

    private Object dailyTasks(Call c) {
        Accounts.User u = c.needUser();
        refreshDaily(u);
        JsonObject out = new JsonObject();
        for (String[] t : DAILY) {
            out.add(t[0], obj("status", "1", "title", t[1], "info", t[2], "reward", obj("points", t[3], "growth", t[4]),
                    "finished", didToday(u, t[0]) ? 1 : 0));
        }
        int minutes = (int) (todayWatchSeconds(u) / 60);
        JsonObject view = obj("status", "1", "title", "观看30分钟", "info", "今日累计观看30分钟", "reward", obj("points", "10", "growth", "5"),
                "finished", minutes >= 30 ? 1 : 0, "minutes", 30, "watchedMinutes", Math.min(minutes, 30));
        if (minutes >= 30) {
            Set<String> done = u.state("dailyDone:" + today(), () -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
            if (done.add("view_30m")) reward(u, 10, 5, "完成每日任务：观看30分钟", 1);
        }
        out.add("view_30m", view);
        return out;
    }

    /** Counts today's own comments, danmaku, ratings and favourites from the stores they live in. */
    private void refreshDaily(Accounts.User u) {
        long start = day().atStartOfDay(ZONE).toInstant().toEpochMilli();
        for (Play.Comment cm : backend.play.comments.values()) if (cm.userId == u.id && cm.createdAt >= start) completeDaily(u, "comment");
        for (Play.Danmaku d : backend.play.danmaku.values()) if (d.uid == u.id && d.createdAt >= start) completeDaily(u, "danmu");
        if (todayCount(u, "rating") > 0) completeDaily(u, "mark");
        Map<Integer, Long> favs = u.state("favMovies", () -> Collections.synchronizedMap(new java.util.LinkedHashMap<Integer, Long>()));
        synchronized (favs) {
            for (long t : favs.values()) if (t >= start) completeDaily(u, "favorite");
        }
        if (todayCount(u, "search") > 0) completeDaily(u, "search");
        if (todayCount(u, "share") > 0) completeDaily(u, "share");
        if (signedDays(u).contains(today())) completeDaily(u, "sign");
    }

    private long todayWatchSeconds(Accounts.User u) {
        long start = day().atStartOfDay(ZONE).toInstant().toEpochMilli();
        Map<Integer, Play.Progress> h = u.state("playProgress", ConcurrentHashMap::new);
        long s = 0;
        for (Play.Progress p : h.values()) if (p.lastPlayAt >= start) s += p.progressSeconds;
        return s;
    }

    // ---- growth tasks and chests ----

    private Object growthTasks(Call c) {
        Accounts.User u = c.needUser();
        JsonArray tasks = new JsonArray();
        for (JsonElement e : arr("growthTasks")) tasks.add(growthTask(u, e.getAsJsonObject()));
        boolean nick = !u.nickname.isEmpty() && !u.nickname.startsWith("用户");
        return obj("has_ever_been_member", u.memberExpireAt > 0, "profile_completion", obj("user_email", !u.email.isEmpty(),
                "user_nick_name", nick, "user_phone", !u.mobile.isEmpty(), "user_portrait", !u.avatarUrl.isEmpty()),
                "tasks", tasks, "user_group_id", u.isMember() ? u.memberGroupId : 1, "user_group_name", groupName(u.isMember() ? u.memberGroupId : 1),
                "user_growth", u.growthValue, "user_member_days", u.isMember() ? (u.memberExpireAt - System.currentTimeMillis()) / 86400000L : 0,
                "user_points", u.points);
    }

    /**
     * Progress of a growth task, in the app's condition types (TaskCenterActivity): 5 = profile fields (完成用户资料);
     * of its counted types (9-14) 9 = signed days, 10 = comments, 11 = favourites.
     */
    private int progress(Accounts.User u, JsonObject t) {
        switch (t.get("condition_type").getAsInt()) {
            case 5: {
                int n = 0;
                if (!u.email.isEmpty()) n++;
                if (!u.mobile.isEmpty()) n++;
                if (!u.avatarUrl.isEmpty()) n++;
                if (!u.nickname.isEmpty() && !u.nickname.startsWith("用户")) n++;
                return n;
            }
            case 9:
                return signedDays(u).size();
            case 10: {
                int n = 0;
                for (Play.Comment cm : backend.play.comments.values()) if (cm.userId == u.id && !cm.deleted) n++;
                return n;
            }
            default:
                return u.<Map<Integer, Long>>state("favMovies", () -> Collections.synchronizedMap(new java.util.LinkedHashMap<Integer, Long>())).size();
        }
    }

    private Set<Integer> claimed(Accounts.User u, String name) {
        return u.state(name, () -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }

    private JsonObject growthTask(Accounts.User u, JsonObject t) {
        JsonObject o = t.deepCopy();
        int p = progress(u, t), need = t.get("condition_value").getAsInt();
        o.addProperty("current_progress", Math.min(p, need));
        o.addProperty("is_completed", p >= need);
        o.addProperty("is_received", claimed(u, "growthClaimed").contains(t.get("task_id").getAsInt()));
        o.addProperty("task_status", 1);
        if (t.get("condition_type").getAsInt() == 5) {
            JsonArray missing = new JsonArray();
            if (u.nickname.isEmpty() || u.nickname.startsWith("用户")) missing.add("user_nick_name");
            if (u.avatarUrl.isEmpty()) missing.add("user_portrait");
            if (u.email.isEmpty()) missing.add("user_email");
            if (u.mobile.isEmpty()) missing.add("user_phone");
            o.addProperty("profile_completion_percentage", (4 - missing.size()) * 25);
            o.add("profile_fields_uncompleted", missing);
        }
        int g = t.has("reward_group_id") ? t.get("reward_group_id").getAsInt() : 0;
        o.addProperty("reward_group_name", g > 0 ? groupName(g) : "");
        if (g > 0) o.add("member_reward_preview", obj("days", t.get("reward_group_days").getAsInt(), "group_id", g, "group_name", groupName(g), "type", "member"));
        return o;
    }

    private JsonObject completeAnswer(Accounts.User u, JsonObject task, int points, int growth, JsonObject member, String msg) {
        return obj("member_reward", member, "msg", msg, "reward_growth", growth, "reward_points", points,
                "task_info", task, "user", obj("group_id", u.isMember() ? u.memberGroupId : 1, "user_end_time", u.isMember() ? u.memberExpireAt / 1000 : 0,
                        "user_growth", u.growthValue, "user_points", u.points));
    }

    private Object claimGrowthTask(Call c) {
        Accounts.User u = c.needUser();
        int id = c.num(0, "task_id", "taskId");
        JsonObject t = null;
        for (JsonElement e : arr("growthTasks")) if (e.getAsJsonObject().get("task_id").getAsInt() == id) t = e.getAsJsonObject();
        if (t == null) throw new ApiError(404, "任务不存在");
        if (progress(u, t) < t.get("condition_value").getAsInt()) throw new ApiError(400, "任务尚未完成");
        if (!claimed(u, "growthClaimed").add(id)) throw new ApiError(400, "奖励已领取");
        claimed(u, "growthClaimed:" + today()).add(id);
        int pts = t.get("reward_points").getAsInt(), gr = t.get("reward_growth").getAsInt();
        reward(u, pts, gr, "完成成长任务：" + t.get("task_name").getAsString(), 3);
        JsonObject member = null;
        int g = t.has("reward_group_id") ? t.get("reward_group_id").getAsInt() : 0;
        if (g > 0) member = grantMember(u, g, t.get("reward_group_days").getAsInt());
        return completeAnswer(u, obj("condition_type", t.get("condition_type").getAsInt(), "task_desc", t.get("task_desc").getAsString(),
                "task_id", id, "task_name", t.get("task_name").getAsString()), pts, gr, member, "领取成功");
    }

    /** Tasks finished today: daily tasks done plus growth tasks claimed. */
    private int completedTasks(Accounts.User u) {
        return claimed(u, "growthClaimed:" + today()).size() + u.<Set<String>>state("dailyDone:" + today(), () -> Collections.newSetFromMap(new ConcurrentHashMap<>())).size();
    }

    /** Claimed chests: daily ones per day, the others once. */
    private Set<Integer> chestsClaimed(Accounts.User u, JsonObject chest) {
        return claimed(u, "daily".equals(chest.get("chest_type").getAsString()) ? "chestClaimed:" + today() : "chestClaimed");
    }

    private Object chests(Call c) {
        Accounts.User u = c.needUser();
        refreshDaily(u);
        int done = completedTasks(u);
        JsonArray list = new JsonArray();
        for (JsonElement e : arr("chests")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            boolean got = chestsClaimed(u, o).contains(o.get("id").getAsInt());
            int need = o.get("required_count").getAsInt();
            o.addProperty("current_progress", Math.min(done, need));
            o.addProperty("claimed", got);
            o.addProperty("can_claim", !got && done >= need);
            o.addProperty("icon_closed", backend.abs(o.get("icon_closed").getAsString()));
            o.addProperty("icon_open", backend.abs(o.get("icon_open").getAsString()));
            list.add(o);
        }
        return obj("chests", list, "enabled", true, "total_completed_tasks", done);
    }

    private Object claimChest(Call c) {
        Accounts.User u = c.needUser();
        int id = c.num(0, "chest_id", "chestId");
        JsonObject ch = null;
        for (JsonElement e : arr("chests")) if (e.getAsJsonObject().get("id").getAsInt() == id) ch = e.getAsJsonObject();
        if (ch == null) throw new ApiError(404, "宝箱不存在");
        refreshDaily(u);
        if (completedTasks(u) < ch.get("required_count").getAsInt()) throw new ApiError(400, "完成的任务数不足");
        if (!chestsClaimed(u, ch).add(id)) throw new ApiError(400, "宝箱已领取");
        int gold = ch.get("reward_gold").getAsInt(), gr = ch.get("reward_growth").getAsInt();
        if (gold > 0) {
            synchronized (u) {
                u.points += gold;
            }
            coinLog(u, gold, "开启宝箱：" + ch.get("name").getAsString());
        }
        reward(u, 0, gr, "开启宝箱：" + ch.get("name").getAsString(), 4);
        JsonObject member = null;
        if (ch.get("reward_member_days").getAsInt() > 0) member = grantMember(u, ch.get("reward_member_group_id").getAsInt(), ch.get("reward_member_days").getAsInt());
        return completeAnswer(u, obj("condition_type", 0, "task_desc", "完成" + ch.get("required_count").getAsInt() + "个任务",
                "task_id", id, "task_name", ch.get("name").getAsString()), gold, gr, member, "领取成功");
    }

    // ---- weekly sign-in ----

    private Set<String> signedDays(Accounts.User u) {
        return u.state("signedDays", () -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }

    /** Days signed in a row ending on a day. */
    private int runEndingOn(Accounts.User u, LocalDate d) {
        Set<String> days = signedDays(u);
        int n = 0;
        while (days.contains(d.toString())) {
            n++;
            d = d.minusDays(1);
        }
        return n;
    }

    private int continueDays(Accounts.User u) {
        Set<String> days = signedDays(u);
        LocalDate d = day();
        if (!days.contains(d.toString())) d = d.minusDays(1);
        int n = 0;
        while (days.contains(d.toString())) {
            n++;
            d = d.minusDays(1);
        }
        return n;
    }

    private Object signInfo(Call c) {
        Accounts.User u = c.needUser();
        int cont = continueDays(u);
        LocalDate now = day();
        JsonObject month = new JsonObject();
        List<String> sorted = new ArrayList<>(signedDays(u));
        Collections.sort(sorted);
        int monthCount = 0;
        for (String d : sorted) {
            if (!d.startsWith(now.toString().substring(0, 7))) continue;
            monthCount++;
            month.add(String.valueOf(Integer.parseInt(d.substring(8))), obj("date", d, "continue_days", runEndingOn(u, LocalDate.parse(d)),
                    "reward", obj("points", 5, "growth", 2)));
        }
        JsonArray rules = new JsonArray();
        for (JsonElement e : arr("signRules")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            int days = r.get("days").getAsInt();
            boolean got = claimed(u, "signClaimed:" + weekKey()).contains(days);
            r.addProperty("reached", cont >= days);
            r.addProperty("claimed", got);
            r.addProperty("can_claim", cont >= days && !got);
            r.addProperty("status", got ? "claimed" : cont >= days ? "can_claim" : "in_progress");
            int g = r.get("group_id").getAsInt();
            r.addProperty("group_name", g > 0 ? groupName(g) : "");
            rules.add(r);
        }
        return obj("sign_config", obj("status", 1, "title", "每周签到", "info", "连续签到可领取额外奖励"), "month_signs", month,
                "sign_status", obj("continue_days", cont, "total_count", sorted.size(), "month_count", monthCount,
                        "today_signed", signedDays(u).contains(today()), "weekday_today", now.getDayOfWeek().getValue()),
                "sign_rules", rules);
    }

    /** Test-only (via StandInBackend.signInEarlierDays): sign-ins on the days before today. */
    void signEarlier(Accounts.User u, int days) {
        for (int i = 1; i <= days; i++) signedDays(u).add(day().minusDays(i).toString());
    }

    private static String weekKey() {
        LocalDate d = day();
        return d.minusDays(d.getDayOfWeek().getValue() - 1).toString();
    }

    private Object sign(Call c) {
        Accounts.User u = c.needUser();
        if (!signedDays(u).add(today())) throw new ApiError(400, "今日已签到");
        int cont = continueDays(u);
        int extra = cont >= 7 ? 5 : cont >= 3 ? 2 : 0;
        reward(u, 5 + extra, 2, "每日签到（连续" + cont + "天）", 2);
        completeDaily(u, "sign");
        return obj("reward", obj("points", 5, "growth", 2, "extra_points", extra, "extra_growth", 0, "description", "签到成功",
                "group_name", "", "group_id", 0, "group_days", 0), "continue_days", cont);
    }

    private Object claimSign(Call c) {
        Accounts.User u = c.needUser();
        int days = c.num(0, "days");
        JsonObject rule = null;
        for (JsonElement e : arr("signRules")) if (e.getAsJsonObject().get("days").getAsInt() == days) rule = e.getAsJsonObject();
        if (rule == null) throw new ApiError(404, "奖励不存在");
        if (continueDays(u) < days) throw new ApiError(400, "连续签到天数不足");
        if (!claimed(u, "signClaimed:" + weekKey()).add(days)) throw new ApiError(400, "奖励已领取");
        int pts = rule.get("reward_points").getAsInt(), gr = rule.get("reward_growth").getAsInt();
        reward(u, pts, gr, "连续签到" + days + "天奖励", 2);
        int g = rule.get("group_id").getAsInt(), gd = rule.get("group_days").getAsInt();
        if (g > 0 && gd > 0) grantMember(u, g, gd);
        return obj("days", days, "message", "领取成功", "reward", obj("description", rule.get("description").getAsString(),
                "group_days", gd, "group_id", g, "group_name", g > 0 ? groupName(g) : "", "growth", gr, "points", pts));
    }
}
