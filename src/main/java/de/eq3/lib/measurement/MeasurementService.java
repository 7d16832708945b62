/*
 * Singleton that keeps measurement diagrams, diagram templates and data source groups in memory,
 * mirrors each diagram's data sources into an IDatalogging back end, and saves each diagram as a
 * properties file named after its id with a .dic suffix. init must run first: it sets the back end
 * and the configuration directory, reloads diagrams and templates, and starts a timer that runs
 * writeLogValues every two seconds. Values passed to logValue go onto a shared queue. The timer
 * thread groups them per diagram and writes them, keeping batches the back end reports busy for up
 * to five minutes.
 */
package de.eq3.lib.measurement;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import de.eq3.lib.measurement.internal.DiagramConfigurationFileFilter;
import de.eq3.lib.measurement.internal.DiagramDataValues;
import de.eq3.lib.measurement.internal.DiagramTemplateFileFilter;
import de.eq3.lib.measurement.internal.PersistentDiagram;
import de.eq3.lib.measurement.internal.PersistentDiagramTemplate;
import de.eq3.lib.util.Eq3Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main measurement service.
 */
public class MeasurementService {
	
	private static Eq3Logger log = new Eq3Logger(MeasurementService.class);
	
	private static MeasurementService instance;

	/**
	 * Runs on the Timer's single background thread; an exception escaping run cancels that Timer,
	 * and no later flushes happen.
	 */
	class EventTimerTask extends TimerTask {
		public void run() {
			writeLogValues();
		}
	}
	
	private IDatalogging datalogging;
	
	/**
	 * Keyed by diagram id; the map is concurrent so the timer thread can iterate it while other
	 * calls add or remove diagrams.
	 */
	private Map<Integer, IDiagram> diagrams;
	
	private Map<Integer, IDiagramTemplate> templates;
	
	private Map<String, IDataSourceGroup> dataSourceGroups;
	
	private String configFilePath;
	
	/**
	 * Highest diagram id seen; raised while loading configuration files and incremented by
	 * createDiagram to hand out the next id.
	 */
	private int lastDiagramId = 0;
	
	/**
	 * Values queued by logValue from any thread and drained by the timer thread; a synchronized
	 * list so that adds and the drain do not interleave.
	 */
	private List<IDataSourceValue> unhandledEvents;

	/**
	 * Per-diagram batches the back end could not take yet, oldest first; read and changed only by
	 * writeLogValues on the timer thread.
	 */
	private List<DiagramDataValues> unhandledValueLogging;	

	private Timer eventTimer;
	
	private MeasurementService() {
		diagrams = new ConcurrentHashMap<Integer, IDiagram>();
		templates = new HashMap<Integer, IDiagramTemplate>();
		dataSourceGroups = new HashMap<String, IDataSourceGroup>();
		unhandledEvents = Collections.synchronizedList(new ArrayList<IDataSourceValue>());
		unhandledValueLogging = new ArrayList<DiagramDataValues>();		
		eventTimer = new Timer();
	}
	
	public static MeasurementService getInstance() {
		if (instance == null) {
			instance = new MeasurementService();
		}
		return instance;
	}
	
	public void init(IDatalogging datalogging, String configFilePath, String templateFilePath) {	
		this.datalogging = datalogging;
		this.configFilePath = configFilePath;
		
		// Creates the configuration directory, including parents, so the load and store methods
		// below find it.
		File configDirectory = new File(this.configFilePath);
		if (!configDirectory.exists()) {
			configDirectory.mkdirs();
		}
				
		// Clears in-memory state before reloading, so calling init again replaces rather than
		// merges; lastDiagramId is not reset here.
		diagrams.clear();
		templates.clear();
		dataSourceGroups.clear();
		
		loadDiagramConfiguration();
		loadDiagramTemplates(templateFilePath);
		// The result is ignored; if the back end is not ready yet, later calls to
		// isDataloggingInitialized retry the setup.
		isDataloggingInitialized();
		
		// First run after 2000 ms, then every 2000 ms at a fixed rate.
		eventTimer.scheduleAtFixedRate(new EventTimerTask(), 
				2000, 2000);
	}
	
	public void closeDatabases() {
		datalogging.closeDatabases();
	}
		
