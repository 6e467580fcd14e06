/*
 * Checks the rules behind the journal screens: JournalData.Stats over a map of dates, the home's
 * day-to-day morning drop, RecordLayout column widths and meal tiles, WindowPane hinge margins,
 * and a save whose outcome is unknown. The statistics, layout and hinge tests build inputs with
 * MainActivity.obj and call the rule directly. The drop and save tests drive a MainActivity from
 * Harness and read its views and status line. Weights are stored as hundredths of a kilogram, so
 * 7250 is shown as 72.50.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.ixralio.stub.TestRoutes;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the journal jobs rest on: statistics, the daily drop, the table's layout, hinge margins, unconfirmed saves. */
@RunWith(RobolectricTestRunner.class)
public class JournalRulesTest {
    /**
     * Builds one day holding only a morning weight, with an id derived from the value so each
     * entry stays distinct.
     */
    static JSONObject morning(int value) { return MainActivity.obj("morning", MainActivity.obj("id", "m" + value, "value", value, "time", "07:00")); }

    /**
     * With no days there is no latest entry. The day with only a night weight is not taken as
     * latest, so the latest is the 9th. The 7500 tie is expected to resolve to the earlier 3rd.
     * The expected figures match these sums: total 2.5 = 75.00 at the high − 72.50 at the latest;
     * peak 4.0 = 75.00 − 71.00 at the low; elapsed 6 = the days from the 3rd to the 9th.
     */
    @Test public void statistics() {
        assertNull(new JournalData.Stats(new JSONObject()).latest);
        JSONObject days = MainActivity.obj("2026-01-01", morning(7300), "2026-01-03", morning(7500), "2026-01-05", morning(7500),
                "2026-01-08", morning(7100), "2026-01-09", morning(7250), "2026-01-10", MainActivity.obj("night", MainActivity.obj("value", 6000)));
        JournalData.Stats stats = new JournalData.Stats(days);
        assertEquals("2026-01-09", stats.latest.date);
        assertEquals("2026-01-03", stats.high.date);
        assertEquals("2026-01-08", stats.low.date);
        assertEquals(2.5, stats.total, 1e-9);
        assertEquals(4.0, stats.peak, 1e-9);
        assertEquals(6, stats.elapsed);
    }

    /**
     * The drop is shown only when both today and yesterday have a morning weight. A night weight
     * on the other day does not count.
     */
    @Test public void dailyDropNeedsBothMornings() throws Exception {
        MainActivity activity = Harness.loginScreen();
        // Sets the user and selected member directly, so home can render from local data without
        // signing in.
        activity.user = MainActivity.obj("id", "u-local", "name", "本地");
        activity.selected = "u-local";
        String today = JournalData.today(), yesterday = java.time.LocalDate.parse(today).minusDays(1).toString();
        // 73.50 yesterday and 72.50 today give the expected drop of 1.00.
        activity.data = MainActivity.obj("owner", activity.user, "revision", 1, "state", MainActivity.obj("days", MainActivity.obj(today, morning(7250), yesterday, morning(7350))));
        activity.go("home");
        assertTrue(Harness.texts(activity).containsAll(List.of("1.00", "同一时段，更好比较")));
        activity.data = MainActivity.obj("owner", activity.user, "revision", 1, "state", MainActivity.obj("days", MainActivity.obj(today, morning(7250), yesterday, MainActivity.obj("night", MainActivity.obj("id", "n", "value", 7400, "time", "22:00")))));
        activity.go("home");
        assertTrue(Harness.texts(activity).contains("缺少相邻两天晨重"));
        // The drop's value is the third child of the label's row, and without two mornings it
        // shows a dash.
        assertEquals("—", ((android.widget.TextView) ((android.view.ViewGroup) Harness.find(activity, "较昨晨下降  kg").getParent()).getChildAt(2)).getText().toString());
    }

