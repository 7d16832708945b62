/*
 * Contract for a group: an integer id, a name, a group definition, a string-keyed property map,
 * and a member list that can be checked, added to, or pruned by member id.
 */
package de.eq3.lib.groupadministration;

import java.util.HashMap;
import java.util.List;

public interface IGroup {

	int getId();

	void setId(int id);

	GroupDefinition getGroupDefinition();
	
	void setGroupDefinition(GroupDefinition groupDefinition);

	GroupType getGroupType();
	
	HashMap<String, Object> getProperties();
	
	void setProperties(HashMap<String, Object> properties);	

	List<GroupMember> getGroupMembers();

	boolean isGroupMemberAllowedToBeAdded(GroupMember groupMember);

	void addGroupMember(GroupMember groupMember);

	void setGroupMembers(List<GroupMember> groupMembers);

	void removeGroupMember(String groupMemberId);

	String getName();

}
