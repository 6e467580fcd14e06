/*
 * Builds the dialogs for adding, editing and deleting a journal record, for listing one day's meal
 * or exercise entries, and for adding a partner by code. Each dialog is laid out with the shared
 * NativeUi helper and sends its request through the activity's api. Record changes go to
 * /api/records with the activity data's revision and a request id, and successful responses are
 * passed back to activity.accept. Each dialog sets its error TextView as activity.status, so the
 * dialog opened most recently owns that slot. Tapping an entry row in the day listing reopens the
 * record dialog in edit mode.
 */
package cn.ixralio.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OtherScreens {

    final MainActivity activity;
    final NativeUi nativeUi;

    /**
     * nativeUi is copied from activity.ui here, so activity.ui must already be set when this
     * object is built.
     */
    OtherScreens(MainActivity activity) { this.activity = activity; this.nativeUi = activity.ui; }

    /**
     * A null existing opens a new record; otherwise the dialog edits that record. slot is sent
     * only when editing, and for weight deletions it replaces kind. Nothing is shown unless
     * activity.mine() is true.
     */
    void record(String kind, String date, JSONObject existing, String slot) {
        if (!activity.mine()) return;
        boolean weight = kind.equals("weight");
        LinearLayout layout = nativeUi.col();
        EditText day = nativeUi.input(layout, "日期", "yyyy-MM-dd");
        EditText hm = nativeUi.input(layout, "时间", "HH:mm");
        day.setText(date == null ? JournalData.today() : date);
        hm.setText(existing == null ? JournalData.time() : existing.optString("time"));
        // While editing, the date field is locked, so an edited record keeps its original date.
        if (existing != null) day.setEnabled(false);
        // Both fields are unfocusable, so they change only through the pickers opened by their
        // click listeners.
        day.setFocusable(false);
        hm.setFocusable(false);
        day.setOnClickListener(v -> {
            // The field must hold ISO yyyy-MM-dd text. Picker months are zero-based, so picking
            // March passes month 2, which is written as "03".
            LocalDate selected = LocalDate.parse(day.getText().toString());
            new DatePickerDialog(activity, (picker, year, month, dayOfMonth) -> day.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, dayOfMonth)), selected.getYear(), selected.getMonthValue() - 1, selected.getDayOfMonth()).show();
        });
        hm.setOnClickListener(v -> {
            LocalTime selected = LocalTime.parse(hm.getText().toString());
            // The final true selects 24-hour mode, matching the HH:mm text.
            new TimePickerDialog(activity, (picker, hour, minute) -> hm.setText(String.format(Locale.ROOT, "%02d:%02d", hour, minute)), selected.getHour(), selected.getMinute(), true).show();
        });
        EditText value = nativeUi.input(layout, weight ? "体重 kg" : "内容", weight ? "最多两位小数" : "最多500字", weight ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        value.setTag("record-value");
        if (!weight) {
            value.setSingleLine(false);
            value.setMinLines(3);
            value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        }
        if (existing != null) value.setText(weight ? JournalData.weight(existing) : existing.optString("text"));
        if (weight) nativeUi.note(layout, "当天首次新增为晨重；第二次及以后新增更新睡前体重。统计只使用晨重。");
        TextView error = nativeUi.text("", 14, 0xffa85843);
        error.setTag("record-error");
        nativeUi.add(layout, error);
        activity.status = error;
        Dialog dialog = nativeUi.dialog(existing == null ? (weight ? "记录体重" : kind.equals("meals") ? "记录饮食" : "记录运动") : "修改记录", layout);
        // The revision is captured once when the dialog opens, and both save and delete send this
        // same baseline.
        int baseline = activity.data.optInt("revision");
        // Single-element arrays let the click lambdas update these values across repeated
        // submissions.
        String[] sent = {""};
        String[] requestId = {MainActivity.requestId()};
        Button save = nativeUi.button("保存到云端", true, () -> {});
        save.setTag("record-submit");
        View.OnClickListener submit = view -> {
            String text = value.getText().toString().trim();
            // trim() removes only characters up to U+0020, so text made only of other space
            // characters, such as U+3000, is also rejected here.
            if (text.isEmpty() || text.codePoints().allMatch(codePoint -> Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint))) { error.setText(weight ? "请先填写体重" : "请先填写记录内容"); value.requestFocus(); return; }
            // Accepts one to three integer digits with up to two decimals, and at least 1. For
            // example, "999.99" passes, while "0.5" and "1000" fail.
            if (weight && (!text.matches("[0-9]{1,3}(\\.[0-9]{1,2})?") || Double.parseDouble(text) < 1)) { error.setText("体重需在1–999.99 kg之间，最多两位小数"); value.requestFocus(); return; }
            JSONObject body = MainActivity.obj("kind", kind, "date", day.getText().toString(), "time", hm.getText().toString(), "value", text, "revision", baseline, "requestId", requestId[0]);
            if (existing != null) try { body.put("editing", MainActivity.obj("id", existing.optString("id"), "slot", slot)); } catch (JSONException ignored) {}
            // An unconfirmed request may only be retried with identical content (same request id)
            String fingerprint = body.toString();
            // Once a body has been sent, any different body is refused until the fingerprint is
            // cleared. The fingerprint includes requestId.
            if (!sent[0].isEmpty() && !sent[0].equals(fingerprint)) {
                error.setText("上一笔尚未确认，请恢复原内容重试，或关闭后刷新记录确认是否保存。");
                return;
            }
            sent[0] = fingerprint;
            error.setText("");
            activity.runDetailed(save, () -> activity.api.call("/api/records", "POST", body), response -> {
                dialog.dismiss();
                activity.accept(response);
            }, e -> {
                // Only a 400 response clears the fingerprint and issues a new request id, so a
                // corrected body can be sent. After any other failure, only the identical body can
                // be resent.
                if (e instanceof Api.Failure && ((Api.Failure) e).status == 400) {
                    sent[0] = "";
                    requestId[0] = MainActivity.requestId();
                }
            });
        };
        save.setOnClickListener(submit);
        nativeUi.add(layout, save);
        if (existing != null) nativeUi.add(layout, nativeUi.button("删除这条记录", false, () -> nativeUi.confirm("删除记录", "删除后无法恢复，确认继续？", () -> {
            // Each delete gets a fresh request id and uses the date argument, not the field. For
            // weight records, slot is sent as kind.
            JSONObject body = MainActivity.obj("date", date, "kind", weight ? slot : kind, "id", existing.optString("id"), "revision", baseline, "requestId", MainActivity.requestId());
            activity.run(null, () -> activity.api.call("/api/records", "DELETE", body), response -> { dialog.dismiss(); activity.accept(response); });
        })));
        nativeUi.fitDialog(dialog);
    }

    /**
     * photos is read without a null check, while entries may be null or empty.
     */
    void entries(String kind, String date, JSONArray entries, JSONArray photos) {
        LinearLayout layout = nativeUi.col();
        if (photos.length() > 0) nativeUi.add(layout, nativeUi.button("查看当天全部饮食照片", false, () -> activity.photo.gallery(photos, 0)));
        if (entries == null || entries.length() == 0) nativeUi.note(layout, "当天没有文字记录。");
        else for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i);
            TextView row = nativeUi.text(item.optString("time") + "\n" + item.optString("text"), 16, NativeUi.INK);
            row.setPadding(0, nativeUi.dp(12), 0, nativeUi.dp(12));
            nativeUi.add(layout, row);
            // Rows open the edit dialog only for the user's own journal, and they pass a null
            // slot.
            if (activity.mine()) row.setOnClickListener(v -> record(kind, date, item, null));
        }
        nativeUi.dialog(date + (kind.equals("meals") ? " 饮食" : " 运动"), layout);
    }

    void addPartner() {
        LinearLayout layout = nativeUi.col();
        nativeUi.note(layout, activity.account.identityText() + "\n添加一次即可成为双向好友。新好友默认可看体重、饮食和运动，减肥照不公开。");
        nativeUi.add(layout, nativeUi.button("复制我的身份码", false, activity.account::copyIdentityCode));
        EditText code = nativeUi.input(layout, "伙伴身份码", "QJ-ABCDE-FGHJK");
        TextView error = nativeUi.text("", 14, 0xffa85843);
        nativeUi.add(layout, error);
        activity.status = error;
        Dialog dialog = nativeUi.dialog("添加伙伴", layout);
        Button add = nativeUi.button("查找并添加", true, () -> {});
        // On success, activity.members is replaced with the returned list and the partner view is
        // invalidated before the new member is selected by id.
        add.setOnClickListener(view -> activity.run(add, () -> activity.api.call("/api/members/add", "POST", MainActivity.obj("code", code.getText().toString())), response -> {
            activity.members = response.getJSONArray("members");
            activity.partners.invalidate();
            dialog.dismiss();
            activity.selectMember(response.getJSONObject("member").getString("id"));
        }));
        nativeUi.add(layout, add);
        nativeUi.fitDialog(dialog);
    }

}
