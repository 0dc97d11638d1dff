/*
 * Stand-in for the app's server (its API endpoints): not the real service. One table maps every
 * path the app calls (the paths that its code hands to UrlBuilder and ApiUrls) to a handler that
 * reads and changes the Store.
 */
package com.zallevex.snap.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallevex.snap.stubserver.Store.Comment;
import com.zallevex.snap.stubserver.Store.Draft;
import com.zallevex.snap.stubserver.Store.Message;
import com.zallevex.snap.stubserver.Store.Snap;
import com.zallevex.snap.stubserver.Store.Tag;
import com.zallevex.snap.stubserver.Store.Track;
import com.zallevex.snap.stubserver.Store.User;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.zallevex.snap.stubserver.Store.NEWEST;

final class Api {

    /** An error answer: {"result": code} plus, where the app reads it, the data. */
    static final class Fail extends RuntimeException {
        final String code;
        final JsonElement data;

        Fail(String code) {
            this(code, null);
        }

        Fail(String code, JsonElement data) {
            super(code);
            this.code = code;
            this.data = data;
        }
    }

    static final class Req {
        final List<String> args = new ArrayList<>();
        final Map<String, String> params;
        final User viewer;

        Req(Map<String, String> params, User viewer) {
            this.params = params;
            this.viewer = viewer;
        }

