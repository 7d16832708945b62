/*
 * Supplies the group definitions and every possible group type.
 */
package de.eq3.lib.groupadministration;

import java.util.List;

/**
 * Provides the group definitions.
 */
public interface IGroupDefinitionProvider {

	List<GroupDefinition> getAllGroupDefinitions();

	List<GroupType> getAllPossibleGroupTypes();

}
