/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): platform notices with a read flag
 * per account, and each account's conversation with the admin, in pages of 20. Notices and admin
 * replies are the operator's (StubServer.postNotice and replyAsAdmin), never an endpoint.
 */
package cn.ixralio.stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class Messages {
    static final int PAGE = 20;
    private final StubServer server;

    private Messages(StubServer server) { this.server = server; }

    static Messages install(StubServer server) throws Exception {
        Messages messages = new Messages(server);
        server.route("GET", "/api/messages", messages::list);
        server.route("GET", "/api/feedback", messages::older);
        server.route("POST", "/api/feedback", messages::send);
        server.route("POST", "/api/messages/read", messages::read);
        return messages;
    }

    /** Notices and messages share one rising id. */
    long nextId() throws Exception {
        JSONObject counters = server.table("counters");
        counters.put("message", counters.optLong("message") + 1);
        return counters.getLong("message");
    }

    JSONObject notice(String title, String text, String category) throws Exception {
        JSONObject notice = new JSONObject().put("id", nextId()).put("title", title).put("text", text).put("at", System.currentTimeMillis()).put("category", category);
        server.table("notices").put(String.valueOf(notice.getLong("id")), notice);
        return notice;
    }

    JSONObject message(String userId, String sender, String text) throws Exception {
        JSONObject message = new JSONObject().put("id", nextId()).put("sender", sender).put("text", text).put("at", System.currentTimeMillis()).put("read", sender.equals("user"));
        conversation(userId).put(message);
        return message;
    }

    private JSONArray conversation(String userId) throws Exception {
        JSONObject all = server.table("feedback");
        if (!all.has(userId)) all.put(userId, new JSONArray());
        return all.getJSONArray(userId);
    }

    private JSONObject readNotices(String userId) throws Exception {
        JSONObject all = server.table("noticeReads");
        if (!all.has(userId)) all.put(userId, new JSONObject());
        return all.getJSONObject(userId);
    }

    /** The newest page of messages older than before (all when before is 0), oldest first. */
    private JSONObject page(String userId, long before) throws Exception {
        JSONArray all = conversation(userId), page = new JSONArray();
        int end = all.length();
        while (before > 0 && end > 0 && all.getJSONObject(end - 1).getLong("id") >= before) end--;
        int start = Math.max(0, end - PAGE);
        for (int i = start; i < end; i++) {
            JSONObject message = all.getJSONObject(i);
            page.put(new JSONObject().put("id", message.getLong("id")).put("sender", message.getString("sender")).put("text", message.getString("text")).put("at", message.getLong("at")));
        }
        return new JSONObject().put("messages", page).put("hasMore", start > 0);
    }

    private Object list(StubServer.Request request) throws Exception {
        String userId = server.user(request).getString("id");
        JSONObject notices = server.table("notices"), reads = readNotices(userId);
        JSONArray platform = new JSONArray();
        int unread = 0;
        java.util.List<String> ids = StubServer.keys(notices);
        for (int i = ids.size() - 1; i >= 0; i--) {
            JSONObject notice = new JSONObject(notices.getJSONObject(ids.get(i)).toString());
            boolean read = reads.has(ids.get(i));
            if (!read) unread++;
            platform.put(notice.put("read", read));
        }
        JSONArray conversation = conversation(userId);
        for (int i = 0; i < conversation.length(); i++) if (!conversation.getJSONObject(i).getBoolean("read")) unread++;
        return new JSONObject().put("platform", platform).put("feedback", page(userId, 0)).put("unread", unread);
    }

    private Object older(StubServer.Request request) throws Exception {
        long before;
        try { before = Long.parseLong(request.query.getOrDefault("before", "")); }
        catch (NumberFormatException error) { throw new StubServer.Problem(400, "分页参数无效"); }
        return page(server.user(request).getString("id"), before);
    }

    /** A message to the admin, stored once per requestId. */
    private Object send(StubServer.Request request) throws Exception {
        String userId = server.user(request).getString("id");
        JSONObject body = request.json(), sent = server.table("feedbackRequests");
        String text = body.optString("text").trim(), key = userId + ":" + body.optString("requestId");
        if (text.isEmpty() || text.length() > 2000) throw new StubServer.Problem(400, "留言需为1–2000字");
        if (body.optString("requestId").isEmpty()) throw new StubServer.Problem(400, "请求编号缺失");
        if (!sent.has(key)) sent.put(key, message(userId, "user", text).getLong("id"));
        return new JSONObject();
    }

    private Object read(StubServer.Request request) throws Exception {
        String userId = server.user(request).getString("id");
        JSONObject body = request.json();
        if (body.has("feedbackUpTo")) {
            long upTo = body.optLong("feedbackUpTo");
            JSONArray conversation = conversation(userId);
            for (int i = 0; i < conversation.length(); i++) if (conversation.getJSONObject(i).getLong("id") <= upTo) conversation.getJSONObject(i).put("read", true);
        }
        JSONArray ids = body.optJSONArray("platformIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) if (server.table("notices").has(String.valueOf(ids.optLong(i)))) readNotices(userId).put(String.valueOf(ids.optLong(i)), true);
        return new JSONObject();
    }
}
