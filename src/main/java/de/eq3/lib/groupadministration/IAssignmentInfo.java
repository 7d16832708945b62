package de.eq3.lib.groupadministration;

/**
 * Tells whether a group member is assigned to a group and where it may be assigned.
 */
public interface IAssignmentInfo {

	boolean isAssignedToAnyGroup();

	boolean isAssignableToExistingGroup();

	boolean isAssignableToNewGroup();

	boolean isSuitableRegardingGroupType();

}
