/*
 * Stand-in for the app's server (its in-memory data): not the real service. It keeps what the app
 * sends (accounts, follows, snaps, comments, tags, drafts, messages, ...) and renders it in the JSON
 * shapes the app's model classes read. What only the operators create comes from seed.json.
 */
package com.zallevex.snap.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {

    static final class User {
        String id, phone, password, realname = "", avatar = "", signature = "", title = "", openid, loginCode;
        int gender, judge, vip, state, sponsor;
        JsonObject vest;
        Set<String> talents = new LinkedHashSet<>(), pickedTalents = new LinkedHashSet<>();
    }

    static final class Snap {
        String id, memberId, title = "", url, cover, type = "0", tagId, themeId, trackId, extra, homeBy, discoveryBy, topicBy;
        long created;
        int views, sample, stream;
        Double lon, lat;
        List<String> highlights = new ArrayList<>();
    }

    static final class Comment {
        String id, snapId, memberId, content, replyId;
        long created;
    }

    static final class Tag {
        String id, name, description = "", memberId, partner;
        long created;
        int special;
        Set<String> invited = new HashSet<>();
    }

    static final class Theme {
        String id, name, group, icon;
    }

    static final class TrackCate {
        String id, name, fid;
    }

    static final class Track {
        String id, title, singer, cateId, cover, file, memberId;
        int duration, original, special;
    }

    static final class Message {
        String id, to, from, tagId, snapId, content, flow;
        int type, read, replyId;
        long created;
    }

    static final class Draft {
        String id, memberId, title, url, cover, tagId, type, extra;
        Double lon, lat;
        long created;
    }

    final String base;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final Set<String> resetVerified = new HashSet<>();
    final Set<String> follows = new HashSet<>(), friends = new HashSet<>(), likes = new HashSet<>(),
            collects = new HashSet<>(), kpRead = new HashSet<>();
    final Map<String, Snap> snaps = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, Tag> tags = new LinkedHashMap<>();
    final Map<String, Theme> themes = new LinkedHashMap<>();
    final Map<String, TrackCate> trackCates = new LinkedHashMap<>();
    final Map<String, Track> tracks = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Draft> drafts = new LinkedHashMap<>();
    final List<String[]> reports = new ArrayList<>();
    /** Files uploaded through QiniuStorage, by key. */
    final Map<String, byte[]> files = new HashMap<>();
    private final Map<Map<String, ?>, Long> lastIds = new IdentityHashMap<>();
    private long messageSeq;
    JsonObject seed;

    Store(String base, String seedText) {
        this.base = base;
        load(seedText);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The next numeric id for a table; ids of deleted rows are not given out again. */
    String nextId(Map<String, ?> map, long first) {
        long max = lastIds.getOrDefault(map, first - 1);
        for (String k : map.keySet()) {
            max = Math.max(max, Long.parseLong(k));
        }
        lastIds.put(map, max + 1);
        return String.valueOf(max + 1);
    }

    /** A stored file name becomes a URL on this server; a full URL is kept. */
    String media(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        return name.startsWith("http://") || name.startsWith("https://") ? name : base + "media/" + name;
    }

    // ---------------------------------------------------------------- seed

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int n(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private void load(String seedText) {
        seed = new JsonParser().parse(seedText).getAsJsonObject();
        long t = now();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = s(o, "id");
            u.phone = s(o, "phone");
            u.password = s(o, "password");
            u.realname = s(o, "realname");
            u.avatar = s(o, "avatar");
            u.signature = s(o, "signature") == null ? "" : s(o, "signature");
            u.title = s(o, "title") == null ? "" : s(o, "title");
            u.gender = n(o, "gender");
            u.judge = n(o, "judge");
            u.vip = n(o, "vip");
            u.sponsor = n(o, "sponsor");
            u.loginCode = s(o, "login_code");
            u.vest = o.has("vest") ? o.getAsJsonObject("vest") : null;
            if (o.has("talents")) {
                o.getAsJsonArray("talents").forEach(x -> u.talents.add(x.getAsString()));
            }
            users.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("themes")) {
            JsonObject o = e.getAsJsonObject();
            Theme th = new Theme();
            th.id = s(o, "id");
            th.name = s(o, "name");
            th.group = s(o, "group");
            th.icon = s(o, "icon");
            themes.put(th.id, th);
        }
        for (JsonElement e : seed.getAsJsonArray("tags")) {
            JsonObject o = e.getAsJsonObject();
            Tag tg = new Tag();
            tg.id = s(o, "id");
            tg.name = s(o, "name");
            tg.description = s(o, "description");
            tg.memberId = s(o, "member");
            tg.partner = s(o, "partner");
            tg.special = n(o, "special");
            tg.created = t - 60L * n(o, "age_minutes");
            tags.put(tg.id, tg);
        }
        for (JsonElement e : seed.getAsJsonArray("track_cates")) {
            JsonObject o = e.getAsJsonObject();
            TrackCate c = new TrackCate();
            c.id = s(o, "id");
            c.name = s(o, "name");
            c.fid = s(o, "fid");
            trackCates.put(c.id, c);
        }
        for (JsonElement e : seed.getAsJsonArray("tracks")) {
            JsonObject o = e.getAsJsonObject();
            Track tr = new Track();
            tr.id = s(o, "id");
            tr.title = s(o, "title");
            tr.singer = s(o, "singer");
            tr.cateId = s(o, "cate");
            tr.cover = s(o, "cover");
            tr.file = s(o, "file");
            tr.duration = n(o, "duration");
            tr.special = n(o, "special");
            tr.memberId = s(o, "member");
            tr.original = tr.memberId != null ? 1 : 0;
            tracks.put(tr.id, tr);
        }
        for (JsonElement e : seed.getAsJsonArray("snaps")) {
            JsonObject o = e.getAsJsonObject();
            Snap sn = new Snap();
            sn.id = s(o, "id");
            sn.memberId = s(o, "member");
            sn.title = s(o, "title");
            sn.type = s(o, "type");
            sn.url = "snap-" + sn.id + ".mp4";
            sn.cover = "snap-" + sn.id + ".png";
            sn.tagId = s(o, "tag");
            sn.themeId = s(o, "theme");
            sn.trackId = s(o, "track");
            sn.views = n(o, "views");
            sn.sample = n(o, "sample");
            sn.stream = n(o, "stream");
            sn.homeBy = s(o, "home_by");
            sn.discoveryBy = s(o, "discovery_by");
            sn.topicBy = s(o, "topic_by");
            if (o.has("lon")) {
                sn.lon = o.get("lon").getAsDouble();
                sn.lat = o.get("lat").getAsDouble();
            }
            sn.created = t - 60L * n(o, "age_minutes");
            snaps.put(sn.id, sn);
        }
        // The accounts' own actions go through the same paths as live requests, so they leave
        // the same messages behind.
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            follow(users.get(e.getAsJsonArray().get(0).getAsString()), e.getAsJsonArray().get(1).getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("friends")) {
            friends.add(e.getAsJsonArray().get(0).getAsString() + ">" + e.getAsJsonArray().get(1).getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("likes")) {
            like(users.get(e.getAsJsonArray().get(0).getAsString()), snaps.get(e.getAsJsonArray().get(1).getAsString()));
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment c = comment(users.get(s(o, "member")), snaps.get(s(o, "snap")), s(o, "content"), s(o, "reply"));
            c.created = t - 60L * n(o, "age_minutes");
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject o = e.getAsJsonObject();
            message(s(o, "to"), s(o, "from"), n(o, "type"), s(o, "content"), s(o, "snap"), s(o, "tag"), 0);
            if (n(o, "type") == 4) {
                tags.get(s(o, "tag")).invited.add(s(o, "to"));
            }
        }
        for (Message m : messages) {
            m.created = Math.min(m.created, t - 600);
        }
    }

    // ---------------------------------------------------------------- actions shared by seed and API

    void follow(User me, String otherId) {
        if (follows.add(me.id + ">" + otherId)) {
            message(otherId, me.id, 1, null, null, null, 0);
        }
    }

    void like(User me, Snap s) {
        if (likes.add(me.id + ">" + s.id)) {
            message(s.memberId, me.id, 2, null, s.id, null, 0);
        }
    }

    Comment comment(User me, Snap s, String content, String replyId) {
        Comment c = new Comment();
        c.id = nextId(comments, 1);
        c.snapId = s.id;
        c.memberId = me.id;
        c.content = content;
        c.replyId = replyId == null || replyId.isEmpty() ? "0" : replyId;
        c.created = now();
        comments.put(c.id, c);
        int reply = Integer.parseInt(c.replyId);
        message(s.memberId, me.id, 3, content, s.id, null, reply);
        Comment to = comments.get(c.replyId);
        if (to != null && !to.memberId.equals(s.memberId)) {
            message(to.memberId, me.id, 3, content, s.id, null, reply);
        }
        return c;
    }

    /** Records a message for another account; actions on one's own things leave none. */
    Message message(String to, String from, int type, String content, String snapId, String tagId, int replyId) {
        if (to == null || to.equals(from)) {
            return null;
        }
        Message m = new Message();
        m.id = String.valueOf(++messageSeq);
        m.to = to;
        m.from = from;
        m.type = type;
        m.content = content;
        m.snapId = snapId;
        m.tagId = tagId;
        m.replyId = replyId;
        m.created = now();
        messages.add(m);
        return m;
    }

    /** The JSON list the app sends as "remind": the member ids of the title's [id=@name] mentions. */
    void mention(User me, Snap s, String remind) {
        Set<String> names = new LinkedHashSet<>();
        if (remind != null && remind.startsWith("[")) {
            new JsonParser().parse(remind).getAsJsonArray().forEach(x -> names.add(x.getAsString()));
        }
        for (String name : names) {
            for (User u : users.values()) {
                if (name.equals(u.id)) {
                    message(u.id, me.id, 8, s.title, s.id, null, 0);
                }
            }
        }
    }

    // ---------------------------------------------------------------- queries

    User userByPhone(String phone) {
        return users.values().stream().filter(u -> phone != null && phone.equals(u.phone)).findFirst().orElse(null);
    }

    List<Snap> snapsWhere(Predicate<Snap> p, Comparator<Snap> order) {
        return snaps.values().stream().filter(p).sorted(order).collect(Collectors.toList());
    }

    static final Comparator<Snap> NEWEST = Comparator.comparingLong((Snap s) -> s.created).reversed()
            .thenComparing(s -> -Long.parseLong(s.id));

    Comparator<Snap> hottest() {
        return Comparator.comparingInt((Snap s) -> -hotScore(s)).thenComparing(NEWEST);
    }

    int hotScore(Snap s) {
        return s.views + 10 * likeCount(s) + 5 * commentCount(s) + (s.homeBy != null ? 1000 : 0) + (s.discoveryBy != null ? 500 : 0);
    }

    int likeCount(Snap s) {
        String suffix = ">" + s.id;
        return (int) likes.stream().filter(k -> k.endsWith(suffix)).count();
    }

    int commentCount(Snap s) {
        return (int) comments.values().stream().filter(c -> c.snapId.equals(s.id)).count();
    }

    List<String> fansOf(String id) {
        return follows.stream().filter(k -> k.endsWith(">" + id)).map(k -> k.substring(0, k.indexOf('>'))).sorted().collect(Collectors.toList());
    }

    List<String> followsOf(String id) {
        return follows.stream().filter(k -> k.startsWith(id + ">")).map(k -> k.substring(k.indexOf('>') + 1)).sorted().collect(Collectors.toList());
    }

    /** Likes received on the given snaps, summed per author, highest first. */
    List<User> board(List<Snap> list, Map<String, Integer> likeSums) {
        for (Snap s : list) {
            likeSums.merge(s.memberId, likeCount(s), Integer::sum);
        }
        return likeSums.keySet().stream().map(users::get)
                .sorted(Comparator.comparingInt((User u) -> -likeSums.get(u.id)).thenComparing(u -> u.id))
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- JSON views

    static String ago(long t) {
        long d = now() - t;
        if (d < 60) {
            return "刚刚";
        } else if (d < 3600) {
            return d / 60 + "分钟前";
        } else if (d < 86400) {
            return d / 3600 + "小时前";
        } else if (d < 30 * 86400) {
            return d / 86400 + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t * 1000));
    }

    /** UserInfo; phone only to the account itself and to judges. */
    JsonElement user(User u, User viewer) {
        if (u == null) {
            return JsonNull.INSTANCE;
        }
        List<Snap> own = snapsWhere(s -> s.memberId.equals(u.id) && !"2".equals(s.type), NEWEST);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.realname);
        o.addProperty("avatar", media(u.avatar));
        o.addProperty("gender", u.gender);
        o.addProperty("signature", u.signature);
        o.addProperty("verify_info", u.title);
        if (viewer != null && (viewer == u || viewer.judge == 1)) {
            o.addProperty("phone", u.phone);
        }
        o.addProperty("judge", u.judge);
        o.addProperty("sponsor", u.sponsor);
        o.addProperty("fan_count", fansOf(u.id).size());
        o.addProperty("extra_fan_count", u.vest != null && u.vest.has("third_fans") ? u.vest.get("third_fans").getAsInt() : 0);
        o.addProperty("follow_count", followsOf(u.id).size());
        o.addProperty("like_count", own.stream().mapToInt(this::likeCount).sum());
        o.addProperty("snap_count", own.stream().filter(s -> "0".equals(s.type)).count());
        o.addProperty("photo_count", 0);
        o.addProperty("video_count", own.stream().filter(s -> "1".equals(s.type)).count());
        o.addProperty("followed", viewer != null && follows.contains(viewer.id + ">" + u.id) ? 1 : 0);
        o.addProperty("followed_by", viewer != null && follows.contains(u.id + ">" + viewer.id) ? 1 : 0);
        o.addProperty("friend_status", viewer != null && friends.contains(viewer.id + ">" + u.id) ? 1 : 0);
        return o;
    }

    JsonObject authUser(User u, String token, boolean registered) {
        JsonObject o = user(u, u).getAsJsonObject();
        o.addProperty("access_token", token);
        o.addProperty("register", registered);
        o.addProperty("vip", u.vip);
        o.addProperty("state", u.state);
        return o;
    }

    JsonElement tag(Tag t) {
        if (t == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject o = new JsonObject();
        List<Snap> in = snapsWhere(s -> t.id.equals(s.tagId), NEWEST);
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("description", t.description);
        o.addProperty("join_count", in.stream().map(s -> s.memberId).distinct().count());
        o.addProperty("snap_count", in.size());
        o.addProperty("partner_url", t.partner == null ? "" : media(t.partner));
        return o;
    }

    JsonElement theme(Theme t) {
        if (t == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("group", t.group);
        o.addProperty("icon_url", media(t.icon));
        return o;
    }

    JsonElement snap(Snap s, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("snap_id", s.id);
        o.addProperty("member_id", s.memberId);
        o.add("user", user(users.get(s.memberId), viewer));
        o.addProperty("snap_title", s.title);
        o.addProperty("snap_url", media(s.url));
        o.addProperty("snap_avatar", media(s.cover));
        o.addProperty("download_url", media(s.url));
        o.addProperty("create_time", ago(s.created));
        o.addProperty("view_number", s.views);
        o.addProperty("like_number", likeCount(s));
        o.addProperty("comment_number", commentCount(s));
        o.addProperty("liked", viewer != null && likes.contains(viewer.id + ">" + s.id) ? 1 : 0);
        o.addProperty("rated", s.homeBy != null ? 1 : 0);
        o.add("tag", tag(tags.get(s.tagId)));
        o.add("theme", theme(themes.get(s.themeId)));
        if (viewer != null && viewer.judge == 1) {
            o.add("judge", judge(s, viewer));
        }
        o.addProperty("type", s.type);
        o.addProperty("sample", s.sample);
        o.addProperty("stream", s.stream);
        o.addProperty("readed", viewer != null && (viewer.id.equals(s.memberId) || kpRead.contains(viewer.id + ">" + s.id)) ? "1" : "0");
        return o;
    }

    JsonElement judge(Snap s, User viewer) {
        JsonObject o = new JsonObject();
        User author = users.get(s.memberId);
        String vest = author != null && author.vest != null ? "1" : "0";
        o.add("topic_recommender", user(users.get(s.topicBy), viewer));
        o.add("discovery_recommender", user(users.get(s.discoveryBy), viewer));
        o.add("home_recommender", user(users.get(s.homeBy), viewer));
        o.addProperty("vest", vest);
        return o;
    }

    JsonObject comment(Comment c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", c.id);
        o.addProperty("snap_id", c.snapId);
        o.add("user", user(users.get(c.memberId), viewer));
        o.addProperty("content", c.content);
        o.addProperty("create_time", ago(c.created));
        Comment to = comments.get(c.replyId);
        if (to != null) {
            o.add("reply_user", user(users.get(to.memberId), viewer));
        }
        return o;
    }

    /** The "do" word of each message type (1 follow ... 8 mention). */
    static final String[] DOES = {null, "follow", "like", "comment", "invite", "tag", "recommend", null, "remind"};

    JsonObject message(Message m, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("type", m.type);
        o.add("user", user(users.get(m.from), viewer));
        o.addProperty("create_time", m.created);
        o.addProperty("read", m.read);
        o.addProperty("content", m.content);
        o.addProperty("reply_id", m.replyId);
        o.add("tag", tag(tags.get(m.tagId)));
        Snap s = snaps.get(m.snapId);
        if (s != null) {
            o.add("snap", snap(s, viewer));
        }
        o.addProperty("flow", m.flow);
        o.addProperty("do", DOES[m.type]);
        o.addProperty("action", m.type);
        return o;
    }

    JsonObject track(Track t, User viewer) {
        JsonObject o = new JsonObject();
        User owner = users.get(t.memberId);
        o.addProperty("track_id", t.id);
        o.addProperty("track_url", media(t.file));
        o.addProperty("track_title", t.title);
        o.addProperty("singer", t.singer);
        o.addProperty("duration", t.duration);
        o.addProperty("cover", media(t.cover));
        o.addProperty("user_id", owner == null ? null : owner.id);
        o.addProperty("user_name", owner == null ? null : owner.realname);
        o.addProperty("collected", viewer != null && collects.contains(viewer.id + ">" + t.id) ? 1 : 0);
        o.addProperty("special", t.special);
        o.addProperty("original", t.original);
        return o;
    }

    JsonObject draft(Draft d) {
        JsonObject o = new JsonObject();
        o.addProperty("draft_id", d.id);
        o.addProperty("snap_title", d.title);
        o.addProperty("snap_avatar", media(d.cover));
        o.addProperty("snap_url", media(d.url));
        o.add("tags", tag(tags.get(d.tagId)));
        return o;
    }

    /** The newest draft, in the Snap shape the profile grid pins at the top. */
    JsonObject draftAsSnap(Draft d) {
        JsonObject o = new JsonObject();
        o.addProperty("snap_id", d.id);
        o.addProperty("member_id", d.memberId);
        o.addProperty("snap_title", d.title);
        o.addProperty("snap_url", media(d.url));
        o.addProperty("snap_avatar", media(d.cover));
        o.addProperty("create_time", ago(d.created));
        o.addProperty("type", d.type);
        return o;
    }

    JsonArray array(List<? extends JsonElement> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }
}
