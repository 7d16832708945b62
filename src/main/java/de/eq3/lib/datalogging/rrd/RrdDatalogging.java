/*
 * Stores each diagram's values in a round robin database file named after the diagram id in the
 * given directory. Opened databases are cached per diagram: open adds a handle lazily from the
 * file, and close removes it. Every public method is synchronized on the instance, so the cache
 * and the initialized flag change under one lock. logValues refuses values until initialize has
 * found a writable directory. Changes to the data sources first close the cached handle, because
 * RrdToolkit rewrites the file, and the next access reopens it.
 */
package de.eq3.lib.datalogging.rrd;

import de.eq3.lib.datalogging.rrd.internal.RrdDefinitionUtils;
import de.eq3.lib.measurement.DiagramData;
import de.eq3.lib.measurement.IDatalogging;
import de.eq3.lib.util.Eq3Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdRandomAccessFileBackendFactory;
import org.rrd4j.core.RrdToolkit;
import org.rrd4j.core.Sample;

/**
 * Data logging on round robin databases, one database file per diagram
 * (see {@link RrdDefinitionUtils}).
 */
public class RrdDatalogging implements IDatalogging {

    private static final Eq3Logger log = new Eq3Logger(RrdDatalogging.class);

    /** Index: the consolidation function of {@link IDatalogging}. */
    private static final ConsolFun[] CONSOLIDATION_FUNCTIONS = { ConsolFun.AVERAGE, ConsolFun.MAX, ConsolFun.MIN };

    /**
     * Shared by all instances; databases live in random access files.
     */
    private static final RrdBackendFactory BACKEND = new RrdRandomAccessFileBackendFactory();

    private final String path;

    /**
     * Open databases by diagram id. A diagram that is missing here is opened from its file on
     * demand.
     */
    private final Map<Integer, RrdDb> databases = new HashMap<Integer, RrdDb>();

    /**
     * Set only by initialize. While it is false, logValues returns LOG_NOT_INITIALIZED.
     */
    private boolean initialized;

    /**
     * @param path directory of the database files
     */
    public RrdDatalogging(String path) {
        this.path = path;
    }

    /**
     * Tries to create a missing directory but ignores the mkdirs result. The readiness answer
     * comes only from the final isDirectory and canWrite check.
     */
    public synchronized boolean isFileSystemReady() {
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory.isDirectory() && directory.canWrite();
    }

    public synchronized boolean isDbInitialized() {
        return initialized;
    }

    /**
     * May be called again; each call re-checks the directory and can turn the flag back to false.
     */
    public synchronized boolean initialize() {
        initialized = isFileSystemReady();
        return initialized;
    }

    public synchronized void closeDatabases() {
        // Iterates over a copy of the keys because close removes entries from the map during the
        // loop.
        for (Integer diagramId : new ArrayList<Integer>(databases.keySet())) {
            close(diagramId);
        }
    }

    public synchronized boolean containsDiagram(int diagramId) {
        // Checks the file on disk, not the cache, so a diagram that was never opened still counts.
        return getFile(diagramId).isFile();
    }

    public synchronized boolean createDiagram(int diagramId, String[] dataSourceIds, int[] dataSourceTypes) {
        // Deleting first closes any cached handle and removes the old file, so the diagram starts
        // with no logged data.
        deleteDiagram(diagramId);
        try {
            // The new database is cached, so the following calls reuse it without reopening.
            databases.put(diagramId, RrdDb.getBuilder().setBackendFactory(BACKEND)
                    .setRrdDef(RrdDefinitionUtils.getDataBaseDefinition(path, diagramId, dataSourceIds, dataSourceTypes))
                    .build());
            return true;
        } catch (IOException | IllegalArgumentException e) {
            log.error("The database of diagram " + diagramId + " could not be created", e);
            return false;
        }
    }

    public synchronized boolean deleteDiagram(int diagramId) {
        close(diagramId);
        File file = getFile(diagramId);
        // Also true when there was no file to delete.
        return !file.exists() || file.delete();
    }

