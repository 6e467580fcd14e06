package cn.ixralio.app;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

final class BadgeAnchor extends FrameLayout {
    final View label;
    final TextView badge;
    final boolean icon;
    final NativeUi u;

    BadgeAnchor(MainActivity activity, View label, int count, boolean icon) {
        super(activity);
        this.label = label;
        this.icon = icon;
        u = activity.ui;
        // Clipping is off so the stroke and elevation shadow can draw past this view's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Negative count gives an empty dot and zero hides the badge. Counts above 99 show "99+".
        badge = u.text(count < 0 ? "" : count > 99 ? "99+" : String.valueOf(count), 10, 0xffffffff);
        badge.setGravity(Gravity.CENTER);
        badge.setLineSpacing(0, 1);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xffdf303d);
        drawable.setCornerRadius(u.dp(12));
        drawable.setStroke(u.dp(2), 0xffffffff);
        badge.setBackground(drawable);
        badge.setElevation(u.dp(12));
        badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setVisibility(count == 0 ? GONE : VISIBLE);
        // Width grows with the digit count: 20dp for 1–9, 24dp for 10–99, 30dp for "99+". The dot
        // is 12×12dp.
        int width = u.dp(count > 99 ? 30 : count > 9 ? 24 : count < 0 ? 12 : 20);
        addView(badge, new LayoutParams(width, u.dp(count >= 0 ? 20 : 12)));
    }

    /**
     * Runs after the FrameLayout pass to move the badge from its default top-left spot.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (badge.getVisibility() != VISIBLE) return;
        // Icons get the badge centred 10dp inside the label's top-right corner.
        float x = label.getRight() - u.dp(10), y = label.getTop() + u.dp(10);
        if (!icon && label instanceof TextView) {
            TextView text = (TextView) label;
            Layout layout = text.getLayout();
            if (layout != null && layout.getLineCount() > 0) {
                // For text, the badge sits 5dp after the end of the first line. Its vertical
                // position follows the text's vertical gravity within the padded height.
                x = label.getLeft() + text.getCompoundPaddingLeft() + layout.getLineRight(0) + u.dp(5);
                int vertical = text.getHeight() - text.getExtendedPaddingTop() - text.getExtendedPaddingBottom();
                int gravity = text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                int offset = gravity == Gravity.CENTER_VERTICAL ? (vertical - layout.getHeight()) / 2 : gravity == Gravity.BOTTOM ? vertical - layout.getHeight() : 0;
                y = label.getTop() + text.getExtendedPaddingTop() + Math.max(0, offset) + layout.getLineTop(0) + u.dp(1);
            }
        }
        // Kept inside this view horizontally and never above its top edge.
        int left0 = Math.min(getWidth() - badge.getMeasuredWidth(), Math.max(0, Math.round(x - badge.getMeasuredWidth() / 2f)));
        int top0 = Math.max(0, Math.round(y - badge.getMeasuredHeight() / 2f));
        badge.layout(left0, top0, left0 + badge.getMeasuredWidth(), top0 + badge.getMeasuredHeight());
    }
}
