/*
 * Drives the login form and the Api client against the shared stub and checks each rule by the
 * text in the activity's status line and by what SessionStore holds afterwards. Every test
 * launches its own activity through Harness. Harness.phone hands out a new number on each call, so
 * tests never share an account.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.ixralio.stub.TestRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the account jobs rest on: the login form's checks, an expired session, the session cookie. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * The form reports only the first rule that fails, in this order: consent, phone format, a
     * code requested for this exact number, code length, code expiry.
     */
    @Test public void smsLoginChecksInOrder() throws Exception {
        MainActivity activity = Harness.loginScreen();
        Harness.click(activity, "手机验证码");
        Harness.click(activity, "验证并登录");
        assertEquals("请先阅读并确认隐私政策", activity.status.getText().toString());
        Harness.click(activity, "我已阅读隐私政策及账号说明");
        // An 11-digit number the app still refuses; the "139…" numbers from Harness.phone pass
        // this check.
        Harness.type(activity, "手机号", "12012345678");
        Harness.click(activity, "验证并登录");
        assertEquals("请输入正确的11位手机号", activity.status.getText().toString());
        String phone = Harness.phone();
        Harness.type(activity, "手机号", phone);
        Harness.click(activity, "验证并登录");
        assertEquals("请先获取此手机号的验证码", activity.status.getText().toString());
        Harness.click(activity, "获取验证码");
        // The code was requested for the first number, so switching to a new number brings back
        // the same demand; the check is tied to the number, not to having asked once.
        Harness.type(activity, "手机号", Harness.phone());
        Harness.click(activity, "验证并登录");
        assertEquals("请先获取此手机号的验证码", activity.status.getText().toString());
        Harness.type(activity, "手机号", phone);
        Harness.type(activity, "短信验证码", "12345");
        Harness.click(activity, "验证并登录");
        assertEquals("请输入6位短信验证码", activity.status.getText().toString());
        Harness.type(activity, "短信验证码", Harness.code(phone, "login"));
        // Moving the expiry one millisecond into the past makes an otherwise correct code stale
        // without waiting.
        activity.account.challengeExpiresAt = System.currentTimeMillis() - 1;
        Harness.click(activity, "验证并登录");
        assertEquals("验证码已过期，请重新获取", activity.status.getText().toString());
        assertEquals("login", activity.page);
    }

    /**
     * A planted cookie the stub does not accept: launching must end on the login page, report the
     * expiry and empty the store, where "" means nothing stored.
     */
    @Test public void rejectedSessionSignsOut() throws Exception {
        new SessionStore(RuntimeEnvironment.getApplication()).save("__Host-ixralio=ended");
        MainActivity activity = Harness.loginScreen();
        assertEquals("login", activity.page);
        assertEquals("登录已过期，请重新登录", activity.status.getText().toString());
        assertFalse(activity.api.signedIn());
        assertEquals("", new SessionStore(activity).load());
    }

    @Test public void onlyTheSessionCookieIsKept() throws Exception {
        // Both qingji_0123456789ab and __Host-ixralio are accepted as the session cookie; tracker
        // is dropped because only a session cookie is saved.
        TestRoutes.cookies(Harness.stub(), "/test/cookies/renew", "tracker=abc; Path=/", "qingji_0123456789ab=token-2; Path=/");
        TestRoutes.cookies(Harness.stub(), "/test/cookies/end", "tracker=; Path=/", "__Host-ixralio=; Max-Age=0");
        Api api = new Api(new SessionStore(RuntimeEnvironment.getApplication()));
        api.call("/test/cookies/renew", "GET", null);
        assertEquals("qingji_0123456789ab=token-2", api.sessions.load());
        assertTrue(api.signedIn());
        // A session value may end in base64 padding; only an empty value ends the session.
        TestRoutes.cookies(Harness.stub(), "/test/cookies/padded", "__Host-ixralio=dG9rZW4tMw==; Path=/");
        api.call("/test/cookies/padded", "GET", null);
        assertEquals("__Host-ixralio=dG9rZW4tMw==", api.sessions.load());
        // This route sends a blank tracker and an empty __Host-ixralio with Max-Age=0; the empty
        // session value alone signs the client out.
        api.call("/test/cookies/end", "GET", null);
        assertFalse(api.signedIn());
        assertEquals("", api.sessions.load());
    }
}
