/*
 * Checks how DiagramSummedUp folds rows of (time text, watts) into fewer points, either summed up
 * into Wh (diagram type 0) or averaged into W (diagram type 1), with one point per calendar day
 * for week and month and one per calendar month for year. The summarizer reads the period and the
 * diagram type from two static fields, so summarize sets both before each call and reset puts them
 * back after every test. Rows come from series, which steps a calendar forward by a fixed number
 * of seconds.
 */
package de.eq3.ccu.measurement.http.service;

import static org.junit.Assert.assertEquals;

import de.eq3.ccu.measurement.http.service.intern.HttpDiagram;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class DiagramSummedUpTest {

    /** 100 W from 2023-01-10 10:00 on, one value every stepSeconds. */
    private static List<Object[]> series(int stepSeconds, int count) {
        return series(new GregorianCalendar(2023, Calendar.JANUARY, 10, 10, 0, 0), stepSeconds, count, false);
    }

    /** One value every stepSeconds from time on: 100 W or, byDay, 100 W times the day of the month. */
    private static List<Object[]> series(GregorianCalendar time, int stepSeconds, int count, boolean byDay) {
        // Rows use a 12-hour clock with an English AM/PM marker, so 15:00 is written 03:00PM.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mma", Locale.ENGLISH);
        List<Object[]> series = new ArrayList<Object[]>();
        for (int i = 0; i < count; i++) {
            // With byDay each day's rows have their own value, 300 W on the 3rd for example, so a
            // sum that lands in the wrong day shows up.
            series.add(new Object[] { format.format(time.getTime()), 100d * (byDay ? time.get(Calendar.DAY_OF_MONTH) : 1) });
            // The calendar is advanced in place, so the caller's calendar ends one step past the
            // last row and can't start another series.
            time.add(Calendar.SECOND, stepSeconds);
        }
        return series;
    }

    private static List<Object[]> summarize(String period, int diagramType, List<Object[]> series) {
        // Both fields are static and shared, so they must be set before every call, never once per
        // test.
        DiagramControlListPage.selectedTimePeriod = period;
        HttpDiagram.diagramType = diagramType;
        return new DiagramSummedUp().getSummarizedDeviceData(series);
    }

    @After
    public void reset() {
        DiagramControlListPage.selectedTimePeriod = "unknown";
        HttpDiagram.diagramType = 0;
    }

    @Test
    public void sumsUpAndAveragesEachPeriod() {
        // period, step of its archive, values, points, second point summed up (Wh)
        Object[][] cases = { { "hour", 150, 24, 2, 100d }, { "24h", 150, 576, 24, 100d },
                { "week", 1800, 336, 8, 2400d }, { "month", 21600, 124, 32, 2400d },
                { "year", 21600, 1464, 13, 28 * 2400d } };
        // Step times count spans the period: 150 s × 24 = 1 h, 150 s × 576 = 24 h, 1800 s × 336 =
        // 7 days, 21600 s × 124 = 31 days, 21600 s × 1464 = 366 days. A full day of 100 W is 2400
        // Wh, and the second year point is February 2023 with 28 days.
        for (Object[] c : cases) {
            String period = (String) c[0];
            // The week rows run from Jan 10 10:00 to Jan 17 09:30, which touches 8 calendar days;
            // the month rows end Feb 10 04:00, which touches 32.
            List<Object[]> summed = summarize(period, 0, series((Integer) c[1], (Integer) c[2]));
            assertEquals(period, c[3], summed.size());
            assertEquals(period, (Double) c[4], (Double) summed.get(1)[1], 1e-9);
            List<Object[]> averaged = summarize(period, 1, series((Integer) c[1], (Integer) c[2]));
            assertEquals(period, c[3], averaged.size());
            // A constant 100 W averages to 100 W even in a last point that is only partly filled.
            assertEquals(period, 100d, (Double) averaged.get(averaged.size() - 1)[1], 1e-9);
        }
        // A month point is labelled with midnight on its first day.
        assertEquals("2023-02-01 00:00AM", summarize("year", 0, series(21600, 1464)).get(1)[0]);
    }

    @Test
    public void monthSumsUpCalendarDaysAndYearCalendarMonths() {
        // every 6 h from 2023-03-01 06:00 to 2023-03-05 06:00
        List<Object[]> days = summarize("month", 0, series(new GregorianCalendar(2023, Calendar.MARCH, 1, 6, 0, 0), 21600, 17, true));
        // Each row counts for the 6 h step: day 1 has rows at 06, 12 and 18 h, so 3 × 100 W × 6 h
        // = 1800 Wh; days 2 to 4 have four rows each; day 5 has only 00 and 06 h, so 2 × 500 × 6 =
        // 6000 Wh.
        double[] daySums = { 1800, 4800, 7200, 9600, 6000 };
        assertEquals(daySums.length, days.size());
        for (int i = 0; i < daySums.length; i++) {
            assertEquals(daySums[i], (Double) days.get(i)[1], 1e-9);
        }
        assertEquals("2023-03-02 12:00AM", days.get(1)[0]);

        // every 6 h from 2023-01-15 to 2023-12-03
        List<Object[]> months = summarize("year", 0, series(new GregorianCalendar(2023, Calendar.JANUARY, 15), 21600, 1292, false));
        // The 1292 rows are 323 days of four rows at 100 W × 6 h, so each month is its days in
        // range times 2400 Wh: 17 days of January, 3 of December.
        int[] daysOfMonths = { 17, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 3 };
        assertEquals(daysOfMonths.length, months.size());
        for (int i = 0; i < daysOfMonths.length; i++) {
            assertEquals(daysOfMonths[i] * 2400d, (Double) months.get(i)[1], 1e-9);
        }
        assertEquals("2023-12-01 00:00AM", months.get(11)[0]);
    }

    @Test
    public void missingValuesCountAsZeroSummedUpAndAsTheLastValueAveraged() {
        List<Object[]> series = series(150, 576);
        // Indices 60 to 83 are the rows from 12:30:00 to 13:27:30.
        series.subList(60, 84).clear(); // no values from 12:30 to 13:29
        // The 12:00 point keeps 12 rows: 12 × 100 W × 150 s = 50 Wh. A copy is passed so the
        // averaged call below gets series as built, whatever the first call does with its list.
        assertEquals(50d, (Double) summarize("24h", 0, new ArrayList<Object[]>(series)).get(2)[1], 1e-9);
        // Averaged, the gap takes the 100 W from before it, so the hour still averages 100 W.
        assertEquals(100d, (Double) summarize("24h", 1, series).get(2)[1], 1e-9);
    }

    @Test
    public void lastValueAtMinute59AndAfternoonStart() {
        for (String period : new String[] { "hour", "24h" }) { // values at 10:57 and 10:59
            GregorianCalendar time = new GregorianCalendar(2023, Calendar.JANUARY, 10, 10, 57, 30);
            // Rows at 10:57:30 and 10:59:00 both fall into the 10:00 point, and each is weighted
            // by the 150 s archive step, not by the 90 s between them: 2 × 100 W × 150 s / 3600.
            assertEquals(period, 200d * 150 / 3600, (Double) summarize(period, 0, series(time, 90, 2, false)).get(0)[1], 1e-9);
        }
        // A new calendar is needed because the one in the loop was advanced by series.
        GregorianCalendar time = new GregorianCalendar(2023, Calendar.JANUARY, 10, 10, 57, 30);
        assertEquals(100d, (Double) summarize("24h", 1, series(time, 90, 2, false)).get(0)[1], 1e-9);
        // The only row is written 03:00PM, yet the week point is labelled with midnight at the
        // start of that day.
        List<Object[]> week = summarize("week", 0, series(new GregorianCalendar(2023, Calendar.JANUARY, 10, 15, 0, 0), 1800, 2, false));
        assertEquals("2023-01-10 00:00AM", week.get(0)[0]);
    }
}
