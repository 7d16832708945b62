package de.eq3.lib.groupadministration;

import java.util.List;

/**
 * Provides the devices that can become group members.
 */
public interface IGroupMemberProvider {

	/** All available group members. */
	List<GroupMember> getAllAvailableGroupMembers();

	/** All available group members that may be assigned to a group. */
	List<GroupMember> getAllAvailableAndAssignableGroupMembers();

	/** Those of the given group members that may be assigned to a group. */
	List<GroupMember> getAssignableGroupMembers(List<GroupMember> groupMembers);

	/** The available group member with the given id, or null. */
	GroupMember getAvailableGroupMember(String groupMemberIdentifier);

	/** The available group member with the given id if it may be assigned to a group, else null. */
	GroupMember getAvailableAndAssignableGroupMember(String groupMemberIdentifier);

}
