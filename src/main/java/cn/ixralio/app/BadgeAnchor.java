/*
 * Wraps a label view that fills this frame and overlays a red rounded count badge. A count of 0
 * hides the badge, a negative count shows an empty 12dp dot, and counts above 99 read "99+".
 * onLayout places the badge near the label's top-right corner for icons. For text labels it places
 * it just past the end of the first line of text, level with its top.
 */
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
    final NativeUi ui;

    BadgeAnchor(MainActivity activity, View label, int count, boolean icon) {
        super(activity);
        this.label = label;
        this.icon = icon;
        ui = activity.ui;
        // Clipping is off so the badge's stroke and elevation shadow can draw beyond this view's
        // bounds.
        setClipChildren(false);
        setClipToPadding(false);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        badge = ui.text(count < 0 ? "" : count > 99 ? "99+" : String.valueOf(count), 10, 0xffffffff);
        badge.setGravity(Gravity.CENTER);
        badge.setLineSpacing(0, 1);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xffdf303d);
        drawable.setCornerRadius(ui.dp(12));
        drawable.setStroke(ui.dp(2), 0xffffffff);
        badge.setBackground(drawable);
        badge.setElevation(ui.dp(12));
        badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setVisibility(count == 0 ? GONE : VISIBLE);
        // Width follows the label text: 30dp for "99+", 24dp for two digits, 20dp for one digit,
        // and 12dp for the dot.
        int width = ui.dp(count > 99 ? 30 : count > 9 ? 24 : count < 0 ? 12 : 20);
        addView(badge, new LayoutParams(width, ui.dp(count >= 0 ? 20 : 12)));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (badge.getVisibility() != VISIBLE) return;
        // The default centre sits 10dp in from the label's right edge and 10dp down from its top.
        float x = label.getRight() - ui.dp(10), y = label.getTop() + ui.dp(10);
        if (!icon && label instanceof TextView) {
            TextView text = (TextView) label;
            Layout layout = text.getLayout();
            if (layout != null && layout.getLineCount() > 0) {
                // After the first line's right edge plus 5dp; text.getLayout() is null before the
                // text has been laid out, in which case the icon position is kept.
                x = label.getLeft() + text.getCompoundPaddingLeft() + layout.getLineRight(0) + ui.dp(5);
                int vertical = text.getHeight() - text.getExtendedPaddingTop() - text.getExtendedPaddingBottom();
                int gravity = text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                // Matches the text's vertical gravity: with 48px of space and a 20px layout,
                // centred text starts 14px down.
                int offset = gravity == Gravity.CENTER_VERTICAL ? (vertical - layout.getHeight()) / 2 : gravity == Gravity.BOTTOM ? vertical - layout.getHeight() : 0;
                y = label.getTop() + text.getExtendedPaddingTop() + Math.max(0, offset) + layout.getLineTop(0) + ui.dp(1);
            }
        }
        // The badge is centred on x and kept within [0, width − badge width]; min is applied last,
        // so a badge wider than this view starts left of 0.
        int badgeLeft = Math.min(getWidth() - badge.getMeasuredWidth(), Math.max(0, Math.round(x - badge.getMeasuredWidth() / 2f)));
        int badgeTop = Math.max(0, Math.round(y - badge.getMeasuredHeight() / 2f));
        badge.layout(badgeLeft, badgeTop, badgeLeft + badge.getMeasuredWidth(), badgeTop + badge.getMeasuredHeight());
    }
}
