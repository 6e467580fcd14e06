/*
 * Holds the state of the message center and builds its three pages: a hub, read-only platform
 * notices and a chat with the administrator. refresh fetches either a full snapshot or an older
 * page of admin messages. When it succeeds it redraws any visible message page and calls
 * markVisibleRead. markVisibleRead posts read receipts, and its success path runs readFinished,
 * which updates the activity's unread total and checks the visible page again. The loading and
 * reading flags allow only one request of each kind at a time, and save/restore carry the unsent
 * draft and any unconfirmed send across instance state.
 */
package cn.ixralio.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessageScreens {
    final MainActivity activity;
    final NativeUi nativeUi;
    /**
     * Admin messages in ascending id order: the last element is treated as the latest, and older
     * pages are put in front.
     */
    JSONArray messages = new JSONArray();
    JSONArray platform = new JSONArray();
    /**
     * Unread admin messages only, derived by subtracting platform unread from the server's
     * combined count.
     */
    int adminUnread;
    String draft = "";
    /**
     * A non-empty request means a send whose result has not been confirmed; payload is the exact
     * text bound to that requestId.
     */
    String request = "";
    String payload = "";
    boolean loaded;
    boolean loading;
    boolean more;
    boolean readingAdmin;
    boolean readingPlatform;

    MessageScreens(MainActivity owner) {
        activity = owner;
        nativeUi = owner.ui;
    }

    /**
     * Refreshes only when data already exists; before the first load, the page builders start
     * loading themselves.
     */
    void open() {
        activity.go("feedback");
        if (loaded) refresh(false);
    }

    /**
     * A notice without a read field counts as unread.
     */
    int platformUnread() {
        int total = 0;
        for (int index = 0; index < platform.length(); index += 1) {
            if (!platform.optJSONObject(index).optBoolean("read")) total += 1;
        }
        return total;
    }

    void updateCount() {
        activity.messageUnread = adminUnread + platformUnread();
    }

    void cancelPending() {
        loading = false;
        readingAdmin = false;
        readingPlatform = false;
    }

    /**
     * Returns null before the first load. Otherwise returns the same shape acceptSnapshot reads,
     * with unread as the combined total, so a round trip recovers adminUnread: a total of 5 with 2
     * unread notices gives back 3.
     */
    JSONObject snapshot() {
        if (!loaded) return null;
        return MainActivity.obj(
                "platform", platform,
                "feedback", MainActivity.obj("messages", messages, "hasMore", more),
                "unread", adminUnread + platformUnread());
    }

    void acceptSnapshot(JSONObject result) {
        if (result == null) return;
        platform = result.optJSONArray("platform") == null ? new JSONArray() : result.optJSONArray("platform");
        JSONObject feedback = result.optJSONObject("feedback");
        messages = feedback == null || feedback.optJSONArray("messages") == null
                ? new JSONArray() : feedback.optJSONArray("messages");
        more = feedback != null && feedback.optBoolean("hasMore");
        // The server reports one combined count, so the platform share is removed and the result
        // is clamped at zero; unread 1 with 3 unread notices gives 0 rather than -2.
        adminUnread = Math.max(0, result.optInt("unread") - platformUnread());
        loaded = true;
        updateCount();
    }

    /**
     * Merges a live snapshot while keeping older pages already loaded. If the incoming page's
     * first id exists locally, local messages below that id are kept and the incoming ones follow;
     * for example local ids 1–10 and incoming 6–12 become 1–5 then 6–12. hasMore keeps the local
     * value. This rewrites the feedback object inside result. Returns true when the stored
     * snapshot's JSON text changed, which is always the case on the first load.
     */
    boolean acceptLiveSnapshot(JSONObject result) throws JSONException {
        JSONObject feedback = result.optJSONObject("feedback");
        JSONArray incoming = feedback == null ? null : feedback.optJSONArray("messages");
        if (loaded && incoming != null && incoming.length() > 0 && messages.length() > 0) {
            long oldest = incoming.getJSONObject(0).optLong("id");
            boolean connected = false;
            for (int index = 0; index < messages.length(); index += 1) {
                if (messages.getJSONObject(index).optLong("id") == oldest) connected = true;
            }
            if (connected) {
                JSONArray merged = new JSONArray();
                for (int index = 0; index < messages.length(); index += 1) {
                    if (messages.getJSONObject(index).optLong("id") < oldest) merged.put(messages.getJSONObject(index));
                }
                for (int index = 0; index < incoming.length(); index += 1) merged.put(incoming.getJSONObject(index));
                feedback.put("messages", merged).put("hasMore", more);
            }
        }
        JSONObject previous = snapshot();
        String before = previous == null ? "" : previous.toString();
        acceptSnapshot(result);
        return !before.equals(snapshot().toString());
    }

    /**
     * Returns 0 for an empty list; markVisibleRead treats 0 as nothing to acknowledge.
     */
    long lastMessage() {
        return messages.length() == 0 ? 0 : messages.optJSONObject(messages.length() - 1).optLong("id");
    }

    /**
     * Uses the last element as the newest and prefixes the user's own messages with "我：".
     */
    String preview(JSONArray source, String fallback) {
        if (source.length() == 0) return fallback;
        JSONObject latest = source.optJSONObject(source.length() - 1);
        return latest.optString("sender").equals("user") ? "我：" + latest.optString("text")
                : latest.optString("text");
    }

    void show() {
        LinearLayout page = activity.page("消息中心", "平台通知只读；需要咨询时可与管理员对话。未读消息以红点标识。");
        // The hub previews platform element 0 but the last admin message, so the two lists are
        // read from opposite ends.
        JSONObject notice = platform.length() == 0 ? null : platform.optJSONObject(0);
        String platformPreview = notice == null ? "暂无平台通知"
                : notice.optString("title") + "：" + notice.optString("text");
        conversation(page, "平台通知", platformPreview,
                notice == null ? 0 : notice.optLong("at"), platformUnread(), () -> openDetail("messages-platform"));
        nativeUi.space(page, 12);
        conversation(page, "管理员", preview(messages, "有问题可以在这里给管理员留言"),
                messages.length() == 0 ? 0 : messages.optJSONObject(messages.length() - 1).optLong("at"),
                adminUnread, () -> openDetail("messages-admin"));
        nativeUi.space(page, 18);
        // Disabled while a load runs, since refresh ignores calls made during loading anyway.
        Button refresh = nativeUi.button(loading ? "正在刷新…" : "刷新消息", false, () -> refresh(false));
        refresh.setEnabled(!loading);
        nativeUi.add(page, refresh);
        // Starts the first load only when nothing is loaded and no load is running; the same check
        // guards the other two pages.
        if (!loaded && !loading) refresh(false);
    }

    /**
     * Builds one tappable card; the whole card is the click target and its content description
     * says whether unread messages exist. A time of 0 leaves the timestamp blank.
     */
    void conversation(LinearLayout page, String title, String preview, long time, int unread, Runnable open) {
        LinearLayout card = nativeUi.card();
        LinearLayout row = nativeUi.row();
        TextView name = nativeUi.title(title, 21);
        name.setPadding(0, nativeUi.dp(6), nativeUi.dp(20), nativeUi.dp(6));
        BadgeAnchor badge = new BadgeAnchor(activity, name, unread > 0 ? -1 : 0, false);
        badge.setTag("conversation-" + title);
        row.addView(badge, new LinearLayout.LayoutParams(0, nativeUi.dp(40), 1));
        row.addView(nativeUi.text(time == 0 ? "" : JournalData.dateTime(time), 11, NativeUi.MUTED));
        nativeUi.add(card, row);
        TextView body = nativeUi.text(preview, 14, NativeUi.MUTED);
        body.setSingleLine(true);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setPadding(0, nativeUi.dp(8), 0, 0);
        nativeUi.add(card, body);
        card.setFocusable(true);
        card.setContentDescription(title + (unread > 0 ? "，有未读消息" : "") + "，点击进入对话");
        card.setOnClickListener(view -> open.run());
        nativeUi.add(page, card);
    }

    /**
     * Read receipts need loaded data, but refresh always runs; it does nothing if a load is
     * already in flight.
     */
    void openDetail(String target) {
        activity.go(target);
        if (loaded) markVisibleRead();
        refresh(false);
    }

    void showPlatform() {
        LinearLayout page = activity.page("平台通知", "系统消息和会员通知在这里查看。需要咨询时，点击通知下方的“联系管理员”。");
        if (platform.length() == 0) nativeUi.note(page, "暂无平台通知。");
        for (int index = 0; index < platform.length(); index += 1) {
            JSONObject item = platform.optJSONObject(index);
            LinearLayout card = nativeUi.card();
            nativeUi.add(card, nativeUi.title(item.optString("title"), 21));
            nativeUi.space(card, 8);
            nativeUi.add(card, nativeUi.text(item.optString("text"), 16, NativeUi.INK));
            nativeUi.space(card, 8);
            // Only the "membership" category is labelled 平台通知; every other category shows as 系统消息.
            nativeUi.note(card, ("membership".equals(item.optString("category")) ? "平台通知" : "系统消息")
                    + " · " + JournalData.dateTime(item.optLong("at")));
            nativeUi.add(card, nativeUi.button("联系管理员", false, () -> openDetail("messages-admin")));
            nativeUi.add(page, card);
            nativeUi.space(page, 12);
        }
        nativeUi.add(page, nativeUi.button("刷新通知", false, () -> refresh(false)));
        if (!loaded && !loading) refresh(false);
    }

    void showAdmin() {
        LinearLayout page = activity.page("与管理员对话", "可在此回复管理员，或留下需要协助的问题。");
        LinearLayout box = nativeUi.card();
        if (more) nativeUi.add(box, nativeUi.button("加载更早消息", false, () -> refresh(true)));
        for (int index = 0; index < messages.length(); index += 1) {
            JSONObject item = messages.optJSONObject(index);
            boolean mine = "user".equals(item.optString("sender"));
            LinearLayout line = nativeUi.row();
            line.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.TOP);
            // Caps each bubble at 82% of the width it is offered, and at least 1 pixel, as an
            // upper bound; an offer of 1000 px allows at most 820 px.
            LinearLayout bubble = new LinearLayout(activity) {
                @Override protected void onMeasure(int widthSpec, int heightSpec) {
                    int width = MeasureSpec.getSize(widthSpec);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(width * .82F)),
                            MeasureSpec.AT_MOST), heightSpec);
                }
            };
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setTag(mine ? "chat-mine" : "chat-other");
            bubble.setPadding(nativeUi.dp(14), nativeUi.dp(12), nativeUi.dp(14), nativeUi.dp(10));
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(mine ? NativeUi.GREEN : Color.WHITE);
            float radius = nativeUi.dp(14);
            float flat = nativeUi.dp(4);
            // Corner pairs run top-left, top-right, bottom-right, bottom-left. The flattened top
            // corner sits on the sender's side: top-right for the user's own bubbles and top-left
            // for admin bubbles.
            shape.setCornerRadii(new float[]{mine ? radius : flat, mine ? radius : flat,
                    mine ? flat : radius, mine ? flat : radius, radius, radius, radius, radius});
            if (!mine) shape.setStroke(nativeUi.dp(1), 0xFFDBE4DF);
            bubble.setBackground(shape);
            TextView content = nativeUi.text(item.optString("text"), 15,
                    mine ? Color.WHITE : NativeUi.INK);
            content.setTag("chat-body");
            content.setTextIsSelectable(true);
            bubble.addView(content, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            nativeUi.space(bubble, 7);
            String name = mine ? activity.user.optString("name", "我") : "管理员";
            TextView meta = nativeUi.text(name + " · " + JournalData.dateTime(item.optLong("at")), 10,
                    mine ? 0xFFD6EDE2 : NativeUi.MUTED);
            meta.setTag("chat-meta");
            bubble.addView(meta, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            line.addView(bubble, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            nativeUi.add(box, line);
            nativeUi.space(box, 14);
        }
        if (messages.length() == 0) nativeUi.note(box, "还没有对话。可以给管理员留言，稍后在这里查看回复。");
        EditText input = nativeUi.input(box, "回复管理员", "最多2000字", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setTag("chat-input");
        input.setSingleLine(false);
        input.setMinLines(3);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        // The watcher below copies every edit into draft, so redraws and save() keep unsent text.
        input.setText(draft);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                draft = value.toString();
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        // The real handler is attached afterwards because it passes send itself to activity.run,
        // and a lambda in send's own initializer cannot refer to send.
        Button send = nativeUi.button("发送留言", true, () -> { });
        send.setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            if (value.isEmpty()) return;
            // The first attempt creates a requestId tied to this text. Until a send succeeds,
            // later attempts reuse that id, so the server can match a retry. Changed text is
            // refused so one id never carries two different messages.
            if (request.isEmpty()) { request = MainActivity.requestId(); payload = value; }
            if (!payload.equals(value)) {
                Toast.makeText(activity, "上一条发送结果未确认，请保持原内容重试或先刷新", Toast.LENGTH_LONG).show();
                return;
            }
            // Only the success callback clears request and payload; after a failure, the same text
            // can be retried under the same id.
            activity.run(send, () -> activity.api.call("/api/feedback?app=ixralio", "POST",
                    MainActivity.obj("text", value, "requestId", request)), result -> {
                draft = "";
                request = "";
                payload = "";
                refresh(false);
            });
        });
        nativeUi.add(box, send);
        nativeUi.space(box, 10);
        nativeUi.add(box, nativeUi.button("刷新对话", false, () -> refresh(false)));
        nativeUi.add(page, box);
        if (!loaded && !loading) refresh(false);
    }

    /**
     * True on the hub and on both detail pages; only these are redrawn after a refresh.
     */
    boolean visible() {
        return activity.page.equals("feedback") || activity.page.equals("messages-admin")
                || activity.page.equals("messages-platform");
    }

    /**
     * Runs one load at a time. An older load asks for messages before the smallest local id, using
     * Long.MAX_VALUE when the list is empty; a normal load fetches the full snapshot.
     */
    void refresh(boolean older) {
        if (loading) return;
        loading = true;
        String path = older ? "/api/feedback?app=ixralio&before="
                + (messages.length() == 0 ? Long.MAX_VALUE : messages.optJSONObject(0).optLong("id"))
                : "/api/messages?app=ixralio";
        activity.run(null, () -> activity.api.call(path, "GET", null), result -> {
            loading = false;
            if (older) {
                JSONArray earlier = result.optJSONArray("messages");
                JSONArray combined = new JSONArray();
                // Fetched messages come first and duplicates are dropped by id, keeping the first
                // copy: fetched 3,4,5 plus local 5,6 gives 3,4,5,6.
                Set<Long> seen = new HashSet<>();
                for (JSONArray source : new JSONArray[]{
                        earlier == null ? new JSONArray() : earlier, messages}) {
                    for (int index = 0; index < source.length(); index += 1) {
                        JSONObject item = source.optJSONObject(index);
                        if (seen.add(item.optLong("id"))) combined.put(item);
                    }
                }
                messages = combined;
                more = result.optBoolean("hasMore");
            } else acceptSnapshot(result);
            if (visible()) activity.renderKeepingScroll();
            // Runs after every successful load, so opening a detail page marks newly arrived
            // content as read.
            markVisibleRead();
        }, () -> loading = false);
    }

    /**
     * Handles at most one branch per call. The admin page acknowledges everything up to the last
     * message id; the platform page sends every unread notice id.
     */
    void markVisibleRead() {
        if (activity.page.equals("messages-admin") && adminUnread > 0 && !readingAdmin) {
            long up = lastMessage();
            if (up == 0) return;
            readingAdmin = true;
            activity.run(null, () -> activity.api.call("/api/messages/read?app=ixralio", "POST",
                    MainActivity.obj("feedbackUpTo", up)), result -> {
                readingAdmin = false;
                // Clears the count only if no newer message arrived while the receipt was pending;
                // otherwise readFinished sends another receipt for the new last id.
                if (lastMessage() <= up) adminUnread = 0;
                MessageNotifications.markRead(activity, activity.user.optString("id"), "admin", up);
                readFinished();
            }, () -> readingAdmin = false);
            return;
        }
        if (!activity.page.equals("messages-platform") || platformUnread() <= 0 || readingPlatform) return;
        // The ids sent are remembered locally, so only those notices are flagged read; notices
        // that arrive meanwhile stay unread.
        JSONArray ids = new JSONArray();
        Set<Long> local = new HashSet<>();
        for (int index = 0; index < platform.length(); index += 1) {
            JSONObject item = platform.optJSONObject(index);
            if (!item.optBoolean("read")) {
                ids.put(item.optLong("id"));
                local.add(item.optLong("id"));
            }
        }
        readingPlatform = true;
        activity.run(null, () -> activity.api.call("/api/messages/read?app=ixralio", "POST",
                MainActivity.obj("platformIds", ids)), result -> {
            readingPlatform = false;
            for (int index = 0; index < platform.length(); index += 1) {
                JSONObject item = platform.optJSONObject(index);
                if (local.contains(item.optLong("id"))) item.put("read", true);
            }
            long up = 0;
            // The notification helper receives the largest acknowledged id; local is never empty
            // here because at least one notice was unread.
            for (long id : local) up = Math.max(up, id);
            MessageNotifications.markRead(activity, activity.user.optString("id"), "platform", up);
            readFinished();
        }, () -> readingPlatform = false);
    }

    /**
     * Recomputes the total and redraws the home and hub pages that show it. It then checks the
     * visible page again; this loop stops once nothing is unread or a receipt is already pending.
     */
    void readFinished() {
        updateCount();
        if (activity.page.equals("home") || activity.page.equals("feedback")) activity.renderKeepingScroll();
        markVisibleRead();
    }

    /**
     * The pending requestId and payload are saved with the draft, so a retry after the activity is
     * recreated still sends the same id.
     */
    void save(Bundle outState) {
        outState.putString("messageDraft", draft);
        outState.putString("messageRequest", request);
        outState.putString("messagePayload", payload);
    }

    /**
     * Missing keys fall back to empty strings, which means no draft and no pending send.
     */
    void restore(Bundle state) {
        draft = state.getString("messageDraft", "");
        request = state.getString("messageRequest", "");
        payload = state.getString("messagePayload", "");
    }
}
