/*
 * Checks how MainActivity follows the window. A landscape choice gives way to portrait while the
 * food list page is open and comes back on return. Recreating the activity keeps the same data
 * object, page and selected user, and shows the settings view at once. A separating vertical hinge
 * pushes the host's right edge to the hinge's left edge, and the margin returns to 0 when the fold
 * no longer separates.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.widget.FrameLayout;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Orientation, the portrait lock, state over a rotation and the hinge margins. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    @Test public void orientationRotationAndHinge() throws Exception {
        MainActivity activity = Harness.home("横竖");
        Harness.click(activity, "切换到横屏");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // This page sets portrait, and going back restores the landscape that was asked for
        // before.
        Harness.click(activity, "常见减脂食材");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Harness.click(activity, "‹ 返回");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        Harness.click(activity, "账号与设置");
        // The reference is kept so assertSame can prove that the recreated activity gets this very
        // object, not a reloaded copy.
        JSONObject data = activity.data;
        // Recreates the activity as a rotation would.
        Harness.controller.recreate();
        MainActivity rotated = Harness.controller.get();
        // Straight after the rotation, before any network work could finish.
        assertSame(data, rotated.data);
        assertEquals("settings", rotated.page);
        // After recreation, selected holds the signed-in user's id.
        assertEquals(activity.user.getString("id"), rotated.selected);
        assertNotNull(Harness.find(rotated, "复制身份码"));
        Harness.settle(rotated);

        int width = rotated.root.getWidth(), height = rotated.root.getHeight();
        // The hinge is 20 px wide and centred. With a width of 1000, its left edge is at 490, so
        // the right margin is 1000 − 490 = 510 and the host ends where the hinge begins.
        rotated.folds.accept(new WindowLayoutInfo(List.of(new Hinge(new Rect(width / 2 - 10, 0, width / 2 + 10, height), true))));
        Harness.settle(rotated);
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) rotated.host.getLayoutParams();
        assertEquals(width - (width / 2 - 10), margins.rightMargin);
        // The bounds are the same but the hinge is not separating, so the margin is cleared.
        rotated.folds.accept(new WindowLayoutInfo(List.of(new Hinge(new Rect(width / 2 - 10, 0, width / 2 + 10, height), false))));
        Harness.settle(rotated);
        assertEquals(0, ((FrameLayout.LayoutParams) rotated.host.getLayoutParams()).rightMargin);
    }

    /**
     * A FoldingFeature built from fixed values: the given bounds and separating flag, always
     * vertical, half opened, with no occlusion.
     */
    static final class Hinge implements FoldingFeature {
        final Rect bounds; final boolean separating;
        Hinge(Rect bounds, boolean separating) { this.bounds = bounds; this.separating = separating; }
        @Override public Rect getBounds() { return bounds; }
        @Override public boolean isSeparating() { return separating; }
        @Override public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
        @Override public Orientation getOrientation() { return Orientation.VERTICAL; }
        @Override public State getState() { return State.HALF_OPENED; }
    }
}
