/*
 * Bundles the three arguments of one IDatalogging.logValues call. The map and the calendar are
 * kept by reference, so later changes to them show through.
 */
package de.eq3.lib.measurement.internal;

import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Values of one diagram taken at one time, waiting to be logged.
 */
public class DiagramDataValues {

	private final int diagramId;

	private final Map<String, Double> diagramValues;

	private final GregorianCalendar time;

	public DiagramDataValues(int diagramId, Map<String, Double> diagramValues, GregorianCalendar time) {
		this.diagramId = diagramId;
		this.diagramValues = diagramValues;
		this.time = time;
	}

	public int getDiagramId() {
		return diagramId;
	}

	public Map<String, Double> getDiagramValues() {
		return diagramValues;
	}

	public GregorianCalendar getTime() {
		return time;
	}

}
