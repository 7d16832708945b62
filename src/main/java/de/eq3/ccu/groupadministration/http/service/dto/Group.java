/*
 * Holds the id, name, members and type of one group as plain values for the pages. It is built
 * either field by field or from an IGroup, and afterwards only the member list can change, through
 * addGroupMember.
 */
package de.eq3.ccu.groupadministration.http.service.dto;

import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IGroup;

import java.util.List;

/**
 * Data Transfer Object einer Gruppe für die Seiten.
 */
public class Group {

    private int id;
    private String name;
    private List<GroupMember> groupMembers;
    private GroupType groupType;

    public Group(IGroup group) {
        this(group.getId(), group.getName(), group.getGroupMembers(), group.getGroupType());
    }

    public Group(int id, String name, List<GroupMember> groupMembers, GroupType groupType) {
        this.id = id;
        this.name = name;
        this.groupMembers = groupMembers;
        this.groupType = groupType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<GroupMember> getGroupMembers() {
        return groupMembers;
    }

    /**
     * Appends to the list passed to the constructor, so that list must be modifiable.
     */
    public void addGroupMember(GroupMember groupMember) {
        groupMembers.add(groupMember);
    }

    public GroupType getGroupType() {
        return groupType;
    }
}
