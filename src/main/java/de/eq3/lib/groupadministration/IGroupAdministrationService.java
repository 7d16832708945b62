/*
 * Declares group administration: listing, creating, deleting and editing groups; adding and
 * removing members by object or by id; and queries on which members, groups and group types fit
 * each other, some answered with IAssignmentInfo flags per member.
 */
package de.eq3.lib.groupadministration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Administration of groups and their members.
 */
public interface IGroupAdministrationService {

	List<IGroup> listGroups();

	/**
	 * Two overloads: this one also takes the initial members, the next one takes only the type and
	 * properties.
	 */
	IGroup createGroup(GroupType groupType, HashMap<String, Object> propertyMap, List<GroupMember> groupMembers);

	IGroup createGroup(GroupType groupType, HashMap<String, Object> propertyMap);

	void deleteGroup(int groupId);

	void addGroupMemberToGroup(GroupMember groupMember, int groupId);

	void addGroupMembersToGroup(List<GroupMember> groupMembers, int groupId);

	List<GroupMember> setGroupMembersOfGroup(List<String> groupMemberIds, int groupId);

	void removeGroupMemberFromGroup(String groupMemberId, int groupId);

	void removeGroupMemberFromAllGroups(String groupMemberId);

	IGroup getGroup(int groupId);

	List<GroupMember> getAllAssignableGroupMembers(GroupType groupType);

	List<IGroup> getAssignedGroups(String groupMemberId);

	void editGroupProperties(IGroup editedGroup);

	List<GroupType> getAllGroupTypes();

	List<IGroup> getAllAssignableGroups(String groupMemberIdentifier);

	boolean isAssignableGroupMemberForAnyGroupType(String groupMemberIdentifier);

	List<GroupType> getAllAssignableGroupTypes(String groupMemberIdentifier);

	List<GroupMember> getAllSuitableGroupMembers(GroupType groupType);

	Map<String, IAssignmentInfo> getAssignmentInfos(List<String> groupMemberIdentifiers);

	/**
	 * Overloaded to look up suitable members either for an existing group by id or for a group
	 * type.
	 */
	Map<GroupMember, IAssignmentInfo> getSuitableGroupMembersWithAssignmentInfo(int groupId);

	Map<GroupMember, IAssignmentInfo> getSuitableGroupMembersWithAssignmentInfo(GroupType groupType);

	List<GroupMember> getGroupMembers(List<String> groupMemberIds);

}
