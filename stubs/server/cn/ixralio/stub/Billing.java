/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): the photo membership and its
 * orders. Billing itself is a stand-in and answers unpaid: an order stays pending, nothing here ever
 * marks it paid, and the membership stays as it was.
 */
package cn.ixralio.stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class Billing {
    static final String PLAN = "ixralio-photo-year";
    private final StubServer server;

    private Billing(StubServer server) { this.server = server; }

    static void install(StubServer server) throws Exception {
        Billing billing = new Billing(server);
        JSONObject settings = server.state.optJSONObject("settings");
        if (!settings.has("paymentEnabled")) settings.put("paymentEnabled", false);
        if (!settings.has("photoMembershipRequired")) settings.put("photoMembershipRequired", false);
        if (!settings.has("billingEnvironment")) settings.put("billingEnvironment", "production");
        if (!settings.has("billingNotice")) settings.put("billingNotice", "照片会员购买暂未开放，照片上传当前可用。");
        server.route("GET", "/api/billing/config", billing::config);
        server.route("GET", "/api/billing/orders", billing::orders);
        server.route("POST", "/api/billing/orders", billing::order);
        server.route("GET", "/api/billing/orders/([^/]+)", billing::status);
    }

    private JSONObject membership(JSONObject user) throws Exception {
        long expiresAt = user.optLong("membershipExpiresAt", 0);
        return new JSONObject().put("active", expiresAt > System.currentTimeMillis()).put("expiresAt", expiresAt)
                .put("photoMembershipRequired", server.settings().getBoolean("photoMembershipRequired"));
    }

    private Object config(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request), settings = server.settings();
        return new JSONObject().put("paymentEnabled", settings.getBoolean("paymentEnabled")).put("notice", settings.getString("billingNotice"))
                .put("environment", settings.getString("billingEnvironment")).put("membership", membership(user));
    }

    private static JSONObject view(JSONObject order) throws Exception {
        return new JSONObject().put("id", order.getString("id")).put("status", order.getString("status")).put("createdAt", order.getLong("createdAt"));
    }

    private Object orders(StubServer.Request request) throws Exception {
        String userId = server.user(request).getString("id");
        JSONObject all = server.table("orders");
        JSONArray mine = new JSONArray();
        java.util.List<String> ids = StubServer.keys(all);
        for (int i = ids.size() - 1; i >= 0; i--) if (all.getJSONObject(ids.get(i)).getString("userId").equals(userId)) mine.put(view(all.getJSONObject(ids.get(i))));
        return new JSONObject().put("orders", mine);
    }

    /** A pending order; the same requestId answers the same open order, an ended one is refused. */
    private Object order(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request), body = request.json(), all = server.table("orders");
        if (!server.settings().getBoolean("paymentEnabled")) throw new StubServer.Problem(403, "会员购买暂未开放");
        if (!body.optBoolean("agreementAccepted")) throw new StubServer.Problem(400, "请先阅读并同意会员服务协议");
        if (!PLAN.equals(body.optString("planId"))) throw new StubServer.Problem(400, "会员方案无效");
        String requestId = body.optString("requestId");
        if (requestId.isEmpty()) throw new StubServer.Problem(400, "请求编号缺失");
        JSONObject order = null;
        for (String id : StubServer.keys(all)) {
            JSONObject candidate = all.getJSONObject(id);
            if (candidate.getString("userId").equals(user.getString("id")) && candidate.getString("requestId").equals(requestId)) order = candidate;
        }
        if (order != null && !order.getString("status").equals("pending")) throw new StubServer.Problem(409, "此订单已结束，请重新下单");
        if (order == null) {
            String id = "QJ" + System.currentTimeMillis() + Accounts.token().substring(0, 6).replaceAll("[^A-Za-z0-9]", "0");
            order = new JSONObject().put("id", id).put("userId", user.getString("id")).put("requestId", requestId).put("planId", PLAN)
                    .put("amount", "9.99").put("status", "pending").put("createdAt", System.currentTimeMillis());
            all.put(id, order);
        }
        String orderString = "out_trade_no=" + order.getString("id") + "&total_amount=9.99&subject="
                + URLEncoder.encode("轻身笺照片年会员", StandardCharsets.UTF_8);
        return new JSONObject().put("order", view(order)).put("orderString", orderString).put("environment", server.settings().getString("billingEnvironment"));
    }

    private Object status(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request), order = server.table("orders").optJSONObject(request.groups.get(0));
        if (order == null || !order.getString("userId").equals(user.getString("id"))) throw new StubServer.Problem(404, "没有找到这笔订单");
        return new JSONObject().put("order", view(order)).put("membership", membership(user));
    }
}
