/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): the photo membership. Billing is a
 * stand-in too and answers unpaid.
 */
package cn.ixralio.stub;

import org.json.JSONObject;

final class Billing {
    private final StubServer server;

    private Billing(StubServer server) { this.server = server; }

    static void install(StubServer server) throws Exception {
        Billing billing = new Billing(server);
        JSONObject settings = server.state.optJSONObject("settings");
        if (!settings.has("paymentEnabled")) settings.put("paymentEnabled", false);
        if (!settings.has("photoMembershipRequired")) settings.put("photoMembershipRequired", false);
        if (!settings.has("billingEnvironment")) settings.put("billingEnvironment", "sandbox");
        if (!settings.has("billingNotice")) settings.put("billingNotice", "照片会员购买暂未开放，照片上传当前可用。");
        server.route("GET", "/api/billing/config", billing::config);
    }

    private Object config(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request), settings = server.settings();
        long expiresAt = user.optLong("membershipExpiresAt", 0);
        return new JSONObject().put("paymentEnabled", settings.getBoolean("paymentEnabled")).put("notice", settings.getString("billingNotice"))
                .put("environment", settings.getString("billingEnvironment"))
                .put("membership", new JSONObject().put("active", expiresAt > System.currentTimeMillis()).put("expiresAt", expiresAt)
                        .put("photoMembershipRequired", settings.getBoolean("photoMembershipRequired")));
    }
}
