/*
 * Builds the photo membership page and runs one Alipay purchase from order creation through to
 * server-side verification. refresh loads the billing config and the order list off the UI thread,
 * stores them in activity.billing and orders, and re-renders the page. purchase reuses a per-user
 * request id kept in the "native-payments" preferences, posts an order, and passes the returned
 * orderString to PayTask on the network executor before calling check. check queries the order up
 * to six times, three seconds apart, and clears the stored ids once the order reaches a final
 * state. recover restarts that check from a saved order id, while the paying and checking flags
 * stop purchases and checks from overlapping.
 */
package cn.ixralio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MembershipScreen {
    final MainActivity activity;
    final NativeUi ui;

    /**
     * Holds the last order list from refresh. It starts empty so show can render before the first
     * refresh completes.
     */
    JSONArray orders = new JSONArray();
    /**
     * Set from the order POST until the payment callback or the POST error runs. While it is set,
     * purchase returns early and show renders the buy button disabled.
     */
    boolean paying = false;
    /**
     * Allows one order query at a time. Any check call made while this is set returns at once,
     * including a scheduled retry, which is then dropped.
     */
    boolean checking = false;
    /**
     * Request id sent with each order POST and reused until a cancel, an ended-order failure or a
     * final order state clears it. It is mirrored in preferences under "<userId>-request" so it
     * survives a restart.
     */
    String request = "";

    MembershipScreen(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    void refresh() {
        activity.run(null, () -> {
            JSONObject config = activity.api.call(
                    "/api/billing/config",
                    "GET",
                    null
            );
            JSONObject orderResponse = activity.api.call(
                    "/api/billing/orders",
                    "GET",
                    null
            );
            // The orders are merged into the config object so the success callback receives both
            // in one value. As a result, activity.billing also carries the "orders" array.
            config.put("orders", orderResponse.getJSONArray("orders"));
            return config;
        }, value -> {
            orders = value.optJSONArray("orders");
            activity.billing = value;
            // Only the membership and home pages are re-rendered. Any other page keeps its current
            // views even though the billing data has changed.
            if (activity.page.equals("membership")) {
                show();
            } else if (activity.page.equals("home")) {
                activity.renderKeepingScroll();
            }
        });
    }

    void show() {
        LinearLayout page = activity.page(
                "照片年会员",
                "其他功能免费使用，按需开通照片上传。"
        );
        LinearLayout membership = ui.card();
        ui.note(membership, "轻身笺 · PHOTO MEMBERSHIP");
        ui.add(membership, ui.title("¥9.99 / 年", 34));
        ui.note(membership, "有效期365天 · 单次购买 · 不自动续费");
        ui.add(membership, ui.text(
                "上传饮食照片\n上传每日减肥照",
                20,
                0xFF25755D
        ));
        ui.space(membership, 12);
        ui.note(membership, "免费功能：体重、饮食文字、运动、统计曲线、"
                + "食物热量表、代谢速算、伙伴与权限管理。\n"
                + "到期保留已有照片，仍可查看和删除。");
        // activity.billing is null until the first refresh succeeds. The empty object makes the
        // opt lookups below fall back to their defaults: the loading notice text, and
        // paymentEnabled false, which disables the buy button.
        JSONObject safeBilling = activity.billing == null
                ? new JSONObject()
                : activity.billing;
        JSONObject subscription = safeBilling.optJSONObject("membership");
        ui.note(membership, "当前账号：" + activity.user.optString("name"));
        if (activity.membershipActive()) {
            ui.note(membership, "已开通 · 有效期至 "
                    + JournalData.dateTime(subscription.optLong("expiresAt")));
        } else {
            ui.note(membership, "未开通照片会员");
        }
        TextView notice = ui.text(
                safeBilling.optString("notice", "正在获取会员信息"),
                14,
                0xFF6E6E73
        );
        ui.add(membership, notice);
        // The notice view is handed to the activity as its status view, so text written there
        // later appears in this card.
        activity.status = notice;
        CheckBox agreement = new CheckBox(activity);
        agreement.setText("我已阅读并同意会员服务协议");
        ui.add(membership, agreement);
        ui.add(membership, ui.button(
                "阅读会员服务协议",
                false,
                () -> activity.account.legal("membership")
        ));
        // The label depends on two checks. If paymentEnabled is false, it shows the unavailable
        // text; otherwise it shows renew or open depending on membershipActive. The no-op action
        // is replaced below because the real listener needs a reference to this button.
        Button purchase = ui.button(
                safeBilling.optBoolean("paymentEnabled")
                        ? activity.membershipActive()
                        ? "续费照片会员 · ¥9.99"
                        : "开通照片会员 · ¥9.99"
                        : "支付宝开通中 · 暂不可购买",
                true,
                () -> {}
        );
        // Re-rendering during a payment keeps the button disabled because paying is still true.
        purchase.setEnabled(safeBilling.optBoolean("paymentEnabled")
                && !paying);
        purchase.setOnClickListener(value -> {
            // The checkbox is recreated on every show, so after any re-render the agreement must
            // be ticked again before purchase runs.
            if (!agreement.isChecked()) {
                notice.setText("请先阅读并同意会员服务协议");
                return;
            }
            purchase(purchase);
        });
        ui.add(membership, purchase);
        ui.space(membership, 8);
        ui.add(membership, ui.button(
                "刷新会员及订单状态",
                false,
                this::refresh
        ));
        ui.add(page, membership);
        ui.space(page, 16);

        LinearLayout orderCard = ui.card();
        ui.add(orderCard, ui.title("我的订单", 22));
        if (orders.length() == 0) {
            ui.note(orderCard, "暂无订单。支付结果以服务器核实为准。");
        }
        for (int index = 0; index < orders.length(); index += 1) {
            JSONObject order = orders.optJSONObject(index);
            String state = order.optString("status");
            // Any status other than paid, refunded or closed, including pending or an unknown
            // value, is shown as awaiting verification.
            String label = state.equals("paid")
                    ? "已支付"
                    : state.equals("refunded")
                    ? "已退款"
                    : state.equals("closed")
                    ? "已关闭"
                    : "待核实";
            ui.note(orderCard, "照片年会员 · ¥9.99 · " + label
                    + "\n" + order.optString("id")
                    + "\n" + JournalData.dateTime(order.optLong("createdAt")));
            // Only pending and paid orders get a verify button. orderId is captured per iteration
            // so each button checks its own order.
            if (state.equals("pending") || state.equals("paid")) {
                String orderId = order.optString("id");
                ui.add(orderCard, ui.button(
                        "核实这笔订单",
                        false,
                        () -> check(orderId, 0)
                ));
            }
        }
        ui.add(page, orderCard);
    }

    /**
     * Holds two keys per user: "<userId>" for the last created order id, used by recover, and
     * "<userId>-request" for the reusable request id.
     */
    SharedPreferences prefs() {
        return activity.getSharedPreferences("native-payments", Context.MODE_PRIVATE);
    }

    void purchase(Button button) {
        if (paying) {
            return;
        }
        // A sandbox billing environment targets the RC package; anything else targets the
        // production app. If that package is missing, a toast is shown and the method returns
        // before paying is set or any request is sent.
        String targetPackage = activity.billing != null
                && activity.billing.optString("environment").equals("sandbox")
                ? "com.eg.android.AlipayGphoneRC"
                : "com.eg.android.AlipayGphone";
        try {
            activity.getPackageManager().getPackageInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException error) {
            Toast.makeText(
                    activity,
                    "请先安装"
                            + (targetPackage.endsWith("RC")
                            ? "支付宝沙箱App"
                            : "支付宝App")
                            + "后再购买",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        // The request id is resolved in order: memory first, then preferences, then a new one. For
        // example, after a restart the field is empty but preferences still hold the id from an
        // unfinished attempt, so the same id is posted again.
        if (request.isEmpty()) {
            request = prefs().getString(
                    activity.user.optString("id") + "-request",
                    ""
            );
        }
        if (request.isEmpty()) {
            request = MainActivity.requestId();
        }
        // commit writes synchronously, so the id is stored before the order request starts.
        prefs().edit()
                .putString(
                        activity.user.optString("id") + "-request",
                        request
                )
                .commit();
        String requestId = request;
        paying = true;
        activity.runDetailed(button, () -> activity.api.call(
                "/api/billing/orders",
                "POST",
                MainActivity.obj(
                        "planId", "ixralio-photo-year",
                        "agreementAccepted", true,
                        "requestId", requestId
                )
        ), result -> {
            JSONObject order = result.getJSONObject("order");
            String orderId = order.getString("id");
            String orderString = result.getString("orderString");
            // Saving the order id lets recover resume verification if the app restarts during
            // payment.
            prefs().edit()
                    .putString(activity.user.optString("id"), orderId)
                    .commit();
            // The button stays disabled while PayTask runs. Both payment callbacks re-enable it
            // only if the epoch has not changed.
            button.setEnabled(false);
            // The SDK environment follows the environment field in the order response, not the one
            // in the billing config.
            EnvUtils.setEnv(result.optString("environment").equals(
                    "sandbox"
            ) ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
            // The epoch is snapshotted so results that arrive after activity.epoch changes skip
            // all UI work. paying is still reset first so later purchases are not blocked.
            int epoch = activity.epoch;
            activity.network.execute(() -> {
                try {
                    // payV2 blocks until the payment UI returns, which is why it runs on the
                    // network executor and posts its result back to the handler.
                    Map<String, String> response =
                            new PayTask(activity).payV2(orderString, true);
                    String status = response.get("resultStatus");
                    activity.handler.post(() -> {
                        paying = false;
                        if (epoch != activity.epoch) {
                            return;
                        }
                        // On status 6001, the request id is dropped from memory and preferences so
                        // the next purchase creates a new one. Every status, including this one,
                        // still ends in check, because the server's order state decides the
                        // outcome.
                        if ("6001".equals(status)) {
                            request = "";
                            prefs().edit()
                                    .remove(activity.user.optString("id")
                                            + "-request")
                                    .apply();
                        }
                        button.setEnabled(true);
                        Toast.makeText(
                                activity,
                                "6001".equals(status)
                                        ? "已取消支付，正在核实订单状态"
                                        : "正在核实支付结果，请勿重复付款",
                                Toast.LENGTH_LONG
                        ).show();
                        check(orderId, 0);
                    });
                } catch (Exception error) {
                    // A failure inside the SDK call is reported, but the order is still verified,
                    // since the payment may have gone through on the server.
                    activity.handler.post(() -> {
                        paying = false;
                        if (epoch != activity.epoch) {
                            return;
                        }
                        button.setEnabled(true);
                        activity.error(error);
                        check(orderId, 0);
                    });
                }
            });
        }, error -> {
            // On an order POST failure, the request id is cleared only for an Api.Failure whose
            // message contains the ended-order text. Any other failure keeps the id, so a retry
            // posts the same one.
            paying = false;
            if (error instanceof Api.Failure
                    && error.getMessage().contains("此订单已结束")) {
                request = "";
                prefs().edit()
                        .remove(activity.user.optString("id")
                                + "-request")
                        .apply();
            }
        });
    }

    void recover() {
        // recover does nothing without a user or while a purchase or check is running. It relies
        // on the order id saved when the order was created.
        if (activity.user == null || paying || checking) {
            return;
        }
        String orderId = prefs().getString(
                activity.user.optString("id"),
                ""
        );
        if (!orderId.isEmpty()) {
            check(orderId, 0);
        }
    }

    void check(String orderId, int attempt) {
        if (checking || activity.user == null) {
            return;
        }
        checking = true;
        // Epoch snapshot for this query. A result for an older epoch is discarded after the
        // checking flag has been cleared.
        int epoch = activity.epoch;
        activity.network.execute(() -> {
            try {
                JSONObject result = activity.api.call(
                        "/api/billing/orders/" + orderId,
                        "GET",
                        null
                );
                activity.handler.post(() -> {
                    // checking is cleared before the epoch test so that a stale result never locks
                    // out later checks.
                    checking = false;
                    if (epoch != activity.epoch) {
                        return;
                    }
                    String status = result.optJSONObject("order")
                            .optString("status");
                    if (activity.billing != null) {
                        try {
                            activity.billing.put(
                                    "membership",
                                    result.optJSONObject("membership")
                            );
                        } catch (JSONException ignored) {
                        }
                    }
                    // Paid, refunded and closed are final states. They clear the request id and
                    // both preference keys, then trigger one refresh, and only a paid order shows
                    // the success toast.
                    if (status.equals("paid")
                            || status.equals("refunded")
                            || status.equals("closed")) {
                        request = "";
                        prefs().edit()
                                .remove(activity.user.optString("id"))
                                .remove(activity.user.optString("id")
                                        + "-request")
                                .apply();
                        if (status.equals("paid")) {
                            Toast.makeText(
                                    activity,
                                    "付款已核实，照片会员已开通",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        refresh();
                        return;
                    }
                    // A non-final status retries until attempt 5. For example, check(id, 0)
                    // queries at about 0, 3, 6, 9, 12 and 15 seconds, six calls in total. After
                    // that it stops, and it refreshes and warns only if the membership page is
                    // showing.
                    if (attempt < 5) {
                        activity.handler.postDelayed(
                                () -> check(orderId, attempt + 1),
                                3000L
                        );
                    } else if (activity.page.equals("membership")) {
                        refresh();
                        Toast.makeText(
                                activity,
                                "订单仍在核实，可稍后刷新；请勿重复付款",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            } catch (Exception error) {
                // A failed query is not retried. The error is shown only if the epoch is
                // unchanged, and clearing checking lets a later verify tap or recover try again.
                activity.handler.post(() -> {
                    checking = false;
                    if (epoch == activity.epoch) {
                        activity.error(error);
                    }
                });
            }
        });
    }
}
