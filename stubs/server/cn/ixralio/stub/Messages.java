/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): the message center.
 */
package cn.ixralio.stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class Messages {
    private final StubServer server;

    private Messages(StubServer server) { this.server = server; }

    static void install(StubServer server) throws Exception {
        Messages messages = new Messages(server);
        server.route("GET", "/api/messages", messages::list);
    }

    private Object list(StubServer.Request request) throws Exception {
        server.user(request);
        return new JSONObject().put("platform", new JSONArray())
                .put("feedback", new JSONObject().put("messages", new JSONArray()).put("hasMore", false)).put("unread", 0);
    }
}
