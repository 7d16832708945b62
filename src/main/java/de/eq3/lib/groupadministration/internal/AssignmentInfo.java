/*
 * Mutable holder for the four IAssignmentInfo flags. Its setters use an "Is" prefix, such as
 * setIsAssignedToAnyGroup, and each one writes exactly one flag.
 */
package de.eq3.lib.groupadministration.internal;

import de.eq3.lib.groupadministration.IAssignmentInfo;

public class AssignmentInfo implements IAssignmentInfo {

	/**
	 * All four flags start as false, so any flag that was never set reads as false.
	 */
	private boolean assignedToAnyGroup;
	private boolean assignableToExistingGroup;
	private boolean assignableToNewGroup;
	private boolean suitableRegardingGroupType;

	@Override
	public boolean isAssignedToAnyGroup() {
		return assignedToAnyGroup;
	}

	public void setIsAssignedToAnyGroup(boolean assignedToAnyGroup) {
		this.assignedToAnyGroup = assignedToAnyGroup;
	}

	@Override
	public boolean isAssignableToExistingGroup() {
		return assignableToExistingGroup;
	}

	public void setIsAssignableToExistingGroup(boolean assignableToExistingGroup) {
		this.assignableToExistingGroup = assignableToExistingGroup;
	}

	@Override
	public boolean isAssignableToNewGroup() {
		return assignableToNewGroup;
	}

	public void setIsAssignableToNewGroup(boolean assignableToNewGroup) {
		this.assignableToNewGroup = assignableToNewGroup;
	}

	@Override
	public boolean isSuitableRegardingGroupType() {
		return suitableRegardingGroupType;
	}

	public void setIsSuitableRegardingGroupType(boolean suitableRegardingGroupType) {
		this.suitableRegardingGroupType = suitableRegardingGroupType;
	}
}
