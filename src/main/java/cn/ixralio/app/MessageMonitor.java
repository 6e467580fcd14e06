/*
 * Runs one message poll at a time on a single-thread executor while the activity is resumed, and
 * tells MessageNotifications which user and page are on screen. Each refresh tags its poll with a
 * fresh AtomicBoolean that pause and logout set to cancel it. When the poll finishes, its result
 * is applied on the main thread, where it may update the inbox and schedule the next pass,
 * normally 30 seconds later. The activity lifecycle calls resume, pause and destroy; after destroy
 * shuts the worker down, refresh must not reach the executor again.
 */
package cn.ixralio.app;

import android.view.View;
import android.widget.EditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls for new messages while the activity is resumed and refreshes the visible inbox.
 */
final class MessageMonitor {
    private final MainActivity activity;
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    /**
     * A single Runnable instance is used so that removeCallbacks can find and drop the pending
     * scheduled pass.
     */
    private final Runnable next = this::refresh;
    /**
     * Starts out already cancelled, so pause or logout before the first poll has no effect. Each
     * refresh replaces it with that poll's own flag.
     */
    private AtomicBoolean cancellation = new AtomicBoolean(true);
    private boolean resumed;
    private boolean running;

    MessageMonitor(MainActivity activity) {
        this.activity = activity;
    }

    void resume() {
        resumed = true;
        refresh();
    }

    void pause() {
        resumed = false;
        cancellation.set(true);
        // An empty user and page tell MessageNotifications that nothing is on screen.
        MessageNotifications.visible("", "");
        activity.handler.removeCallbacks(next);
    }

    void visibility() {
        MessageNotifications.visible(
                resumed && activity.user != null
                        ? activity.user.optString("id")
                        : "",
                resumed ? activity.page : ""
        );
    }

    void refresh() {
        // Dropping any pending pass first means an explicit refresh replaces the scheduled one
        // instead of starting a second loop.
        activity.handler.removeCallbacks(next);
        visibility();
        // While a poll is running, this call returns without scheduling anything. The running poll
        // reschedules itself when it finishes.
        if (!resumed || running || activity.user == null
                || activity.fixture() || !activity.api.signedIn()
                || activity.isDestroyed()) {
            return;
        }
        // The user and session are captured now so the result can be checked against them once the
        // poll returns.
        String user = activity.user.optString("id");
        String session = activity.api.sessions.load();
        MessageNotifications.bindUser(activity, user);
        visibility();
        AtomicBoolean pass = new AtomicBoolean();
        cancellation = pass;
        running = true;
        worker.execute(() -> {
            JSONObject polled = null;
            Exception failure = null;
            try {
                polled = MessageNotifications.poll(
                        activity,
                        session,
                        pass::get
                );
            } catch (Exception error) {
                failure = error;
            }
            Exception result = failure;
            JSONObject refreshed = polled;
            activity.handler.post(() -> {
                running = false;
                if (activity.isDestroyed()) {
                    return;
                }
                // Only apply results that still belong to the same user and session.
                boolean current = !pass.get()
                        && activity.user != null
                        && user.equals(activity.user.optString("id"))
                        && session.equals(activity.api.sessions.load());
                // A 401 for the current user and session is passed to activity.error and ends the
                // loop, since the return skips rescheduling.
                if (current && result instanceof Api.Failure
                        && ((Api.Failure) result).status == 401) {
                    activity.error(result);
                    return;
                }
                // Snapshots are not applied while the inbox is loading or reading admin or
                // platform content.
                if (current && refreshed != null
                        && !activity.inbox.loading
                        && !activity.inbox.readingAdmin
                        && !activity.inbox.readingPlatform) {
                    try {
                        if (activity.inbox.acceptLiveSnapshot(refreshed)) {
                            // Restore focus and cursor of the chat input after re-rendering.
                            View focus = activity.getCurrentFocus();
                            boolean editing = focus instanceof EditText
                                    && "chat-input".equals(focus.getTag());
                            // The cursor is saved before re-rendering replaces the views. The new
                            // field is then found by its tag, and the cursor is clamped: for
                            // example, cursor 12 with a new field length of 5 gives 5.
                            int cursor = editing
                                    ? ((EditText) focus).getSelectionStart()
                                    : 0;
                            if (activity.inbox.visible()
                                    || activity.page.equals("home")) {
                                activity.renderKeepingScroll();
                            }
                            if (editing) {
                                EditText field =
                                        activity.host.findViewWithTag(
                                                "chat-input"
                                        );
                                if (field != null) {
                                    field.requestFocus();
                                    field.setSelection(Math.max(
                                            0,
                                            Math.min(cursor, field.length())
                                    ));
                                }
                            }
                            activity.inbox.markVisibleRead();
                        }
                    } catch (JSONException ignored) {
                    }
                }
                // A cancelled pass reschedules immediately and a normal pass waits 30 seconds, but
                // only while resumed. pause clears resumed, so nothing is queued. logout keeps
                // resumed, so the immediate pass runs and returns early if the user or session is
                // gone.
                if (resumed) {
                    activity.handler.postDelayed(
                            next,
                            pass.get() ? 0L : 30_000L
                    );
                }
            });
        });
    }

    /**
     * Cancels the running poll and any scheduled pass, then clears notification state through
     * MessageNotifications.logout.
     */
    void logout() {
        cancellation.set(true);
        activity.handler.removeCallbacks(next);
        MessageNotifications.logout(activity);
    }

    void destroy() {
        pause();
        worker.shutdownNow();
    }
}
