/*
 * Builds a diagram template from a map read out of JSON. The id must be a Number and is cut to an
 * int. The name is converted with String.valueOf, so a missing name becomes the text "null". Each
 * element of a dataSourceKeys list becomes a string key.
 */
package de.eq3.lib.measurement.internal;

import de.eq3.lib.measurement.IDiagramTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A diagram template read from a JSON template file, e.g.
 * {"id": 0, "name": "Energy", "dataSourceKeys": ["POWER", "ENERGY_COUNTER"]}.
 */
public class PersistentDiagramTemplate implements IDiagramTemplate {

	private final int id;

	private final String name;

	private final List<String> dataSourceKeys = new ArrayList<String>();

	public PersistentDiagramTemplate(Map<String, Object> template) {
		id = ((Number) template.get("id")).intValue();
		name = String.valueOf(template.get("name"));
		Object keys = template.get("dataSourceKeys");
		// A missing or non-list dataSourceKeys leaves the key list empty. A null element in the
		// list throws NullPointerException at toString.
		if (keys instanceof List) {
			for (Object key : (List<?>) keys) {
				dataSourceKeys.add(key.toString());
			}
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getDataSourceKeys() {
		return dataSourceKeys;
	}

}
