package de.eq3.lib.groupadministration;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Definition which member type is allowed.
 */
public class AllowedGroupMemberTypeDefinition {

    private GroupMemberType groupMemberType;
    private Integer maxCount = null;

    @XmlElement(name = "member_type")
    public GroupMemberType getGroupMemberType() {
        return groupMemberType;
    }

    public void setGroupMemberType(GroupMemberType groupMemberType) {
        this.groupMemberType = groupMemberType;
    }

    @XmlTransient
    public int getMaxCount() {
        if (maxCount == null || maxCount <= 0) {
            return Integer.MAX_VALUE;
        }
        return maxCount;
    }

    /**
     * Getter of the max count attribute intern implementation to prevent empty entries in the xml file.
     * @return The internal value.
     */
    @XmlElement(name = "max_count")
    private Integer getMaxCountInternal() {
        return maxCount;
    }

    private void setMaxCountInternal(Integer maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Set the max count of group members of this type.
     * @param count the max count of group members of this type.
     */
    public void setMaxCount(int count) {
        if (count <= 0) {
            this.maxCount = null;
        } else {
            this.maxCount = count;
        }
    }

    /**
     * Test if there is a limitation of the max count member.
     * @return true when a max count is set, false if you can add group members of this type without limitation.
     */
    public boolean isCountLimited() {
        return maxCount != null && maxCount > 0;
    }
}
