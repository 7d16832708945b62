/*
 * Contract for one measured data source: its id, its group id, a value key, an integer type, and a
 * display colour, plus constants for the type and key values.
 */
package de.eq3.lib.measurement;

public interface IDataSource {
	
	public static final int TYPE_ABSOLUTE = 0;
	
	public static final int TYPE_COUNTER = 1;
	
	public static final String KEY_POWER = "POWER";
	
	public static final String KEY_POWER_GAS = "GAS_POWER";
	
	public static final String KEY_ENERGY = "ENERGY_COUNTER";
	
	public static final String KEY_ENERGY_GAS = "GAS_ENERGY_COUNTER";
	
	public static final String KEY_TEMPERATURE = "TEMPERATURE";
	
	public static final String KEY_ACTUAL_TEMPERATURE = "ACTUAL_TEMPERATURE";
	
	public static final String KEY_ALL = "ALL";
	
	String getId();

	void setId(String id);

	String getGroupId();

	void setGroupId(String groupId);

	String getKey();

	void setKey(String key);

	int getType();

	void setType(int type);

	int getColor();

	void setColor(int color);
	
	/**
	 * MeasurementService compares sources with List.contains, so this equality decides which
	 * sources count as removed when a diagram is updated.
	 */
	boolean equals(Object dataSource);

}
