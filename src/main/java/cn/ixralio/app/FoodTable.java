/*
 * Lays out a sortable nutrient table as a custom ViewGroup of TextView cells, six per row. A
 * header row comes first, then one row per food, all added in row-major order so child row * 6 +
 * column finds each cell. onMeasure derives the column widths and row heights kept in columns and
 * heights. onLayout places the cells from those arrays and dispatchDraw strokes the grid over
 * them, so both rely on a prior measure pass. Tapping a nutrient header passes its nutrient index
 * to the sort callback, and tapping a food name opens a detail dialog.
 */
package cn.ixralio.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONObject;

// Draw a wrapping nutrient table without requiring a minimum width.
final class FoodTable extends ViewGroup {
    private final NativeUi ui;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel widths per column from the latest measure pass, food name first.
     */
    final int[] columns = new int[6];
    /**
     * One height per row with the header included, hence foods.size() + 1.
     */
    private final int[] heights;

    FoodTable(MainActivity activity, List<JSONObject> foods, int sortColumn,
              boolean descending, IntConsumer sortRequest) {
        super(activity);
        ui = activity.ui;
        setTag("food-table");
        setClipChildren(true);
        setClipToPadding(true);
        line.setColor(NativeUi.TABLE_LINE);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Math.max(1f, activity.getResources().getDisplayMetrics().density * .65f));
        heights = new int[foods.size() + 1];

