/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): partners added by identity code
 * (both sides at once), the home strip flag, removal with the remover's blocked list, and what each
 * owner shares with each viewer (weight, meals, photos; exercise goes with the partnership).
 */
package cn.ixralio.stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class Partners {
    static final String[] CATEGORIES = {"weight", "meals", "photos"};
    private final StubServer server;

    private Partners(StubServer server) { this.server = server; }

    static Partners install(StubServer server) throws Exception {
        Partners partners = new Partners(server);
        server.route("GET", "/api/members", request -> new JSONObject().put("members", partners.members(server.user(request))));
        server.route("POST", "/api/members/add", partners::add);
        server.route("POST", "/api/members/home", partners::home);
        server.route("POST", "/api/members/remove", partners::remove);
        server.route("POST", "/api/viewers/permission", partners::restore);
        server.route("GET", "/api/sharing", request -> partners.sharing(server.user(request)));
        server.route("POST", "/api/sharing", partners::share);
        return partners;
    }

    /** An account's own part of the sharing state: partners, grants per viewer, global grants, blocked, revision. */
    JSONObject of(String userId) throws Exception {
        JSONObject all = server.table("partners");
        if (!all.has(userId)) all.put(userId, new JSONObject().put("members", new JSONObject()).put("blocked", new JSONArray()).put("revision", 0)
                .put("global", new JSONObject().put("weight", true).put("meals", true).put("photos", false)));
        return all.getJSONObject(userId);
    }

    boolean partners(String one, String other) throws Exception { return of(one).getJSONObject("members").has(other); }

    /** Whether viewer may see that category of owner's journal: always their own, a partner's as granted. */
    boolean may(String viewer, String owner, String category) throws Exception {
        if (viewer.equals(owner)) return true;
        JSONObject member = of(owner).getJSONObject("members").optJSONObject(viewer);
        return member != null && (category.equals("exercise") || member.getJSONObject("grants").optBoolean(category));
    }

    private JSONArray members(JSONObject user) throws Exception {
        JSONArray list = new JSONArray();
        JSONObject members = of(user.getString("id")).getJSONObject("members");
        for (String id : StubServer.keys(members)) {
            JSONObject entry = new JSONObject().put("id", id).put("name", server.table("users").getJSONObject(id).getString("name"));
            if (members.getJSONObject(id).has("home")) entry.put("home", members.getJSONObject(id).getBoolean("home"));
            list.put(entry);
        }
        return list;
    }

    private Object add(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request), target = server.accounts.byCode(request.json().optString("code").trim().toUpperCase());
        if (target == null) throw new StubServer.Problem(404, "没有找到这个身份码，请核对后重试");
        String me = user.getString("id"), other = target.getString("id");
        if (me.equals(other)) throw new StubServer.Problem(400, "不能添加自己为伙伴");
        if (blocked(other, me)) throw new StubServer.Problem(403, "对方已取消你的添加资格");
        unblock(me, other);
        if (!partners(me, other)) {
            link(me, other);
            link(other, me);
        }
        return new JSONObject().put("members", members(user)).put("member", new JSONObject().put("id", other));
    }

    /** owner's record of viewer: new viewers see weight and meals, not photos. */
    private void link(String owner, String viewer) throws Exception {
        of(owner).getJSONObject("members").put(viewer, new JSONObject().put("grants", new JSONObject().put("weight", true).put("meals", true).put("photos", false)));
    }

    private Object home(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request), body = request.json();
        JSONObject member = of(user.getString("id")).getJSONObject("members").optJSONObject(body.optString("memberId"));
        if (member == null) throw new StubServer.Problem(404, "对方已不是你的伙伴，请刷新");
        member.put("home", body.optBoolean("show"));
        return new JSONObject().put("members", members(user));
    }

    /** Both sides lose each other; the removed one lands in the remover's blocked list. */
    private Object remove(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request);
        String me = user.getString("id"), other = request.json().optString("memberId");
        if (!partners(me, other)) throw new StubServer.Problem(404, "对方已不是你的伙伴，请刷新");
        of(me).getJSONObject("members").remove(other);
        of(other).getJSONObject("members").remove(me);
        if (!blocked(me, other)) of(me).getJSONArray("blocked").put(other);
        return new JSONObject().put("members", members(user));
    }

    private Object restore(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request), body = request.json();
        if (body.optBoolean("allow")) unblock(user.getString("id"), body.optString("viewerId"));
        return new JSONObject();
    }

    private boolean blocked(String owner, String viewer) throws Exception {
        JSONArray blocked = of(owner).getJSONArray("blocked");
        for (int i = 0; i < blocked.length(); i++) if (blocked.getString(i).equals(viewer)) return true;
        return false;
    }

    private void unblock(String owner, String viewer) throws Exception {
        JSONArray blocked = of(owner).getJSONArray("blocked");
        for (int i = blocked.length() - 1; i >= 0; i--) if (blocked.getString(i).equals(viewer)) blocked.remove(i);
    }

    private JSONObject sharing(JSONObject user) throws Exception {
        JSONObject mine = of(user.getString("id")), users = server.table("users");
        JSONArray viewers = new JSONArray(), blocked = new JSONArray();
        for (String id : StubServer.keys(mine.getJSONObject("members")))
            viewers.put(new JSONObject().put("id", id).put("name", users.getJSONObject(id).getString("name")).put("grants", mine.getJSONObject("members").getJSONObject(id).getJSONObject("grants")));
        for (int i = 0; i < mine.getJSONArray("blocked").length(); i++) {
            String id = mine.getJSONArray("blocked").getString(i);
            blocked.put(new JSONObject().put("id", id).put("name", users.getJSONObject(id).getString("name")));
        }
        return new JSONObject().put("viewers", viewers).put("global", mine.getJSONObject("global")).put("blocked", blocked).put("revision", mine.getInt("revision"));
    }

    /** One category for one viewer, or for every viewer at once (global); refused when based on an older revision. */
    private Object share(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request), body = request.json(), mine = of(user.getString("id"));
        String category = body.optString("category");
        if (!java.util.List.of(CATEGORIES).contains(category)) throw new StubServer.Problem(400, "权限类别无效");
        if (body.optInt("revision", -1) != mine.getInt("revision")) throw new StubServer.Problem(409, "权限已在其他设备修改，已为你刷新");
        boolean enabled = body.optBoolean("enabled");
        JSONObject members = mine.getJSONObject("members");
        if (body.optString("scope").equals("global")) {
            mine.getJSONObject("global").put(category, enabled);
            for (String id : StubServer.keys(members)) members.getJSONObject(id).getJSONObject("grants").put(category, enabled);
        } else {
            JSONObject viewer = members.optJSONObject(body.optString("viewerId"));
            if (viewer == null) throw new StubServer.Problem(404, "对方已不是你的伙伴，请刷新");
            viewer.getJSONObject("grants").put(category, enabled);
        }
        mine.put("revision", mine.getInt("revision") + 1);
        return sharing(user);
    }
}
