package cn.ixralio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app against the in-process stub and does what a user does. */
final class Harness {
    private static StubServer stub;

    /** One stub for the JVM; the app reads its origin once, from ixralio.origin. */
    static synchronized StubServer stub() throws Exception {
        if (stub == null) {
            stub = StubServer.start(0, Files.createTempDirectory("ixralio-stub").toFile());
            System.setProperty("ixralio.origin", stub.origin());
        }
        return stub;
    }

    static MainActivity launch() throws Exception {
        stub();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /** Runs the main looper and waits for the app's background threads until nothing is left. */
    static void settle(MainActivity activity) throws Exception {
        for (int round = 0; round < 200; round++) {
            drain(activity.network, 1);
            drain(activity.images, 2);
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

    static View find(MainActivity activity, String text) {
        for (View root : screens(activity)) {
            List<View> found = new ArrayList<>();
            collect(root, new ArrayList<>(), view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? found.add(view) : false);
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    private static void collect(View view, List<String> out, java.util.function.Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (match != null) match.test(view);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, match);
    }
}
