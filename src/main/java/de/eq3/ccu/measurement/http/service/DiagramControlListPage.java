package de.eq3.ccu.measurement.http.service;

/**
 * The diagram control page.
 */
public class DiagramControlListPage {

    /** Period chosen on the page ("hour", "24h", "week", "month", "year" or "unknown"). */
    public static String selectedTimePeriod = "unknown";

}
