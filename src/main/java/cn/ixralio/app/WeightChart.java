/*
 * Draws a morning-weight line chart with Canvas and Paint, limited to the most recent days, where
 * a tap selects the nearest point and shows its date and weight. setRange rebuilds the shown list
 * from all points and resets the selection; onDraw scales values, divided by 100 for kg, between
 * the extremes of all points; onTouchEvent maps a tap's x back to an index.
 */
package cn.ixralio.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 原生折线图；不联网、不依赖第三方库。 */
final class WeightChart extends View {
    /**
     * The vertical scale always comes from these, not only the shown points, so switching ranges
     * keeps the same axis.
     */
    final List<JournalData.Point> all;
    final List<JournalData.Point> shown = new ArrayList<>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final float density = getResources().getDisplayMetrics().density;
    /**
     * Index into shown; -1 means the latest point and is resolved in onDraw.
     */
    int selected = -1;

    WeightChart(Context context, List<JournalData.Point> points, int rangeDays) {
        super(context);
        all = points;
        setRange(rangeDays);
        setContentDescription("晨重曲线，点击查看日期和体重");
    }

    void setRange(int rangeDays) {
        // ISO date strings compare in date order. A range of 7 starts six days before today, so
        // today is the first of the seven days; 0 keeps every point.
        String from = rangeDays == 0 ? "" : LocalDate.parse(JournalData.today())
                .minusDays(rangeDays - 1).toString();
        shown.clear();
        for (JournalData.Point point : all) {
            if (point.date.compareTo(from) >= 0) shown.add(point);
        }
        selected = -1;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        // The 48dp left margin holds the axis labels; onTouchEvent repeats 48dp and 48+12=60dp to
        // invert this layout.
        float left = 48 * density, top = 32 * density;
        float right = width - 12 * density, bottom = height - 32 * density;
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        if (shown.isEmpty()) {
            paint.setColor(NativeUi.MUTED);
            canvas.drawText("暂无晨重记录", left, height / 2f, paint);
            return;
        }
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (JournalData.Point point : all) {
            min = Math.min(min, point.value);
            max = Math.max(max, point.value);
        }
        float low = min / 100f, high = max / 100f;
        // Flat data is widened by 0.5 kg each way so the scale never divides by zero.
        if (min == max) { low -= 0.5f; high += 0.5f; }
        // Four gridlines at the top, thirds and bottom, labelled from high down to low.
        for (int i = 0; i < 4; i++) {
            float y = top + (bottom - top) * i / 3;
            paint.setColor(0x22708D83);
            paint.setStrokeWidth(density);
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(NativeUi.MUTED);
            canvas.drawText(String.format(Locale.CHINA, "%.1f", high - (high - low) * i / 3),
                    0, y + 4 * density, paint);
        }
        Path line = new Path();
        for (int i = 0; i < shown.size(); i++) {
            // Points are spaced evenly by index, not by date; a single point is centred.
            float x = left + (right - left) * (shown.size() == 1 ? 0.5f : i / (float) (shown.size() - 1));
            float y = bottom - (shown.get(i).value / 100f - low) / (high - low) * (bottom - top);
            if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
        }
        paint.setColor(NativeUi.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.4f * density);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        if (selected < 0) selected = shown.size() - 1;
        JournalData.Point point = shown.get(Math.min(selected, shown.size() - 1));
        float markerX = left + (right - left) * (shown.size() == 1 ? 0.5f : selected /
                (float) (shown.size() - 1));
        float markerY = bottom - (point.value / 100f - low) / (high - low) * (bottom - top);
        canvas.drawCircle(markerX, markerY, 4 * density, paint);
        canvas.drawText(point.date + "  " + JournalData.amount(point.value / 100.0) + " kg",
                left, 18 * density, paint);
        paint.setColor(NativeUi.MUTED);
        // substring(5) drops the year, leaving month and day.
        canvas.drawText(shown.get(0).date.substring(5), left, height - 8 * density, paint);
        if (shown.size() > 1) canvas.drawText(shown.get(shown.size() - 1).date.substring(5),
                right - 40 * density, height - 8 * density, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !shown.isEmpty()) {
            // Example: with 5 points a tap at fraction 0.6 gives round(2.4) = index 2; taps
            // outside the plot clamp to the first or last point.
            float fraction = (event.getX() - 48 * density) / (getWidth() - 60 * density);
            selected = Math.max(0, Math.min(shown.size() - 1, Math.round(fraction * (shown.size() - 1))));
            invalidate();
            performClick();
        }
        return true;
    }

    /**
     * Overridden so the click fired after a tap is handled for accessibility.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
