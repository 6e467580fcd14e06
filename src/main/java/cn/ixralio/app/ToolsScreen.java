/*
 * Builds two tool screens for the main activity: a searchable, sortable, paged food nutrition
 * table, and a dialog that estimates resting energy use. The table data is read once from a
 * bundled JSON asset. The search text, chosen nutrient, sort direction and page live in fields, so
 * they survive re-renders and later visits. foods() builds the controls and wires their listeners,
 * and every change goes through renderFood(), which rebuilds the results area from scratch.
 */
package cn.ixralio.app;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class ToolsScreen {
    final MainActivity activity;
    final NativeUi ui;
    /**
     * Render posted to activity.handler with a delay; it is kept so that a new keystroke or a new
     * visit can cancel it.
     */
    Runnable searchJob;
    String query = "";
    /**
     * Index into each food's "values" array and into the spinner's five labels, in the order
     * energy, carbohydrate, fat, protein, fibre.
     */
    int nutrient = 0;
    int page = 0;
    boolean descending = false;
    android.widget.Spinner foodSort;
    android.widget.Button foodOrder;
    /**
     * Cached after the first successful load; it stays null after a failed load, so the next visit
     * tries again.
     */
    JSONArray foodData;
    ToolsScreen(MainActivity activity) { this.activity = activity; ui = activity.ui; }

    void foods() {
        // Cancels a render still pending from an earlier visit, which would otherwise draw into
        // the old results layout.
        if (searchJob != null) activity.handler.removeCallbacks(searchJob);
        LinearLayout root = activity.page("食物热量表", "每100克可食部 · 热量为 kcal，其余营养值为 g。");
        LinearLayout panel = ui.card();
        // Narrow screens (usable width under 600 dp) get 8 dp side padding instead of 16 dp.
        int pad = ui.dp(activity.usableWidth() < ui.dp(600) ? 8 : 16);
        panel.setPadding(pad, ui.dp(14), pad, ui.dp(14));
        ui.add(panel, ui.text("搜索食物", 13, NativeUi.MUTED)); ui.space(panel, 6);
        EditText search = ui.search(panel, "food-search", "关键词可用空格组合，例如：鸡 胸", query); ui.space(panel, 16);
        LinearLayout controls = ui.row(); foodSort = new android.widget.Spinner(activity);
        foodSort.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"热量", "碳水", "脂肪", "蛋白质", "膳食纤维"}));
        // The order button starts with an empty action; its real listener is set only after the
        // data loads, so after a failed load the button does nothing.
        foodSort.setSelection(nutrient); ui.grow(controls, foodSort, 1); foodOrder = ui.button(descending ? "从高到低 ↓" : "从低到高 ↑", false, () -> {}); controls.addView(foodOrder); ui.add(panel, controls);
        LinearLayout results = ui.col(); ui.add(panel, results); ui.add(root, panel);

        try {
            // Collects every byte before decoding, so a multi-byte UTF-8 character split across
            // two 8192-byte reads still decodes correctly.
            if (foodData == null) try (InputStream input = activity.getAssets().open("food-nutrition.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int size; (size = input.read(buffer)) != -1; ) output.write(buffer, 0, size);
                foodData = new JSONObject(output.toString(StandardCharsets.UTF_8.name())).getJSONArray("foods");
            }
        } catch (Exception error) {
            ui.note(results, "食物数据读取失败，请重新安装或联系维护人员。"); return;
        }
        Runnable render = () -> renderFood(results);
        foodOrder.setOnClickListener(view -> { descending = !descending; page = 0; render.run(); });
        // The spinner also reports its initial selection and the setSelection call in renderFood;
        // the equality check turns those into no-ops, so the page is not reset.
        foodSort.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() { public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { if (nutrient != position) { nutrient = position; page = 0; render.run(); } } public void onNothingSelected(android.widget.AdapterView<?> parent) {} });
        // Debounce typing: re-render 200 ms after the last change.
        search.addTextChangedListener(new android.text.TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) { query = s.toString(); page = 0; if (searchJob != null) activity.handler.removeCallbacks(searchJob); searchJob = render; activity.handler.postDelayed(searchJob, 200); } public void afterTextChanged(android.text.Editable s) {} });
        // Draws the first page immediately, without waiting for a listener to fire.
        render.run();
    }

    /**
     * NFKC folds full-width letters and digits into their plain forms before lowercasing, so "Ａ"
     * and "a" compare equal.
     */
    String normalize(String value) { return java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFKC).toLowerCase(java.util.Locale.CHINA).trim(); }

    void renderFood(LinearLayout results) {
        results.removeAllViews(); java.util.List<JSONObject> filtered = new java.util.ArrayList<>();
        // An empty query splits into one empty term, and every string contains "", so all foods
        // match; trim() prevents a leading empty term.
        String[] terms = normalize(query).split("\\s+");
        // A food matches only when every term appears somewhere in its name or aliases, in any
        // order; for example, "鸡 胸" needs both characters.
        for (int i = 0; i < foodData.length(); i++) { JSONObject food = foodData.optJSONObject(i); String keywords = normalize(food.optString("name") + " " + food.optString("aliases")); boolean matches = true; for (String term : terms) if (!keywords.contains(term)) { matches = false; break; } if (matches) filtered.add(food); }
        // Missing values sort last; ties are ordered by name.
        java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.CHINA); filtered.sort((left, right) -> { JSONArray lv = left.optJSONArray("values"), rv = right.optJSONArray("values"); boolean ln = lv.isNull(nutrient), rn = rv.isNull(nutrient); if (ln != rn) return ln ? 1 : -1; int result = ln ? 0 : Double.compare(lv.optDouble(nutrient), rv.optDouble(nutrient)); if (descending) result = -result; return result != 0 ? result : collator.compare(left.optString("name"), right.optString("name")); });
        // Ceiling division: 81 matches gives (81+39)/40 = 3 pages, and no matches still gives 1
        // page. The page is clamped because a narrower search can leave it past the end.
        final int pageSize = 40; int pages = Math.max(1, (filtered.size() + pageSize - 1) / pageSize); page = Math.max(0, Math.min(page, pages - 1));
        // Brings the controls into line with state that a header tap in the table may have
        // changed.
        foodSort.setSelection(nutrient); foodOrder.setText(descending ? "从高到低 ↓" : "从低到高 ↑");
        ui.note(results, "找到 " + filtered.size() + " 项 · 第 " + (page + 1) + " / " + pages + " 页");
        // Tapping the active column flips the sort direction; tapping another column selects it in
        // ascending order. Either way, the view returns to page one.
        ui.add(results, new FoodTable(activity, filtered.subList(page * pageSize, Math.min(filtered.size(), page * pageSize + pageSize)), nutrient, descending, column -> { if (nutrient == column) descending = !descending; else { nutrient = column; descending = false; } page = 0; renderFood(results); }));
        if (filtered.isEmpty()) ui.note(results, "没有找到匹配食物，请换个关键词。");
        // Next stays enabled while matches remain beyond this page; for example, on the second
        // page of 81 matches, 2×40 = 80 < 81.
        LinearLayout bar = ui.row(); android.widget.Button previous = ui.button("上一页", false, () -> { page--; renderFood(results); }), next = ui.button("下一页", false, () -> { page++; renderFood(results); }); previous.setEnabled(page > 0); next.setEnabled((page + 1) * pageSize < filtered.size()); ui.grow(bar, previous, 1); ui.grow(bar, next, 1); ui.add(results, bar);
        ui.note(results, "点击食物名称查看完整名称与营养。1 kcal = 4.184 kJ。* 表示可利用碳水。缺失、微量或未检出按原资料显示，不作0处理。食物部位及水煮等状态见名称；来源口径与现有轻身笺食物库一致，具体以原始营养资料为准。");
    }

    /**
     * A null value shows the qualifier at the same index, or "—" if there is none. Energy is shown
     * as a whole number and other values to one decimal (12.345 at index 2 gives "12.3").
     * Carbohydrate gets "*" when availableCarbs is true.
     */
    static String foodValue(JSONObject food, int index) {
        JSONArray values = food.optJSONArray("values");
        if (values.isNull(index)) { JSONArray qualifiers = food.optJSONArray("qualifiers"); String qualifier = qualifiers == null ? "" : qualifiers.optString(index, ""); return qualifier.isEmpty() ? "—" : qualifier; }
        return String.format(java.util.Locale.CHINA, index == 0 ? "%.0f" : "%.1f", values.optDouble(index)) + (index == 1 && food.optBoolean("availableCarbs") ? "*" : "");
    }

    void bmr() {
        LinearLayout form = ui.col();
        ui.note(form, "成年人静息消耗估算，不含日常活动和运动。");
        android.widget.Spinner gender = new android.widget.Spinner(activity); gender.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"男性", "女性"})); ui.add(form, gender);
        EditText height = ui.input(form, "身高 cm", "100–230", android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL), weight = ui.input(form, "体重 kg", "25–350", android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL), age = ui.input(form, "年龄", "18–100岁整数", android.text.InputType.TYPE_CLASS_NUMBER);
        TextView result = ui.text("", 21, NativeUi.GREEN); ui.add(form, result);
        // The button computes 10w + 6.25h − 5·age plus the sex constant. For example, a man of 175
        // cm, 70 kg and 30 years gets 700 + 1093.75 − 150 + 5 = 1648.75, which rounds to 1649
        // kcal; at 4.184 kJ/kcal that is about 6899 kJ. A fractional age is rejected.
        android.app.Dialog dialog = ui.dialog("基础代谢速算", form);
        // Mifflin–St Jeor: +5 for men, -161 for women.
        ui.add(form, ui.button("计算静息消耗", true, () -> { try { double h = number(height, 100, 230), w = number(weight, 25, 350), years = number(age, 18, 100); if (years != Math.floor(years)) throw new IllegalArgumentException(); long kcal = Math.round(10 * w + 6.25 * h - 5 * years + (gender.getSelectedItemPosition() == 0 ? 5 : -161)); result.setText(kcal + " kcal / 天\n≈ " + Math.round(kcal * 4.184) + " kJ / 天"); } catch (Exception error) { result.setText("请填写有效的身高、体重和整数年龄。"); } }));
        ui.note(form, "采用 Mifflin–St Jeor 简化公式。结果为估值，仅供记录参考。输入仅在本次计算页面使用。");
        // Called last, once the form holds all of its views.
        ui.fitDialog(dialog);
    }

    /**
     * Accepts only digits with an optional decimal part, so signs, exponents, commas and empty
     * input all throw. Out-of-range values also throw, and the caller shows a single error message
     * for every case.
     */
    double number(EditText field, double min, double max) { String value = field.getText().toString().trim(); if (!value.matches("[0-9]+(\\.[0-9]+)?")) throw new IllegalArgumentException(); double parsed = Double.parseDouble(value); if (parsed < min || parsed > max) throw new IllegalArgumentException(); return parsed; }
}
