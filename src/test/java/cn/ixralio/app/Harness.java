package cn.ixralio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixralio.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app against the in-process stub and does what a user does. */
final class Harness {
    private static StubServer stub;
    private static File data;
    private static int phones;

    /** One stub for the JVM; the app reads its origin once, from ixralio.origin. */
    static synchronized StubServer stub() throws Exception {
        if (stub == null) {
            data = Files.createTempDirectory("ixralio-stub").toFile();
            stub = StubServer.start(0, data);
            System.setProperty("ixralio.origin", stub.origin());
        }
        return stub;
    }

    /** Stops the stub, as a lost connection does; restart() brings it back with what it held. */
    static synchronized void stopStub() throws Exception { stub().stop(); }

    static synchronized void restartStub() throws Exception {
        stub = StubServer.start(Integer.parseInt(stub.origin().substring(stub.origin().lastIndexOf(':') + 1)), data);
    }

    /** The last launched activity's controller, for recreating it as a rotation does. */
    static ActivityController<MainActivity> controller;

    static MainActivity launch() throws Exception {
        stub();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle(activity);
        return activity;
    }

    /** Another device's request to the stub, signed in with cookie; the answer carries its HTTP status. */
    static JSONObject call(String cookie, String method, String path, JSONObject body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(stub().origin() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Cookie", cookie);
        if (body != null) { connection.setDoOutput(true); connection.getOutputStream().write(body.toString().getBytes("UTF-8")); }
        int status = connection.getResponseCode();
        try (java.io.InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), "UTF-8")).put("status", status);
        }
    }

    /** Launches with consent given, at the login form. */
    static MainActivity loginScreen() throws Exception {
        MainActivity activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        return activity;
    }

    /** A new account on the stub with a fresh phone number; answers its user object. */
    static JSONObject account(String name, String password) throws Exception {
        return stub().createAccount(name, phone(), password);
    }

    static synchronized String phone() { return String.format("139%08d", ++phones); }

    /** The SMS gateway stand-in's last code for a phone and purpose. */
    static String code(String phone, String purpose) throws Exception {
        String code = null;
        for (String line : stub().log()) if (line.startsWith("SMS " + phone + " " + purpose + " ")) code = line.substring(line.lastIndexOf(' ') + 1);
        if (code == null) throw new AssertionError("no SMS to " + phone);
        return code;
    }

    /** Signs in by password from the login form; the app then shows home. */
    static void signIn(MainActivity activity, String phone, String password) throws Exception {
        type(activity, "手机号", phone);
        type(activity, "密码", password);
        click(activity, "我已阅读隐私政策及账号说明");
        click(activity, "登录");
    }

    /** A new account signed in from the login form, at home. */
    static MainActivity home(String name) throws Exception {
        JSONObject user = account(name, "password-1");
        MainActivity activity = loginScreen();
        signIn(activity, stub().account(user.getString("code")).getString("phone"), "password-1");
        return activity;
    }

    /** Answers the app's oldest open permission prompt as the user does in the system's dialog. */
    static void answerPermissions(MainActivity activity, boolean allow) throws Exception {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) continue;
            String[] names = next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) shadowOf(activity).grantPermissions(names);
            shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            settle(activity);
            return;
        }
        throw new AssertionError("no permission prompt is open");
    }

    /** Types into the field under the label text, in the newest screen that has it. */
    static void type(MainActivity activity, String label, String value) throws Exception {
        View view = find(activity, label);
        if (view == null) throw new AssertionError("没有找到「" + label + "」: " + texts(activity));
        ViewGroup parent = (ViewGroup) view.getParent();
        ((EditText) parent.getChildAt(parent.indexOfChild(view) + 1)).setText(value);
        settle(activity);
    }

    /** Runs the main looper and waits for the app's background threads until nothing is left. */
    static void settle(MainActivity activity) throws Exception {
        for (int round = 0; round < 200; round++) {
            drain(activity.network, 1);
            drain(activity.images, 2);
            drain(activity.updater.worker, 1);
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("the app never settled");
    }

    /** Returns once every task queued before the call has finished on each of the threads. */
    private static void drain(ExecutorService executor, int threads) throws Exception {
        CountDownLatch all = new CountDownLatch(threads);
        List<Future<?>> barriers = new ArrayList<>();
        try {
            for (int i = 0; i < threads; i++) barriers.add(executor.submit(() -> { all.countDown(); all.await(); return null; }));
        } catch (RejectedExecutionException shutDown) { return; }
        for (Future<?> barrier : barriers) barrier.get(30, TimeUnit.SECONDS);
    }

    /** The views a user sees now: the open dialogs, newest first, then the activity's window. */
    static List<View> screens(MainActivity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    static List<String> texts(MainActivity activity) {
        List<String> out = new ArrayList<>();
        for (View root : screens(activity)) collect(root, out, null);
        return out;
    }

    /** Clicks the first shown view whose text is exactly text. */
    static void click(MainActivity activity, String text) throws Exception {
        View view = find(activity, text);
        if (view == null) throw new AssertionError("没有找到「" + text + "」: " + texts(activity));
        view.performClick();
        settle(activity);
    }

    /** Clicks the first view under root (a view's tag) whose text is exactly text. */
    static void click(MainActivity activity, String tag, String text) throws Exception {
        View view = find(activity.getWindow().getDecorView().findViewWithTag(tag), text);
        if (view == null) throw new AssertionError("没有找到「" + text + "」");
        view.performClick();
        settle(activity);
    }

    static View find(MainActivity activity, String text) {
        for (View root : screens(activity)) {
            View found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    static View find(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, new ArrayList<>(), view -> view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(view.getContentDescription())) ? found.add(view) : false);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, List<String> out, java.util.function.Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (match != null) match.test(view);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, match);
    }
}
