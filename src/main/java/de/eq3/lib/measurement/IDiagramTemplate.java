package de.eq3.lib.measurement;

import java.util.List;

/**
 * A diagram template: which data source keys a diagram of its type offers
 * ({@link IDataSource#KEY_ALL} offers all). Its id is the diagram type.
 */
public interface IDiagramTemplate {

	int getId();

	String getName();

	List<String> getDataSourceKeys();

}
