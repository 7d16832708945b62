package de.eq3.lib.measurement;

import java.util.List;

/**
 * A group of data sources, e.g. the loggable values of one device channel.
 */
public interface IDataSourceGroup {

	String getId();

	String getName();

	List<IDataSource> getDataSources();

}
