/*
 * Builds a searchable, category-tabbed grid of catalog items (ingredients, or recipes when the
 * section is "recipes"), loads their cover bitmaps lazily, and opens a full-screen pager with
 * pinch zoom and swipe paging. The catalog comes first from a bundled asset, then from a saved
 * copy, then from a network refresh. Each source replaces the item list only if it passes accept.
 * show builds the page, and renderGrid filters all into visible and lays out cards. visibleCovers
 * and load decode images on the images executor and post results back through the handler, where
 * an owner tag drops stale results. open snapshots visible into viewing, and step and display page
 * through it. destroy sets disposed so that callbacks still pending drop their work.
 */
package cn.ixralio.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class IngredientScreens {
	final MainActivity activity;
	final NativeUi ui;
	final SavedContent savedContent;
	/**
	 * True only when section equals "recipes". It switches the item limits, the id pattern, the
	 * page checks, the labels and the view tags.
	 */
	final boolean recipe;
	final String section;
	/**
	 * Last accepted catalog items in catalog order. Only accept replaces them, and only after
	 * every item has passed.
	 */
	final List<JSONObject> all = new ArrayList<>();
	/**
	 * Subset of all matching the current category and query, rebuilt by each renderGrid. Card
	 * click indexes point into this list.
	 */
	final List<JSONObject> visible = new ArrayList<>();
	final List<Cover> covers = new ArrayList<>();
	// Bitmap cache bounded by allocated bytes
	final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
		// Because sizes are counted in bytes, a 1000 by 1000 bitmap at four bytes per pixel costs
		// 4,000,000 of the 12,582,912-byte budget. Keys combine the url and the requested width,
		// so a cover and a detail view of one image are cached separately.
		protected int sizeOf(String key, Bitmap value) {
			return value.getAllocationByteCount();
		}
	};

	/**
	 * "全部" is the category meaning no filter. restoreViewerId holds an item id to reopen once
	 * after a restore.
	 */
	String query = "", category = "全部", restoreViewerId = "";
	int scrollY, revision, index;
	/**
	 * requested allows one catalog fetch in flight. disposed, set by destroy, makes posted
	 * callbacks discard their results.
	 */
	boolean requested, disposed;
	ScrollView scroll;
	LinearLayout grid;
	TextView count, empty, caption;
	Button previous, next;
	ZoomImage picture;
	Dialog viewer;
	/**
	 * Snapshot of visible taken in open, so a grid rebuild while the viewer is up does not shift
	 * its pages.
	 */
	List<JSONObject> viewing;

	IngredientScreens(MainActivity activity) { this(activity, "ingredients"); }

	/**
	 * The asset catalog (read up to 512 KiB) and then the saved catalog are each passed to accept
	 * separately. A valid saved copy therefore replaces the asset list. Failures are swallowed,
	 * leaving the previous list, which may be empty.
	 */
	IngredientScreens(MainActivity activity, String section) {
		this.activity = activity;
		ui = activity.ui;
		savedContent = new SavedContent(activity);
		this.section = section;
		recipe = section.equals("recipes");
		try (InputStream input = activity.getAssets().open(section + "/catalog.json")) {
			accept(new JSONObject(new String(read(input, 512 * 1024), StandardCharsets.UTF_8)));
		} catch (Exception ignored) {}
		try { accept(savedContent.catalog(section)); } catch (Exception ignored) {}
	}

	/**
	 * Checking the limit before each write means the output never grows past it. With a limit of
	 * 524,288, 64 full 8192-byte chunks reach it exactly, and any further byte throws.
	 */
	static byte[] read(InputStream input, int limit) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int read; (read = input.read(chunk)) != -1;) {
			if (output.size() + read > limit) throw new IOException("Image too large");
			output.write(chunk, 0, read);
		}
		return output.toByteArray();
	}

	/**
	 * Always validates against the "ingredients" section, whatever section this instance has.
	 * pathAllowed below uses the instance's own section. An empty path is accepted in both and
	 * means no image.
	 */
	static boolean validPath(String value) {
		return value.isEmpty() || SavedContent.valid(value, "ingredients");
	}

	boolean pathAllowed(String value) {
		return value.isEmpty() || SavedContent.valid(value, section);
	}

	/**
	 * Recipes need 1 to 2000 items and ingredients exactly 60. Ids must match R plus four digits
	 * or three digits, and must be unique. Names may be up to 60 characters and categories up to
	 * 30. Each recipe needs 1 to 50 pages with non-empty, allowed image and thumbnail paths. Any
	 * violation throws before all is touched.
	 */
	void accept(JSONObject catalog) throws Exception {
		JSONArray items = catalog.getJSONArray("items");
		int min = recipe ? 1 : 60, max = recipe ? 2000 : 60;
		if (items.length() < min || items.length() > max) throw new IOException("Incomplete directory");
		List<JSONObject> accepted = new ArrayList<>();
		Set<String> identifiers = new HashSet<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String itemId = item.getString("id");
			// HashSet.add returns false for an id seen before, so one duplicate rejects the whole
			// catalog.
			if (!itemId.matches(recipe ? "R[0-9]{4}" : "[0-9]{3}") || !identifiers.add(itemId)
				|| item.getString("name").length() > 60 || item.getString("category").length() > 30
				|| !pathAllowed(item.optString("cover")) || !pathAllowed(item.optString("detail")))
				throw new IOException("Invalid directory");
			if (recipe) {
				JSONArray pages = item.getJSONArray("pages");
				if (pages.length() < 1 || pages.length() > 50) throw new IOException("Invalid pages");
				for (int page = 0; page < pages.length(); page++) {
					JSONObject value = pages.getJSONObject(page);
					if (value.getString("title").length() > 60 || value.getString("image").isEmpty()
						|| value.getString("thumbnail").isEmpty()
						|| !pathAllowed(value.getString("image"))
						|| !pathAllowed(value.getString("thumbnail")))
						throw new IOException("Invalid image path");
				}
			}
			accepted.add(item);
		}
		all.clear();
		all.addAll(accepted);
	}

	/**
	 * Keys are prefixed with the section so both screens can share one Bundle. A viewer id is
	 * stored only while the dialog is open.
	 */
	void save(Bundle output) {
		output.putString(section + "-query", query);
		output.putString(section + "-category", category);
		output.putInt(section + "-scroll", scrollY);
		if (viewer != null && viewing != null) output.putString(section + "-viewer", viewing.get(index).optString("id"));
	}

	void restore(Bundle input) {
		query = input.getString(section + "-query", "");
		category = input.getString(section + "-category", "全部");
		scrollY = input.getInt(section + "-scroll", 0);
		restoreViewerId = input.getString(section + "-viewer", "");
	}

	/**
	 * Rebuilds the whole page inside activity.host, replacing scroll, grid and count. Tab clicks
	 * call it again so the highlight follows the chosen category.
	 */
	void show() {
		revision++;
		covers.clear();
		activity.host.removeAllViews();
		LinearLayout page = ui.col();
		page.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10));
		LinearLayout title = ui.row();
		title.addView(ui.compact("‹ 返回", () -> activity.go("home")));
		ui.grow(title, ui.title(recipe ? "减脂食谱" : "常见减脂食材", 23), 1);
		ui.add(page, title);
		ui.space(page, 10);
		ui.add(page, ui.text(recipe
				? "跟着图解，做一餐日常饭菜"
				: "从一份食材，认识日常饮食", 12, NativeUi.MUTED));
		ui.space(page, 12);
		EditText search = ui.search(page, recipe ? "recipe-search" : "ingredient-search", recipe ? "搜索食谱，如：苹果、燕麦" : "搜索食材，如：黄瓜、鸡胸肉", query);
		ui.space(page, 10);
		HorizontalScrollView tabs = new HorizontalScrollView(activity);
		tabs.setHorizontalScrollBarEnabled(false);
		LinearLayout row = ui.row();
		// Keeps first-seen order and drops repeated categories, with "全部" always first.
		LinkedHashSet<String> categories = new LinkedHashSet<>();
		categories.add("全部");
		for (JSONObject item : all) categories.add(item.optString("category"));
		for (String name : categories) {
			Button tab = ui.compact(name, () -> {
				category = name;
				scrollY = 0;
				show();
			});
			tab.setSelected(name.equals(category));
			tab.setTextColor(name.equals(category) ? 0xFFFFFFFF : NativeUi.MUTED);
			IxralioDesign.style(tab, name.equals(category) ? IxralioDesign.Surface.PRIMARY : IxralioDesign.Surface.BUTTON, 0, ui.dp(16), false);
			LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-2, ui.dp(40));
			parameters.rightMargin = ui.dp(6);
			row.addView(tab, parameters);
		}
		tabs.addView(row);
		ui.add(page, tabs);
		ui.space(page, 8);
		count = ui.text("", 11, NativeUi.MUTED);
		ui.add(page, count);
		ui.space(page, 8);
		grid = ui.col();
		grid.setTag(recipe ? "recipe-grid" : "ingredient-grid");
		scroll = ui.clippedScroll(grid);
		scroll.setTag(recipe ? "recipe-scroll" : "ingredient-scroll");
		scroll.setFillViewport(true);
		page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		activity.host.addView(page, new FrameLayout.LayoutParams(activity.shellWidth(), -1, Gravity.CENTER_HORIZONTAL));
		// Column count and card height depend on size, so the grid is rebuilt when the scroll view
		// resizes. The first renderGrid runs before layout, when getHeight is 0, so the first real
		// layout re-renders it at the true height. The scroll restore is posted so it runs after
		// the new rows are laid out.
		scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
				renderGrid();
				scroll.post(() -> {
					if (scroll != null) scroll.scrollTo(0, scrollY);
				});
			}
		});
		// Events from a scroll view replaced by a later show are ignored.
		scroll.setOnScrollChangeListener((view, left, top, oldLeft, oldTop) -> {
			if (view == scroll) {
				scrollY = top;
				visibleCovers();
			}
		});
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			// Each keystroke refilters the grid and returns to the top.
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				query = text.toString();
				scrollY = 0;
				renderGrid();
				scroll.scrollTo(0, 0);
			}
			public void afterTextChanged(Editable text) {}
		});
		renderGrid();
		// The id is consumed once. The lookup is posted to run after layout, and nothing opens if
		// the item is no longer in visible.
		if (!restoreViewerId.isEmpty()) {
			String wanted = restoreViewerId;
			restoreViewerId = "";
			page.post(() -> {
				for (int i = 0; i < visible.size(); i++) if (visible.get(i).optString("id").equals(wanted)) {
					open(i);
					break;
				}
			});
		}
		refreshCatalog();
	}

	/**
	 * Clears requested on both success and failure, so a later show can fetch again. If accept
	 * throws, the catalog is not saved. The grid re-renders only while this section's page is
	 * showing and no viewer is open.
	 */
	void refreshCatalog() {
		if (requested || disposed) return;
		requested = true;
		activity.network.execute(() -> {
			try {
				JSONObject latest = activity.api.call("/" + section + "/catalog.json", "GET", null);
				activity.handler.post(() -> {
					requested = false;
					if (disposed) return;
					try {
						accept(latest);
						savedContent.catalog(section, latest);
						if (activity.page.equals(section) && viewer == null) renderGrid();
					} catch (Exception ignored) {}
				});
			} catch (Exception ignored) {
				activity.handler.post(() -> requested = false);
			}
		});
	}

	/**
	 * For example, a usable width of 600dp gives 3 columns, and one under 540dp gives 2.
	 */
	int columns() {
		if (activity.usableWidth() >= ui.dp(700)) return 4;
		if (activity.usableWidth() >= ui.dp(540)) return 3;
		return 2;
	}

	void renderGrid() {
		if (grid == null) return;
		revision++;
		grid.removeAllViews();
		covers.clear();
		visible.clear();
		// An empty term matches every name, since contains("") is true.
		String term = query.trim().toLowerCase(Locale.CHINA);
		for (JSONObject item : all) {
			boolean categoryMatches = category.equals("全部") || category.equals(item.optString("category"));
			if (categoryMatches && item.optString("name").toLowerCase(Locale.CHINA).contains(term)) visible.add(item);
		}
		int details = 0;
		for (JSONObject item : visible) if (!item.optString("detail").isEmpty()) details++;
		count.setText(recipe
			? visible.size() + " 道食谱 · 点击封面查看图解"
			: visible.size() + " 种食材 · " + details + " 张详情图 · 点击卡片查看");
		if (visible.isEmpty()) {
			ui.note(grid, recipe ? "没有找到相关食谱，试试其他名称或分类。" : "没有找到相关食材，试试其他名称或分类。");
			return;
		}
		// With a 360dp shell and 2 columns, each width is (360 - 32 - 12) / 2 = 158dp, with a
		// floor of 120dp. This width only sizes the cover, because the slot weights set the real
		// width.
		int columns = columns(), gap = ui.dp(12), width = Math.max(ui.dp(120), (activity.shellWidth() - ui.dp(32) - gap * (columns - 1)) / columns);
		// Cards fill roughly a third of the visible scroll height
		int height = Math.max(ui.dp(154), ((scroll == null ? activity.usableHeight() - ui.dp(220) : scroll.getHeight()) - gap * 2) / 3);
		// With a 600dp scroll height, cards are (600 - 24) / 3 = 192dp tall. Before layout the
		// 154dp floor applies. Short last rows are padded with empty weighted views so cards keep
		// equal widths.
		for (int start = 0; start < visible.size(); start += columns) {
			LinearLayout row = ui.row();
			row.setGravity(Gravity.TOP);
			for (int column = 0; column < columns; column++) {
				// Captured for the click listener as a position in visible at build time.
				int index = start + column;
				LinearLayout.LayoutParams slot = new LinearLayout.LayoutParams(0, height, 1);
				if (column > 0) slot.leftMargin = gap;
				if (index >= visible.size()) { row.addView(new View(activity), slot); continue; }
				JSONObject item = visible.get(index);
				LinearLayout card = ui.col();
				card.setTag((recipe ? "recipe-card-" : "ingredient-card-") + item.optString("id"));
				card.setClipToOutline(true);
				IxralioDesign.style(card, IxralioDesign.Surface.PANEL, 0, ui.dp(16), false);
				FrameLayout imageBox = new FrameLayout(activity);
				imageBox.setBackgroundColor(0xFFE5EEE5);
				// With width 158dp and height 192dp, the cover is min(105, 136) = 105dp tall,
				// leaving room for the labels.
				int coverHeight = Math.min(width * 2 / 3, height - ui.dp(56));
				card.addView(imageBox, new LinearLayout.LayoutParams(-1, coverHeight));
				ImageView image = new ImageView(activity);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setContentDescription(item.optString("name") + "封面");
				imageBox.addView(image, new FrameLayout.LayoutParams(-1, -1));
				String cover = item.optString("cover");
				if (cover.isEmpty()) {
					LinearLayout placeholder = ui.col();
					placeholder.setGravity(Gravity.CENTER);
					ImageView icon = new ImageView(activity);
					icon.setImageResource(recipe ? R.drawable.tool_recipes : R.drawable.tool_ingredients);
					placeholder.addView(icon, new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34)));
					TextView empty = ui.text("封面待补充", 10, NativeUi.MUTED);
					empty.setGravity(Gravity.CENTER);
					placeholder.addView(empty);
					imageBox.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
				} else {
					// Only queued here. visibleCovers loads the cover once its box is on screen.
					covers.add(new Cover(image, cover, imageBox));
				}
				LinearLayout labels = ui.col();
				labels.setPadding(ui.dp(10), ui.dp(7), ui.dp(10), ui.dp(6));
				labels.setGravity(Gravity.CENTER_VERTICAL);
				TextView name = ui.title(item.optString("name"), 15);
				name.setMaxLines(2);
				name.setEllipsize(TextUtils.TruncateAt.END);
				ui.add(labels, name);
				ui.space(labels, 3);
				ui.add(labels, ui.text(item.optString("detail").isEmpty()
					? "详情图待补充"
					: recipe ? item.optJSONArray("pages").length() + " 张图解  ›" : "查看食材图片  ›", 10, NativeUi.MUTED));
				card.addView(labels, new LinearLayout.LayoutParams(-1, 0, 1));
				card.setFocusable(true);
				card.setContentDescription(item.optString("name") + "，" + (item.optString("detail").isEmpty() ? "详情图待补充" : "查看详情"));
				card.setOnClickListener(view -> open(index));
				row.addView(card, slot);
			}
			ui.add(grid, row);
			if (start + columns < visible.size()) ui.space(grid, 12);
		}
		// Posted so the cards have measured bounds before visibility is checked.
		grid.post(this::visibleCovers);
	}

	// Loads covers that are on screen and releases those scrolled away
	void visibleCovers() {
		// A non-null tag marks a load started or finished, so visible covers are not reloaded.
		// Clearing the tag off screen both frees the bitmap and makes any pending load discard its
		// result, because its owner no longer matches.
		if (scroll == null) return;
		Rect visibleBounds = new Rect();
		for (Cover cover : covers) {
			boolean visibleNow = cover.box.getGlobalVisibleRect(visibleBounds);
			if (visibleNow && cover.image.getTag() == null) load(cover.image, cover.path, 540, null);
			else if (!visibleNow) { cover.image.setTag(null); cover.image.setImageDrawable(null); }
		}
	}

	/**
	 * A fresh owner object is set as the tag, so only the latest request for a view may apply its
	 * bitmap. A cache hit is applied immediately and hides the viewer's message.
	 */
	void load(ImageView target, String url, int width, Runnable failure) {
		String key = url + ":" + width;
		Object owner = new Object();
		target.setTag(owner);
		Bitmap cached = cache.get(key);
		if (cached != null) { target.setImageBitmap(cached); if (target == picture && empty != null) empty.setVisibility(View.GONE); return; }
		activity.images.execute(() -> {
			try {
				// The supplier fetches the URL's path through activity.api in fixture mode, and
				// otherwise through SavedContent.direct.
				byte[] bytes = savedContent.image(url, () -> activity.fixture()
					? activity.api.image(new URL(url).getPath())
					: SavedContent.direct(url));
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
				// The long product avoids int overflow. 8000 by 4000 equals 32,000,000 and passes,
				// while 8001 by 4000 fails.
				long pixels = (long) bounds.outWidth * bounds.outHeight;
				if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || pixels > 32_000_000L) throw new IOException("Invalid image");
				// Downsample by powers of two until the longer side is near the requested width
				bounds.inSampleSize = 1;
				while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > width * 1.5) bounds.inSampleSize *= 2;
				// With width 540 the threshold is 810. A 3000-pixel long side steps 3000, 1500,
				// 750, so inSampleSize ends at 4. Turning off bounds-only mode makes the next
				// decode produce pixels.
				bounds.inJustDecodeBounds = false;
				Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
				if (decoded == null) throw new IOException("Decode failed");
				activity.handler.post(() -> {
					// After destroy, the decoded bitmap is recycled instead of shown.
					if (disposed) { decoded.recycle(); return; }
					// Only bitmaps whose url savedContent reports as held go into the memory
					// cache.
					if (savedContent.has(url)) cache.put(key, decoded);
					if (target.getTag() == owner) {
						target.setImageBitmap(decoded);
						if (target == picture && empty != null) empty.setVisibility(View.GONE);
					}
				});
			} catch (Exception failed) {
				// Clearing the tag lets visibleCovers retry on the next scroll. The viewer passes
				// a failure callback, and covers get a retry hint instead.
				activity.handler.post(() -> {
					if (!disposed && target.getTag() == owner) {
						target.setTag(null);
						if (failure != null) failure.run();
						else target.setContentDescription("封面加载失败，重新滚动可重试");
					}
				});
			}
		});
	}

	/**
	 * Any open viewer is dismissed first, and start is clamped into the snapshot's range. A left
	 * swipe runs step(1) and a right swipe step(-1).
	 */
	void open(int start) {
		if (visible.isEmpty()) return;
		closeViewer();
		viewing = new ArrayList<>(visible);
		index = Math.max(0, Math.min(start, viewing.size() - 1));
		viewer = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
		FrameLayout overlay = new FrameLayout(activity);
		overlay.setBackgroundColor(0xFF101714);
		overlay.setTag("ingredient-fullscreen");
		caption = null;
		previous = next = null;
		picture = new ZoomImage(activity, () -> step(1), () -> step(-1));
		overlay.addView(picture, new FrameLayout.LayoutParams(-1, -1));
		empty = ui.text("", 16, 0xFFD4DFD6);
		empty.setGravity(Gravity.CENTER);
		empty.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(12));
		overlay.addView(empty, new FrameLayout.LayoutParams(-1, -1));
		// The message overlay sits above the picture, so touches are forwarded for zoom, swipes
		// and tap-to-retry.
		empty.setOnTouchListener((view, event) -> picture.onTouchEvent(event));
		viewer.setContentView(overlay);
		Dialog current = viewer;
		ZoomImage currentPicture = picture;
		// The viewer == current check keeps a previously dismissed dialog's listener from clearing
		// fields that belong to a newer one.
		viewer.setOnDismissListener(dialog -> { currentPicture.setTag(null); currentPicture.setImageDrawable(null); if (viewer == current) { viewer = null; picture = null; empty = null; viewing = null; } });
		viewer.show();
		Window window = viewer.getWindow();
		window.setLayout(-1, -1);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		immersive(window);
		display();
	}

	/**
	 * Hides system bars and extends into short-edge display cutouts on API 28 and later. API 30
	 * and later use the insets controller, and older versions use the sticky immersive flags.
	 */
	static void immersive(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= 28) {
			WindowManager.LayoutParams parameters = window.getAttributes();
			parameters.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(parameters);
		}
		if (Build.VERSION.SDK_INT >= 30) {
			window.setDecorFitsSystemWindows(false);
			WindowInsetsController controller = window.getInsetsController();
			if (controller != null) {
				controller.hide(WindowInsets.Type.systemBars());
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} else {
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Out-of-range steps are ignored, so paging stops at either end instead of wrapping.
	 */
	void step(int delta) {
		if (viewing == null || index + delta < 0 || index + delta >= viewing.size()) return;
		index += delta;
		display();
	}

	/**
	 * Zoom is reset and the message shown until load hides it. On failure, a tap on the picture
	 * calls display again as a retry. Details decode against a width of 2400.
	 */
	void display() {
		JSONObject item = viewing.get(index);
		picture.reset();
		picture.setImageDrawable(null);
		picture.setContentDescription(item.optString("name") + "详情图");
		String url = item.optString("detail");
		empty.setVisibility(View.VISIBLE);
		picture.setOnClickListener(null);
		if (url.isEmpty()) {
			picture.setTag(null);
			empty.setText(item.optString("name") + "\n\n图片待补充");
			return;
		}
		empty.setText("正在加载图片…");
		load(picture, url, 2400, () -> {
			empty.setText("本机尚未保存此图或下载失败\n请联网后点击重试");
			picture.setOnClickListener(view -> display());
		});
	}

	void closeViewer() { if (viewer != null) viewer.dismiss(); }

	/**
	 * After this, posted image and catalog callbacks drop their results, and cached bitmaps are
	 * evicted.
	 */
	void destroy() {
		disposed = true;
		closeViewer();
		covers.clear();
		cache.evictAll();
	}

	/**
	 * box is the card's image frame, which visibleCovers tests for on-screen bounds.
	 */
	static final class Cover {
		final ImageView image; final String path; final View box;
		Cover(ImageView image, String path, View box) { this.image = image; this.path = path; this.box = box; }
	}

	/**
	 * zoom stays between 1 and 5. x and y are a pan offset in view pixels, applied in onDraw
	 * around the view centre.
	 */
	static final class ZoomImage extends ImageView {
		final ScaleGestureDetector scale;
		final GestureDetector gestures;
		float zoom = 1, x, y, lastX, lastY;
		boolean multiple;

		ZoomImage(MainActivity activity, Runnable next, Runnable previous) {
			super(activity);
			setScaleType(ScaleType.FIT_CENTER);
			scale = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				public boolean onScale(ScaleGestureDetector detector) {
					// For example, zoom 4 times a factor of 1.5 gives 6, clamped to 5.
					zoom = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor()));
					clamp();
					invalidate();
					return true;
				}
			});
			gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
				public boolean onDown(MotionEvent event) { return true; }
				public boolean onDoubleTap(MotionEvent event) {
					// Toggles between 1 and 2.5 and recentres the image.
					zoom = zoom > 1 ? 1 : 2.5f; x = 0; y = 0; clamp(); invalidate(); return true;
				}
				// Horizontal swipe pages between images when not zoomed
				public boolean onFling(MotionEvent from, MotionEvent to, float vx, float vy) {
					if (from == null || multiple || zoom > 1.01f) return false;
					float dx = to.getX() - from.getX(), dy = to.getY() - from.getY();
					// Requires more than 40dp of horizontal travel, 1.4 times the vertical travel,
					// and over 200 pixels per second horizontally.
					if (Math.abs(dx) > activity.ui.dp(40) && Math.abs(dx) > Math.abs(dy) * 1.4 && Math.abs(vx) > 200) {
						(dx < 0 ? next : previous).run();
						return true;
					}
					return false;
				}
				// Routes a confirmed single tap to the click listener, which display sets for
				// retry.
				public boolean onSingleTapConfirmed(MotionEvent event) { return performClick(); }
			});
		}

		void reset() { zoom = 1; x = y = 0; invalidate(); }
		// Keeps the panned image from leaving the view bounds
		void clamp() {
			// For a 1000 by 800 view and a 2000 by 1000 drawable, fit is 0.5, so the image shows
			// as 1000 by 500. At zoom 2, maxX is 500 and maxY is 100.
			float width = getWidth(), height = getHeight();
			if (getDrawable() != null) {
				float fit = Math.min(width / getDrawable().getIntrinsicWidth(), height / getDrawable().getIntrinsicHeight());
				width = getDrawable().getIntrinsicWidth() * fit;
				height = getDrawable().getIntrinsicHeight() * fit;
			}
			float maxX = Math.max(0, (width * zoom - getWidth()) / 2);
			float maxY = Math.max(0, (height * zoom - getHeight()) / 2);
			x = Math.max(-maxX, Math.min(maxX, x));
			y = Math.max(-maxY, Math.min(maxY, y));
		}
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
			clamp();
		}
		protected void onDraw(Canvas canvas) {
			canvas.save();
			// Translating before scaling means the pan offset stays in screen pixels at any zoom.
			canvas.translate(x, y);
			canvas.scale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
			super.onDraw(canvas);
			canvas.restore();
		}
		public boolean performClick() { return super.performClick(); }
		public boolean onTouchEvent(MotionEvent event) {
			// A new gesture clears multiple. Once a second finger touches, fling paging is
			// disabled until the next down.
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { multiple = false; lastX = event.getX(); lastY = event.getY(); }
			if (event.getPointerCount() > 1) multiple = true;
			scale.onTouchEvent(event);
			gestures.onTouchEvent(event);
			// Panning applies only when zoomed in and not during a pinch. lastX and lastY update
			// on every event from a finger still down, so each move adds only its own delta.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scale.isInProgress() && zoom > 1) {
				x += event.getX() - lastX;
				y += event.getY() - lastY;
				clamp();
				invalidate();
			}
			// When the first pointer lifts, the last position is taken from pointer 1, so the next
			// move measures from the finger still down.
			int kept = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(kept);
			lastY = event.getY(kept);
			return true;
		}
	}
}
