/*
 * Describes the link roles to ignore for a single group member type, with separate lists of source
 * roles and target roles. BidCosGroupDefinition picks one of these lists in getLinkRolesToIgnore,
 * based on its flag. Both lists start empty, so the add methods work on a new instance. The member
 * type can only be set through the public constructor or from inside the class.
 */
package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.lib.groupadministration.GroupMemberType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Bean that describes the link roles to ignore for a group member type.
 */
public class BidCosLinkIgnore {

    private GroupMemberType groupMemberType;
    private List<String> sourceRoles = new ArrayList<>();
    private List<String> targetRoles = new ArrayList<>();

    /**
     * Constructs a new instance of {@code BidCosLinkIgnore} with the given
     * group member type.
     */
    public BidCosLinkIgnore(final GroupMemberType groupMemberType) {
        this.groupMemberType = groupMemberType;
    }

    /**
     * A no-argument constructor leaves the member type null until the private setter fills it in.
     */
    private BidCosLinkIgnore() {
        // Do nothing
    }

    @XmlElement(name = "group_member_type")
    public GroupMemberType getGroupMemberType() {
        return groupMemberType;
    }

    private void setGroupMemberType(final GroupMemberType groupMemberType) {
        this.groupMemberType = groupMemberType;
    }

    /**
     * There is no wrapper element, so each role appears as a repeated source_role element directly
     * under the entry.
     */
    @XmlElement(name = "source_role")
    public List<String> getSourceRoles() {
        return sourceRoles;
    }

    /**
     * The setter and getter share the list reference, so later adds go into the list that was
     * passed in.
     */
    public void setSourceRoles(final List<String> sourceRoles) {
        this.sourceRoles = sourceRoles;
    }

    public void addSourceRole(final String sourceRole) {
        this.sourceRoles.add(sourceRole);
    }

    @XmlElement(name = "target_role")
    public List<String> getTargetRoles() {
        return targetRoles;
    }

    public void setTargetRoles(final List<String> targetRoles) {
        this.targetRoles = targetRoles;
    }

    public void addTargetRole(final String targetRole) {
        this.targetRoles.add(targetRole);
    }
}
