/*
 * Exercises the photo membership screen against the stub's billing routes. Payment is off in the
 * stub by default, so the buy button is disabled, and each test turns it on in a try block and
 * back off in finally. Orders start unpaid, stay pending until a check finds them paid, and are
 * rechecked on resume. A separate test checks order status labels and the limit on repeated
 * checks.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import cn.ixralio.stub.TestRoutes;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The photo membership, buying through the Alipay stand-in (always unpaid), orders and their checks. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    /**
     * Native graphics are needed so the button's drawn background can be read back as pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void purchaseStaysUnpaidUntilVerified() throws Exception {
        MainActivity activity = Harness.home("会员");
        Harness.click(activity, "我的会员，未开通");
        assertTrue(Harness.texts(activity).containsAll(java.util.List.of("照片年会员", "¥9.99 / 年", "当前账号：会员", "未开通照片会员")));
        View closed = Harness.find(activity, "支付宝开通中 · 暂不可购买");
        assertFalse(closed.isEnabled());
        // Disabled, the whole glass fades, its light top rim included.
        Bitmap drawn = Bitmap.createBitmap(closed.getWidth(), closed.getHeight(), Bitmap.Config.ARGB_8888);
        closed.getBackground().setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
        closed.getBackground().draw(new Canvas(drawn));
        // The pixel near the centre of the top edge must be under 170 alpha, so the rim fades too.
        assertTrue(Color.alpha(drawn.getPixel(drawn.getWidth() / 2, 2)) < 170);

        // Turns payment on for the buying steps; the finally block turns it off so other tests
        // start closed.
        Harness.stub().settings().put("paymentEnabled", true);
        try {
            Harness.click(activity, "刷新会员及订单状态");
            Harness.click(activity, "开通照片会员 · ¥9.99");
            assertEquals("请先阅读并同意会员服务协议", activity.status.getText().toString());
            Harness.click(activity, "我已阅读并同意会员服务协议");
            Harness.click(activity, "开通照片会员 · ¥9.99");
            // Buying needs the Alipay package installed; registering its package name with the
            // package manager is enough to get past this check.
            assertEquals("请先安装支付宝App后再购买", ShadowToast.getTextOfLatestToast());
            PackageInfo alipay = new PackageInfo();
            alipay.packageName = "com.eg.android.AlipayGphone";
            shadowOf(activity.getPackageManager()).installPackage(alipay);
            Harness.click(activity, "开通照片会员 · ¥9.99");
            assertEquals("已取消支付，正在核实订单状态", ShadowToast.getTextOfLatestToast());

            // The user switches members while Alipay is open: its answer is dropped, the payment still ends.
            Harness.click(activity, "刷新会员及订单状态");
            Harness.click(activity, "我已阅读并同意会员服务协议");
            // The no-op submitted next waits for the purchase's earlier network tasks. The latch
            // then blocks the network executor, as if Alipay were still open, while the main
            // looper runs and the member changes. Releasing it lets the payment finish with its
            // answer dropped, and the buy button must be enabled again.
            Harness.find(activity, "开通照片会员 · ¥9.99").performClick();
            activity.network.submit(() -> null).get();
            CountDownLatch alipayOpen = new CountDownLatch(1);
            activity.network.execute(() -> { try { alipayOpen.await(); } catch (InterruptedException ignored) {} });
            shadowOf(Looper.getMainLooper()).idle();
            activity.selectMember(activity.user.getString("id"));
            alipayOpen.countDown();
            Harness.settle(activity);
            Harness.click(activity, "我的会员，未开通");
            assertTrue(Harness.find(activity, "开通照片会员 · ¥9.99").isEnabled());
        } finally { Harness.stub().settings().put("paymentEnabled", false); }
        Harness.click(activity, "刷新会员及订单状态");
        JSONArray orders = activity.membership.orders;
        assertEquals(2, orders.length()); // the cancelled order and the one left open by the switch
        // The first listed order is expected to be the one still pending a check.
        String order = orders.getJSONObject(0).getString("id");
        assertTrue(Harness.texts(activity).stream().anyMatch(text -> text.startsWith("照片年会员 · ¥9.99 · 待核实\n" + order)));
        assertNotNull(Harness.find(activity, "核实这笔订单"));

        // Paid outside the app (test code stands in for Alipay): the kept order is checked again on resume.
        TestRoutes.markPaid(Harness.stub(), order);
        // Pausing and resuming triggers a recheck of the kept order, which now finds it paid and
        // turns the membership on.
        Harness.controller.pause().resume();
        Harness.settle(activity);
        assertEquals("付款已核实，照片会员已开通", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.membershipActive());
        assertTrue(Harness.texts(activity).stream().anyMatch(text -> text.startsWith("已开通 · 有效期至 ")));
        assertTrue(Harness.texts(activity).stream().anyMatch(text -> text.startsWith("照片年会员 · ¥9.99 · 已支付")));
    }

    @Test public void orderLabelsAndCheckLimit() throws Exception {
        MainActivity activity = Harness.home("订单");
        // Replaces the orders with one per status to check their labels. Both pending and created
        // show as awaiting a check, and only those two get a check button.
        activity.membership.orders = new JSONArray();
        for (String status : new String[]{"paid", "refunded", "closed", "pending", "created"})
            activity.membership.orders.put(MainActivity.obj("id", "order-" + status, "status", status, "createdAt", 1));
        activity.go("membership");
        for (String[] label : new String[][]{{"paid", "已支付"}, {"refunded", "已退款"}, {"closed", "已关闭"}, {"pending", "待核实"}, {"created", "待核实"}})
            assertTrue(Harness.texts(activity).stream().anyMatch(text -> text.startsWith("照片年会员 · ¥9.99 · " + label[1] + "\norder-" + label[0])));
        assertEquals(2, Harness.texts(activity).stream().filter("核实这笔订单"::equals).count());

        Harness.stub().settings().put("paymentEnabled", true);
        String order;
        // Creates a real pending order through the API, with payment briefly enabled so the stub
        // accepts it.
        try { order = activity.api.call("/api/billing/orders", "POST", MainActivity.obj("planId", "ixralio-photo-year", "agreementAccepted", true, "requestId", "limit")).getJSONObject("order").getString("id"); }
        finally { Harness.stub().settings().put("paymentEnabled", false); }
        // The stub increments this counter on each GET of a single order.
        int[] checks = TestRoutes.count(Harness.stub(), "GET", "/api/billing/orders/([^/]+)");
        activity.membership.check(order, 0);
        // Ten rounds of 3 seconds of looper time are more than the check needs. It stops after six
        // queries and shows a toast telling the user not to pay again.
        for (int wait = 0; wait < 10; wait++) {
            Harness.settle(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        Harness.settle(activity);
        assertEquals(6, checks[0]);
        assertEquals("订单仍在核实，可稍后刷新；请勿重复付款", ShadowToast.getTextOfLatestToast());
    }
}