    @Test public void recordLayout() {
        // At width 1000 and scale 1 the seven fixed columns sum exactly to the width.
        assertArrayEquals(new int[]{120, 100, 100, 100, 220, 180, 180}, new RecordLayout(1000, 1, true).columns);
        // Across odd widths and both modes, the columns must always add up to the layout width. A
        // wide layout keeps the given width, while a narrow one is raised to at least 720, so 333
        // becomes 720 and 997 stays 997.
        for (int width : new int[]{333, 479, 481, 997, 1201}) for (boolean wide : new boolean[]{true, false}) {
            RecordLayout layout = new RecordLayout(width, 1.5f, wide);
            int sum = 0;
            for (int column : layout.columns) sum += column;
            assertEquals(layout.width, sum);
            assertEquals(wide ? width : Math.max(720, width), layout.width);
        }
        RecordLayout layout = new RecordLayout(1000, 1, true);
        // Meal tiles live in an 88×72 box. One tile fills it. Two sit side by side, each 42 wide,
        // with the second at 46 (42 plus a 4 gap). Three put one tile centred on top at (88−42)/2
        // = 23 and two below at top 38 (34 plus the gap). Five are capped at four in a 2×2 grid of
        // 42×34 tiles.
        assertEquals(0, layout.mealTiles(0).length);
        RecordLayout.Box one = layout.mealTiles(1)[0];
        assertArrayEquals(new int[]{0, 0, 88, 72}, new int[]{one.left, one.top, one.width, one.height});
        RecordLayout.Box[] two = layout.mealTiles(2), three = layout.mealTiles(3), four = layout.mealTiles(5);
        assertArrayEquals(new int[]{0, 0, 42, 72, 46, 0}, new int[]{two[0].left, two[0].top, two[0].width, two[0].height, two[1].left, two[1].top});
        assertArrayEquals(new int[]{23, 0, 0, 38, 46, 38}, new int[]{three[0].left, three[0].top, three[1].left, three[1].top, three[2].left, three[2].top});
        assertEquals(4, four.length);
        assertArrayEquals(new int[]{0, 0, 46, 0, 0, 38, 46, 38, 42, 34}, new int[]{four[0].left, four[0].top, four[1].left, four[1].top,
                four[2].left, four[2].top, four[3].left, four[3].top, four[3].width, four[3].height});
    }

    @Test public void hingeMargins() {
        // Arguments are the window size, then the hinge's left, top, right and bottom. The result
        // is a margin for each side in that order. Here the left part (510) is wider than the
        // right (470), so a 490 right margin keeps content on the left.
        assertArrayEquals(new int[]{0, 0, 490, 0}, WindowPane.margins(1000, 800, 510, 0, 530, 800));
        // The right part (470) beats the left (300), so a 530 left margin pushes content past the
        // hinge.
        assertArrayEquals(new int[]{530, 0, 0, 0}, WindowPane.margins(1000, 800, 300, 0, 530, 800));
        // A full-width horizontal hinge leaves 390 above and 390 below; the tie keeps the top part
        // with a 410 bottom margin.
        assertArrayEquals(new int[]{0, 0, 0, 410}, WindowPane.margins(1000, 800, 0, 390, 1000, 410));
        // Here the bottom part (500) is larger than the top (280), so the top margin is 300.
        assertArrayEquals(new int[]{0, 300, 0, 0}, WindowPane.margins(1000, 800, 0, 280, 1000, 300));
        // A hinge that does not span the full height or width gives no margins, as does a fold at
        // the window's edge.
        assertArrayEquals(new int[4], WindowPane.margins(1000, 800, 510, 100, 530, 800));
        assertArrayEquals(new int[4], WindowPane.margins(1000, 800, 0, 390, 900, 410));
        assertArrayEquals(new int[4], WindowPane.margins(1000, 800, 0, 0, 20, 800));
    }

    /**
     * While a save is still unconfirmed, a second save with changed content is refused with a
     * status message. Saving the original content again goes through once the server answers.
     */
    @Test public void unconfirmedSaveKeepsItsContent() throws Exception {
        MainActivity activity = Harness.home("未确认");
        Harness.click(activity, "记录体重");
        Harness.type(activity, "体重 kg", "70");
        // Makes the stub answer 503 to record posts. The returned runnable undoes this, and the
        // finally block runs it so other tests see a working server.
        Runnable restore = TestRoutes.fail(Harness.stub(), "POST", "/api/records", 503);
        try {
            Harness.click(activity, "保存到云端");
            Harness.type(activity, "体重 kg", "71");
            Harness.click(activity, "保存到云端");
            assertEquals("上一笔尚未确认，请恢复原内容重试，或关闭后刷新记录确认是否保存。", activity.status.getText().toString());
        } finally { restore.run(); }
        // Retyping the first value, 70, is what lets the retry through; it is stored as 7000.
        Harness.type(activity, "体重 kg", "70");
        Harness.click(activity, "保存到云端");
        assertEquals(7000, activity.days().getJSONObject(JournalData.today()).getJSONObject("morning").getInt("value"));
    }
}
