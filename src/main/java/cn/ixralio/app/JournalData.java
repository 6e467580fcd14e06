/*
 * Static helpers for a weight journal kept as JSON: dates and times in a fixed zone, two-decimal
 * formatting, and filtering of a map keyed by ISO date. points turns that map into an oldest-first
 * series of morning weights. Stats scans that series for the latest, highest and lowest readings
 * and the differences between them.
 */
package cn.ixralio.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Pure time, formatting, sorting, and JSON helpers with no Activity dependency.
final class JournalData {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    static String today() {
        return LocalDate.now(ZONE).toString();
    }

    static String time() {
        return LocalTime.now(ZONE).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    static String weight(JSONObject entry) {
        if (entry == null) return "—";
        // Weights are stored as integer hundredths: 6543 formats as 65.43, and a missing value as
        // 0.00.
        return String.format(Locale.CHINA, "%.2f", entry.optInt("value") / 100.0);
    }

    static String amount(double value) {
        return String.format(Locale.CHINA, "%.2f", value);
    }

    static String dateTime(long value) {
        if (value <= 0) return "—";
        return Instant.ofEpochMilli(value).atZone(ZONE)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    static List<String> dates(JSONObject daily) {
        List<String> dates = new ArrayList<>();
        daily.keys().forEachRemaining(dates::add);
        // Reverse string order puts ISO yyyy-MM-dd keys newest first.
        Collections.sort(dates, Collections.reverseOrder());
        return dates;
    }

    static List<Point> points(JSONObject daily) {
        List<Point> result = new ArrayList<>();
        for (String date : dates(daily)) {
            JSONObject entry = daily.optJSONObject(date).optJSONObject("morning");
            // String comparison orders ISO dates correctly, so entries dated after today are
            // skipped. The newest-first list is then reversed to oldest first.
            if (entry != null && date.compareTo(today()) <= 0) {
                result.add(new Point(date, entry.optInt("value")));
            }
        }
        Collections.reverse(result);
        return result;
    }

    static JSONArray photosOn(JSONArray source, String date) {
        JSONArray result = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject photo = source.optJSONObject(index);
            if (photo != null && date.equals(photo.optString("date"))) result.put(photo);
        }
        return result;
    }

    /**
     * Arguments alternate key and value. A JSONException is rethrown unchecked, so callers need no
     * try block.
     */
    static JSONObject json(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                result.put((String) pairs[index], pairs[index + 1]);
            }
            return result;
        } catch (JSONException failure) {
            throw new IllegalArgumentException(failure);
        }
    }

    static final class Point {
        final String date;
        final int value;

        Point(String date, int value) {
            this.date = date;
            this.value = value;
        }
    }

    static final class Stats {
        Point latest;
        Point high;
        Point low;
        long elapsed;
        // Drop from the highest morning weight to the latest one.
        double total;
        double peak;

        Stats(JSONObject daily) {
            for (Point point : points(daily)) {
                latest = point;
                // Points arrive oldest first, so latest ends on the newest. Strict comparisons
                // keep the earliest date when readings tie.
                if (high == null || point.value > high.value) high = point;
                if (low == null || point.value < low.value) low = point;
            }
            if (latest != null) {
                // elapsed counts days from the highest reading to the latest one. For a high of
                // 7000 and a latest of 6850, total is 1.50. With no points, every field stays null
                // or zero.
                elapsed = ChronoUnit.DAYS.between(LocalDate.parse(high.date),
                        LocalDate.parse(latest.date));
                total = (high.value - latest.value) / 100.0;
                peak = (high.value - low.value) / 100.0;
            }
        }
    }
}
