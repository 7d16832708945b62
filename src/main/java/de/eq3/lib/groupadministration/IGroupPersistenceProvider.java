package de.eq3.lib.groupadministration;

import java.util.List;

/**
 * Stores and loads the groups.
 */
public interface IGroupPersistenceProvider {

	List<Group> loadGroups();

	void storeGroups(List<Group> groups);

}
