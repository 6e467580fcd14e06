/*
 * Drives the home screen end to end through Harness and the stub server: statistics, chart, record
 * table, and recording or editing weights, meals and exercise. Records are posted straight to the
 * API or entered through the record form. Results are read back from activity.days() and from the
 * texts on screen. A recursive view search locates the chart widget by class.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Home with its statistics, chart and table; recording weights, meals and exercise. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    /**
     * Posts a weight record straight through the API, bypassing the form. The screen does not show
     * it until the journal is refreshed.
     */
    static void weigh(MainActivity activity, String date, String value) throws Exception {
        activity.api.call("/api/records", "POST", MainActivity.obj("kind", "weight", "date", date, "time", "07:00", "value", value, "revision", 0, "requestId", MainActivity.requestId()));
    }

    /**
     * Date string for the given number of days before today.
     */
    static String day(int back) { return LocalDate.parse(JournalData.today()).minusDays(back).toString(); }

    @Test public void homeShowsTheJournal() throws Exception {
        MainActivity activity = Harness.home("看板");
        // Seeds 42 days, with values cycling 70, 71, 72 except for an 80 twenty days back. Today
        // is 70 and yesterday 71, giving a drop of 1.00 and a spread of 80 − 70 = 10.00.
        for (int back = 41; back >= 0; back--) weigh(activity, day(back), back == 20 ? "80" : String.valueOf(70 + back % 3));
        // Tapping the sync status reloads the journal, so the seeded records appear.
        Harness.click(activity, "已同步云端 · 点击刷新");
        java.util.List<String> texts = Harness.texts(activity);
        // The latest date is expected as month-day over year on two lines.
        assertTrue(texts.containsAll(java.util.List.of("42 天", "70.00", "1.00", "10.00", day(0).substring(5) + "\n" + day(0).substring(0, 4))));
        WeightChart chart = (WeightChart) find(activity.host, WeightChart.class);
        // The chart shows seven points at first and all 42 after choosing the total range.
        assertEquals(7, chart.shown.size());
        Harness.click(activity, "总计");
        chart = (WeightChart) find(activity.host, WeightChart.class);
        assertEquals(42, chart.shown.size());
        chart.layout(0, 0, 600, 200);
        // A tap released 48 dp from the left edge of a 600-wide chart is expected to select the
        // first point.
        chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 48 * chart.density, 100, 0));
        assertEquals(0, chart.selected);
        assertNotNull(Harness.find(activity, "加载更多日期"));
        Harness.click(activity, "减脂代餐");
        // The meal-replacement entry only shows a toast.
        assertEquals("减脂代餐功能正在开发中", ShadowToast.getTextOfLatestToast());
    }

    @Test public void recordWeights() throws Exception {
        MainActivity activity = Harness.home("称重");
        Harness.click(activity, "记录体重");
        // An empty field and a value over 999.99 are rejected with status messages before anything
        // is sent.
        Harness.click(activity, "保存到云端");
        assertEquals("请先填写体重", activity.status.getText().toString());
        Harness.type(activity, "体重 kg", "1000");
        Harness.click(activity, "保存到云端");
        assertEquals("体重需在1–999.99 kg之间，最多两位小数", activity.status.getText().toString());
        Harness.type(activity, "体重 kg", "72.5");
        Harness.click(activity, "保存到云端");
        Harness.click(activity, "记录体重");
        // A second weight on the same day is stored as the night weight, while the first stays as
        // morning.
        Harness.type(activity, "体重 kg", "71.8");
        Harness.click(activity, "保存到云端");
        JSONObject today = activity.days().getJSONObject(JournalData.today());
        assertEquals(7250, today.getJSONObject("morning").getInt("value"));
        assertEquals(7180, today.getJSONObject("night").getInt("value"));
        // Tapping a weight in the record table reopens it for editing, and the save overwrites
        // that entry.
        Harness.click(activity, "record-table", "71.80");
        Harness.type(activity, "体重 kg", "71.6");
        Harness.click(activity, "保存到云端");
        assertEquals(7160, activity.days().getJSONObject(JournalData.today()).getJSONObject("night").getInt("value"));
        Harness.click(activity, "record-table", "72.50");
        // Deletion asks for confirmation; afterwards both the stored morning key and the table
        // cell are gone.
        Harness.click(activity, "删除这条记录");
        Harness.click(activity, "确定");
        assertFalse(activity.days().getJSONObject(JournalData.today()).has("morning"));
        assertNull(Harness.find(activity.host.findViewWithTag("record-table"), "72.50"));
    }

    @Test public void recordMealsAndExercise() throws Exception {
        MainActivity activity = Harness.home("三餐");
        Harness.click(activity, "记录饮食");
        Harness.click(activity, "文字记录 · 免费");
        Harness.type(activity, "内容", "燕麦粥一碗");
        Harness.click(activity, "保存到云端");
        Harness.click(activity, "记录运动");
        Harness.type(activity, "内容", "快走三十分钟");
        Harness.click(activity, "保存到云端");
        assertNotNull(Harness.find(activity, "燕麦粥一碗"));
        assertNotNull(Harness.find(activity, "快走三十分钟"));
        String time = activity.days().getJSONObject(JournalData.today()).getJSONArray("meals").getJSONObject(0).getString("time");
        // The day's meal cell is found by its description, which counts photos and text entries.
        Harness.click(activity, JournalData.today() + " 饮食记录，0 张照片，1 条文字，点击查看全部");
        // List entries read as time, a line break, then the text.
        Harness.click(activity, time + "\n燕麦粥一碗");
        Harness.type(activity, "内容", "燕麦粥半碗");
        Harness.click(activity, "保存到云端");
        assertEquals("燕麦粥半碗", activity.days().getJSONObject(JournalData.today()).getJSONArray("meals").getJSONObject(0).getString("text"));
        Harness.click(activity, "快走三十分钟");
        Harness.click(activity, time + "\n快走三十分钟");
        Harness.click(activity, "删除这条记录");
        Harness.click(activity, "确定");
        // Deleting the exercise entry leaves an empty exercise array, and the meal is unaffected.
        assertEquals(0, activity.days().getJSONObject(JournalData.today()).getJSONArray("exercise").length());
        assertNotNull(Harness.find(activity, "燕麦粥半碗"));
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * the type, or null if none is.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
