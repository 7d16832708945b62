package de.eq3.lib.measurement;

import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Database of the logged diagram values.
 */
public interface IDatalogging {

	/** Consolidation functions of {@link #getDiagramData}. */
	int CONSOLIDATION_AVERAGE = 0;
	int CONSOLIDATION_MAX = 1;
	int CONSOLIDATION_MIN = 2;

	/** Return codes of {@link #logValues}. */
	int LOG_OK = 0;
	int LOG_BUSY = 1;
	int LOG_INVALID = 2;
	int LOG_NOT_INITIALIZED = 3;

	boolean isFileSystemReady();

	boolean isDbInitialized();

	boolean initialize();

	void closeDatabases();

	boolean containsDiagram(int diagramId);

	boolean createDiagram(int diagramId, String[] dataSourceIds, int[] dataSourceTypes);

	boolean deleteDiagram(int diagramId);

	/** Adds those of the data sources the diagram does not have yet. */
	boolean addDataSources(int diagramId, String[] dataSourceIds, int[] dataSourceTypes);

	boolean removeDataSources(int diagramId, String[] dataSourceIds);

	/**
	 * @return LOG_OK when logged, LOG_BUSY or LOG_NOT_INITIALIZED when it may be tried again,
	 *         LOG_INVALID when the values are to be dropped
	 */
	int logValues(int diagramId, Map<String, Double> values, GregorianCalendar time);

	DiagramData getDiagramData(int diagramId, GregorianCalendar start, GregorianCalendar end,
			int consolidationFunction);

}