        String arg(int i) {
            return args.get(i);
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(p(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The signed-in account; requests without a valid token are refused as "no such user". */
        User me() {
            if (viewer == null) {
                throw new Fail("1007");
            }
            return viewer;
        }
    }

    interface Handler {
        Object run(Req q);
    }

    private final Store db;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> lastCaptcha = new HashMap<>();

    Api(Store db) {
        this.db = db;
        config();
        account();
        members();
        search();
        feeds();
        snapActions();
        comments();
        tagsAndThemes();
        tracks();
        messages();
    }

    /** Finds the route with the fewest "{}" segments that matches the path and runs it. */
    Object call(String path, Map<String, String> params, String token) {
        String[] segs = path.split("/");
        Handler best = null;
        List<String> bestArgs = null;
        int bestWild = Integer.MAX_VALUE;
        for (Map.Entry<String, Handler> r : routes.entrySet()) {
            String[] pat = r.getKey().split("/");
            if (pat.length != segs.length) {
                continue;
            }
            List<String> args = new ArrayList<>();
            int wild = 0;
            boolean ok = true;
            for (int i = 0; i < pat.length && ok; i++) {
                if ("{}".equals(pat[i])) {
                    args.add(segs[i]);
                    wild++;
                } else {
                    ok = pat[i].equals(segs[i]);
                }
            }
            if (ok && wild < bestWild) {
                best = r.getValue();
                bestArgs = args;
                bestWild = wild;
            }
        }
        if (best == null) {
            return null;
        }
        String uid = token == null ? null : db.tokens.get(token);
        Req q = new Req(params, uid == null ? null : db.users.get(uid));
        q.args.addAll(bestArgs);
        Object out = best.run(q);
        return out == null ? JsonNull.INSTANCE : out;
    }

    String lastCaptcha(String phone) {
        return lastCaptcha.get(phone);
    }

    private void r(String path, Handler h) {
        routes.put(path, h);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], (String) v);
            }
        }
        return o;
    }

    /** One page of a list: p/per (page from 1), or score/limit where score is the offset ("0" first). */
    private static <T> List<T> slice(Req q, List<T> list) {
        int from;
        int size;
        if (q.params.containsKey("score")) {
            size = q.i("limit", 20);
            from = Math.max(0, q.i("score", 0));
        } else {
            size = q.i("per", q.i("limit", 20));
            from = (Math.max(1, q.i("p", 1)) - 1) * size;
        }
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    /** ScoreResponse / SnapListResponse / ItemListResponse: {score, snaps, amount}. */
    private JsonObject snapPage(Req q, List<Snap> list) {
        List<Snap> page = slice(q, list);
        int from = q.params.containsKey("score") ? Math.max(0, q.i("score", 0)) : 0;
        return obj("score", String.valueOf(from + page.size()),
                "snaps", snaps(page, q.viewer),
                "amount", page.size());
    }

    private JsonArray snaps(List<Snap> list, User viewer) {
        return db.array(list.stream().map(s -> db.snap(s, viewer)).collect(Collectors.toList()));
    }

    private JsonArray users(List<User> list, User viewer) {
        return db.array(list.stream().map(u -> db.user(u, viewer)).collect(Collectors.toList()));
    }

    private List<User> usersById(List<String> ids) {
        return ids.stream().map(db.users::get).filter(u -> u != null).collect(Collectors.toList());
    }

    private Snap snap(String id) {
        Snap s = db.snaps.get(id);
        if (s == null) {
            throw new Fail("2000");
        }
        return s;
    }

    /** The author or a judge may change a snap. */
    private Snap ownSnap(Req q) {
        Snap s = snap(q.p("snap_id"));
        if (!s.memberId.equals(q.me().id) && q.me().judge != 1) {
            throw new Fail("authority_denied");
        }
        return s;
    }

    private User member(String id) {
        User u = db.users.get(id);
        if (u == null) {
            throw new Fail("1007");
        }
        return u;
    }

    private Comparator<Snap> samplesFirst() {
        return Comparator.comparingInt((Snap s) -> -s.sample).thenComparing(db.hottest());
    }

    private Predicate<Snap> listed() {
        return s -> !"2".equals(s.type);
    }

    private String newToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        db.tokens.put(sb.toString(), u.id);
        return sb.toString();
    }

    private void checkCaptcha(Req q) {
        String code = db.captchas.get(q.p("phone"));
        if (code == null || !code.equals(q.p("captcha"))) {
            throw new Fail("1004");
        }
    }

    private void checkName(User me, String name) {
        if (name.length() > 20) {
            throw new Fail("1013");
        }
        for (User u : db.users.values()) {
            if (u != me && name.equals(u.realname)) {
                throw new Fail("1011");
            }
        }
    }

    private static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- config, uploads, adverts

    private JsonElement advert(JsonObject a, User viewer) {
        if (a == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject o = obj("type", a.get("type").getAsInt(), "cover", db.media(a.get("cover").getAsString()));
        if (a.has("tag")) {
            o.add("tag", db.tag(db.tags.get(a.get("tag").getAsString())));
        }
        if (a.has("theme")) {
            o.add("theme", db.theme(db.themes.get(a.get("theme").getAsString())));
        }
        if (a.has("snap") && db.snaps.containsKey(a.get("snap").getAsString())) {
            o.add("snap", db.snap(db.snaps.get(a.get("snap").getAsString()), viewer));
        }
        if (a.has("user")) {
            o.add("user", db.user(db.users.get(a.get("user").getAsString()), viewer));
        }
        if (a.has("redirect")) {
            String to = a.get("redirect").getAsString();
            o.addProperty("redirect", to.startsWith("http") ? to : db.base + "wap/" + to);
        }
        return o;
    }

    private void config() {
        r("config", q -> obj("picture_url", db.base + "media/", "wap_url", db.base + "wap/"));
        r("config/update/android", q -> {
            JsonObject v = db.seed.getAsJsonObject("version");
            return obj("version_code", v.get("version_code").getAsInt(), "version_name", v.get("version_name").getAsString(),
                    "description", v.get("description").getAsString(), "download_url", db.media(v.get("file").getAsString()));
        });
        r("advert/startup", q -> advert(db.seed.getAsJsonObject("adverts").getAsJsonObject("startup"), q.viewer));
        r("advert/discover", q -> {
            JsonArray out = new JsonArray();
            db.seed.getAsJsonObject("adverts").getAsJsonArray("discover").forEach(a -> out.add(advert(a.getAsJsonObject(), q.viewer)));
            return obj("adverts", out);
        });
        r("advert/tag", q -> {
            JsonObject byTag = db.seed.getAsJsonObject("adverts").getAsJsonObject("tag");
            return advert(byTag.has(q.p("tag_id")) ? byTag.getAsJsonObject(q.p("tag_id")) : null, q.viewer);
        });
        // A Qiniu-style upload token (access key, HMAC-SHA1 signature, encoded put policy).
        r("config/qiniu/auth", q -> {
            User me = q.me();
            String policy = obj("scope", "snap-" + (q.p("type").isEmpty() ? "snap" : q.p("type")),
                    "deadline", Store.now() + 3600, "endUser", me.id, "returnBody", "{\"name\":$(key)}").toString();
            String encoded = Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
            String token = ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
            return obj("auth", token, "token", token);
        });
    }

    static final String ACCESS_KEY = "stub-access-key";

    /** The upload token's signature of its encoded put policy; QiniuStorage checks it. */
    static String sign(String encodedPolicy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec("stub-server-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- accounts

    private void account() {
        r("user/detectphone", q -> obj("phone_exists", db.userByPhone(q.p("phone")) != null ? 1 : 0));
        // genre 0 registers (phone must be free), 1 resets a password (phone must exist), 3 binds.
        r("user/sendsms", q -> {
            String phone = q.p("phone");
            if (!phone.matches("1\\d{10}")) {
                throw new Fail("1002");
            }
            User owner = db.userByPhone(phone);
            String genre = q.p("genre");
            if (("0".equals(genre) || "3".equals(genre)) && owner != null) {
                throw new Fail("1001");
            }
            if ("1".equals(genre) && owner == null) {
                throw new Fail("1007");
            }
            String code = String.format("%04d", random.nextInt(10000));
            db.captchas.put(phone, code);
            lastCaptcha.put(phone, code);
            System.out.println("[stub-server] SMS captcha for " + phone + " (genre " + genre + "): " + code);
            return obj();
        });
        r("user/register", q -> {
            String phone = q.p("phone");
            if (db.userByPhone(phone) != null) {
                throw new Fail("1001");
            }
            checkCaptcha(q);
            if (q.p("password").length() < 6) {
                throw new Fail("1003");
            }
            db.captchas.remove(phone);
            User u = new User();
            u.id = db.nextId(db.users, 10001);
            u.phone = phone;
            u.password = q.p("password");
            db.users.put(u.id, u);
            return db.authUser(u, newToken(u), true);
        });
        r("user/signin", q -> {
            User u = db.userByPhone(q.p("phone"));
            if (u == null) {
                throw new Fail("1007");
            }
            if (!u.password.equals(q.p("password"))) {
                throw new Fail("1008");
            }
            return db.authUser(u, newToken(u), false);
        });
        r("user/codesignin", q -> {
            for (User u : db.users.values()) {
                if (u.loginCode != null && u.loginCode.equals(q.p("code"))) {
                    return db.authUser(u, newToken(u), false);
                }
            }
            throw new Fail("1004");
        });
        r("user/verifycaptcha", q -> {
            checkCaptcha(q);
            db.resetVerified.add(q.p("phone"));
            return obj();
        });
        r("user/forgotpassword", q -> {
            User u = db.userByPhone(q.p("phone"));
            if (u == null) {
                throw new Fail("1007");
            }
            checkCaptcha(q);
            if (!db.resetVerified.remove(u.phone)) {
                throw new Fail("1004");
            }
            if (q.p("password").length() < 6) {
                throw new Fail("1003");
            }
            db.captchas.remove(u.phone);
            u.password = q.p("password");
            return obj();
        });
        // The WeChat account is derived from the user part of the auth code ("identity.nonce") the WeChat SDK stand-in hands out.
        r("fetch/wechat/user", q -> {
            if (q.p("code").isEmpty()) {
                throw new Fail("1010");
            }
            // WeChat hands out openids from its own servers, but here the openid is a hash of the
            // identity part of the code. Codes with the same identity therefore map to the same
            // account on every sign-in: "abc.n1" and "abc.n2" both hash "openid:abc".
            String openid = "o" + sha1("openid:" + q.p("code").split("\\.")[0]).substring(0, 27);
            // WeChat returns the user's own profile, but here every account gets the same country,
            // province, city, language and sex, and privilege is the string "[]". Only the
            // nickname, the two ids and the avatar name vary with the code.
            return obj("nickname", "微信用户" + openid.substring(1, 5), "openid", openid, "country", "CN",
                    "province", "Guangdong", "city", "Shenzhen", "language", "zh_CN",
                    "headimgurl", db.media("wx-" + openid + ".png"), "sex", "1",
                    "unionid", "u" + sha1("unionid:" + openid).substring(0, 27), "privilege", "[]");
        });
        r("user/wechatsignin", q -> {
            if (q.p("openid").isEmpty()) {
                throw new Fail("1010");
            }
            for (User u : db.users.values()) {
                if (q.p("openid").equals(u.openid)) {
                    return db.authUser(u, newToken(u), false);
                }
            }
            User u = new User();
            u.id = db.nextId(db.users, 10001);
            u.openid = q.p("openid");
            String name = q.p("nickname");
            for (User other : db.users.values()) {
                if (name.equals(other.realname)) {
                    name = name + u.id;
                }
            }
            u.realname = name;
            u.avatar = q.p("headimgurl");
            u.gender = q.i("sex", 0);
            db.users.put(u.id, u);
            return db.authUser(u, newToken(u), true);
        });
        r("user/wechat/bindphone", q -> {
            User me = q.me();
            User owner = db.userByPhone(q.p("phone"));
            if (owner != null && owner != me) {
                throw new Fail("1001");
            }
            checkCaptcha(q);
            db.captchas.remove(q.p("phone"));
            me.phone = q.p("phone");
            return obj();
        });
        Handler profile = q -> {
            User me = q.me();
            checkName(me, q.p("realname"));
            if (!q.p("avatar").isEmpty()) {
                me.avatar = q.p("avatar");
            }
            me.realname = q.p("realname");
            me.gender = q.i("gender", me.gender);
            if (q.params.containsKey("signature")) {
                me.signature = q.p("signature");
            }
            return db.user(me, me);
        };
        r("user/register/complete", profile);
        r("user/perfectprofile", profile);
    }

    // ---------------------------------------------------------------- members, follows, friends

    private void members() {
        r("member/{}", q -> obj("user", db.user(member(q.arg(0)), q.viewer)));
        r("member/info/{}", q -> {
            User u = member(q.arg(0));
            JsonObject vest = u.vest == null ? null : u.vest.deepCopy();
            if (vest != null && vest.has("third_index")) {
                vest.addProperty("third_index", db.base + "wap/" + vest.get("third_index").getAsString());
            }
            return obj("user", db.user(u, q.viewer), "vest", vest == null ? JsonNull.INSTANCE : vest);
        });
        r("member/fans/{}", q -> users(slice(q, usersById(db.fansOf(member(q.arg(0)).id))), q.viewer));
        r("member/follow/{}", q -> users(slice(q, usersById(db.followsOf(member(q.arg(0)).id))), q.viewer));
        r("member/friends", q -> {
            User me = q.me();
            List<String> ids = db.friends.stream().filter(k -> k.startsWith(me.id + ">"))
                    .map(k -> k.substring(k.indexOf('>') + 1)).sorted().collect(Collectors.toList());
            return obj("friends", users(slice(q, usersById(ids)), me));
        });
        r("member/board", q -> {
            List<User> ranked = db.board(db.snapsWhere(listed(), NEWEST), new HashMap<>());
            return users(ranked.subList(0, Math.min(ranked.size(), q.i("limit", 100))), q.viewer);
        });
        r("relationship/follow", q -> {
            db.follow(q.me(), member(q.p("member_id")).id);
            return obj();
        });
        r("relationship/cancel", q -> {
            db.follows.remove(q.me().id + ">" + q.p("member_id"));
            return obj();
        });
        r("friend/build", q -> {
            db.friends.add(q.me().id + ">" + member(q.p("member_id")).id);
            return obj();
        });
        r("friend/cancel", q -> {
            db.friends.remove(q.me().id + ">" + q.p("member_id"));
            return obj();
        });
        // The phone book comes as [{"identify","name","phones":[...]}]; every number that belongs
        // to an account gives one {name, user} entry.
        r("relationship/contacts/import", q -> {
            User me = q.me();
            JsonArray out = new JsonArray();
            Set<String> seen = new HashSet<>();
            for (JsonElement e : new JsonParser().parse(q.p("contacts")).getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                for (JsonElement ph : c.getAsJsonArray("phones")) {
                    String phone = ph.getAsString().replaceAll("[^0-9]", "");
                    if (phone.length() == 13 && phone.startsWith("86")) {
                        phone = phone.substring(2);
                    }
                    User u = db.userByPhone(phone);
                    if (u != null && u != me && seen.add(u.id)) {
                        out.add(obj("name", c.get("name").getAsString(), "user", db.user(u, me)));
                    }
                }
            }
            return obj("users", out);
        });
        r("member/talent/cates", q -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : db.seed.getAsJsonArray("talent_cates")) {
                String id = e.getAsJsonObject().get("id").getAsString();
                out.add(obj("cate_id", id, "cate_name", e.getAsJsonObject().get("name").getAsString(),
                        "selected", q.viewer != null && q.viewer.pickedTalents.contains(id) ? 1 : 0));
            }
            return obj("cates", out);
        });
        // Accounts whose talents match the picked categories, each with a few of its snaps.
        r("user/talent/recommend", q -> {
            User me = q.me();
            JsonArray out = new JsonArray();
            for (JsonElement e : new JsonParser().parse(q.p("cate_id")).getAsJsonArray()) {
                String cate = e.getAsString();
                me.pickedTalents.add(cate);
                String cateName = "";
                for (JsonElement c : db.seed.getAsJsonArray("talent_cates")) {
                    if (cate.equals(c.getAsJsonObject().get("id").getAsString())) {
                        cateName = c.getAsJsonObject().get("name").getAsString();
                    }
                }
                for (User u : db.users.values()) {
                    if (u != me && u.talents.contains(cate)) {
                        JsonObject o = db.user(u, me).getAsJsonObject();
                        o.addProperty("tag", cateName);
                        o.addProperty("tag_id", cate);
                        o.addProperty("desc", u.signature);
                        o.addProperty("mutual", db.follows.contains(u.id + ">" + me.id) && db.follows.contains(me.id + ">" + u.id) ? 1 : 0);
                        o.add("snaps", snaps(db.snapsWhere(s -> s.memberId.equals(u.id) && !"2".equals(s.type), NEWEST)
                                .stream().limit(3).collect(Collectors.toList()), me));
                        out.add(o);
                    }
                }
            }
            return out;
        });
    }

    // ---------------------------------------------------------------- search

    private boolean matches(User u, String s) {
        return !s.isEmpty() && (u.realname.contains(s) || s.equals(u.id) || s.equals(u.phone));
    }

    private void search() {
        r("search/user", q -> obj("search_result", users(slice(q, db.users.values().stream()
                .filter(u -> matches(u, q.p("s"))).collect(Collectors.toList())), q.viewer)));
        r("search/friend", q -> {
            User me = q.me();
            return obj("search_result", users(slice(q, db.users.values().stream()
                    .filter(u -> u != me && matches(u, q.p("s"))).collect(Collectors.toList())), me));
        });
        r("search/user/invitetag", q -> {
            User me = q.me();
            Tag t = db.tags.get(q.p("tag_id"));
            JsonArray out = new JsonArray();
            for (User u : slice(q, db.users.values().stream().filter(u -> u != me && matches(u, q.p("s"))).collect(Collectors.toList()))) {
                JsonObject o = db.user(u, me).getAsJsonObject();
                o.addProperty("invited", t != null && t.invited.contains(u.id) ? 1 : 0);
                out.add(o);
            }
            return obj("search_result", out);
        });
        r("search/tags", q -> obj("search_result", db.array(slice(q, db.tags.values().stream()
                .filter(t -> !q.p("s").isEmpty() && t.name.contains(q.p("s"))).map(db::tag).collect(Collectors.toList())))));
        r("search/tags/default", q -> obj("tags", db.array(db.tags.values().stream()
                .sorted(Comparator.comparingLong((Tag t) -> -db.snapsWhere(s -> t.id.equals(s.tagId), NEWEST).size()))
                .limit(10).map(db::tag).collect(Collectors.toList()))));
        r("search/track", q -> trackPage(q, db.tracks.values().stream().filter(t -> !q.p("s").isEmpty()
                && (t.title.contains(q.p("s")) || t.singer.contains(q.p("s")))).collect(Collectors.toList())));
    }

    // ---------------------------------------------------------------- feeds and snap lists

    private void feeds() {
        r("flow/things", q -> snapPage(q, db.snapsWhere(listed(), db.hottest())));
        r("flow/fresh", q -> snapPage(q, db.snapsWhere(listed(), NEWEST)));
        r("flow/stream", q -> snapPage(q, db.snapsWhere(s -> listed().test(s) && s.stream == 1, NEWEST)));
        r("themes/flow", q -> snapPage(q, db.snapsWhere(s -> listed().test(s) && s.themeId != null, NEWEST)));
        r("themes/snap/{}", q -> snapPage(q, db.snapsWhere(s -> listed().test(s) && q.arg(0).equals(s.themeId), NEWEST)));
        r("flow/follow", q -> {
            User me = q.me();
            return snapPage(q, db.snapsWhere(s -> listed().test(s) && db.follows.contains(me.id + ">" + s.memberId), NEWEST));
        });
        r("tags/fresh", q -> snapPage(q, db.snapsWhere(s -> listed().test(s) && s.tagId != null, NEWEST)));
        // Sample snaps lead the hot lists of a tag or track; the ranking starts after them.
        r("tags/snap/hot/{}", q -> snapPage(q, db.snapsWhere(s -> listed().test(s) && q.arg(0).equals(s.tagId), samplesFirst())));
        r("tags/snap/new/{}", q -> snapPage(q, db.snapsWhere(s -> listed().test(s) && q.arg(0).equals(s.tagId), NEWEST)));
        r("track/snap/{}", q -> snapPage(q, db.snapsWhere(s -> listed().test(s) && q.arg(0).equals(s.trackId), samplesFirst())));
        // One snap per special tag, the sample one first.
        r("tags/special", q -> {
            List<Snap> picks = new ArrayList<>();
            for (Tag t : db.tags.values()) {
                if (t.special == 1) {
                    db.snapsWhere(s -> listed().test(s) && t.id.equals(s.tagId), samplesFirst())
                            .stream().findFirst().ifPresent(picks::add);
                }
            }
            return snapPage(q, picks);
        });
        r("member/snaps/{}", q -> {
            User u = member(q.arg(0));
            JsonObject o = snapPage(q, db.snapsWhere(s -> s.memberId.equals(u.id) && "0".equals(s.type), NEWEST));
            if (u == q.viewer) {
                db.drafts.values().stream().filter(d -> d.memberId.equals(u.id)).max(Comparator.comparingLong(d -> d.created))
                        .ifPresent(d -> o.add("draft", db.draftAsSnap(d)));
            }
            return o;
        });
        r("member/news/{}", q -> {
            User u = member(q.arg(0));
            return snapPage(q, db.snapsWhere(s -> s.memberId.equals(u.id) && "1".equals(s.type), NEWEST));
        });
        r("member/snaps/like/{}", q -> {
            User u = member(q.arg(0));
            return snapPage(q, db.snapsWhere(s -> listed().test(s) && db.likes.contains(u.id + ">" + s.id), NEWEST));
        });
        // Nearest first when the caller sends its position; "distance" is in kilometres.
        r("lbs/video", q -> {
            boolean here = !q.p("longitude").isEmpty() && !q.p("latitude").isEmpty();
            double lon = here ? Double.parseDouble(q.p("longitude")) : 0;
            double lat = here ? Double.parseDouble(q.p("latitude")) : 0;
            Map<String, Double> dist = new HashMap<>();
            List<Snap> list = db.snapsWhere(s -> listed().test(s) && s.lon != null, NEWEST);
            for (Snap s : list) {
                dist.put(s.id, here ? km(lat, lon, s.lat, s.lon) : 0);
            }
            if (here) {
                list.sort(Comparator.comparingDouble(s -> dist.get(s.id)));
            }
            List<Snap> page = slice(q, list);
            JsonArray arr = new JsonArray();
            for (Snap s : page) {
                JsonObject o = db.snap(s, q.viewer).getAsJsonObject();
                o.addProperty("distance", Math.round(dist.get(s.id) * 100) / 100.0);
                arr.add(o);
            }
            int from = q.params.containsKey("score") ? Math.max(0, q.i("score", 0)) : 0;
            return obj("items", arr, "snaps", arr, "amount", page.size(), "score", String.valueOf(from + page.size()));
        });
        // The signed-in account first (its own quick posts), then followed accounts with quick posts.
        r("flow/kpai/news", q -> {
            User me = q.me();
            JsonArray out = new JsonArray();
            List<String> ids = new ArrayList<>();
            ids.add(me.id);
            ids.addAll(db.followsOf(me.id));
            for (String id : ids) {
                List<Snap> kp = db.snapsWhere(s -> s.memberId.equals(id) && "2".equals(s.type), NEWEST);
                if (id.equals(me.id) || !kp.isEmpty()) {
                    JsonObject o = db.user(db.users.get(id), me).getAsJsonObject();
                    o.add("snaps", snaps(kp, me));
                    out.add(o);
                }
            }
            return out;
        });
        r("flow/kpai/news/readed", q -> {
            db.kpRead.add(q.me().id + ">" + snap(q.p("snap_id")).id);
            return obj();
        });
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- snaps, drafts, reports

    private Snap newSnap(Req q, String type) {
        User me = q.me();
        Snap s = new Snap();
        s.id = db.nextId(db.snaps, 1);
        s.memberId = me.id;
        s.type = type;
        s.url = q.p("snap_url");
        s.cover = q.p("snap_avatar").isEmpty() ? s.id + ".png" : q.p("snap_avatar");
        s.title = q.p("snap_title");
        s.tagId = db.tags.containsKey(q.p("tag_id")) ? q.p("tag_id") : null;
        if (!q.p("longitude").isEmpty() && !q.p("latitude").isEmpty()) {
            s.lon = Double.parseDouble(q.p("longitude"));
            s.lat = Double.parseDouble(q.p("latitude"));
        }
        s.created = Store.now();
        db.snaps.put(s.id, s);
        db.mention(me, s, q.p("remind"));
        return s;
    }

    private void snapActions() {
        r("snap/{}", q -> {
            Snap s = snap(q.arg(0));
            s.views++;
            return obj("snap", db.snap(s, q.viewer));
        });
        r("snap/info/{}", q -> {
            Snap s = snap(q.arg(0));
            JsonObject o = db.snap(s, q.viewer).getAsJsonObject();
            o.addProperty("extends", s.extra == null ? "{}" : s.extra);
            return obj("snap", o);
        });
        r("snap/like", q -> {
            db.like(q.me(), snap(q.p("snap_id")));
            return obj();
        });
        r("snap/dislike", q -> {
            db.likes.remove(q.me().id + ">" + snap(q.p("snap_id")).id);
            return obj();
        });
        r("snap/delete", q -> {
            Snap s = ownSnap(q);
            db.snaps.remove(s.id);
            db.comments.values().removeIf(c -> c.snapId.equals(s.id));
            db.messages.removeIf(m -> s.id.equals(m.snapId));
            return obj();
        });
        r("snap/transfer", q -> {
            ownSnap(q).type = "1".equals(q.p("type")) ? "1" : "0";
            return obj();
        });
        r("snap/modify", q -> {
            Snap s = ownSnap(q);
            if (!q.p("snap_avatar").isEmpty()) {
                s.cover = q.p("snap_avatar");
            }
            s.title = q.p("snap_title");
            db.mention(q.me(), s, q.p("remind"));
            return obj();
        });
        r("snap/publish", q -> obj("snap_id", newSnap(q, "0".equals(q.p("type")) ? "0" : "1").id));
        r("kpai/save", q -> db.snap(newSnap(q, "2"), q.me()));
        r("draft/save", q -> {
            User me = q.me();
            Draft d = new Draft();
            d.id = db.nextId(db.drafts, 1);
            d.memberId = me.id;
            d.type = q.p("type").isEmpty() ? "1" : q.p("type");
            d.url = q.p("snap_url");
            d.cover = q.p("snap_avatar");
            d.title = q.p("snap_title");
            d.tagId = db.tags.containsKey(q.p("tag_id")) ? q.p("tag_id") : null;
            if (!q.p("longitude").isEmpty() && !q.p("latitude").isEmpty()) {
                d.lon = Double.parseDouble(q.p("longitude"));
                d.lat = Double.parseDouble(q.p("latitude"));
            }
            d.created = Store.now();
            db.drafts.put(d.id, d);
            return obj("draft_id", d.id);
        });
        r("snap/save/extends", q -> {
            ownSnap(q).extra = q.p("extends");
            return obj();
        });
        r("draft/save/extends", q -> {
            ownDraft(q).extra = q.p("extends");
            return obj();
        });
        r("draft/box", q -> {
            User me = q.me();
            List<Draft> mine = db.drafts.values().stream().filter(d -> d.memberId.equals(me.id))
                    .sorted(Comparator.comparingLong((Draft d) -> -d.created)).collect(Collectors.toList());
            return obj("drafts", db.array(slice(q, mine).stream().map(db::draft).collect(Collectors.toList())));
        });
        r("draft/delete", q -> {
            db.drafts.remove(ownDraft(q).id);
            return obj();
        });
        // Publishes a draft as a snap of the given type.
        r("draft/shift", q -> {
            Draft d = ownDraft(q);
            Snap s = new Snap();
            s.id = db.nextId(db.snaps, 1);
            s.memberId = d.memberId;
            s.type = "0".equals(q.p("type")) ? "0" : "1";
            s.url = d.url;
            s.cover = d.cover;
            s.title = d.title;
            s.tagId = d.tagId;
            s.lon = d.lon;
            s.lat = d.lat;
            s.extra = d.extra;
            s.created = Store.now();
            db.snaps.put(s.id, s);
            db.drafts.remove(d.id);
            return obj("snap_id", s.id);
        });
        r("draft/clear", q -> {
            String me = q.me().id;
            db.drafts.values().removeIf(d -> d.memberId.equals(me));
            return obj();
        });
        r("snap/associate/tag", q -> {
            Snap s = ownSnap(q);
            if (!db.tags.containsKey(q.p("tag_id"))) {
                throw new Fail("2002");
            }
            s.tagId = q.p("tag_id");
            return obj();
        });
        r("snap/associate/tag/cancel", q -> {
            ownSnap(q).tagId = null;
            return obj();
        });
        r("snap/associate/theme", q -> {
            Snap s = ownSnap(q);
            s.themeId = theme(q);
            return obj();
        });
        r("themes/snap/promote", q -> {
            Snap s = judged(q);
            s.themeId = theme(q);
            s.topicBy = q.me().id;
            return obj();
        });
        r("themes/snap/promote/cancel", q -> {
            Snap s = judged(q);
            s.topicBy = null;
            s.themeId = null;
            return obj();
        });
        r("flow/snap/recommend", q -> {
            Snap s = judged(q);
            if (s.discoveryBy == null) {
                Message m = db.message(s.memberId, q.me().id, 6, "你的作品被推荐到发现", s.id, null, 0);
                if (m != null) {
                    m.flow = "discovery";
                }
            }
            s.discoveryBy = q.me().id;
            return obj();
        });
        r("flow/snap/recommend/cancel", q -> {
            judged(q).discoveryBy = null;
            return obj();
        });
        r("flow/snap/rate", q -> {
            Snap s = judged(q);
            if (s.homeBy == null) {
                Message m = db.message(s.memberId, q.me().id, 6, "你的作品被推荐到首页", s.id, null, 0);
                if (m != null) {
                    m.flow = "home";
                }
            }
            s.homeBy = q.me().id;
            return obj();
        });
        r("flow/snap/rate/cancel", q -> {
            judged(q).homeBy = null;
            return obj();
        });
        r("flow/stream/save", q -> {
            ownSnap(q).stream = 1;
            return obj();
        });
        r("snap/highlights", q -> {
            JsonArray out = new JsonArray();
            db.seed.getAsJsonArray("highlights").forEach(e -> out.add(obj("id", e.getAsJsonObject().get("id").getAsString(),
                    "name", e.getAsJsonObject().get("name").getAsString())));
            return out;
        });
        r("snap/highlights/set", q -> {
            Snap s = ownSnap(q);
            s.highlights.clear();
            new JsonParser().parse(q.p("high_id")).getAsJsonArray().forEach(e -> s.highlights.add(e.getAsString()));
            return obj();
        });
        r("report/illegal/type", q -> {
            JsonArray out = new JsonArray();
            db.seed.getAsJsonArray("report_types").forEach(e -> out.add(obj("id", e.getAsJsonObject().get("id").getAsString(),
                    "cateName", e.getAsJsonObject().get("name").getAsString())));
            return out;
        });
        // tid: 1 an account, 2 a snap; id names it.
        r("report/illegal", q -> {
            db.reports.add(new String[]{q.me().id, q.p("cid"), q.p("tid"), q.p("id")});
            System.out.println("[stub-server] report from " + q.me().id + ": type " + q.p("tid") + " id " + q.p("id") + " reason " + q.p("cid"));
            return obj();
        });
    }

    private Draft ownDraft(Req q) {
        Draft d = db.drafts.get(q.p("draft_id"));
        if (d == null || !d.memberId.equals(q.me().id)) {
            throw new Fail("2002");
        }
        return d;
    }

    private Snap judged(Req q) {
        if (q.me().judge != 1) {
            throw new Fail("authority_denied");
        }
        return snap(q.p("snap_id"));
    }

    private String theme(Req q) {
        if (!db.themes.containsKey(q.p("theme_id"))) {
            throw new Fail("5001");
        }
        return q.p("theme_id");
    }

    // ---------------------------------------------------------------- comments

    private void comments() {
        r("snap/comment/list/{}", q -> {
            Snap s = snap(q.arg(0));
            List<Comment> list = db.comments.values().stream().filter(c -> c.snapId.equals(s.id))
                    .sorted(Comparator.comparingLong((Comment c) -> -c.created).thenComparing(c -> -Long.parseLong(c.id)))
                    .collect(Collectors.toList());
            return obj("comments", db.array(slice(q, list).stream().map(c -> db.comment(c, q.viewer)).collect(Collectors.toList())));
        });
        r("snap/comment", q -> {
            if (q.p("content").isEmpty()) {
                throw new Fail("4003");
            }
            Snap s = snap(q.p("snap_id"));
            String reply = q.p("reply_id");
            if (!"0".equals(reply) && !reply.isEmpty() && !db.comments.containsKey(reply)) {
                throw new Fail("4003");
            }
            return obj("comment_id", db.comment(q.me(), s, q.p("content"), reply).id);
        });
        r("snap/comment/delete", q -> {
            User me = q.me();
            Comment c = db.comments.get(q.p("comment_id"));
            if (c == null) {
                throw new Fail("4003");
            }
            Snap s = db.snaps.get(c.snapId);
            if (!c.memberId.equals(me.id) && (s == null || !s.memberId.equals(me.id)) && me.judge != 1) {
                throw new Fail("authority_denied");
            }
            db.comments.remove(c.id);
            return obj();
        });
    }

    // ---------------------------------------------------------------- tags and themes

    private void tagsAndThemes() {
        // Tags with their newest snaps, the most recently active tag first.
        r("tags/discover", q -> {
            JsonArray out = new JsonArray();
            db.tags.values().stream()
                    .map(t -> Map.entry(t, db.snapsWhere(s -> listed().test(s) && t.id.equals(s.tagId), NEWEST)))
                    .filter(e -> !e.getValue().isEmpty())
                    .sorted(Comparator.comparingLong(e -> -e.getValue().get(0).created))
                    .forEach(e -> out.add(obj("tag", db.tag(e.getKey()),
                            "snaps", snaps(e.getValue().stream().limit(8).collect(Collectors.toList()), q.viewer))));
            return out;
        });
        r("tags/board/{}", q -> {
            Map<String, Integer> sums = new HashMap<>();
            List<User> ranked = db.board(db.snapsWhere(s -> listed().test(s) && q.arg(0).equals(s.tagId), NEWEST), sums);
            return boardUsers(slice(q, ranked), sums, q.viewer);
        });
        r("themes/board/{}", q -> {
            Map<String, Integer> sums = new HashMap<>();
            List<User> ranked = db.board(db.snapsWhere(s -> listed().test(s) && q.arg(0).equals(s.themeId), NEWEST), sums);
            return boardUsers(ranked.subList(0, Math.min(ranked.size(), q.i("limit", 100))), sums, q.viewer);
        });
        r("tag/create", q -> {
            User me = q.me();
            String name = q.p("tag_name");
            for (Tag t : db.tags.values()) {
                if (t.name.equalsIgnoreCase(name)) {
                    throw new Fail("3001", db.tag(t));
                }
            }
            Tag t = new Tag();
            t.id = db.nextId(db.tags, 1);
            t.name = name;
            t.description = q.p("description");
            t.memberId = me.id;
            t.created = Store.now();
            db.tags.put(t.id, t);
            return db.tag(t);
        });
        r("tag/invite", q -> {
            User me = q.me();
            Tag t = db.tags.get(q.p("tag_id"));
            if (t == null) {
                throw new Fail("2002");
            }
            if (t.invited.add(member(q.p("member_id")).id)) {
                db.message(q.p("member_id"), me.id, 4, t.description, null, t.id, 0);
            }
            return obj();
        });
        r("themes", q -> db.array(db.themes.values().stream().map(db::theme).collect(Collectors.toList())));
    }

    /** Board entries carry the likes earned inside the tag or theme as their like count. */
    private JsonArray boardUsers(List<User> list, Map<String, Integer> sums, User viewer) {
        JsonArray out = new JsonArray();
        for (User u : list) {
            JsonObject o = db.user(u, viewer).getAsJsonObject();
            o.addProperty("like_count", sums.get(u.id));
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- music

    private List<String> cateAndChildren(String id) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        db.trackCates.values().stream().filter(c -> id.equals(c.fid)).forEach(c -> ids.add(c.id));
        return ids;
    }

    private int uses(Track t) {
        return (int) db.snaps.values().stream().filter(s -> t.id.equals(s.trackId)).count()
                + (int) db.collects.stream().filter(k -> k.endsWith(">" + t.id)).count();
    }

    /** FavoritesResponse: data is the bare list. */
    private JsonArray trackList(Req q, List<Track> list) {
        return db.array(slice(q, list).stream().map(t -> db.track(t, q.viewer)).collect(Collectors.toList()));
    }

    /** TrackListResponse / TrackPageResponse: {tracks, count}. */
    private JsonObject trackPage(Req q, List<Track> list) {
        JsonArray arr = trackList(q, list);
        return obj("tracks", arr, "count", arr.size());
    }

    private Track track(String id) {
        Track t = db.tracks.get(id);
        if (t == null) {
            throw new Fail("2002");
        }
        return t;
    }

    private void tracks() {
        r("snap/track/cates", q -> obj("cates", db.array(db.trackCates.values().stream().filter(c -> "0".equals(c.fid))
                .map(c -> obj("cate_id", c.id, "cate_name", c.name)).collect(Collectors.toList()))));
        r("snap/tracks", q -> trackPage(q, db.tracks.values().stream()
                .filter(t -> cateAndChildren(q.p("cate_id")).contains(t.cateId)).collect(Collectors.toList())));
        r("track/cates", q -> obj("categories", db.array(db.trackCates.values().stream().filter(c -> q.p("fid").equals(c.fid))
                .map(c -> obj("id", c.id, "name", c.name)).collect(Collectors.toList()))));
        r("track/ofcate", q -> trackPage(q, db.tracks.values().stream()
                .filter(t -> q.p("cate_id").equals(t.cateId)).collect(Collectors.toList())));
        r("track/offid", q -> trackPage(q, db.tracks.values().stream()
                .filter(t -> cateAndChildren(q.p("fid")).contains(t.cateId)).collect(Collectors.toList())));
        r("track/popular", q -> trackList(q, db.tracks.values().stream()
                .filter(t -> q.p("fid").isEmpty() || cateAndChildren(q.p("fid")).contains(t.cateId))
                .sorted(Comparator.comparingInt((Track t) -> -uses(t))).collect(Collectors.toList())));
        r("track/special", q -> trackList(q, db.tracks.values().stream().filter(t -> t.special == 1).collect(Collectors.toList())));
        r("member/track/collection", q -> {
            User me = q.me();
            return trackList(q, db.tracks.values().stream().filter(t -> db.collects.contains(me.id + ">" + t.id)).collect(Collectors.toList()));
        });
        r("track/{}", q -> db.track(track(q.arg(0)), q.viewer));
        r("track/modify", q -> {
            Track t = track(q.p("track_id"));
            if (!q.me().id.equals(t.memberId) && q.me().judge != 1) {
                throw new Fail("authority_denied");
            }
            t.title = q.p("track_title");
            return obj();
        });
        r("track/collect", q -> {
            db.collects.add(q.me().id + ">" + track(q.p("track_id")).id);
            return obj();
        });
        r("track/uncollect", q -> {
            db.collects.remove(q.me().id + ">" + q.p("track_id"));
            return obj();
        });
        r("track/special/set", q -> {
            if (q.me().judge != 1) {
                throw new Fail("authority_denied");
            }
            track(q.p("track_id")).special = 1;
            return obj();
        });
        r("track/special/unset", q -> {
            if (q.me().judge != 1) {
                throw new Fail("authority_denied");
            }
            track(q.p("track_id")).special = 0;
            return obj();
        });
    }

    // ---------------------------------------------------------------- messages

    private void messages() {
        // Newest first; a page once delivered counts as read.
        r("message/index", q -> {
            User me = q.me();
            List<Message> mine = db.messages.stream().filter(m -> m.to.equals(me.id))
                    .sorted(Comparator.comparingLong((Message m) -> -m.created).thenComparing(m -> -Integer.parseInt(m.id)))
                    .collect(Collectors.toList());
            List<Message> page = slice(q, mine);
            JsonArray arr = db.array(page.stream().map(m -> db.message(m, me)).collect(Collectors.toList()));
            page.forEach(m -> m.read = 1);
            return obj("amount", page.size(), "msg", arr);
        });
    }
}
