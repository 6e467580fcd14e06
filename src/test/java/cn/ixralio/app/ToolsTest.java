/*
 * Walks the tool screens through MainActivity with the stub server. The food table is paged,
 * searched with a debounce, sorted and opened. The BMR calculator checks a result and an input
 * error. The ingredient viewer is swiped, then reopened from saved copies after the stub is
 * stopped and the activity recreated. The tests also cover recipe page switching, and the methods
 * guide with its bundled catalog, search, category filter and outside source links. Tests that
 * stop the stub restart it in finally, so later tests still have a server.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The food table, the BMR calculator, ingredients, recipes and the methods guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    /**
     * True when any text on screen starts with the prefix, which lets the checks skip trailing
     * counts or labels.
     */
    static boolean has(MainActivity activity, String start) { return Harness.texts(activity).stream().anyMatch(text -> text.startsWith(start)); }

    @Test public void foodTable() throws Exception {
        MainActivity activity = Harness.home("查表");
        Harness.click(activity, "食物热量表");
        // Forty-five foods fill two pages.
        assertTrue(has(activity, "找到 45 项 · 第 1 / 2 页"));
        Harness.click(activity, "下一页");
        assertTrue(has(activity, "找到 45 项 · 第 2 / 2 页"));
        ((EditText) activity.host.findViewWithTag("food-search")).setText("鸡　胸");
        // The search runs after a delay; moving the main looper clock 250 ms on lets it fire. The
        // query contains a full-width space, and the two matches show it is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(has(activity, "找到 2 项 · 第 1 / 1 页"));
        ((Spinner) activity.tools.foodSort).setSelection(3);
        Harness.settle(activity);
        // Choosing sort entry 3 sets the nutrient index to 3.
        assertEquals(3, activity.tools.nutrient);
        Harness.click(activity, "从低到高 ↑");
        // The order button flips to descending.
        assertTrue(activity.tools.descending);
        Harness.click(activity, "脂肪，点击排序");
        // Tapping the fat column header sorts by nutrient 2.
        assertEquals(2, activity.tools.nutrient);
        Harness.click(activity, "鸡胸肉（水煮），点击查看完整营养信息");
        assertTrue(Harness.texts(activity).containsAll(java.util.List.of("热量：133 kcal", "蛋白质：27.0 g", "膳食纤维：未检出 g")));
    }

    @Test public void bmrCalculator() throws Exception {
        MainActivity activity = Harness.home("代谢");
        Harness.click(activity, "基础代谢速算");
        Harness.type(activity, "身高 cm", "175");
        Harness.type(activity, "体重 kg", "70");
        Harness.type(activity, "年龄", "30");
        Harness.click(activity, "计算静息消耗");
        // The figures agree with 10×70 + 6.25×175 − 5×30 + 5 = 1648.75, shown as 1649, and 1649 ×
        // 4.184 ≈ 6899 kJ.
        assertNotNull(Harness.find(activity, "1649 kcal / 天\n≈ 6899 kJ / 天"));
        Harness.type(activity, "年龄", "30.5");
        Harness.click(activity, "计算静息消耗");
        // A fractional age is refused, because the age must be a whole number.
        assertNotNull(Harness.find(activity, "请填写有效的身高、体重和整数年龄。"));
    }

    /**
     * Sends down, move and up events 40 ms apart, going from x 600 to x 100, so the picture gets a
     * leftward swipe that moves on to the next image.
     */
    static void swipeLeft(ImageView picture) {
        long now = SystemClock.uptimeMillis();
        picture.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 300, 0));
        picture.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 350, 305, 0));
        picture.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 310, 0));
    }

    @Test public void ingredientsWorkOffline() throws Exception {
        MainActivity activity = Harness.home("食材");
        Harness.click(activity, "常见减脂食材");
        // Sixty ingredients, 56 with detail images.
        assertTrue(has(activity, "60 种食材 · 56 张详情图"));
        // The first visit fetched the catalog into the grid; its category tabs come with the next visit.
        Harness.click(activity, "‹ 返回");
        Harness.click(activity, "常见减脂食材");
        Harness.click(activity, "蔬菜");
        assertTrue(has(activity, "15 种食材"));
        Harness.click(activity, "全部");
        ((EditText) activity.host.findViewWithTag("ingredient-search")).setText("黄瓜");
        Harness.settle(activity);
        assertTrue(has(activity, "1 种食材"));
        assertNotNull(((ImageView) Harness.find(activity, "黄瓜封面")).getDrawable());
        ((EditText) activity.host.findViewWithTag("ingredient-search")).setText("");
        Harness.settle(activity);
        Harness.click(activity, "黄瓜，查看详情");
        assertNotNull(activity.ingredients.picture.getDrawable());
        // Swiping left moves the viewer from index 0 to index 1 and loads that image.
        swipeLeft(activity.ingredients.picture);
        Harness.settle(activity);
        assertEquals(1, activity.ingredients.index);
        assertNotNull(activity.ingredients.picture.getDrawable());
        activity.ingredients.closeViewer();

        // With the stub stopped, the recreated activity must restore the ingredients page and load
        // the picture from saved copies. restartStub runs in finally.
        Harness.stopStub();
        try {
            Harness.controller.recreate();
            MainActivity offline = Harness.controller.get();
            Harness.settle(offline);
            assertEquals("ingredients", offline.page);
            Harness.click(offline, "黄瓜，查看详情");
            assertNotNull(offline.ingredients.picture.getDrawable());
        } finally { Harness.restartStub(); }
    }

    @Test public void recipePages() throws Exception {
        MainActivity activity = Harness.home("食谱");
        Harness.click(activity, "减脂食谱");
        Harness.click(activity, "番茄豆腐汤，查看详情");
        assertEquals("番茄豆腐汤，番茄切块", activity.recipes.picture.getContentDescription().toString());
        Harness.click(activity, "第3页，下豆腐");
        // The third page has index 2.
        assertEquals(2, activity.recipes.pageIndex);
        assertEquals("番茄豆腐汤，下豆腐", activity.recipes.picture.getContentDescription().toString());
        assertNotNull(activity.recipes.picture.getDrawable());
        // The first tile's image has loaded as well.
        assertNotNull(((ImageView) activity.recipes.tiles.get(0).getChildAt(0)).getDrawable());
    }

    @Test public void methodsGuide() throws Exception {
        MainActivity activity = Harness.home("方法");
        // Stops the stub before the first visit, so the bundled catalog is the only source.
        Harness.stopStub();
        try {
            // Offline on the first visit, with nothing saved: the bundled catalog is listed.
            Harness.click(activity, "减脂方法解析");
            assertTrue(has(activity, "6 个条目"));
        } finally { Harness.restartStub(); }
        ((EditText) activity.host.findViewWithTag("method-search")).setText("16:8");
        Harness.settle(activity);
        assertTrue(has(activity, "1 个条目"));
        ((EditText) activity.host.findViewWithTag("method-search")).setText("");
        Harness.click(activity, "运动");
        assertTrue(has(activity, "2 个条目"));
        Harness.click(activity, "力量训练，保肌塑形");
        assertTrue(Harness.texts(activity).containsAll(java.util.List.of("先看结论", "局限与风险", "参考来源")));
        Harness.click(activity, "世界卫生组织 · 身体活动");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The source link starts an outside activity with the address as its data.
        assertEquals("https://www.who.int/news-room/fact-sheets/detail/physical-activity", browser.getDataString());
        Harness.click(activity, "‹ 返回");
        Harness.click(activity, "阅读导览：先看懂减重与塑形");
        assertNotNull(Harness.find(activity, "减肥方法很多，先看清它改变了什么"));
    }
}
