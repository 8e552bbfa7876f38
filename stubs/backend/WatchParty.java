/*
 * STAND-IN BACKEND, not the app's real server: the watch-party REST paths. Rooms (public,
 * password, private) with members, owner control, play state, invites, chat messages and read
 * marks, kept in memory. The live channel (watch-party/ws) is served by WatchPartySocket.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.obj;
import static backend.StandInBackend.page;

public final class WatchParty {

    static final long INVITE_TTL_MS = 24 * 60 * 60 * 1000L;

    static final class Room {
        final long id;
        final String code;
        final long ownerId;
        final int contentId;
        String title, roomType, password, controlMode;
        int memberLimit, episodeId;
        String status = "active", playStatus = "paused";
        long positionMs, positionAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis();
        final Map<Long, String> members = new LinkedHashMap<>();
        final List<JsonObject> messages = new CopyOnWriteArrayList<>();
        final Map<Long, Long> lastRead = new ConcurrentHashMap<>();
        final Map<String, Long> invites = new ConcurrentHashMap<>();

        Room(long id, String code, long ownerId, int contentId) {
            this.id = id;
            this.code = code;
            this.ownerId = ownerId;
            this.contentId = contentId;
        }

        /** The position now: it runs on while playing. */
        long position() {
            return "playing".equals(playStatus) ? positionMs + (System.currentTimeMillis() - positionAt) : positionMs;
        }
    }

    private final StandInBackend backend;
    private final AtomicLong seq = new AtomicLong(100);
    final Map<Long, Room> rooms = new ConcurrentHashMap<>();

    WatchParty(StandInBackend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "watch-party/config", c -> obj("createAllowedMemberGroupIds", new JsonArray(), "joinAllowedMemberGroupIds", new JsonArray()));
        backend.route("POST", "watch-party/rooms", this::create);
        backend.route("GET", "watch-party/rooms", this::list);
        backend.routeVars("GET", "watch-party/rooms/{id}/snapshot", c -> snapshot(member(c), c.needUser()));
        backend.routeVars("POST", "watch-party/rooms/join/{code}", this::join);
        backend.routeVars("POST", "watch-party/rooms/{id}/leave", this::leave);
        backend.routeVars("POST", "watch-party/rooms/{id}/invites", this::invite);
        backend.routeVars("POST", "watch-party/rooms/{id}/play", this::play);
        backend.routeVars("POST", "watch-party/rooms/{id}/members/remove", this::remove);
        backend.routeVars("GET", "watch-party/rooms/{id}/messages", this::messages);
        backend.routeVars("POST", "watch-party/rooms/{id}/messages", this::send);
        backend.routeVars("POST", "watch-party/rooms/{id}/messages/read", this::read);
        backend.routeVars("GET", "watch-party/rooms/{id}/messages/unread", this::unread);
        backend.routeVars("POST", "watch-party/rooms/{id}/end", this::end);
        backend.routeVars("PUT", "watch-party/rooms/{id}", this::update);
    }

    JsonObject roomJson(Room r) {
        Catalog.Movie m = backend.catalog.movie(r.contentId);
        return obj("id", r.id, "roomCode", r.code, "title", r.title, "roomType", r.roomType, "status", r.status,
                "controlMode", r.controlMode, "ownerId", r.ownerId, "contentId", r.contentId, "contentTitle", m == null ? "" : m.name,
                "contentCover", m == null ? "" : backend.abs(m.raw.get("pic").getAsString()), "episodeId", r.episodeId,
                "playStatus", r.playStatus, "positionMs", r.position(), "memberLimit", r.memberLimit, "onlineCount", r.members.size(),
                "ownerOnline", r.members.containsKey(r.ownerId), "ownerAwayRemainingSeconds", 0, "ownerAwayCloseAt", null,
                "updatedAt", r.updatedAt);
    }

    private JsonObject snapshot(Room r, Accounts.User viewer) {
        JsonArray members = new JsonArray();
        synchronized (r) {
            for (Map.Entry<Long, String> e : r.members.entrySet()) {
                Accounts.User u = backend.accounts.byId(e.getKey());
                members.add(obj("userId", e.getKey(), "nickname", u == null ? "" : u.nickname, "avatar", u == null ? "" : backend.abs(u.avatarUrl),
                        "role", e.getValue(), "online", true));
            }
        }
        JsonArray msgs = new JsonArray();
        List<JsonObject> all = r.messages;
        for (int i = Math.max(0, all.size() - 50); i < all.size(); i++) msgs.add(all.get(i));
        return obj("room", roomJson(r), "members", members, "messages", msgs);
    }

    private Room room(Call c) {
        Room r = rooms.get(Long.parseLong(c.var(0)));
        if (r == null) throw new ApiError(404, "房间不存在");
        return r;
    }

    private Room member(Call c) {
        Accounts.User u = c.needUser();
        Room r = room(c);
        if (!r.members.containsKey(u.id)) throw new ApiError(403, "你不在该房间中");
        return r;
    }

    private Room active(Room r) {
        if (!"active".equals(r.status)) throw new ApiError(400, "房间已结束");
        return r;
    }

    private void system(Room r, String text) {
        r.messages.add(obj("id", seq.incrementAndGet(), "roomId", r.id, "clientMessageId", "", "userId", 0, "nickname", "系统",
                "avatar", "", "type", "system", "content", text, "createdAt", System.currentTimeMillis()));
    }

    private Object create(Call c) {
        Accounts.User u = c.needUser();
        int content = c.num(0, "contentId");
        Catalog.Movie m = backend.catalog.movie(content);
        if (m == null) throw new ApiError(404, "影片不存在");
        for (Room x : rooms.values()) if (x.ownerId == u.id && "active".equals(x.status)) throw new ApiError(400, "你已有进行中的房间");
        String type = c.str("roomType");
        if (type.isEmpty()) type = "public";
        if (!type.equals("public") && !type.equals("private") && !type.equals("password")) throw new ApiError(400, "房间类型错误");
        String pw = c.str("password");
        if (type.equals("password") && (pw.length() < 4 || pw.length() > 16)) throw new ApiError(400, "密码需为4-16位");
        // 0 (the create sheet's empty field) is no limit.
        int limit = c.num(0, "memberLimit");
        if (limit != 0 && (limit < 2 || limit > 50)) throw new ApiError(400, "人数上限需为2-50");
        String title = c.str("title");
        if (title.isEmpty()) title = u.nickname + "的放映室";
        String code;
        do {
            code = String.format("%06d", (int) (Math.random() * 1000000));
        } while (byCode(code) != null);
        Room r = new Room(seq.incrementAndGet(), code, u.id, content);
        r.title = title;
        r.roomType = type;
        r.password = type.equals("password") ? pw : "";
        r.controlMode = "all".equals(c.str("controlMode")) ? "all" : "owner";
        r.memberLimit = limit;
        r.episodeId = c.num(0, "episodeId");
        r.members.put(u.id, "owner");
        // The owner enters the room on a play screen that plays the movie from its start.
        r.playStatus = "playing";
        rooms.put(r.id, r);
        system(r, u.nickname + " 创建了房间");
        return roomJson(r);
    }

    private Room byCode(String code) {
        for (Room r : rooms.values()) if (r.code.equalsIgnoreCase(code)) return r;
        return null;
    }

    /** Active public and password rooms, newest first; keyword matches the title, the film or the room code. */
    private Object list(Call c) {
        String k = c.str("keyword");
        List<Room> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (!"active".equals(r.status) || "private".equals(r.roomType)) continue;
            Catalog.Movie m = backend.catalog.movie(r.contentId);
            if (!k.isEmpty() && !r.title.contains(k) && !r.code.equals(k) && (m == null || !m.name.contains(k))) continue;
            list.add(r);
        }
        list.sort((a, b) -> Long.compare(b.id, a.id));
        List<JsonElement> rows = new ArrayList<>();
        for (Room r : list) rows.add(roomJson(r));
        JsonObject p = page(rows, c.num(1, "page"), c.num(20, "pageSize"));
        p.addProperty("pageSize", p.get("limit").getAsInt());
        return p;
    }

    private Object join(Call c) {
        Accounts.User u = c.needUser();
        Room r = byCode(c.var(0));
        if (r == null) throw new ApiError(404, "房间不存在");
        active(r);
        synchronized (r) {
            if (!r.members.containsKey(u.id)) {
                String token = c.str("inviteToken");
                Long exp = token.isEmpty() ? null : r.invites.get(token);
                boolean invited = exp != null && exp > System.currentTimeMillis();
                if ("private".equals(r.roomType) && !invited) throw new ApiError(403, "私密房间需通过邀请加入");
                if ("password".equals(r.roomType) && !invited && !r.password.equals(c.str("password"))) throw new ApiError(403, "房间密码错误");
                if (r.memberLimit > 0 && r.members.size() >= r.memberLimit) throw new ApiError(400, "房间人数已满");
                r.members.put(u.id, "member");
                system(r, u.nickname + " 加入了房间");
            }
        }
        return snapshot(r, u);
    }

    /** Leaving as the owner ends the room; so does the last member leaving. */
    private Object leave(Call c) {
        Accounts.User u = c.needUser();
        Room r = member(c);
        synchronized (r) {
            r.members.remove(u.id);
            system(r, u.nickname + " 离开了房间");
            if (r.members.isEmpty()) {
                r.status = "ended";
            } else if (u.id == r.ownerId) {
                r.status = "ended";
                system(r, "房主离开，房间已结束");
            }
            r.updatedAt = System.currentTimeMillis();
        }
        return null;
    }

    private Object invite(Call c) {
        Room r = active(member(c));
        String token = "inv" + Long.toHexString(Double.doubleToLongBits(Math.random()));
        long exp = System.currentTimeMillis() + INVITE_TTL_MS;
        r.invites.put(token, exp);
        return obj("roomCode", r.code, "inviteToken", token, "expiresAt", exp);
    }

    /** play / pause / seek / switch (episode); only the owner when controlMode is owner. */
    private Object play(Call c) {
        return play(c.needUser(), active(member(c)), c.str("action"), c.str("positionMs").isEmpty() ? null : (long) c.num(0, "positionMs"),
                c.str("episodeId").isEmpty() ? null : c.num(0, "episodeId"));
    }

    /** Applies a play command of a member (REST or WebSocket) to the room; answers the room. */
    JsonObject play(Accounts.User u, Room r, String action, Long positionMs, Integer episodeId) {
        if ("owner".equals(r.controlMode) && u.id != r.ownerId) throw new ApiError(403, "仅房主可以控制播放");
        synchronized (r) {
            long pos = positionMs == null ? r.position() : positionMs;
            switch (action) {
                case "play":
                case "resume":
                    r.playStatus = "playing";
                    break;
                case "pause":
                    r.playStatus = "paused";
                    break;
                case "seek":
                    break;
                case "switch":
                case "episode":
                case "switch_episode":
                    r.episodeId = episodeId == null ? r.episodeId : episodeId;
                    pos = 0;
                    break;
                default:
                    throw new ApiError(400, "未知操作");
            }
            r.positionMs = Math.max(0, pos);
            r.positionAt = System.currentTimeMillis();
            r.updatedAt = r.positionAt;
        }
        return roomJson(r);
    }

    private Object remove(Call c) {
        Accounts.User u = c.needUser();
        Room r = active(member(c));
        if (u.id != r.ownerId) throw new ApiError(403, "仅房主可以移出成员");
        long target = c.num(0, "userId");
        if (target == r.ownerId) throw new ApiError(400, "不能移出房主");
        synchronized (r) {
            if (r.members.remove(target) == null) throw new ApiError(404, "该用户不在房间中");
        }
        Accounts.User t = backend.accounts.byId(target);
        system(r, (t == null ? "成员" : t.nickname) + " 被移出房间");
        return null;
    }

    private Object messages(Call c) {
        Room r = member(c);
        List<JsonElement> newestFirst = new ArrayList<>();
        for (int i = r.messages.size() - 1; i >= 0; i--) newestFirst.add(r.messages.get(i));
        JsonObject p = page(newestFirst, c.num(1, "page"), c.num(20, "pageSize"));
        p.addProperty("pageSize", p.get("limit").getAsInt());
        return p;
    }

    private Object send(Call c) {
        return send(c.needUser(), active(member(c)), c.str("clientMessageId"), c.str("content"));
    }

    /** Stores a member's chat message (REST or WebSocket); a repeated clientMessageId answers the stored one. */
    JsonObject send(Accounts.User u, Room r, String cid, String content) {
        if (content.isEmpty()) throw new ApiError(400, "消息不能为空");
        if (content.length() > 200) throw new ApiError(400, "消息过长");
        if (!cid.isEmpty()) {
            for (JsonObject m : r.messages) if (cid.equals(m.get("clientMessageId").getAsString()) && m.get("userId").getAsLong() == u.id) return m;
        }
        JsonObject m = obj("id", seq.incrementAndGet(), "roomId", r.id, "clientMessageId", cid, "userId", u.id, "nickname", u.nickname,
                "avatar", backend.abs(u.avatarUrl), "type", "text", "content", content, "createdAt", System.currentTimeMillis());
        r.messages.add(m);
        r.lastRead.put(u.id, m.get("id").getAsLong());
        return m;
    }

    private Object read(Call c) {
        Accounts.User u = c.needUser();
        Room r = member(c);
        long last = c.num(0, "lastMessageId");
        r.lastRead.merge(u.id, last, Math::max);
        return null;
    }

    private Object unread(Call c) {
        Accounts.User u = c.needUser();
        Room r = member(c);
        long last = r.lastRead.getOrDefault(u.id, 0L);
        int n = 0;
        for (JsonObject m : r.messages) if (m.get("id").getAsLong() > last && m.get("userId").getAsLong() != u.id) n++;
        return obj("count", n, "lastReadMessageId", last);
    }

    private Object end(Call c) {
        Accounts.User u = c.needUser();
        Room r = room(c);
        if (u.id != r.ownerId) throw new ApiError(403, "仅房主可以结束房间");
        r.status = "ended";
        r.updatedAt = System.currentTimeMillis();
        system(r, "房间已结束");
        return null;
    }

    private Object update(Call c) {
        Accounts.User u = c.needUser();
        Room r = active(room(c));
        if (u.id != r.ownerId) throw new ApiError(403, "仅房主可以修改房间");
        synchronized (r) {
            if (!c.str("title").isEmpty()) r.title = c.str("title");
            String type = c.str("roomType");
            if (!type.isEmpty()) {
                if (!type.equals("public") && !type.equals("private") && !type.equals("password")) throw new ApiError(400, "房间类型错误");
                if (type.equals("password")) {
                    String pw = c.str("password");
                    if (pw.length() < 4 || pw.length() > 16) throw new ApiError(400, "密码需为4-16位");
                    r.password = pw;
                }
                r.roomType = type;
            }
            if (!c.str("memberLimit").isEmpty()) {
                int limit = c.num(r.memberLimit, "memberLimit");
                if (limit < Math.max(2, r.members.size()) || limit > 50) throw new ApiError(400, "人数上限需为2-50且不少于当前人数");
                r.memberLimit = limit;
            }
            if (!c.str("controlMode").isEmpty()) r.controlMode = "all".equals(c.str("controlMode")) ? "all" : "owner";
            r.updatedAt = System.currentTimeMillis();
        }
        return roomJson(r);
    }
}