        String[] titles = {"食物", "热量", "碳水", "脂肪", "蛋白质", "膳食\n纤维"};
        for (int index = 0; index < titles.length; index++) {
            TextView header = cell(titles[index], true, index == 0);
            if (Build.VERSION.SDK_INT >= 28) header.setAccessibilityHeading(true);
            if (index > 0) {
                // Header 1 is the first nutrient, so the sort index counts the five nutrient
                // columns from 0 and is compared against sortColumn.
                int sortIndex = index - 1;
                header.setSelected(sortIndex == sortColumn);
                if (sortIndex == sortColumn) {
                    header.setTextColor(NativeUi.GREEN);
                    header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                }
                header.setContentDescription(titles[index].replace("\n", "")
                        + (sortIndex == sortColumn ? (descending ? "，当前从高到低" : "，当前从低到高")
                        : "，点击排序"));
                header.setFocusable(true);
                header.setOnClickListener(view -> sortRequest.accept(sortIndex));
            }
            addView(header);
        }
        for (JSONObject food : foods) {
            TextView name = cell(food.optString("name"), false, true);
            name.setContentDescription(food.optString("name") + "，点击查看完整营养信息");
            name.setFocusable(true);
            name.setOnClickListener(view -> detail(activity, food));
            addView(name);
            for (int value = 0; value < 5; value++) {
                addView(cell(ToolsScreen.foodValue(food, value), false, false));
            }
        }
    }

    private TextView cell(String value, boolean header, boolean alignStart) {
        TextView view = ui.text(value, 12, header ? NativeUi.MUTED : NativeUi.INK);
        view.setGravity((alignStart ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL)
                | Gravity.CENTER_VERTICAL);
        view.setPadding(ui.dp(alignStart ? 6 : 2), ui.dp(6), ui.dp(alignStart ? 6 : 2), ui.dp(6));
        view.setLineSpacing(0f, 1.08f);
        // Headers, food names and the "未检出" value may take two lines. Other values start
        // single-line until onMeasure has to squeeze the columns.
        view.setMaxLines(header || alignStart || value.equals("未检出") ? 2 : 1);
        if (alignStart && !header) view.setEllipsize(TextUtils.TruncateAt.END);
        // getChildCount() / 6 is the row this cell is about to join, so data rows alternate
        // shades. The first food row (children 6 to 11) gets the fainter 0x08ffffff.
        view.setBackgroundColor(header ? 0x226a9281 : ((getChildCount() / 6) % 2 == 0
                ? 0x24ffffff : 0x08ffffff));
        return view;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        float widthDp = width / getResources().getDisplayMetrics().density;
        // Text size steps up with the available width in dp.
        int textSize = widthDp < 360f ? 11 : widthDp < 600f ? 12 : 13;
        for (int index = 0; index < getChildCount(); index++) {
            ((TextView) getChildAt(index)).setTextSize(index % 6 == 0 ? textSize + 1 : textSize);
        }
        // Each sample is the widest expected text for its nutrient column, and the two-character
        // header line is compared too, with 4dp added as slack. Child 1 is a nutrient header whose
        // paint already carries the text size just set.
        String[] samples = {"999", "100.0*", "100.0", "99.9", "99.9"};
        Paint measure = ((TextView) getChildAt(1)).getPaint();
        int nutrientWidth = 0;
        for (int index = 1; index < columns.length; index++) {
            int textWidth = (int) Math.ceil(Math.max(measure.measureText(samples[index - 1]),
                    measure.measureText("纤维")));
            columns[index] = textWidth + ui.dp(4);
            nutrientWidth += columns[index];
        }
        // The food column gets up to 30% of the width, capped at 180dp. It gives way, down to
        // minFood, only when the nutrient columns would not fit beside it.
        int maxFood = Math.min(Math.round(width * .30f), ui.dp(180));
        // When the nutrient columns do not fit, the food column shrinks down to a minimum;
        // if they still do not fit, they are scaled down and may wrap to two lines.
        int minFood = Math.min(ui.dp(48), width / 4);
        int foodWidth = nutrientWidth > width - maxFood
                ? Math.max(minFood, width - nutrientWidth) : maxFood;
        int nutrientBudget = width - foodWidth;
        if (nutrientWidth > nutrientBudget) {
            // Columns are rescaled by cumulative rounding so they sum exactly to the budget.
            // Widths 40, 60, 50, 50, 50 (total 250) squeezed into 200 get boundaries 32, 80, 120,
            // 160, 200, that is 32, 48, 40, 40, 40. Squeezed data values may then wrap to two
            // lines.
            int safeBudget = Math.max(5, nutrientBudget);
            int used = 0;
            int start = 0;
            for (int index = 1; index < columns.length; index++) {
                used += columns[index];
                int right = Math.round(safeBudget * (float) used / nutrientWidth);
                columns[index] = right - start;
                start = right;
            }
            for (int index = 6; index < getChildCount(); index++) {
                if (index % 6 != 0) ((TextView) getChildAt(index)).setMaxLines(2);
            }
            nutrientWidth = safeBudget;
        }
        // Leftover space is spread the same cumulative way. For example, 7 spare pixels give
        // targets 1, 3, 4, 6, 7, which add 1, 2, 1, 2, 1 to the columns.
        int extra = Math.max(0, nutrientBudget - nutrientWidth);
        int assigned = 0;
        for (int index = 1; index < columns.length; index++) {
            int target = Math.round(extra * index / 5f);
            columns[index] += target - assigned;
            assigned = target;
        }
        // The food column takes whatever remains and absorbs all rounding, so the row spans
        // exactly the measured width.
        columns[0] = width;
        for (int index = 1; index < columns.length; index++) columns[0] -= columns[index];
        int height = 0;
        // Each row is measured twice. The first pass uses unbounded height to find the tallest
        // cell, at least 44dp for the header and 32dp otherwise. The second pass uses exactly that
        // height, so every cell's background fills the row.
        for (int row = 0; row < heights.length; row++) {
            heights[row] = ui.dp(row == 0 ? 44 : 32);
            for (int column = 0; column < 6; column++) {
                View child = getChildAt(row * 6 + column);
                child.measure(
                        MeasureSpec.makeMeasureSpec(Math.max(1, columns[column]),
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                heights[row] = Math.max(heights[row], child.getMeasuredHeight());
            }
            height += heights[row];
            for (int column = 0; column < 6; column++) {
                getChildAt(row * 6 + column).measure(
                        MeasureSpec.makeMeasureSpec(Math.max(1, columns[column]),
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heights[row], MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = 0;
        for (int row = 0; row < heights.length; row++) {
            int x = 0;
            for (int column = 0; column < 6; column++) {
                View child = getChildAt(row * 6 + column);
                child.layout(x, y, x + columns[column], y + heights[row]);
                x += columns[column];
            }
            y += heights[row];
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Lines are drawn after the children so they sit on top of cell backgrounds. The outer
        // rectangle is inset by half the stroke so it is not clipped at the view's edges.
        super.dispatchDraw(canvas);
        float inset = line.getStrokeWidth() / 2f;
        float rightEdge = getWidth() - inset;
        float bottomEdge = getHeight() - inset;
        canvas.drawRect(inset, inset, rightEdge, bottomEdge, line);
        int x = 0;
        // Only inner boundaries get lines here, five vertical and one fewer horizontal than rows,
        // since the rectangle already covers the outer edges.
        for (int index = 0; index < columns.length - 1; index++) {
            x += columns[index];
            canvas.drawLine(x, inset, x, bottomEdge, line);
        }
        int y = 0;
        for (int row = 0; row < heights.length - 1; row++) {
            y += heights[row];
            canvas.drawLine(inset, y, rightEdge, y, line);
        }
    }

    private void detail(MainActivity activity, JSONObject food) {
        LinearLayout panel = ui.col();
        ui.note(panel, "每100克可食部");
        String[] labels = {"热量", "碳水", "脂肪", "蛋白质", "膳食纤维"};
        // Label order matches the value order of ToolsScreen.foodValue; index 0 is shown in kcal
        // and the rest in grams.
        for (int index = 0; index < labels.length; index++) {
            ui.note(panel, labels[index] + "："
                    + ToolsScreen.foodValue(food, index) + (index == 0 ? " kcal" : " g"));
        }
        ui.note(panel, "* 表示可利用碳水；缺失、微量及未检出不作0处理。");
        ui.dialog(food.optString("name"), panel);
    }
}
