package de.eq3.lib.datalogging.rrd.internal;

import de.eq3.lib.measurement.IDataSource;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Util;

/**
 * Builds the round robin database definitions used for data logging.
 * 
 */
public class RrdDefinitionUtils {

    /**
     * 150s step between two data points
     */
    private static final int STEP_INTERVALL = 150; // seconds

    /**
     * 1500s = 10 steps; a value older than this is treated as unknown
     */
    private static final int HEARTBEAT = 10 * STEP_INTERVALL;

    /*
     * Duration values for RRD
     */
    private static final int SECONDS_OF_MINUTE = 60;
    private static final int SECONDS_OF_HALF_HOUR = 30 * SECONDS_OF_MINUTE;
    private static final int SECONDS_OF_HOUR = 60 * SECONDS_OF_MINUTE;
    private static final int SECONDS_OF_SIX_HOURS = 6 * SECONDS_OF_HOUR;
    private static final int SECONDS_OF_DAY = 24 * SECONDS_OF_HOUR;
    private static final int SECONDS_OF_THREE_DAYS = 3 * SECONDS_OF_DAY;
    private static final int SECONDS_OF_MONTH = 31 * SECONDS_OF_DAY;
    private static final int SECONDS_OF_YEAR = 366 * SECONDS_OF_DAY;
    private static final int SECONDS_OF_FIVE_YEARS = 5 * SECONDS_OF_YEAR;

    /*
     * 150 seconds steps, kept for three days
     */
    private static final int PERIOD_1_COMBINE_COUNTER = 1; // 150 s
    private static final int PERIOD_1_STEP_COUNTER = 1728; // 150*1728 = 3 days

    /*
     * 1800 seconds steps, kept for a month
     */
    private static final int PERIOD_2_COMBINE_COUNTER = 12; // 1800 s
    private static final int PERIOD_2_STEP_COUNTER = 1488; // 150*12*1488 = 31 days

    /*
     * 21600 seconds steps, kept for a year
     */
    private static final int PERIOD_3_COMBINE_COUNTER = 144; // 21600 s
    private static final int PERIOD_3_STEP_COUNTER = 1464; // 150*144*1464 = 366 days

    /*
     * 86400 seconds steps, kept for five years
     */
    private static final int PERIOD_4_COMBINE_COUNTER = 576; // 86400 s
    private static final int PERIOD_4_STEP_COUNTER = 1830; // 150*576*1830 = 5 years

    /*
     * Valid value range of a data source
     */
    private static final double MIN_VALUE = -100.0;
    private static final double MAX_VALUE = 850000;

    /*
     * Start 5 years before now
     */
    private static final long START_OFFSET = SECONDS_OF_FIVE_YEARS; // 5 years

    /**
     * Definition for the RRD
     * Contains:
     * <li>Database period configuration
     * 
     * @param path
     *            Directory of the database file
     * @param diagramId
     *            The diagram id, used as file name
     * @param dataSourceIds
     *            The datasources to log
     * @param dataSourceTypes
     *            The type of each datasource
     * @return The database definition
     */
    public static RrdDef getDataBaseDefinition(String path, int diagramId, String[] dataSourceIds, int[] dataSourceTypes) {
        /*
         * start from 5 years ago
         */
        long start = Util.getTime() - START_OFFSET;

        /*
         * start = n*step
         */
        start -= start % STEP_INTERVALL;

        /*
         * don't go into negative values
         */
        if (start < 0) {
            start = 0;
        }

        /*
         * one database file per diagram
         */
        RrdDef definition = new RrdDef(path + Util.getFileSeparator() + diagramId + ".rrd", start, STEP_INTERVALL);

        /*
         * one archive per precision
         * 150, 1800, 21600,
         * 86400 seconds steps
         */

        definition.addArchive(ConsolFun.AVERAGE, 0.5, PERIOD_1_COMBINE_COUNTER, PERIOD_1_STEP_COUNTER);
        definition.addArchive(ConsolFun.MAX, 0.5, PERIOD_1_COMBINE_COUNTER, PERIOD_1_STEP_COUNTER);
        definition.addArchive(ConsolFun.MIN, 0.5, PERIOD_1_COMBINE_COUNTER, PERIOD_1_STEP_COUNTER);

        definition.addArchive(ConsolFun.AVERAGE, 0.5, PERIOD_2_COMBINE_COUNTER, PERIOD_2_STEP_COUNTER);
        definition.addArchive(ConsolFun.MAX, 0.5, PERIOD_2_COMBINE_COUNTER, PERIOD_2_STEP_COUNTER);
        definition.addArchive(ConsolFun.MIN, 0.5, PERIOD_2_COMBINE_COUNTER, PERIOD_2_STEP_COUNTER);

        definition.addArchive(ConsolFun.AVERAGE, 0.5, PERIOD_3_COMBINE_COUNTER, PERIOD_3_STEP_COUNTER);
        definition.addArchive(ConsolFun.MAX, 0.5, PERIOD_3_COMBINE_COUNTER, PERIOD_3_STEP_COUNTER);
        definition.addArchive(ConsolFun.MIN, 0.5, PERIOD_3_COMBINE_COUNTER, PERIOD_3_STEP_COUNTER);

        definition.addArchive(ConsolFun.AVERAGE, 0.5, PERIOD_4_COMBINE_COUNTER, PERIOD_4_STEP_COUNTER);
        definition.addArchive(ConsolFun.MAX, 0.5, PERIOD_4_COMBINE_COUNTER, PERIOD_4_STEP_COUNTER);
        definition.addArchive(ConsolFun.MIN, 0.5, PERIOD_4_COMBINE_COUNTER, PERIOD_4_STEP_COUNTER);

        /*
         * attach to data sources
         */
        if (dataSourceIds != null) {
            for (int i = 0; i < dataSourceIds.length; i++) {
                definition.addDatasource(getDataSourceDefinition(dataSourceIds[i], dataSourceTypes[i]));
            }
        }

        return definition;
    }

    /**
     * Definition for the items that should be recorded.
     * Contains:
     * <li>Valid interval -100 to 850000
     * 
     * @return The data source definition for the given data source
     */
    public static DsDef getDataSourceDefinition(String dataSourceIdentifier, int dataSourceType) {
        // type 1 is logged as counter, all others as gauge
        if (dataSourceType == IDataSource.TYPE_COUNTER) {
            return new DsDef(dataSourceIdentifier, DsType.COUNTER, HEARTBEAT, MIN_VALUE, MAX_VALUE);
        }
        else {
            return new DsDef(dataSourceIdentifier, DsType.GAUGE, HEARTBEAT, MIN_VALUE, MAX_VALUE);
        }
    }

    /**
     * @return The datapoints per hour due the definition of
     *         {@link RrdDefinitionUtils}
     */
    public static int getMeasurementPointsPerHour() {
        return SECONDS_OF_HOUR / STEP_INTERVALL;
    }

}