    public synchronized boolean addDataSources(int diagramId, String[] dataSourceIds, int[] dataSourceTypes) {
        try {
            RrdDb db = open(diagramId);
            List<DsDef> newDataSources = new ArrayList<DsDef>();
            // The two arrays are parallel: dataSourceTypes[i] is the type of dataSourceIds[i]. Ids
            // the database already has are skipped.
            for (int i = 0; i < dataSourceIds.length; i++) {
                if (!db.containsDs(dataSourceIds[i])) {
                    newDataSources.add(RrdDefinitionUtils.getDataSourceDefinition(dataSourceIds[i], dataSourceTypes[i]));
                }
            }
            if (!newDataSources.isEmpty()) {
                // The cached handle is closed before RrdToolkit rewrites the file without a backup
                // copy. If nothing is new, the file is left untouched, and the method still
                // returns true.
                close(diagramId);
                RrdToolkit.addDatasources(getFile(diagramId).getPath(), newDataSources, false);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            log.error("Data sources could not be added to diagram " + diagramId, e);
            return false;
        }
    }

    public synchronized boolean removeDataSources(int diagramId, String[] dataSourceIds) {
        try {
            RrdDb db = open(diagramId);
            // Only names the database has are collected, so unknown ids in the request are
            // ignored.
            List<String> existing = new ArrayList<String>();
            for (String dataSourceId : dataSourceIds) {
                if (db.containsDs(dataSourceId)) {
                    existing.add(dataSourceId);
                }
            }
            // Closed before the loop because each removal rewrites the file, once per data source.
            close(diagramId);
            for (String dataSourceId : existing) {
                RrdToolkit.removeDatasource(getFile(diagramId).getPath(), dataSourceId, false);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            log.error("Data sources could not be removed from diagram " + diagramId, e);
            return false;
        }
    }

    /**
     * Data sources without a value in this call keep their last value.
     */
    public synchronized int logValues(int diagramId, Map<String, Double> values, GregorianCalendar time) {
        // The order of the checks decides the code: not initialized gives 3; an initialized but
        // missing diagram file gives 2.
        if (!initialized) {
            return LOG_NOT_INITIALIZED;
        }
        if (!containsDiagram(diagramId)) {
            return LOG_INVALID;
        }
        try {
            RrdDb db = open(diagramId);
            // RRD times are whole seconds, so the milliseconds are cut off; for example, 5123 ms
            // becomes 5 s.
            Sample sample = db.createSample(time.getTimeInMillis() / 1000);
            boolean known = false;
            // Every data source of the database gets a value, and those without a new one repeat
            // their last value. Keys in values that the database lacks are ignored. Example: the
            // database has A and B, and values holds only {C=1.0}; known stays false, and the
            // sample is dropped with LOG_INVALID.
            for (String dsName : db.getDsNames()) {
                Double value = values.get(dsName);
                known |= value != null;
                sample.setValue(dsName, value != null ? value : db.getDatasource(dsName).getLastValue());
            }
            if (!known) {
                return LOG_INVALID;
            }
            sample.update();
            return LOG_OK;
        } catch (IOException e) {
            log.warn("Values of diagram " + diagramId + " could not be logged: " + e.getMessage());
            // Dropping the handle after an I/O error makes the next call reopen the file. LOG_BUSY
            // tells the caller to try again.
            close(diagramId);
            return LOG_BUSY;
        } catch (IllegalArgumentException e) {
            // e.g. a time not after the last one logged
            log.info("Values of diagram " + diagramId + " are invalid: " + e.getMessage());
            return LOG_INVALID;
        }
    }

    public synchronized DiagramData getDiagramData(int diagramId, GregorianCalendar start, GregorianCalendar end,
            int consolidationFunction) {
        // consolidationFunction indexes CONSOLIDATION_FUNCTIONS, so only 0 to 2 are valid. Other
        // values, or a missing file, give null instead of an exception.
        if (!containsDiagram(diagramId) || consolidationFunction < 0
                || consolidationFunction >= CONSOLIDATION_FUNCTIONS.length) {
            return null;
        }
        try {
            // Start and end are converted to seconds, as the database stores them.
            FetchData data = open(diagramId).createFetchRequest(CONSOLIDATION_FUNCTIONS[consolidationFunction],
                    start.getTimeInMillis() / 1000, end.getTimeInMillis() / 1000).fetchData();
            return new DiagramData(data.getDsNames(), data.getTimestamps(), data.getValues());
        } catch (IOException | IllegalArgumentException e) {
            log.error("The data of diagram " + diagramId + " could not be read", e);
            return null;
        }
    }

    private File getFile(int diagramId) {
        // Example: diagram 7 lives in "7.rrd" inside path.
        return new File(path, diagramId + ".rrd");
    }

    /**
     * Returns the cached handle or opens the existing file and caches it. Any error propagates to
     * the caller as an IOException.
     */
    private RrdDb open(int diagramId) throws IOException {
        RrdDb db = databases.get(diagramId);
        if (db == null) {
            db = RrdDb.getBuilder().setBackendFactory(BACKEND).setPath(getFile(diagramId).getPath()).build();
            databases.put(diagramId, db);
        }
        return db;
    }

    private void close(int diagramId) {
        // The entry is removed before closing, so even a failed close leaves no handle in the
        // cache. The error is only logged.
        RrdDb db = databases.remove(diagramId);
        if (db != null) {
            try {
                db.close();
            } catch (IOException e) {
                log.error("The database of diagram " + diagramId + " could not be closed", e);
            }
        }
    }

}
