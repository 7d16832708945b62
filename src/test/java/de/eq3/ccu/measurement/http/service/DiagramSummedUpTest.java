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
        GregorianCalendar time = new GregorianCalendar(2023, Calendar.JANUARY, 10, 10, 0, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mma", Locale.ENGLISH);
        List<Object[]> series = new ArrayList<Object[]>();
        for (int i = 0; i < count; i++) {
            series.add(new Object[] { format.format(time.getTime()), 100d });
            time.add(Calendar.SECOND, stepSeconds);
        }
        return series;
    }

    private static List<Object[]> summarize(String period, int diagramType, List<Object[]> series) {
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
                { "week", 1800, 336, 8, 2400d }, { "month", 21600, 124, 31, 2400d },
                { "year", 21600, 1464, 13, 28 * 2400d } };
        for (Object[] c : cases) {
            String period = (String) c[0];
            List<Object[]> summed = summarize(period, 0, series((Integer) c[1], (Integer) c[2]));
            assertEquals(period, c[3], summed.size());
            assertEquals(period, (Double) c[4], (Double) summed.get(1)[1], 1e-9);
            List<Object[]> averaged = summarize(period, 1, series((Integer) c[1], (Integer) c[2]));
            assertEquals(period, c[3], averaged.size());
            assertEquals(period, 100d, (Double) averaged.get(averaged.size() - 1)[1], 1e-9);
        }
        assertEquals("2023-02-01 00:00AM", summarize("year", 0, series(21600, 1464)).get(1)[0]);
    }

    @Test
    public void missingValuesCountAsZeroSummedUpAndAsTheLastValueAveraged() {
        List<Object[]> series = series(150, 576);
        series.subList(60, 84).clear(); // no values from 12:30 to 13:29
        assertEquals(50d, (Double) summarize("24h", 0, new ArrayList<Object[]>(series)).get(2)[1], 1e-9);
        assertEquals(100d, (Double) summarize("24h", 1, series).get(2)[1], 1e-9);
    }
}
