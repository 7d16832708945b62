/*
 * Keeps a group's members and free-form properties together with the GroupDefinition that says
 * which member types may join and how many of each. isGroupMemberAllowedToBeAdded reads that
 * definition, counts current members of the same type and rejects duplicates, while addGroupMember
 * appends without any check, so the two are separate steps. The group type is copied from the
 * definition in the constructor and again in setGroupDefinition.
 */
package de.eq3.lib.groupadministration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The implementation of the group.
 */
public class Group implements IGroup {

    private static final String GROUP_PROPERTIE_NAME = "NAME";

    private int id;
    private List<GroupMember> groupMembers = new ArrayList<GroupMember>();
    /**
     * Marked transient, so Java serialization skips it, while groupType is a separate field that
     * keeps the type.
     */
    protected transient GroupDefinition groupDefinition;
    protected GroupType groupType;
    private HashMap<String, Object> groupProperties = new HashMap<String, Object>();

    public Group(GroupDefinition groupDefinition) {
        this.groupDefinition = groupDefinition;
        groupType = groupDefinition.getGroupType();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public List<GroupMember> getGroupMembers() {
        return groupMembers;
    }

    @Override
    public void addGroupMember(GroupMember groupMember) {
        groupMembers.add(groupMember);
    }

    @Override
    public void setGroupMembers(List<GroupMember> newGroupMembers) {
        // A null list becomes an empty one, so the loops in the check and removal methods always
        // have a list to walk.
        if (newGroupMembers != null) {
            groupMembers = newGroupMembers;
        }
        else {
            groupMembers = new ArrayList<GroupMember>();
        }
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean isGroupMemberAllowedToBeAdded(GroupMember groupMember) {
        // No definition for this member type means the type is not allowed at all, so the result
        // is false.
        AllowedGroupMemberTypeDefinition allowedGroupMemberTypeDefinition = groupDefinition.getAllowedGroupMemberTypeDefinition(groupMember.getGroupMemberType());
        if (allowedGroupMemberTypeDefinition != null) {
            if (allowedGroupMemberTypeDefinition.isCountLimited()) {
                int groupTypeMemberCount = 0;

                for (GroupMember assignedGroupMember : groupMembers) {
                    if (assignedGroupMember.getGroupMemberType().equals(groupMember.getGroupMemberType())) {
                        groupTypeMemberCount++;
                    }
                }

                // Example: with a max count of 2 and two members of this type already present, 2 <
                // 2 fails and the answer is false.
                if (groupTypeMemberCount < allowedGroupMemberTypeDefinition.getMaxCount()) {
                    // contains uses GroupMember equality, so a member already in the list is
                    // refused even below the limit.
                    return !groupMembers.contains(groupMember);
                }
                return false;
            }
            else {
                return !groupMembers.contains(groupMember);
            }
        }
        else {
            return false;
        }
    }

    @Override
    public void removeGroupMember(String groupMemberId) {
        // Only the first member with a matching id is removed; an unknown id leaves the list
        // unchanged.
        GroupMember groupMemberToRemove = null;
        for (GroupMember groupMember : groupMembers) {
            if (groupMember.getId().equals(groupMemberId)) {
                groupMemberToRemove = groupMember;
                break;
            }
        }

        if (groupMemberToRemove != null) {
            groupMembers.remove(groupMemberToRemove);
        }
    }

    @Override
    public String getName() {
        // The name is the NAME property's toString, or an empty string when the key is absent.
        if (getProperties().containsKey(GROUP_PROPERTIE_NAME)) {
            return getProperties().get(GROUP_PROPERTIE_NAME).toString();
        }
        else {
            return "";
        }
    }

    @Override
    public HashMap<String, Object> getProperties() {
        return groupProperties;
    }

    @Override
    public void setProperties(HashMap<String, Object> groupProperties) {
        // The map is kept by reference, so later changes by the caller show up here.
        this.groupProperties = groupProperties;
    }

    @Override
    public GroupDefinition getGroupDefinition() {
        return groupDefinition;
    }

    @Override
    public void setGroupDefinition(GroupDefinition groupDefinition) {
        this.groupDefinition = groupDefinition;
        groupType = groupDefinition.getGroupType();
    }

    @Override
    public GroupType getGroupType() {
        return groupType;
    }
}
