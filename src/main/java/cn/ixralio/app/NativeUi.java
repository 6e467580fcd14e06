/*
 * Builds the app's whole interface in code for MainActivity: layout containers, styled text,
 * buttons, input and search fields, scroll views and dialogs. Every factory creates its view on
 * the activity's context, converts sizes with dp(), and leaves surface painting to IxralioDesign.
 * Larger builders are composed from smaller ones: card restyles col, compact restyles button, and
 * dialog puts an eyebrow, close button, title and the caller's content into a card inside a
 * scroll, then sizes the window with fitDialog. Open dialogs are tracked in activity.dialogs until
 * dismissed. The typeface loaded once in the constructor is shared by titles, primary buttons and
 * compact buttons.
 */
package cn.ixralio.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativeUi {
  /**
   * Shared ARGB colours with full alpha (the 0xff prefix), so these tones are always opaque.
   */
  static final int INK = 0xff1d1d1f;
  static final int MUTED = 0xff6e6e73;
  static final int GREEN = 0xff25755d;
  static final int TABLE_LINE = 0xffc6d2cc;

  final MainActivity activity;
  final Typeface font;

  NativeUi(MainActivity activity) {
    this.activity = activity;
    Typeface f;
    // If the asset font cannot be loaded, the catch falls back to the platform default, so
    // construction never fails over the font.
    try {
      f = Typeface.createFromAsset(activity.getAssets(), "fonts/ZCOOLKuaiLe-Regular.ttf");
    } catch (Exception e) {
      f = Typeface.DEFAULT;
    }
    font = f;
  }

  /**
   * Rounds the scaled value to the nearest pixel, e.g. at density 2.75 dp(20) is 55 and dp(3) is
   * round(8.25) = 8.
   */
  int dp(float value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Children and padding are not clipped, so shadows drawn by IxralioDesign surfaces can extend
   * past the bounds.
   */
  LinearLayout col() {
    LinearLayout v = new LinearLayout(activity);
    v.setOrientation(LinearLayout.VERTICAL);
    v.setClipChildren(false);
    v.setClipToPadding(false);
    return v;
  }

  /**
   * Horizontal, the LinearLayout default, with children centred vertically and no clipping, like
   * col.
   */
  LinearLayout row() {
    LinearLayout h = new LinearLayout(activity);
    h.setGravity(Gravity.CENTER_VERTICAL);
    h.setClipChildren(false);
    h.setClipToPadding(false);
    return h;
  }

  /**
   * The size is in sp, and "tnum" asks for tabular digits so numbers in stacked rows line up.
   */
  TextView text(String value, int sp, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    view.setIncludeFontPadding(false);
    view.setLineSpacing(0f, 1.45f);
    view.setFontFeatureSettings("tnum");
    return view;
  }

  TextView title(String value, int sp) {
    TextView view = text(value, sp, INK);
    view.setTypeface(font);
    // Letter spacing is in ems, so 0.5/sp keeps the absolute gap near 0.5 sp at any size, e.g. sp
    // 25 gives 0.02 em.
    view.setLetterSpacing(0.5f / sp);
    view.setLineSpacing(0f, 1.2f);
    return view;
  }

  TextView eyebrow(String value) {
    TextView view = text(value, 9, 0xff86868b);
    view.setLetterSpacing(0.2f);
    return view;
  }

  void add(LinearLayout parent, View child) {
    // -1 is MATCH_PARENT and -2 WRAP_CONTENT: the child spans the parent's width at its natural
    // height.
    parent.addView(child, new LinearLayout.LayoutParams(-1, -2));
  }

  void grow(LinearLayout parent, View child, float weight) {
    // Zero width plus a weight makes children share the row's free width by weight; two weight-1
    // children split it evenly, each with a 3dp margin on every side.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, weight);
    params.setMargins(dp(3), dp(3), dp(3), dp(3));
    parent.addView(child, params);
  }

  void space(LinearLayout page, int height) {
    // A 1px-wide empty view that only adds vertical gap of the given dp height.
    page.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(height)));
  }

  LinearLayout card() {
    LinearLayout card = col();
    card.setPadding(dp(20), dp(22), dp(20), dp(22));
    IxralioDesign.style(card, IxralioDesign.Surface.PANEL, 0, dp(25), true);
    return card;
  }

  LinearLayout brand(boolean compact) {
    // mobile implies split, giving three wide layouts; e.g. a 400dp usable width gives split only,
    // so a 32dp logo, a 20sp title and an 8dp gap; below 360dp the logo is hidden and the gap is
    // zero.
    boolean split = !compact && activity.usableWidth() < dp(440);
    boolean mobile = !compact && activity.usableWidth() < dp(360);
    LinearLayout wrap = row();
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.ixralio_logo);
    logo.setContentDescription("轻身笺标志");
    int logoSize = compact ? 48 : split ? 32 : 42;
    wrap.addView(logo, new LinearLayout.LayoutParams(dp(logoSize), dp(logoSize)));
    if (mobile) logo.setVisibility(View.GONE);
    LinearLayout words = col();
    LinearLayout titleLine = row();
    TextView title = title("轻身笺", compact ? 32 : split ? 20 : 27);
    title.setSingleLine(true);
    // Lets the single-line title shrink from its nominal size down to 16 in steps of 1; unit 2 is
    // TypedValue.COMPLEX_UNIT_SP.
    title.setAutoSizeTextTypeUniformWithConfiguration(16, compact ? 32 : (split ? 20 : 27), 1, 2);
    titleLine.addView(title);
    // The English eyebrow only appears beside the title on non-compact layouts wider than 700dp.
    if (!compact && activity.usableWidth() > dp(700)) {
      TextView english = eyebrow("DAILY JOURNAL");
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
      params.leftMargin = dp(16);
      titleLine.addView(english, params);
    }
    add(words, titleLine);
    space(words, 5);
    add(words, text(compact ? "TOGETHER, DAY BY DAY" : "把变化记下来。", compact ? 9 : split ? 10 : 11, MUTED));
    // Weight 1 with zero width gives the text column all width left after the logo.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
    params.leftMargin = dp(mobile ? 0 : split ? 8 : 12);
    wrap.addView(words, params);
    return wrap;
  }

  Button button(String label, boolean primary, Runnable action) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(primary ? 0xffffffff : 0xff3d6356);
    button.setTextSize(primary ? 17 : 14);
    button.setTypeface(primary ? font : Typeface.create("sans-serif", Typeface.NORMAL));
    button.setIncludeFontPadding(false);
    button.setLetterSpacing(primary ? 0.03f : 0f);
    // Both the TextView and View minimum heights are set, so neither keeps a larger theme value; a
    // zero minimum width lets short labels stay narrow.
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setMinimumWidth(0);
    button.setPadding(dp(13), dp(10), dp(13), dp(10));
    // Without clearing the tint, the theme colour would paint over the IxralioDesign background.
    button.setBackgroundTintList(null);
    IxralioDesign.style(button, primary ? IxralioDesign.Surface.PRIMARY : IxralioDesign.Surface.BUTTON, 0, dp(14), false);
    // The clicked view is ignored; the same action runs on every click.
    button.setOnClickListener(v -> action.run());
    return button;
  }

  Button compact(String label, Runnable action) {
    // Starts from a secondary button, then overrides its text, font, padding and minimums, so the
    // 36dp minimums replace the 48dp ones.
    Button button = button(label, false, action);
    button.setTextSize(13);
    button.setTypeface(font);
    button.setMinHeight(dp(36));
    button.setMinimumHeight(dp(36));
    button.setPadding(dp(10), dp(8), dp(10), dp(8));
    return button;
  }

  EditText input(LinearLayout parent, String label, String hint, int inputType) {
    // The label is added to the parent before the field, so the two always appear as a stacked
    // pair; the caller reads input from the returned field.
    add(parent, text(label, 13, 0xff4b5c60));
    EditText field = new EditText(activity);
    field.setTextColor(INK);
    field.setHintTextColor(0xff747e88);
    field.setTextSize(16);
    field.setSingleLine(true);
    field.setHint(hint);
    field.setInputType(inputType);
    field.setPadding(dp(12), dp(12), dp(12), dp(12));
    field.setBackground(IxralioDesign.glass(0x70ffffff, dp(12)));
    field.setBackgroundTintList(null);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(0, dp(6), 0, dp(16));
    parent.addView(field, params);
    return field;
  }

  EditText input(LinearLayout parent, String label, String hint) {
    // Defaults to plain single-line text input.
    return input(parent, label, hint, InputType.TYPE_CLASS_TEXT);
  }

  // Full-width search field with a floating clear button that hides while the field is empty.
  EditText search(LinearLayout parent, String tag, String hint, String initialText) {
    FrameLayout frame = new FrameLayout(activity);
    frame.setBackground(IxralioDesign.glass(0x88ffffff, dp(14)));
    EditText field = new EditText(activity);
    field.setTag(tag);
    field.setSingleLine();
    field.setTextSize(15);
    field.setTextColor(INK);
    field.setHintTextColor(MUTED);
    field.setHint(hint);
    // The 48dp right padding keeps typed text clear of the 44dp clear button laid over the field's
    // end.
    field.setPadding(dp(14), 0, dp(48), 0);
    field.setBackground(null);
    frame.addView(field, new FrameLayout.LayoutParams(-1, -1));
    // Clearing goes through setText, so the watcher below hides the button again, and focus
    // returns to the field.
    Button clear = compact("×", () -> {
      field.setText("");
      field.requestFocus();
    });
    clear.setTag(tag + "-clear");
    clear.setTextSize(24);
    clear.setTypeface(Typeface.DEFAULT);
    clear.setContentDescription("清除搜索内容");
    clear.setPadding(0, 0, 0, 0);
    clear.setBackgroundColor(Color.TRANSPARENT);
    frame.addView(clear, new FrameLayout.LayoutParams(dp(44), -1, Gravity.END));
    // Attached before the initial text is set, so that setText call passes through the watcher;
    // INVISIBLE keeps the button's space reserved.
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { clear.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE); }
      @Override public void afterTextChanged(Editable s) {}
    });
    field.setText(initialText);
    parent.addView(frame, new LinearLayout.LayoutParams(-1, dp(46)));
    return field;
  }

  ScrollView clippedScroll(View content) {
    // Unlike scroll, this one clips its content to its own bounds.
    ScrollView scroll = scroll(content);
    scroll.setClipChildren(true);
    scroll.setClipToPadding(true);
    scroll.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    scroll.setClipToOutline(true);
    // On every layout the clip rectangle is reset to the new size, e.g. a view laid out 300 by 500
    // px gets Rect(0, 0, 300, 500).
    scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                      oldBottom) ->
      view.setClipBounds(new Rect(0, 0, right - left, bottom - top)));
    return scroll;
  }

  ScrollView scroll(View content) {
    ScrollView scroll = new ScrollView(activity);
    // fillViewport false lets short content keep its own height instead of being stretched to the
    // viewport.
    scroll.setFillViewport(false);
    scroll.setClipToPadding(false);
    scroll.setClipChildren(false);
    scroll.addView(content);
    return scroll;
  }

  Dialog dialog(String heading, LinearLayout content) {
    Dialog dialog = new Dialog(activity);
    LinearLayout card = card();
    // The card is restyled as a dialog surface with a 28dp radius, and its padding set in card()
    // is replaced.
    IxralioDesign.style(card, IxralioDesign.Surface.DIALOG, 0, dp(28), false);
    card.setPadding(dp(24), dp(24), dp(24), dp(28));

    LinearLayout head = row();
    grow(head, eyebrow("轻身笺 · DAILY JOURNAL"), 1);

    // The close button dismisses the dialog, which also triggers the dismiss listener registered
    // below.
    Button close = compact("×", dialog::dismiss);
    close.setTextSize(24);
    close.setContentDescription("关闭");
    close.setTag("ixralio-close");
    IxralioDesign.style(close, IxralioDesign.Surface.ICON, 0, dp(22), false);
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(44), dp(44));
    head.addView(close, closeParams);
    add(card, head);
    space(card, 8);
    add(card, title(heading, 25));
    space(card, 16);
    add(card, content);
    dialog.setContentView(scroll(card));
    dialog.setOnShowListener(shown -> fitDialog(dialog));
    // The dialog is shown before returning, so callers that add to content afterwards must call
    // fitDialog again, as confirm does.
    dialog.show();
    fitDialog(dialog);
    // Tracked in the activity's list while open; the dismiss listener removes it again.
    activity.dialogs.add(dialog);
    dialog.setOnDismissListener(dismissed -> activity.dialogs.remove(dialog));
    return dialog;
  }

  void fitDialog(Dialog dialog) {
    if (dialog.getWindow() == null) return;
    // Width is min(560dp, usable width - 32dp), floored at 260dp; e.g. 400dp usable gives 368dp,
    // 250dp usable gives 218dp, raised to 260dp.
    int width = Math.max(dp(260), Math.min(dp(560), activity.usableWidth() - dp(32)));
    // Height is capped at 90% of the usable height but never below 180dp; e.g. 800dp usable caps
    // at 720dp.
    int maxHeight = Math.max(dp(180), (int) (activity.usableHeight() * 0.90));
    Window window = dialog.getWindow();
    // AlertDialog keeps its own background and wraps its content; plain dialogs are measured to fit.
    int height = WindowManager.LayoutParams.WRAP_CONTENT;
    if (!(dialog instanceof AlertDialog)) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setDimAmount(0.19f);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      // Blur behind the window needs API 31 or later; older versions get only the dim.
      if (Build.VERSION.SDK_INT >= 31) {
        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.setBlurBehindRadius(dp(7));
        window.setAttributes(attributes);
      }
      View content = dialog.findViewById(android.R.id.content);
      // Measured at the exact final width with the height cap as an upper limit, so short content
      // wraps tightly and tall content is capped and scrolls inside the ScrollView.
      content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
      height = Math.min(maxHeight, content.getMeasuredHeight());
    }
    window.setLayout(width, height);
  }

  void confirm(String heading, String message, Runnable action) {
    LinearLayout content = col();
    note(content, message);
    Dialog dialog = dialog(heading, content);
    LinearLayout actions = row();
    grow(actions, button("取消", false, dialog::dismiss), 1);
    // The dialog is dismissed before the action runs.
    grow(actions, button("确定", true, () -> {
      dialog.dismiss();
      action.run();
    }), 1);
    add(content, actions);
    // Refitted because the action row was added after dialog() had already sized the window.
    fitDialog(dialog);
  }

  void note(LinearLayout parent, String value) {
    add(parent, text(value, 13, MUTED));
    space(parent, 10);
  }
}
