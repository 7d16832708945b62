package de.eq3.ccu.groupadministration.http.service;

import de.eq3.ccu.groupadministration.http.service.dto.Group;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.webui.WebUIDetailPage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GroupEditPage {

    public String post(Group group, boolean isNewGroup, List<GroupMember> allAssignableGroupMembers,
            List<GroupType> groupTypes, List<GroupMember> allSuitableGroupMembers, boolean isExecuteDeviceRefresh, String addedRegaID) {

        List<GroupMember> leftoverMembers = new LinkedList<GroupMember>();
        for (GroupMember leftoverGroupMember : allSuitableGroupMembers) {
            if (allAssignableGroupMembers.contains(leftoverGroupMember) == false
                    && group.getGroupMembers().contains(leftoverGroupMember) == false) {
                leftoverMembers.add(leftoverGroupMember);
            }
        }

        return post(isNewGroup, group, groupTypes, allAssignableGroupMembers, leftoverMembers, isExecuteDeviceRefresh, addedRegaID);

    }

    public String post(boolean isNewGroup, Group group, List<GroupType> groupTypes,
            List<GroupMember> allAssignableGroupMembers, List<GroupMember> leftoverMembers, boolean isExecuteDeviceRefresh, String addedRegaID) {
        Map<String, Object> prefilledData = new HashMap<String, Object>();
        /**
         * PARAM Name: isNewGroup
         * PARAM Type: Boolean
         * PARAM Info: Display information: If the group is new
         */
        prefilledData.put("isNewGroup", isNewGroup);

        /**
         * PARAM Name: assignableDevices
         * PARAM Type: List<GroupMember>
         * PARAM Info: GroupMember which can be assigned to the group
         */
        prefilledData.put("assignableDevices", allAssignableGroupMembers);

        /**
         * PARAM Name: possibleGroupTypes
         * PARAM Type: List<GroupType>
         * PARAM Info: Group types which can be selected
         */
        prefilledData.put("possibleGroupTypes", groupTypes);

        /**
         * PARAM Name: leftoverDevices
         * PARAM Type: List<GroupMember>
         * PARAM Info: Suitable devices which cannot be assigned to this group
         */
        prefilledData.put("leftoverDevices", leftoverMembers);

        /**
         * PARAM Name: groupType
         * PARAM Info: The type of the group
         */
        prefilledData.put("groupType", group.getGroupType());

        /**
         * PARAM Name: executeDeviceRefresh
         * PARAM Type: boolean
         * PARAM Info: Reload the live data
         */
        prefilledData.put("executeDeviceRefresh", isExecuteDeviceRefresh);

        /**
         * PARAM Name: addedRegaId
         * PARAM Type: String
         * PARAM Info: The ID of the device, which was added last
         */
        prefilledData.put("addedRegaId", addedRegaID);

        WebUIDetailPage webUIDetailPage = new WebUIDetailPage("GroupEditPage", group, "GroupEditPage.ftl");

        return webUIDetailPage.toHTML(prefilledData);
    }

}
