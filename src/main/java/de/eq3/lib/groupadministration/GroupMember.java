package de.eq3.lib.groupadministration;

/**
 * A device that can be member of a group. Two group members are equal when their ids are equal.
 */
public class GroupMember {

    private String id;
    private String label;
    private GroupMemberType groupMemberType;

    public GroupMember(String id, String label, GroupMemberType groupMemberType) {
        this.id = id;
        this.label = label;
        this.groupMemberType = groupMemberType;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public GroupMemberType getGroupMemberType() {
        return groupMemberType;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupMember && id != null && id.equals(((GroupMember) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