	/**
	 * Works in three steps: a file system that is not ready gives false, and an already
	 * initialized database gives true. Otherwise it initializes the database and recreates every
	 * known diagram the back end lacks, returning false at the first diagram it cannot create and
	 * leaving the rest untried.
	 */
	public boolean isDataloggingInitialized() {
		if (!datalogging.isFileSystemReady()) {
			return false;
		}
		if (datalogging.isDbInitialized()) {
			return true;
		}
		if (datalogging.initialize()) {
			for (IDiagram diagram : getDiagrams()) {
				if (!datalogging.containsDiagram(diagram.getId())) {					
					if (!createDiagramOnDatalogging(diagram.getDataSources(), diagram.getId())) {
						return false;
					}
				}
			}			
			return true;
		}
		return false;
	}
	
	public List<IDiagram> getDiagrams() {
		List<IDiagram> result = new ArrayList<IDiagram>();
		// Ordered by IDiagram's natural ordering, which the TreeSet requires; diagrams that
		// compare as equal appear only once.
		SortedSet<IDiagram> sortedset = new TreeSet<IDiagram>(diagrams.values());
	    Iterator<IDiagram> it = sortedset.iterator();
	    while(it.hasNext()){
	    	result.add(it.next());
		}
	    return result;		
	}
	
	public List<IDiagramTemplate> getDiagramTemplates() {
		List<IDiagramTemplate> result = new ArrayList<IDiagramTemplate>();
		// Ordered by ascending template id.
		SortedSet<Integer> sortedset = new TreeSet<Integer>(templates.keySet());
	    Iterator<Integer> it = sortedset.iterator();
	    
	    while(it.hasNext()){
	    	result.add(templates.get(it.next()));
		}
	    
	    return result;		
	}
	
	public List<IDataSourceGroup> getDataSourceGroups() {
		List<IDataSourceGroup> result = new ArrayList<IDataSourceGroup>();
		// Ordered by id as strings, so "10" comes before "9".
		SortedSet<String> sortedset = new TreeSet<String>(dataSourceGroups.keySet());
	    Iterator<String> it = sortedset.iterator();
	    
	    while(it.hasNext()){
	    	result.add(dataSourceGroups.get(it.next()));
		}
	    
	    return result;		
	}
	
	public IDiagram getDiagram(int diagramId) {
		if (diagrams.containsKey(diagramId)) {
			return diagrams.get(diagramId);			
		} else {
			return null;
		}
	}
	
	public boolean createDiagram(IDiagram diagram) {
		
		if (!isDataloggingInitialized()) {
			log.warn("The data logging database is not initialized.");
			return false;
		}
		
		List<IDataSource> dataSources = diagram.getDataSources();
		if (dataSources == null || dataSources.size() == 0) {
			log.warn("The new diagram has no data sources, at least one is needed.");
			return false;
		}

		// The id is handed out before the back end call, so a failed creation still uses one up:
		// with lastDiagramId 4 this diagram gets 5, and the next call gets 6 either way.
		lastDiagramId++;
		int diagramId = lastDiagramId;
		diagram.setId(diagramId);
		
		if (!createDiagramOnDatalogging(dataSources, diagramId)) {
			return false;
		}
		
		// The diagram enters the map only after the back end accepted it; a failed file write
		// afterwards returns false but leaves the diagram in memory and in the back end.
		diagrams.put(diagramId, diagram);
		
		return storeDiagramConfiguration(diagram);		
	}
	
	public boolean deleteDiagram(int diagramId) {
		
		if (diagrams.containsKey(diagramId) == false) {
			log.warn("A diagram with the id " + diagramId + " is unknown.");
			return false;
		}
		
		if (!isDataloggingInitialized()) {
			log.warn("The data logging database is not initialized.");
			return false;
		}
		
		// Removal order is back end, then memory, then configuration file; a back end failure
		// leaves all three in place.
		if (!datalogging.deleteDiagram(diagramId)) {
			return false;
		}
		
		diagrams.remove(diagramId);
		
		return deleteDiagramConfiguration(diagramId);		
		
	}
	
