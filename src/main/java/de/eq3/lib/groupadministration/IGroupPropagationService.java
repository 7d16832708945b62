package de.eq3.lib.groupadministration;

import java.util.List;

/**
 * Carries changes of the groups to the system (e.g. as virtual devices).
 */
public interface IGroupPropagationService {

	void propagateExistingGroups(List<IGroup> groups);

	void propagateNewGroup(IGroup group);

	void propagateGroupDeleted(IGroup group);

	void propagateGroupMemberAdded(IGroup group, GroupMember groupMember);

	void propagateGroupMemberRemoved(IGroup group, GroupMember groupMember);

	void propagateGroupMembersChanged(IGroup group);

}
