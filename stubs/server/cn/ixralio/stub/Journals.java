/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): each account's journal.
 */
package cn.ixralio.stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class Journals {
    private final StubServer server;

    private Journals(StubServer server) { this.server = server; }

    static void install(StubServer server) throws Exception {
        Journals journals = new Journals(server);
        server.route("GET", "/api/members", request -> new JSONObject().put("members", new JSONArray()));
        server.route("GET", "/api/journals/([^/]+)", journals::get);
    }

    /** An account's stored journal, made empty on first use. */
    JSONObject journal(String userId) throws Exception {
        JSONObject journals = server.table("journals");
        if (!journals.has(userId)) journals.put(userId, new JSONObject().put("revision", 0).put("days", new JSONObject())
                .put("photos", new JSONArray()).put("mealPhotos", new JSONArray()));
        return journals.getJSONObject(userId);
    }

    /** The journal as the app reads it. */
    JSONObject view(JSONObject owner) throws Exception {
        JSONObject journal = journal(owner.getString("id"));
        return new JSONObject().put("owner", new JSONObject().put("id", owner.getString("id")).put("name", owner.getString("name")))
                .put("revision", journal.getInt("revision")).put("state", new JSONObject().put("days", journal.getJSONObject("days")))
                .put("photos", journal.getJSONArray("photos")).put("mealPhotos", journal.getJSONArray("mealPhotos"));
    }

    private Object get(StubServer.Request request) throws Exception {
        JSONObject me = server.user(request), owner = server.table("users").optJSONObject(request.groups.get(0));
        if (owner == null) throw new StubServer.Problem(404, "没有找到这位用户");
        if (!owner.getString("id").equals(me.getString("id"))) throw new StubServer.Problem(403, "对方未与你成为伙伴");
        return view(owner);
    }
}
