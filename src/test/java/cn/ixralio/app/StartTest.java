/*
 * Checks the first-start privacy consent dialog. Accepting stores the privacy-v1 preference and
 * leads to a login page, whose options come from the stub's auth config. The neutral button opens
 * the policy, and closing it brings the consent back. Declining there finishes the activity and
 * leaves the preference unset.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first start asks for consent, then shows the login form from the stub's auth config. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void consentLeadsToLogin() throws Exception {
        MainActivity activity = Harness.launch();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle(activity);
        // Accepting stores privacy-v1 in the activity's private preferences, so the dialog is not
        // shown again.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("privacy-v1", false));
        assertEquals("login", activity.page);
        assertTrue(Harness.texts(activity).containsAll(java.util.List.of("手机号密码", "手机验证码", "手机号密码登录")));
    }

    @Test public void declineFinishesAndPolicyShows() throws Exception {
        MainActivity activity = Harness.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Harness.settle(activity);
        assertTrue(Harness.texts(activity).contains("隐私政策"));
        // Closing the policy brings back the consent dialog, since nothing has been accepted yet.
        Harness.click(activity, "×");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Harness.settle(activity);
        // Declining finishes the activity and stores nothing.
        assertTrue(activity.isFinishing());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("privacy-v1", false));
    }
}
