/*
 * Holds one data source of a diagram: its id, group id, key, type and color. The copy constructor
 * turns any IDataSource into this class.
 */
package de.eq3.lib.measurement.internal;

import de.eq3.lib.measurement.IDataSource;

/**
 * A data source of a diagram; two data sources are equal when their ids are.
 */
public class DataSource implements IDataSource {

	private String id;

	private String groupId;

	private String key;

	private int type;

	private int color;

	public DataSource(String id, String groupId, String key, int type, int color) {
		this.id = id;
		this.groupId = groupId;
		this.key = key;
		this.type = type;
		this.color = color;
	}

	/**
	 * Copies the five values, so later setter calls on either object do not affect the other.
	 */
	public DataSource(IDataSource dataSource) {
		this(dataSource.getId(), dataSource.getGroupId(), dataSource.getKey(),
				dataSource.getType(), dataSource.getColor());
	}

	public String getId() {
		return id;
	}

	/**
	 * The id drives equals and hashCode, so changing it while the object is in a hash set or map
	 * breaks lookups.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public boolean equals(Object dataSource) {
		// Compares against any IDataSource implementation, not only this class. Equality needs a
		// non-null id here that equals the other object's getId().
		return dataSource instanceof IDataSource && id != null
				&& id.equals(((IDataSource) dataSource).getId());
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

}
