/*
 * Walks each account flow the way a user does: password and SMS sign-in, registration, password
 * reset, an appeal and the settings screen. Harness.code reads the stub's log for the last code
 * sent to a phone for one purpose ("login", "register", "reset", "appeal", "bind", "password"). A
 * code is therefore found only after the flow that sends it has run. Results are checked in the
 * UI, in the stub's stored accounts and, where a password changes, through a direct /api/login
 * call.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Signing in, registering, recovering and the account settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The user object from account creation is read back from the stub by its code, because the
     * test needs the phone number the stub assigned.
     */
    static String phoneOf(JSONObject user) throws Exception { return Harness.stub().account(user.getString("code")).getString("phone"); }

    /**
     * After a wrong password the phone and consent stay filled, so retyping only the password is
     * enough to reach home.
     */
    @Test public void passwordLogin() throws Exception {
        JSONObject user = Harness.account("小林", "secret-1");
        MainActivity activity = Harness.loginScreen();
        Harness.signIn(activity, phoneOf(user), "wrong-pass");
        assertEquals("login", activity.page);
        assertEquals("手机号或密码错误", activity.status.getText().toString());
        Harness.type(activity, "密码", "secret-1");
        Harness.click(activity, "登录");
        assertEquals("home", activity.page);
        // The home header marks the signed-in user's own journal by adding "· 我" after the name.
        assertTrue(Harness.texts(activity).contains("小林 · 我"));
    }

    /**
     * SMS sign-in on an unknown number creates the account instead of failing. Its default name is
     * the number from index 5 on: "13900000001" gives "000001".
     */
    @Test public void smsLoginRegistersNewPhone() throws Exception {
        MainActivity activity = Harness.loginScreen();
        String phone = Harness.phone();
        Harness.click(activity, "手机验证码");
        Harness.type(activity, "手机号", phone);
        Harness.click(activity, "我已阅读隐私政策及账号说明");
        Harness.click(activity, "获取验证码");
        Harness.type(activity, "短信验证码", Harness.code(phone, "login"));
        Harness.click(activity, "验证并登录");
        assertEquals("home", activity.page);
        assertEquals(phone.substring(5), activity.user.getString("name"));
        assertEquals(phone.substring(5), Harness.stub().account(phone).getString("name"));
    }

    @Test public void register() throws Exception {
        MainActivity activity = Harness.loginScreen();
        String phone = Harness.phone();
        Harness.click(activity, "注册账号");
        Harness.type(activity, "昵称", "阿青");
        Harness.type(activity, "密码", "green-tea");
        Harness.type(activity, "手机号", phone);
        Harness.click(activity, "我已阅读隐私政策及账号说明");
        Harness.click(activity, "获取验证码");
        Harness.type(activity, "短信验证码", Harness.code(phone, "register"));
        Harness.click(activity, "验证手机并注册");
        assertEquals("home", activity.page);
        assertEquals("阿青", Harness.stub().account(phone).getString("name"));
    }

    /**
     * The reset signs the user in to the same account id. The login call afterwards proves the new
     * password is stored on the server.
     */
    @Test public void resetPasswordBySms() throws Exception {
        JSONObject user = Harness.account("老周", "old-pass");
        String phone = phoneOf(user);
        MainActivity activity = Harness.loginScreen();
        Harness.click(activity, "忘记密码？");
        Harness.click(activity, "绑定手机验证并重置密码");
        Harness.type(activity, "原账号绑定手机号", phone);
        Harness.click(activity, "获取验证码");
        Harness.type(activity, "短信验证码", Harness.code(phone, "reset"));
        Harness.type(activity, "新密码", "new-pass");
        Harness.type(activity, "确认新密码", "new-pass");
        Harness.click(activity, "验证并设置新密码");
        assertEquals("home", activity.page);
        assertEquals(user.getString("id"), activity.user.getString("id"));
        assertEquals("老周", activity.api.call("/api/login", "POST", MainActivity.obj("phone", phone, "password", "new-pass")).getJSONObject("user").getString("name"));
    }

    /**
     * The form first checks that an account exists. A number that was never registered is refused,
     * and the original number is accepted.
     */
    @Test public void appealToAdmin() throws Exception {
        String old = phoneOf(Harness.account("阿梅", "plum-123")), next = Harness.phone();
        MainActivity activity = Harness.loginScreen();
        Harness.click(activity, "忘记密码？");
        Harness.click(activity, "向管理员申诉");
        Harness.type(activity, "原注册手机号", Harness.phone());
        Harness.click(activity, "验证账号是否存在");
        assertTrue(Harness.texts(activity).contains("该账号不存在"));
        Harness.type(activity, "原注册手机号", old);
        Harness.click(activity, "验证账号是否存在");
        assertTrue(Harness.texts(activity).contains("该账号存在，请继续填写申诉资料"));
        Harness.type(activity, "注册时间", "2025年春");
        Harness.type(activity, "需新绑定的手机号", next);
        Harness.click(activity, "获取验证码");
        Harness.type(activity, "新手机号短信验证码", Harness.code(next, "appeal"));
        Harness.click(activity, "提交申诉");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("申诉已提交"));
        JSONObject appeals = Harness.stub().snapshot().getJSONObject("appeals");
        // The stub holds exactly one appeal here, so its first key is the request id the app sent.
        String requestId = appeals.keys().next();
        assertEquals(old, appeals.getJSONObject(requestId).getString("phone"));
        // A repeat of the same request is answered without a second appeal or a second code.
        activity.api.call("/api/password-appeal", "POST", MainActivity.obj("phone", old, "newPhone", next, "requestId", requestId));
        assertEquals(1, Harness.stub().snapshot().getJSONObject("appeals").length());
    }

    /**
     * The account starts with no phone. A session planted in SessionStore before launch means the
     * app opens signed in, after consent, without using the form.
     */
    @Test public void settings() throws Exception {
        JSONObject user = Harness.stub().createAccount("旧号", "", "first-pass");
        new SessionStore(RuntimeEnvironment.getApplication()).save(Harness.stub().signIn(user.getString("id")));
        MainActivity activity = Harness.loginScreen();
        Harness.click(activity, "账号与设置");
        Harness.click(activity, "复制身份码");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("我的轻身笺身份码：" + user.getString("code"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Harness.click(activity, "修改昵称");
        Harness.type(activity, "我的昵称", "新名字");
        Harness.click(activity, "保存昵称");
        assertEquals("新名字", Harness.stub().account(user.getString("code")).getString("name"));

        // Binding sends a code with purpose "bind". Once bound, the number is shown masked and the
        // bind entry disappears.
        String phone = Harness.phone();
        Harness.click(activity, "绑定手机号");
        Harness.type(activity, "手机号", phone);
        Harness.click(activity, "获取验证码");
        Harness.type(activity, "短信验证码", Harness.code(phone, "bind"));
        Harness.click(activity, "验证并绑定");
        // Keeps the first three and last four digits: "13900000007" shows as "139****0007".
        String masked = "登录手机号：" + phone.substring(0, 3) + "****" + phone.substring(7);
        assertTrue(Harness.texts(activity).stream().anyMatch(text -> text.endsWith(masked)));
        assertFalse(Harness.texts(activity).contains("绑定手机号"));

        Harness.click(activity, "修改密码");
        Harness.type(activity, "原密码", "first-pass");
        Harness.type(activity, "新密码", "second-pass");
        Harness.type(activity, "确认新密码", "second-pass");
        Harness.click(activity, "保存新密码");
        assertEquals("密码已修改，其他设备登录已退出", ShadowToast.getTextOfLatestToast());
        activity.account.resendAt = 0; // a minute later, past the shared resend wait
        Harness.click(activity, "修改密码");
        // The second change goes through an SMS code to the phone bound above rather than the old
        // password, with purpose "password".
        Harness.click(activity, "使用已绑定手机的验证码验证");
        Harness.click(activity, "获取验证码");
        Harness.type(activity, "验证码", Harness.code(phone, "password"));
        Harness.type(activity, "新密码", "third-pass");
        Harness.type(activity, "确认新密码", "third-pass");
        Harness.click(activity, "保存新密码");
        assertEquals(user.getString("id"), activity.api.call("/api/login", "POST", MainActivity.obj("phone", phone, "password", "third-pass")).getJSONObject("user").getString("id"));

        // Each legal page is opened by its title, checked for one line of its text, then closed
        // with × so the next title can be found.
        for (String[] legal : new String[][]{{"隐私政策", "一、账号与数据"}, {"会员服务协议", "提供方：示例软件工作室"}, {"使用说明", "每天第一次新增体重记为晨重"}}) {
            Harness.click(activity, legal[0]);
            assertTrue(Harness.texts(activity).stream().anyMatch(text -> text.contains(legal[1])));
            Harness.click(activity, "×");
        }
        // Signing out needs the confirm dialog. Afterwards the stored cookie is empty, so a fresh
        // launch also lands on the login page.
        Harness.click(activity, "退出登录");
        Harness.click(activity, "确定");
        assertEquals("login", activity.page);
        assertEquals("", new SessionStore(activity).load());
        MainActivity again = Harness.launch();
        assertEquals("login", again.page);
    }
}
