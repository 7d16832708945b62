/*
 * Holds a group type together with the definitions of the member types a group of that type may
 * contain. JAXB maps it to and from XML, and the lookup methods search the list of allowed member
 * definitions.
 */
package de.eq3.lib.groupadministration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GroupDefinition {
	
	private GroupType groupType;
	
	private List<AllowedGroupMemberTypeDefinition> allowedGroupMemberTypeDefinitions;

	@XmlElement(name = "group_type")
	public GroupType getGroupType() {
		return groupType;
	}

	public void setGroupType(GroupType groupType) {
		this.groupType = groupType;
	}

	/**
	 * JAXB writes the list as an allowed_member_types element that wraps one allowed_member_type
	 * element per entry.
	 */
	@XmlElement(name = "allowed_member_type")
	@XmlElementWrapper(name = "allowed_member_types")
	public List<AllowedGroupMemberTypeDefinition> getAllowedGroupMemberTypeDefinitions() {
		return allowedGroupMemberTypeDefinitions;
	}
	
	/**
	 * Linear search that returns the first definition whose member type equals the argument, or
	 * null when none matches; the definition list must have been set first.
	 */
	public AllowedGroupMemberTypeDefinition getAllowedGroupMemberTypeDefinition(GroupMemberType groupMemberType) {
		for (AllowedGroupMemberTypeDefinition allowedGroupMemberType : getAllowedGroupMemberTypeDefinitions()) {
			if (allowedGroupMemberType.getGroupMemberType().equals(groupMemberType)) {
				return allowedGroupMemberType;
			}
		}
		return null;
	}

	/**
	 * Builds a new list on each call, in definition order, keeping duplicates.
	 */
	public List<GroupMemberType> getAllowedGroupMemberTypes() {
		List<GroupMemberType> groupMemberTypes = new ArrayList<GroupMemberType>();
		for (AllowedGroupMemberTypeDefinition allowedGroupMemberType : getAllowedGroupMemberTypeDefinitions()) {
			groupMemberTypes.add(allowedGroupMemberType.getGroupMemberType());
		}
		return groupMemberTypes;
	}

	public void setAllowedGroupMemberTypeDefinitions(List<AllowedGroupMemberTypeDefinition> allowedGroupMemberTypes) {
		this.allowedGroupMemberTypeDefinitions = allowedGroupMemberTypes;
	}

}
