/*
 * Wraps the three arrays it is given without copying them. The getters return the same arrays, so
 * callers share them and can change their contents.
 */
package de.eq3.lib.measurement;

/**
 * Logged values of a diagram: times in seconds, values[dataSource][time].
 */
public class DiagramData {

	private final String[] dataSourceIds;

	private final long[] times;

	private final double[][] values;

	public DiagramData(String[] dataSourceIds, long[] times, double[][] values) {
		this.dataSourceIds = dataSourceIds;
		this.times = times;
		this.values = values;
	}

	public String[] getDataSourceIds() {
		return dataSourceIds;
	}

	public long[] getTimes() {
		return times;
	}

	public double[][] getValues() {
		return values;
	}

}
