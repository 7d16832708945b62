/*
 * Represents a diagram as it is kept in a ".dic" properties file. The File constructor reads the
 * keys that getProperties writes, and the copy constructor takes over any IDiagram. Data sources
 * are stored as a count under "dataSources" and indexed keys "dataSource.<i>.*". They are always
 * held as this class's own DataSource copies: setDataSources copies them in and getDataSources
 * copies them out. Diagrams sort by ascending id.
 */
package de.eq3.lib.measurement.internal;

import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.IDiagram;
import de.eq3.lib.util.Eq3Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A diagram as stored in its configuration file (".dic" properties).
 */
public class PersistentDiagram implements IDiagram {

	private static Eq3Logger log = new Eq3Logger(PersistentDiagram.class);

	private int id;

	protected String name;

	private int type;

	private boolean active;

	private boolean operable;

	private boolean visible;

	/**
	 * Private copies, replaced as a whole by setDataSources and never handed out directly.
	 */
	private List<DataSource> dataSources = new ArrayList<DataSource>();

	/**
	 * Leaves id 0, type 0, all flags false, name null and an empty data source list, for
	 * subclasses to fill; name is protected for that.
	 */
	protected PersistentDiagram() {
	}

	public PersistentDiagram(IDiagram diagram) {
		id = diagram.getId();
		name = diagram.getName();
		type = diagram.getType();
		active = diagram.isActive();
		operable = diagram.isOperable();
		visible = diagram.isVisible();
		// Goes through setDataSources, so each data source is copied and later changes to the
		// source diagram's list do not reach this one.
		setDataSources(diagram.getDataSources());
	}

	public PersistentDiagram(File configFile) {
		Properties props = new Properties();
		// A read error is only logged. Parsing then goes on with whatever was loaded, so missing
		// keys fall back to the defaults below.
		try (InputStream in = new FileInputStream(configFile)) {
			props.load(in);
		} catch (IOException e) {
			log.error("The diagram configuration " + configFile + " could not be read.", e);
		}
		// A non-numeric value throws NumberFormatException, which is not caught, so the
		// constructor fails.
		id = Integer.parseInt(props.getProperty("id", "0"));
		name = props.getProperty("name", "");
		type = Integer.parseInt(props.getProperty("type", "0"));
		// A missing key gives null, which parses to false. Only "true", in any case, gives true.
		active = Boolean.parseBoolean(props.getProperty("active"));
		operable = Boolean.parseBoolean(props.getProperty("operable"));
		visible = Boolean.parseBoolean(props.getProperty("visible"));
		// Example: a count of 2 reads dataSource.0.* and dataSource.1.*. A missing id, groupId or
		// key becomes null.
		int count = Integer.parseInt(props.getProperty("dataSources", "0"));
		for (int i = 0; i < count; i++) {
			String prefix = "dataSource." + i + ".";
			dataSources.add(new DataSource(props.getProperty(prefix + "id"),
					props.getProperty(prefix + "groupId"), props.getProperty(prefix + "key"),
					Integer.parseInt(props.getProperty(prefix + "type", "0")),
					Integer.parseInt(props.getProperty(prefix + "color", "0"))));
		}
	}

	public Properties getProperties() {
		Properties props = new Properties();
		props.setProperty("id", String.valueOf(id));
		// A null name is written as an empty string.
		props.setProperty("name", name == null ? "" : name);
		props.setProperty("type", String.valueOf(type));
		props.setProperty("active", String.valueOf(active));
		props.setProperty("operable", String.valueOf(operable));
		props.setProperty("visible", String.valueOf(visible));
		props.setProperty("dataSources", String.valueOf(dataSources.size()));
		// Writes the data sources in list order under the same indexed keys the File constructor
		// reads; for example, the first one goes to dataSource.0.id, dataSource.0.groupId and so
		// on.
		for (int i = 0; i < dataSources.size(); i++) {
			String prefix = "dataSource." + i + ".";
			DataSource dataSource = dataSources.get(i);
			props.setProperty(prefix + "id", dataSource.getId());
			props.setProperty(prefix + "groupId", String.valueOf(dataSource.getGroupId()));
			props.setProperty(prefix + "key", String.valueOf(dataSource.getKey()));
			props.setProperty(prefix + "type", String.valueOf(dataSource.getType()));
			props.setProperty(prefix + "color", String.valueOf(dataSource.getColor()));
		}
		return props;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isOperable() {
		return operable;
	}

	public void setOperable(boolean operable) {
		this.operable = operable;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return a new list; changes reach the diagram through setDataSources
	 */
	public List<IDataSource> getDataSources() {
		return new ArrayList<IDataSource>(dataSources);
	}

	/**
	 * The list must not be null. Each element is copied into a new DataSource, so the caller's
	 * objects are not kept.
	 */
	public void setDataSources(List<IDataSource> dataSources) {
		this.dataSources = new ArrayList<DataSource>();
		for (IDataSource dataSource : dataSources) {
			this.dataSources.add(new DataSource(dataSource));
		}
	}

	public int compareTo(IDiagram diagram) {
		// Integer.compare avoids the overflow that subtracting ids could cause; for example,
		// Integer.MIN_VALUE minus 1 would wrap around to a positive number.
		return Integer.compare(id, diagram.getId());
	}

}