	public boolean updateDiagram(IDiagram diagram) {
		
		if (diagrams.containsKey(diagram.getId()) == false) {
			log.warn("A diagram with the id " + diagram.getId() + " is unknown.");
			return false;
		}
		
		if (!isDataloggingInitialized()) {
			log.warn("The data logging database is not initialized.");
			return false;
		}

		IDiagram oldDiagram = diagrams.get(diagram.getId());
		
		List<IDataSource> dataSources = diagram.getDataSources();
		if (dataSources == null || dataSources.size() == 0) {
			log.warn("The updated diagram has no data sources, at least one is needed.");
			return false;
		}

		List<IDataSource> oldSources = oldDiagram.getDataSources();
		// Sources present in the old diagram but absent from the new one, judged by IDataSource
		// equality.
		List<IDataSource> removedSources = getDataSourcesFromFirst(oldSources, dataSources);
		
		// Every current source is sent to addDataSources, not only new ones: old {A, B} and new
		// {B, C} give add [B, C] and then remove [A].
		int[] dataSourceTypes = new int[dataSources.size()];
		String[] dataSourceIds = new String[dataSources.size()];
		int i = 0;
		for (IDataSource dataSource : dataSources) {
			dataSourceTypes[i] = dataSource.getType();
			dataSourceIds[i] = dataSource.getId();
			i++;
		}
		if (dataSourceIds.length > 0) {
			if (!datalogging.addDataSources(diagram.getId(), dataSourceIds, dataSourceTypes)) {
				return false;
			}
		}
		
		dataSourceIds = new String[removedSources.size()];
		i = 0;
		for (IDataSource dataSource : removedSources) {
			dataSourceIds[i] = dataSource.getId();
			i++;
		}
		if (dataSourceIds.length > 0) {
			if (!datalogging.removeDataSources(diagram.getId(), dataSourceIds)) {
				return false;
			}
		}
		
		// Memory and file are updated only after both back end calls succeeded.
		diagrams.put(diagram.getId(), diagram);
		
		return storeDiagramConfiguration(diagram);
		
	}
	
	public boolean updateDiagramVisibleFlag(int diagramId, boolean visible) {
		
		if (diagrams.containsKey(diagramId) == false) {
			log.warn("A diagram with the id " + diagramId + " is unknown.");
			return false;
		}
		
		IDiagram diagram = diagrams.get(diagramId);
		// Changes the stored diagram object in place; the put stores the same reference, and the
		// file write persists the flag.
		diagram.setVisible(visible);
		diagrams.put(diagramId, diagram);
		
		return storeDiagramConfiguration(diagram);
	
	}
	
	public boolean updateDiagramOperableFlags(int diagramId, boolean operable) {
		
		if (diagrams.containsKey(diagramId) == false) {
			log.warn("A diagram with the id " + diagramId + " is unknown.");
			return false;
		}
		
		IDiagram diagram = diagrams.get(diagramId);
		diagram.setOperable(operable);
		diagrams.put(diagramId, diagram);
		
		return storeDiagramConfiguration(diagram);
	
	}

	public boolean updateDiagramActiveFlag(int diagramId, boolean active) {
		
		if (diagrams.containsKey(diagramId) == false) {
			log.warn("A diagram with the id " + diagramId + " is unknown.");
			return false;
		}
		
		IDiagram diagram = diagrams.get(diagramId);
		diagram.setActive(active);
		diagrams.put(diagramId, diagram);
		
		return storeDiagramConfiguration(diagram);
	
	}	
	
	public DiagramData getDiagramData(int diagramId,
			GregorianCalendar start, GregorianCalendar end,
			int consolidationFunction) {
		
		// Returns null rather than empty data when the back end is not ready; exportDiagramData
		// turns that into an empty string.
		if (!isDataloggingInitialized()) {
			log.warn("The data logging database is not initialized.");
			return null;
		}
		
		return datalogging.getDiagramData(diagramId, start, end, consolidationFunction);
	}

