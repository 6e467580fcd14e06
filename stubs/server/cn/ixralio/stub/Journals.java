/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): each account's journal. Weights
 * are kept in hundredths of a kg; the revision rises with every change; a repeated requestId is
 * answered with the result stored for it instead of writing twice.
 */
package cn.ixralio.stub;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Journals {
    private final StubServer server;

    private Journals(StubServer server) { this.server = server; }

    static Journals install(StubServer server) throws Exception {
        Journals journals = new Journals(server);
        server.route("GET", "/api/journals/([^/]+)", journals::get);
        server.route("POST", "/api/records", request -> journals.once(request, request.json().optString("requestId"), journals::write));
        server.route("DELETE", "/api/records", request -> journals.once(request, request.json().optString("requestId"), journals::delete));
        return journals;
    }

    interface Change { void apply(JSONObject journal, StubServer.Request request) throws Exception; }

    /** Applies a change once per requestId and answers the journal; a repeat gets the first answer. */
    Object once(StubServer.Request request, String requestId, Change change) throws Exception {
        JSONObject user = server.user(request);
        if (requestId.isEmpty()) throw new StubServer.Problem(400, "请求编号缺失");
        JSONObject done = server.table("requests").optJSONObject(user.getString("id"));
        if (done == null) server.table("requests").put(user.getString("id"), done = new JSONObject());
        if (done.has(requestId)) return done.getJSONObject(requestId);
        JSONObject journal = journal(user.getString("id"));
        change.apply(journal, request);
        journal.put("revision", journal.getInt("revision") + 1);
        JSONObject answer = view(user);
        List<String> ids = StubServer.keys(done);
        if (ids.size() >= 100) done.remove(ids.get(0));
        done.put(requestId, answer);
        return answer;
    }

    private void write(JSONObject journal, StubServer.Request request) throws Exception {
        JSONObject body = request.json();
        String kind = body.optString("kind"), date = date(body.optString("date")), time = body.optString("time");
        String text = body.optString("value").trim();
        JSONObject editing = body.optJSONObject("editing");
        if (!time.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) throw new StubServer.Problem(400, "时间格式无效");
        if (kind.equals("weight")) {
            if (!text.matches("[0-9]{1,3}(\\.[0-9]{1,2})?") || Double.parseDouble(text) < 1) throw new StubServer.Problem(400, "体重需在1–999.99 kg之间，最多两位小数");
            JSONObject day = day(journal, date, editing == null);
            String slot = editing != null ? editing.optString("slot") : day.has("morning") ? "night" : "morning";
            JSONObject entry = day.optJSONObject(slot);
            if (editing != null && (entry == null || !entry.getString("id").equals(editing.optString("id")))) throw new StubServer.Problem(404, "这条记录已不存在，请刷新");
            if (entry == null) entry = new JSONObject().put("id", id(journal));
            day.put(slot, entry.put("value", (int) Math.round(Double.parseDouble(text) * 100)).put("time", time));
        } else if (kind.equals("meals") || kind.equals("exercise")) {
            if (text.isEmpty() || text.length() > 500) throw new StubServer.Problem(400, "记录内容需为1–500字");
            JSONArray entries = day(journal, date, editing == null).getJSONArray(kind);
            if (editing == null) entries.put(new JSONObject().put("id", id(journal)).put("time", time).put("text", text));
            else entries.getJSONObject(find(entries, editing.optString("id"))).put("time", time).put("text", text);
        } else throw new StubServer.Problem(400, "记录类型无效");
    }

    private void delete(JSONObject journal, StubServer.Request request) throws Exception {
        JSONObject body = request.json();
        String kind = body.optString("kind"), date = date(body.optString("date")), id = body.optString("id");
        JSONObject day = day(journal, date, false);
        if (kind.equals("morning") || kind.equals("night")) {
            JSONObject entry = day.optJSONObject(kind);
            if (entry == null || !entry.getString("id").equals(id)) throw new StubServer.Problem(404, "这条记录已不存在，请刷新");
            day.remove(kind);
        } else if (kind.equals("meals") || kind.equals("exercise")) day.getJSONArray(kind).remove(find(day.getJSONArray(kind), id));
        else throw new StubServer.Problem(400, "记录类型无效");
        if (!day.has("morning") && !day.has("night") && day.getJSONArray("meals").length() == 0 && day.getJSONArray("exercise").length() == 0)
            journal.getJSONObject("days").remove(date);
    }

    private static String date(String value) throws StubServer.Problem {
        try { return LocalDate.parse(value).toString(); }
        catch (Exception error) { throw new StubServer.Problem(400, "日期格式无效"); }
    }

    /** A day of the journal; a missing one is made when create, else it is a 404. */
    private static JSONObject day(JSONObject journal, String date, boolean create) throws Exception {
        JSONObject days = journal.getJSONObject("days");
        if (!days.has(date) && !create) throw new StubServer.Problem(404, "这条记录已不存在，请刷新");
        if (!days.has(date)) days.put(date, new JSONObject().put("meals", new JSONArray()).put("exercise", new JSONArray()));
        return days.getJSONObject(date);
    }

    private static int find(JSONArray entries, String id) throws Exception {
        for (int i = 0; i < entries.length(); i++) if (entries.getJSONObject(i).getString("id").equals(id)) return i;
        throw new StubServer.Problem(404, "这条记录已不存在，请刷新");
    }

    static String id(JSONObject journal) throws Exception {
        journal.put("nextId", journal.optInt("nextId") + 1);
        return "r" + journal.getInt("nextId");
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

    /** Own journal always; a partner's with only what that partner grants (exercise goes with the partnership). */
    private Object get(StubServer.Request request) throws Exception {
        JSONObject me = server.user(request), owner = server.table("users").optJSONObject(request.groups.get(0));
        if (owner == null) throw new StubServer.Problem(404, "没有找到这位用户");
        String viewer = me.getString("id"), id = owner.getString("id");
        if (viewer.equals(id)) return view(owner);
        if (!server.partners.partners(id, viewer)) throw new StubServer.Problem(403, "对方未与你成为伙伴");
        JSONObject shown = view(owner), days = new JSONObject(shown.getJSONObject("state").getJSONObject("days").toString());
        boolean weight = server.partners.may(viewer, id, "weight"), meals = server.partners.may(viewer, id, "meals");
        for (String date : StubServer.keys(days)) {
            JSONObject day = days.getJSONObject(date);
            if (!weight) { day.remove("morning"); day.remove("night"); }
            if (!meals) day.put("meals", new JSONArray());
        }
        if (!meals) shown.put("mealPhotos", new JSONArray());
        if (!server.partners.may(viewer, id, "photos")) shown.put("photos", new JSONArray());
        return shown.put("state", new JSONObject().put("days", days));
    }
}
