package de.eq3.lib.measurement;

import java.util.List;

/**
 * A diagram: a named set of data sources whose values are logged while it is active.
 * Diagrams are ordered by their id.
 */
public interface IDiagram extends Comparable<IDiagram> {

	int getId();

	void setId(int id);

	String getName();

	/** The diagram type: 0 summed up, 1 averaged; also selects the diagram template. */
	int getType();

	void setType(int type);

	boolean isActive();

	void setActive(boolean active);

	boolean isOperable();

	void setOperable(boolean operable);

	boolean isVisible();

	void setVisible(boolean visible);

	List<IDataSource> getDataSources();

	void setDataSources(List<IDataSource> dataSources);

}