	public String exportDiagramData(int diagramId,
			GregorianCalendar start, GregorianCalendar end,
			int consolidationFunction, String format, Locale locale) {

		DiagramData data = getDiagramData(diagramId, start, end,
				consolidationFunction);

		if (data == null) {
			return "";
		}

		// Only "csv" produces a file; any other format, or unavailable data, yields an empty
		// string. On success the caller gets the absolute path of a new temporary file.
		if (format.equals("csv")) {
			CSVWriter writer = null;
			try {
				File exportFile = File.createTempFile("diagramExport", ".csv");
				char separator = ',';
				// A quote character of '\0' is opencsv's no-quote setting, which is why commas are
				// stripped from fields below.
				writer = new CSVWriter(new FileWriter(exportFile), separator,
						'\0', "\r\n");

				String[] dataSourceIds = data.getDataSourceIds();
				// One array is reused for every row: index 0 holds the time, and index k+1 holds
				// the value of data source k.
				String[] valueRow = new String[dataSourceIds.length + 1];
				valueRow[0] = "Time";
				for (int i = 0; i < dataSourceIds.length; i++) {
					valueRow[i + 1] = dataSourceIds[i];
				}
				writer.writeNext(valueRow);

				long[] times = data.getTimes();
				double[][] values = data.getValues();

				// Use point (no comma) for separating decimal places
				NumberFormat nf = NumberFormat
						.getNumberInstance(Locale.ENGLISH);
				// Short style for the date part and medium style for the time part, in the
				// caller's locale.
				DateFormat df = SimpleDateFormat.getDateTimeInstance(
						DateFormat.SHORT, DateFormat.MEDIUM, locale);
				for (int i = 0; i < times.length; i++) {
					// Times are in seconds and are multiplied by 1000 to get milliseconds, so 60
					// becomes 60000.
					valueRow[0] = " " + df.format(new Timestamp(times[i] * 1000)).replace(",", ""); // no ',' in the time either, fields are not quoted
					for (int j = 0; j < values.length; j++) {
						// Values are indexed by data source first and by time second.
						double value = values[j][i];
						if (Double.isNaN(value)) {
							valueRow[j + 1] = ""; // leave the field empty
						} else {
							// English grouping inserts commas, so 1234.5 formats as 1,234.5 and is
							// written as 1234.5; the default number instance rounds to three
							// decimals, so 0.12345 is written as 0.123.
							valueRow[j + 1] = nf.format(value).replace(",", ""); // do not use ',' in numbers
						}
					}
					writer.writeNext(valueRow);
				}

				writer.close();
				return exportFile.getAbsolutePath();

			} catch (IOException e) {
				log.error("The diagram could not be exported", e);
				return "";
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();// NOSONAR
					}
				}
			}			
		}

		return "";
	}

	public void logValue(IDataSourceValue dataSourceValue) {
		// Only queues the value; it reaches the back end on a later timer run, usually within
		// about two seconds.
		unhandledEvents.add(dataSourceValue);
	}

	public void removeDataSourceGroup(IDataSourceGroup dataSourceGroup) {
		dataSourceGroups.remove(dataSourceGroup.getId());
	}
	
	public void removeDataSourceGroup(String dataSourceGroupId) {
		dataSourceGroups.remove(dataSourceGroupId);
	}
	
	/**
	 * Groups are kept in memory only, keyed by id; adding one with an existing id replaces it.
	 */
	public void addDataSourceGroup(IDataSourceGroup dataSourceGroup) {
		dataSourceGroups.put(dataSourceGroup.getId(), dataSourceGroup);
	}
	
	/**
	 * Returns, in their original order, the entries of the first list that the second list does
	 * not contain by equals; costs one contains scan per entry.
	 */
	private static List<IDataSource> getDataSourcesFromFirst(
			List<IDataSource> firstSources,
			List<IDataSource> secondSources) {

		List<IDataSource> unicDataSources = new ArrayList<IDataSource>();

		for (IDataSource dataSource : firstSources) {
			if (secondSources.contains(dataSource) == false) {
				unicDataSources.add(dataSource);
			}
		}
		return unicDataSources;
	}
	
	private boolean createDiagramOnDatalogging(List<IDataSource> dataSources, int diagramId) {
		
		// Parallel arrays: index i pairs the id and type of the i-th data source.
		int[] dataSourceTypes = new int[dataSources.size()];
		String[] dataSourceIds = new String[dataSources.size()];

		int i = 0;
		
		for (IDataSource dataSource : dataSources) {
			dataSourceTypes[i] = dataSource.getType();
			dataSourceIds[i] = dataSource.getId();
			i++;
		}
		
		return datalogging.createDiagram(diagramId, dataSourceIds, dataSourceTypes);
		
	}

	/**
	 * A missing file counts as success; false comes from a missing directory or a failed delete.
	 */
	private boolean deleteDiagramConfiguration(int diagramId) {
		File configDirectory = new File(configFilePath);
		if (configDirectory.exists() && configDirectory.isDirectory()) {
			String diagramConfigFilePath = configFilePath
					+ File.separator + diagramId + ".dic";
			File configFile = new File(diagramConfigFilePath);
			if (configFile.exists()) {
				return configFile.delete();
			}
			return true;
		} else {
			log.error("The configuration file path \"" +
					configFilePath + "\" doen't exist or is not a directory.");
		}
		return false;
	}

	private boolean storeDiagramConfiguration(IDiagram diagram) {
		
		File configDirectory = new File(configFilePath);
		if (configDirectory.exists() && configDirectory.isDirectory()) {
		
			try {
				// The file name is the diagram id plus .dic, such as 5.dic, and an existing file
				// is overwritten.
				String diagramConfigFilePath = configFilePath
						+ File.separator + diagram.getId() + ".dic";
				File configFile = new File(diagramConfigFilePath);
				PersistentDiagram persistentDiagram = new PersistentDiagram(diagram);
				Properties props = persistentDiagram.getProperties();
				
				// try-with-resources closes the stream even when store throws.
				try (OutputStream out = new FileOutputStream(configFile)) {
					props.store(out, "This config should not be edited manualy"); // NOSONAR
				}
			    return true;
			    
			} catch (FileNotFoundException e) {
				log.error("The configuration of diagram " +
						diagram.getId() + " could not be stored.", e);
			} catch (IOException e) {
				log.error("The configuration of diagram " +
						diagram.getId() + " could not be stored.", e);
			}
			return false;
		} else {
			log.error("The configuration file path \"" +
					configFilePath + "\" doen't exist or is not a directory.");
		}
		return false;
		
	}
	
	private void loadDiagramConfiguration() {
		
		File configDirectory = new File(configFilePath);
		if (configDirectory.exists() && configDirectory.isDirectory()) {
		
			// Each matching file becomes a PersistentDiagram; a later file with the same id
			// replaces an earlier one in the map, in listFiles order.
			File[] diagramConfiguration = configDirectory.listFiles(
					new DiagramConfigurationFileFilter());
		    
			for (File file : diagramConfiguration) {
		    		IDiagram diagramFromConfiguration = new PersistentDiagram(file);
					int diagramId = diagramFromConfiguration.getId();
					diagrams.put(diagramId, diagramFromConfiguration);
					// Tracks the highest loaded id, so with files for ids 3 and 7 the next created
					// diagram gets 8.
					if (lastDiagramId < diagramId) {
						lastDiagramId = diagramId;
					}
		    }
			    
		} else {
			log.error("The configuration file path \"" +
					configFilePath + "\" doen't exist or is not a directory.");
		}
				
	}
	
	private void loadDiagramTemplates(String templateFilePath) {
		
		File configDirectory = new File(templateFilePath);
		if (configDirectory.exists() && configDirectory.isDirectory()) {
		
			File[] templateFiles = configDirectory.listFiles(
					new DiagramTemplateFileFilter());
		    
			templates.clear();
			
			Gson gson = new Gson();
			// A file that fails to read or parse is logged and skipped, but templates already put
			// from it before the failure stay. For duplicate ids the last one read wins, and
			// listFiles gives no fixed order.
			for (File file : templateFiles) {
				try {
					Map<String, Object>[] jsonDiagramTemplates = this.readJsonFile(gson, file);
		    		
					
					for (Map<String, Object> diagramTemplate : jsonDiagramTemplates) {
						IDiagramTemplate template = new PersistentDiagramTemplate(diagramTemplate);
						templates.put(template.getId(), template);
					}
		    		
		    	} catch (Exception ex) {
		    		log.error(String.format(
		    				"Template file \"%s\" cannot be read: %s", file.getPath(), ex.getMessage()));
		    	}
			    
		    }
			    
		} else {
			log.error("The configuration file path \"" +
					templateFilePath + "\" doen't exist or is not a directory.");
		}
				
	}

	/**
	 * Reads a JSON file with Gson.
	 * @param gson Gson object
	 * @param file File to read
	 * @return Content of file parsed as an array of JSON objects
	 * @throws FileNotFoundException File Not Found exception
	 * @throws UnsupportedEncodingException UTF-8 encoding not supported
	 */
	private Map<String, Object>[] readJsonFile(Gson gson, File file) throws FileNotFoundException, UnsupportedEncodingException {
		JsonReader reader = null;
		try {
			
			// Decodes the file as UTF-8; the finally block closes the reader, and with it the file
			// stream, whether parsing succeeds or throws.
			reader = new JsonReader(new InputStreamReader(new FileInputStream(file.getPath()), "UTF8"));
			
			return gson.fromJson(reader, 
					new TypeToken<Map<Object, Object>[]>(){}.getType());
			
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();// NOSONAR
				}
			}
		}
	}
	
	private void writeLogValues() {
		
		// Everything, including the retry of older batches, runs only when at least one new value
		// was queued since the last run.
		if (unhandledEvents.size() > 0) {

			// One timestamp for this run, shared by all new batches it creates.
			GregorianCalendar incomingDate = new GregorianCalendar();
			
			boolean dataloggingInitialized = this.isDataloggingInitialized();
			GregorianCalendar expiredDate = new GregorianCalendar();
			// Cut-off for retries: a queued batch stamped more than five minutes before this run
			// is dropped.
			expiredDate.add(GregorianCalendar.MINUTE, -5); // 5 minutes back
	
			// Diagrams whose back end answered busy or not initialized during this run; their
			// later batches wait, so batches stay in time order.
			List<Integer> triedDiagramIds = new ArrayList<Integer>();
		
			for (int i = 0; i < unhandledValueLogging.size(); i++) {
				DiagramDataValues diagramValue = unhandledValueLogging.get(i);
				if (expiredDate.getTimeInMillis() > diagramValue.getTime().getTimeInMillis()) {
					// Decrementing i after each remove keeps the loop on the element that shifted
					// into this index.
					unhandledValueLogging.remove(i);
					i--;
					log.info("Drop unhandled values (timeout) for diagram " +
							diagramValue.getDiagramId() + ". Original time: " +
							diagramValue.getTime().getTimeInMillis());
					continue;
				}
				// Without a ready back end, or once the diagram is marked in this run, the batch
				// stays queued.
				if (!dataloggingInitialized || triedDiagramIds.contains(diagramValue.getDiagramId())) {
					continue;
				}
				// Batches of diagrams that no longer exist are discarded.
				if (!diagrams.containsKey(diagramValue.getDiagramId())) {
					unhandledValueLogging.remove(i);
					i--;
					continue;
				}
				int response = datalogging.logValues(diagramValue.getDiagramId(),
						diagramValue.getDiagramValues(), diagramValue.getTime());
				// OK and INVALID both remove the batch; busy or not initialized keep it and mark
				// the diagram; any other response keeps it without marking.
				if (response == IDatalogging.LOG_OK) {
					unhandledValueLogging.remove(i);
					i--;
				} else if (response == IDatalogging.LOG_BUSY || response == IDatalogging.LOG_NOT_INITIALIZED) {
					triedDiagramIds.add(diagramValue.getDiagramId());
				} else if (response == IDatalogging.LOG_INVALID) {
					unhandledValueLogging.remove(i);
					i--;
				}
			}		

	
			Map<String, Double> allValues = new HashMap<String, Double>();
			
			try {
				// Iterating a synchronized list requires holding its lock by hand; draining and
				// clearing under that lock means no value added by logValue in between is lost.
				synchronized (unhandledEvents) {
					for (IDataSourceValue value : unhandledEvents) {
						// A later value for the same source replaces an earlier one, so only the
						// last value per source in this interval is written: A=1 then A=3 logs 3.
						allValues.put(value.getId(), value.getValueAsDouble());
					}
					unhandledEvents.clear();
				}
			} catch (Exception ex) {
				log.error("Could not retrieve unhandled events", ex);
			}
			
			for (int diagramId : diagrams.keySet()) {
				IDiagram diagram = diagrams.get(diagramId);
				// Inactive diagrams get nothing, and their values are not buffered.
				if (diagram == null || !diagram.isActive())  {
					continue;
				}
				Map<String, Double> diagramValues = new HashMap<String, Double>();
				for (IDataSource dataSource : diagram.getDataSources()) {
					String dataSourceId = dataSource.getId();
					if (allValues.containsKey(dataSourceId)) {
						diagramValues.put(dataSourceId, allValues.get(dataSourceId));
					}
				}
				if (diagramValues.size() == 0) {
					continue;
				}
				// A diagram already marked in this run, or a back end that is not ready, sends the
				// new batch to the end of the retry queue, after that diagram's older batches.
				if (dataloggingInitialized && !triedDiagramIds.contains(diagramId)) {
					int response = datalogging.logValues(diagramId, diagramValues, incomingDate);
					// Busy or not initialized queues the batch for a later run, and invalid drops
					// it; other responses queue nothing.
					if (response == IDatalogging.LOG_BUSY || response == IDatalogging.LOG_NOT_INITIALIZED) {
						unhandledValueLogging.add(new DiagramDataValues(diagramId,
								diagramValues, incomingDate));
					} else if (response == IDatalogging.LOG_INVALID) {
						log.info("Drop values (invalid) for diagram " + diagramId);
					}
				} else {
					unhandledValueLogging.add(new DiagramDataValues(diagramId,
							diagramValues, incomingDate));
				}
			}
		}
	}
	
}
