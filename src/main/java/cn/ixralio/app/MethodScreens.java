/*
 * Builds the weight-loss method guide screens from a JSON catalog, which is loaded from a bundled
 * asset, then from saved content, and later from the network. Each candidate goes through accept,
 * which validates it before replacing the current catalog. show draws a searchable list filtered
 * by category, and article draws either one method or the overview, chosen by detailId. query,
 * category, detailId and the two scroll offsets are the shared navigation state; save and restore
 * carry them across a Bundle, and back clears detailId. The network fetch runs once per instance,
 * and its result is applied on the handler thread.
 */
package cn.ixralio.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MethodScreens {
    final MainActivity activity;
    final NativeUi ui;
    /**
     * Root of the last accepted catalog; it starts empty, so the first accept has no current
     * metadata and skips the revision comparison.
     */
    JSONObject data = new JSONObject();
    /**
     * Methods of the accepted catalog in file order; visible holds the subset left after the
     * current search and category filter.
     */
    final List<JSONObject> all = new ArrayList<>();
    final List<JSONObject> visible = new ArrayList<>();
    LinearLayout results;
    TextView count;
    ScrollView listScroll;
    ScrollView articleScroll;
    String query = "";
    /**
     * The value "全部" means no category filter and is also the first chip's value.
     */
    String category = "全部";
    /**
     * An empty value shows the list, "overview" shows the overview article, and any other value is
     * looked up as a method id.
     */
    String detailId = "";
    int listY;
    int detailY;
    /**
     * Set by destroy so that a network result arriving later is dropped.
     */
    boolean disposed;
    /**
     * Guards the catalog fetch so it starts at most once for this instance, even though show runs
     * many times.
     */
    boolean requested;

    /**
     * The asset is accepted first so that the saved catalog passes the revision check only when
     * its revision is not lower. Any failure is ignored, so all can stay empty if both sources are
     * unusable.
     */
    MethodScreens(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
        try (InputStream stream = activity.getAssets().open("methods/catalog.json")) {
            accept(new JSONObject(new String(IngredientScreens.read(stream, 2_097_152), StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
        }
        try {
            accept(new SavedContent(activity).catalog("methods"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Validation is all-or-nothing: every check runs before data and all change, so a throw leaves
     * the previous catalog intact. For example, an incoming content_revision of 3 against a
     * current 5 is rejected, while an equal revision is accepted.
     */
    void accept(JSONObject root) throws Exception {
        JSONObject rootMetadata = root.optJSONObject("metadata");
        JSONObject currentMetadata = data.optJSONObject("metadata");
        if (rootMetadata != null && currentMetadata != null && rootMetadata.optInt("content_revision", 0)
                < currentMetadata.optInt("content_revision", 0)) {
            throw new IOException("Older saved method content");
        }
        JSONArray methods = root.getJSONArray("methods");
        JSONArray sources = root.getJSONArray("sources");
        JSONObject categories = root.getJSONObject("categories");
        // The catalog must hold between 1 and 500 methods, inclusive.
        if (methods.length() < 1 || methods.length() > 500) {
            throw new IOException("Invalid method count");
        }
        // These getters are called only to require that the fields exist; a missing safety_note or
        // overview array throws and rejects the catalog.
        root.getJSONObject("metadata").getString("safety_note");
        root.getJSONArray("overview");
        Set<String> identifiers = new HashSet<>();
        Set<String> sourceIdentifiers = new HashSet<>();
        // Source ids must be unique and every URL must pass safeUrl, because later method
        // references are checked against this set.
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            if (!sourceIdentifiers.add(source.getString("id"))
                    || !safeUrl(source.getString("url"))) {
                throw new IOException("Invalid source");
            }
        }
        List<JSONObject> staged = new ArrayList<>();
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.getJSONObject(i);
            // An id must be one uppercase letter followed by two digits, so "A01" passes and "a01"
            // or "A1" fail. Ids must also be unique and name a key of categories. This pattern
            // also keeps any method id from equalling "overview".
            if (!method.getString("id").matches("[A-Z][0-9]{2}")
                    || !identifiers.add(method.getString("id"))
                    || !categories.has(method.getString("category"))) {
                throw new IOException("Invalid method");
            }
            // Each listed field must be present as a string of at most 12,000 characters.
            for (String key : new String[]{"title", "positioning", "what", "verdict",
                    "benefits", "limitations", "caution", "evidence", "updated_on",
                    "medical_review_status"}) {
                if (method.getString(key).length() > 12_000) {
                    throw new IOException("Text too long");
                }
            }
            // Called only to require that an aliases array is present.
            method.getJSONArray("aliases");
            JSONArray ids = method.getJSONArray("source_ids");
            // Every source_id must match an id in the sources array, or the whole catalog is
            // rejected.
            for (int source = 0; source < ids.length(); source++) {
                if (!sourceIdentifiers.contains(ids.getString(source))) {
                    throw new IOException("Missing reference");
                }
            }
            staged.add(method);
        }
        // The swap happens only after every method has passed, so the list never mixes old and new
        // entries.
        data = root;
        all.clear();
        all.addAll(staged);
    }

    static boolean safeUrl(String value) {
        try {
            Uri uri = Uri.parse(value);
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * These keys must match the ones read in restore.
     */
    void save(Bundle output) {
        output.putString("method-query", query);
        output.putString("method-category", category);
        output.putString("method-detail", detailId);
        output.putInt("method-list-y", listY);
        output.putInt("method-detail-y", detailY);
    }

    /**
     * The defaults mirror the field initialisers, so a Bundle without these keys restores the
     * initial list view.
     */
    void restore(Bundle input) {
        query = input.getString("method-query", "");
        category = input.getString("method-category", "全部");
        detailId = input.getString("method-detail", "");
        listY = input.getInt("method-list-y");
        detailY = input.getInt("method-detail-y");
    }

    void destroy() {
        disposed = true;
    }

    /**
     * Returns false on the list so the caller can handle back itself; from an article it returns
     * to the list and keeps the saved listY.
     */
    boolean back() {
        if (detailId.isEmpty()) {
            return false;
        }
        detailId = "";
        detailY = 0;
        show();
        return true;
    }

    /**
     * Rebuilds the whole list screen each time, which is how the chips pick up a new selected
     * category.
     */
    void show() {
        if (!detailId.isEmpty()) {
            article();
            return;
        }
        activity.host.removeAllViews();
        LinearLayout screen = ui.col();
        screen.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10));
        header(screen, "减脂方法解析", () -> activity.go("home"));
        ui.space(screen, 10);
        ui.add(screen, ui.text("看懂原理、收益与局限，再判断是否适合自己", 12, NativeUi.MUTED));
        ui.space(screen, 10);
        EditText search = ui.search(screen, "method-search", "搜索方法或别名，如：16:8、低碳", query);
        ui.space(screen, 8);
        HorizontalScrollView categoryScroll = new HorizontalScrollView(activity);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout categoryRow = ui.row();
        JSONObject categories = data.optJSONObject("categories");
        // The "全部" chip comes first, followed by one chip per category key in the JSON object's
        // iteration order, each labelled with that key's value.
        chip(categoryRow, "全部", "全部");
        if (categories != null) {
            Iterator<String> keys = categories.keys();
            while (keys.hasNext()) {
                String category = keys.next();
                chip(categoryRow, category, categories.optString(category));
            }
        }
        categoryScroll.addView(categoryRow);
        ui.add(screen, categoryScroll);
        ui.space(screen, 8);
        count = ui.text("", 11, NativeUi.MUTED);
        ui.add(screen, count);
        ui.space(screen, 8);

        results = ui.col();
        listScroll = ui.clippedScroll(results);
        screen.addView(listScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The list screen uses the full shell width, centred.
        activity.host.addView(screen, new FrameLayout.LayoutParams(activity.shellWidth(), -1, Gravity.CENTER_HORIZONTAL));
        renderList();
        ScrollView list = listScroll;
        // The scroll is posted so it runs after layout, when the content height is known and listY
        // can be reached.
        list.post(() -> list.scrollTo(0, listY));
        // The check against the current listScroll keeps a stale scroll view from an earlier
        // rebuild from overwriting listY.
        list.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (v == listScroll) {
                listY = y;
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each text change refilters in place, without rebuilding the screen, and returns to
            // the top.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString();
                listY = 0;
                renderList();
                listScroll.scrollTo(0, 0);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The fetch is skipped in fixture mode, and requested is set before it starts so a later
        // show does not start it again.
        if (!requested && !activity.fixture()) {
            requested = true;
            activity.network.execute(() -> {
                try {
                    JSONObject catalog = activity.api.call("/methods/catalog.json", "GET", null);
                    activity.handler.post(() -> {
                        // The result is dropped if the screens are destroyed or an article is
                        // open, and requested stays true, so this instance does not fetch again.
                        if (disposed || !detailId.isEmpty()) {
                            return;
                        }
                        try {
                            // If accept throws, for example on an older revision, the catalog is
                            // not saved and the screen is left unchanged.
                            accept(catalog);
                            new SavedContent(activity).catalog("methods", catalog);
                            // Redraws only when the methods page is still the current page.
                            if (activity.page.equals("methods")) {
                                show();
                            }
                        } catch (Exception ignored) {
                        }
                    });
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Tapping a chip sets the filter, resets the list scroll and rebuilds the screen; the chip
     * matching category is styled as primary.
     */
    void chip(LinearLayout row, String value, String title) {
        Button button = ui.compact(title, () -> {
            category = value;
            listY = 0;
            show();
        });
        boolean selected = value.equals(category);
        button.setTextColor(selected ? Color.WHITE : NativeUi.MUTED);
        IxralioDesign.style(button, selected ? IxralioDesign.Surface.PRIMARY
                : IxralioDesign.Surface.BUTTON, 0, ui.dp(14), false);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(40));
        layout.rightMargin = ui.dp(6);
        row.addView(button, layout);
    }

    /**
     * Joins the aliases with "、", so ["16:8","限时进食"] becomes "16:8、限时进食". A missing array gives an
     * empty string.
     */
    String aliases(JSONObject method) {
        JSONArray items = method.optJSONArray("aliases");
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                if (i > 0) {
                    builder.append("、");
                }
                builder.append(items.optString(i));
            }
        }
        return builder.toString();
    }

    /**
     * Matching is case-insensitive on the title, a space, and the joined aliases. A query of "
     * 16:8 " is trimmed to "16:8", and an empty query matches every method in the category.
     */
    void renderList() {
        results.removeAllViews();
        visible.clear();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (JSONObject method : all) {
            if ((category.equals("全部") || method.optString("category").equals(category))
                    && (method.optString("title") + " " + aliases(method)).toLowerCase(Locale.ROOT)
                    .contains(needle)) {
                visible.add(method);
            }
        }
        // The count reflects the filtered list, not the whole catalog.
        count.setText(visible.size() + " 个条目 · 分类收录不代表推荐");
        // The overview entry is always the first row, including when nothing matches.
        Button overview = ui.button("阅读导览：先看懂减重与塑形", false, () -> open("overview"));
        ui.add(results, overview);
        ui.space(results, 12);
        if (visible.isEmpty()) {
            ui.note(results, "没有找到相关方法，试试其他名称或分类。");
        }
        for (JSONObject method : visible) {
            LinearLayout card = ui.card();
            card.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
            // The tag includes the method id so that each card can be found individually.
            card.setTag("method-card-" + method.optString("id"));
            ui.add(card, ui.text(method.optString("positioning"), 11, NativeUi.GREEN));
            ui.space(card, 6);
            ui.add(card, ui.title(method.optString("title"), 19));
            ui.space(card, 8);
            TextView aliases = ui.text(aliases(method), 12, NativeUi.MUTED);
            aliases.setMaxLines(2);
            aliases.setEllipsize(TextUtils.TruncateAt.END);
            ui.add(card, aliases);
            ui.space(card, 8);
            ui.add(card, ui.text(method.optString("verdict"), 14, NativeUi.INK));
            ui.space(card, 10);
            ui.add(card, ui.text("查看完整解析  ›", 12, NativeUi.GREEN));
            card.setFocusable(true);
            card.setContentDescription(method.optString("title") + "，" + method.optString("positioning"));
            card.setOnClickListener(view -> open(method.optString("id")));
            ui.add(results, card);
            ui.space(results, 12);
        }
    }

    /**
     * A newly opened article always starts at the top.
     */
    void open(String identifier) {
        detailId = identifier;
        detailY = 0;
        article();
    }

    void header(LinearLayout parent, String title, Runnable action) {
        LinearLayout row = ui.row();
        row.addView(ui.compact("‹ 返回", action));
        ui.grow(row, ui.title(title, 22), 1);
        ui.add(parent, row);
    }

    /**
     * The method is found by a linear scan over all.
     */
    void article() {
        JSONObject method = null;
        for (JSONObject item : all) {
            if (item.optString("id").equals(detailId)) {
                method = item;
                break;
            }
        }
        // An id that no longer matches a method, such as a restored id missing from a newer
        // catalog, falls back to the list.
        if (!detailId.equals("overview") && method == null) {
            detailId = "";
            show();
            return;
        }
        activity.host.removeAllViews();
        LinearLayout screen = ui.col();
        screen.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10));
        header(screen, "方法解析", this::back);
        ui.space(screen, 12);
        LinearLayout content = ui.col();
        content.setPadding(ui.dp(4), 0, ui.dp(4), ui.dp(18));
        JSONObject metadata = data.optJSONObject("metadata");
        // Here method is null only in the overview case, which is reached with detailId equal to
        // "overview".
        if (method == null) {
            ui.add(content, ui.title("减肥方法很多，先看清它改变了什么", 25));
            ui.space(content, 18);
            JSONArray overview = data.optJSONArray("overview");
            if (overview != null) {
                for (int i = 0; i < overview.length(); i++) {
                    paragraph(content, "", overview.optString(i));
                }
            }
            if (metadata != null) {
                paragraph(content, "适用范围", metadata.optString("safety_note"));
                paragraph(content, "医学方法阅读提示", metadata.optString("medication_note"));
                paragraph(content, "资料说明", metadata.optString("scope") + "\n"
                        + metadata.optString("version_note"));
            }
            JSONArray allSources = data.optJSONArray("sources");
            if (allSources != null) {
                references(content, allSources);
            }
        } else {
            ui.add(content, ui.text(method.optString("positioning"), 12, NativeUi.GREEN));
            ui.space(content, 8);
            ui.add(content, ui.title(method.optString("title"), 26));
            ui.space(content, 12);
            ui.note(content, aliases(method));
            paragraph(content, "先看结论", method.optString("verdict"));
            paragraph(content, "它是什么", method.optString("what"));
            paragraph(content, "可能的好处", method.optString("benefits"));
            paragraph(content, "局限与风险", method.optString("limitations"));
            paragraph(content, "哪些情况需要注意", method.optString("caution"));
            paragraph(content, "证据怎么看", method.optString("evidence"));
            if (metadata != null) {
                paragraph(content, "适用范围", metadata.optString("safety_note"));
            }
            ui.note(content, "资料核对：" + method.optString("updated_on")
                    + "\n" + method.optString("medical_review_status"));
            // Sources are collected in source_ids order, and an id listed twice yields two
            // reference buttons.
            JSONArray matched = new JSONArray();
            JSONArray sourceIds = method.optJSONArray("source_ids");
            JSONArray allSources = data.optJSONArray("sources");
            if (sourceIds != null && allSources != null) {
                for (int i = 0; i < sourceIds.length(); i++) {
                    for (int source = 0; source < allSources.length(); source++) {
                        if (sourceIds.optString(i).equals(allSources.optJSONObject(source).optString("id"))) {
                            matched.put(allSources.optJSONObject(source));
                        }
                    }
                }
            }
            references(content, matched);
        }
        articleScroll = ui.clippedScroll(content);
        articleScroll.setTag("method-article");
        screen.addView(articleScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The article width is capped at 760dp so text lines stay readable on wide screens.
        activity.host.addView(screen, new FrameLayout.LayoutParams(
                Math.min(activity.shellWidth(), ui.dp(760)), -1, Gravity.CENTER_HORIZONTAL));
        ScrollView scroll = articleScroll;
        // Posted after layout, like the list scroll, so detailY can be restored.
        scroll.post(() -> scroll.scrollTo(0, detailY));
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (view == articleScroll) {
                detailY = y;
            }
        });
    }

    /**
     * An empty heading omits the title, and its tag is then just "method-section-".
     */
    void paragraph(LinearLayout parent, String heading, String body) {
        LinearLayout section = ui.card();
        section.setTag("method-section-" + heading);
        section.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(18));
        if (!heading.isEmpty()) {
            TextView title = ui.text(heading, 18, 0xff19533d);
            title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            ui.add(section, title);
            ui.space(section, 10);
        }
        TextView text = ui.text(body, 16, NativeUi.INK);
        text.setTextIsSelectable(true);
        ui.add(section, text);
        ui.add(parent, section);
        ui.space(parent, 14);
    }

    /**
     * Each source becomes a button labelled "publisher · title", followed by its verification
     * note.
     */
    void references(LinearLayout parent, JSONArray sources) {
        ui.add(parent, ui.title("参考来源", 18));
        ui.space(parent, 10);
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            Button button = ui.button(source.optString("publisher") + " · " + source.optString("title"),
                    false, () -> {
                        String url = source.optString("url");
                        // The URL is checked again at tap time, and a URL that fails safeUrl makes
                        // the tap do nothing. If no activity can handle the view intent, a toast
                        // is shown instead.
                        if (safeUrl(url)) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception ignored) {
                                Toast.makeText(activity, "当前无法打开浏览器", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            button.setTextSize(13);
            ui.add(parent, button);
            ui.space(parent, 6);
            ui.note(parent, source.optString("verification"));
        }
    }
}
