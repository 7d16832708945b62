package de.eq3.lib.measurement;

/**
 * A value of a data source to be logged.
 */
public interface IDataSourceValue {

	/** The id of the data source. */
	String getId();

	double getValueAsDouble();

}
