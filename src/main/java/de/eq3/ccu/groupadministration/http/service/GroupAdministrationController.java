/*
 * Exposes the group administration HTTP endpoints, each of which first checks the session id from
 * the sid query parameter. Request bodies are JSON parsed by Gson into untyped maps, so numbers
 * arrive as doubles and nested lists are re-parsed from their string form. Endpoints look up
 * groups, group types and candidate members through the shared GroupAdministrationService, sort
 * candidates into assignable and leftover lists, and either return JSON built by
 * JsonResponseFactory or render HTML through GroupEditPage, GroupListPage or a WebUIDetailPage
 * template. The group-changing service calls (deleteGroup, createGroup, setGroupMembersOfGroup,
 * editGroupProperties) appear only in delete, save and changeNameOfGroup; edit, addDevice and both
 * create endpoints only assemble data for the edit page.
 */
package de.eq3.ccu.groupadministration.http.service;

import com.google.gson.Gson;

import de.eq3.ccu.groupadministration.http.service.dto.Group;
import de.eq3.ccu.groupadministration.http.service.dto.GroupAssignmentDto;
import de.eq3.ccu.groupadministration.http.service.dto.GroupAssignmentsDto;
import de.eq3.ccu.groupadministration.http.service.dto.SuitableGroupMembersDto;
import de.eq3.ccu.http.service.JsonResponseFactory;
import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupDefinition;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IAssignmentInfo;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.util.Eq3Logger;
import de.eq3.lib.webui.WebUIDetailPage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/group")
public class GroupAdministrationController {

    /**
     * Used only in save, to record a group name that could not be URL-decoded.
     */
    private static Eq3Logger log = new Eq3Logger(GroupAdministrationController.class);
    /**
     * Taken once per controller instance; every endpoint reads and changes groups through this one
     * service object.
     */
    private GroupAdministrationService groupAdministrationService = GroupAdministrationService.getInstance();
    /**
     * Used both to parse request bodies into maps and lists and to serialize the response DTOs.
     */
    Gson gson = new Gson();

    @POST
    @Path("/delete")
    public String delete(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            // Each endpoint returns this session-invalid JSON before reading the body, so an
            // expired sid never reaches the service; list is the one endpoint that answers with an
            // HTML page instead.
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }
        // Gson turns an untyped JSON number into a Double, so a groupId of 5 arrives as 5.0, its
        // toString is "5.0", and parseDouble followed by the int cast yields 5; a missing groupId
        // makes get return null and toString throw.
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);

        // cast double to integer
        int groupId = (int) (Double.parseDouble(parameter.get("groupId").toString()));

        // Reused for each member in the loop below; each new Device goes straight into deviceList.
        Device device;

        // Get group to delete for getting all devices which were in the group
        // and can be configured now
        IGroup group = groupAdministrationService.getGroup(groupId); // get group
                                                                     // to be
                                                                     // deleted
        if (group == null) {
            // Returned before anything is deleted, so an unknown id leaves the service untouched.
            return JsonResponseFactory.getInstance().getInvalidResponse("43", "no valid groupId").toJson();
        }
        // Members are read before deleteGroup is called so the response can still list the devices
        // the group held; reading them after the deletion would no longer go through this group.
        List<GroupMember> groupMembers = group.getGroupMembers(); // get group
                                                                  // members of
                                                                  // this group
        List<Device> deviceList = new LinkedList<Device>();
        // Fill the devices which were deleted with their groups in a list
        for (GroupMember groupMember : groupMembers) {
            // Each Device copies the member's id, label and member type id, which is all the
            // response carries about it.
            device = new Device(groupMember.getId(), groupMember.getLabel(), groupMember
                    .getGroupMemberType().getId());
            deviceList.add(device);
        }
        // Delete group
        groupAdministrationService.deleteGroup(groupId);
        // The device list is first serialized to JSON text by Gson and that text becomes the
        // payload of the valid response, which is then serialized again.
        return JsonResponseFactory.getInstance()
                .getValidResponse(gson.toJson(deviceList))
                .toJson();
    }

    @POST
    @Path("/suitableGroupMembers")
    public String suitableGroupMembers(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        // The body must hold groupTypeId; a missing key makes get return null and the toString
        // call throw.
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        // get the selected group type from the page
        String groupTypeParameter = parameter.get("groupTypeId").toString();

        // An unknown id yields null here, and that null is passed to both service queries below
        // unchecked.
        GroupType selectedGroupType = getGroupTypeFromID(groupTypeParameter);

        // prepare json reponse
        List<GroupMember> assignableGroupMembers = groupAdministrationService.getAllAssignableGroupMembers(selectedGroupType);

        // The loop below splits this suitable list by membership in the assignable list, using
        // GroupMember.equals: with suitable A, B, C and assignable A, C, the DTO gets A and C as
        // assignable and B as leftover.
        List<GroupMember> suitableGroupMembers = groupAdministrationService.getAllSuitableGroupMembers(selectedGroupType);
        SuitableGroupMembersDto suitableGroupMembersDto = new SuitableGroupMembersDto();

        for (GroupMember groupMember : suitableGroupMembers) {
            // Assignable members not in the suitable list are never added, because the loop walks
            // only the suitable list.
            if (assignableGroupMembers.contains(groupMember)) {
                suitableGroupMembersDto.addAssignableGroupMember(new BidCosGroupMember(groupMember.getLabel(),
                        groupMember.getId(), groupMember.getGroupMemberType().getId()));
            } else {
                suitableGroupMembersDto.addLeftoverGroupMember(new BidCosGroupMember(groupMember.getLabel(),
                        groupMember.getId(), groupMember.getGroupMemberType().getId()));
            }
        }

        // The DTO is serialized directly instead of being wrapped by JsonResponseFactory as delete
        // and save do.
        return gson.toJson(suitableGroupMembersDto);
    }

    @POST
    @Path("/assignedGroupMembers")
    public String assignedGroupMembers(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        // groupSN is the group's serial number; its first three characters are dropped below and
        // the rest is parsed as the group id.
        String groupSerialNumber = parameter.get("groupSN").toString();

        List<BidCosGroupMember> assignedGroupMembers = new ArrayList<>();
        // Integer.parseInt throws on non-digits after the first three characters, and substring
        // throws for a value shorter than three characters.
        IGroup group = groupAdministrationService.getGroup(Integer.parseInt(groupSerialNumber.substring(3)));
        if (group != null) {
            List<GroupMember> groupMembers = group.getGroupMembers();
            for (GroupMember groupMember : groupMembers) {
                assignedGroupMembers.add(new BidCosGroupMember(groupMember.getLabel(), groupMember.getId(), groupMember
                        .getGroupMemberType().getId()));
            }
        }
        // An unknown group id gives an empty JSON array rather than an error response.
        return gson.toJson(assignedGroupMembers);
    }

    @POST
    @Path("/save")
    public String save(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        // Required keys are groupId, groupName, groupTypeId, isNewGroup and assignedDevicesIds;
        // any of them missing makes get return null and the toString call throw.
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);

        // The GroupID
        int groupId = (int) (Double.parseDouble(parameter.get("groupId").toString()));

        // groupName
        String groupNameParameter = parameter.get("groupName").toString();
        // A failed decode is only logged, and the name is then used exactly as received.
        try {
            // Decoding turns percent escapes and plus signs back into characters, so "My%20Group"
            // becomes "My Group".
            groupNameParameter = URLDecoder.decode(groupNameParameter, "ISO-8859-1");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            log.error("The group name could not be decoded", e);
        }

        // groupType
        String groupTypeParameter = parameter.get("groupTypeId").toString();

        // The page has to tell, if we save a new group or if we want to save
        // changes to an existing group
        boolean isNewGroup = (Boolean.parseBoolean(parameter.get("isNewGroup").toString()));

        // Resolved before the branch because both the create and the update paths need the type,
        // though only the update path checks it for null itself.
        GroupType selectedGroupType = getGroupTypeFromID(groupTypeParameter);
        IGroup group = null;
        // A new group gets its name through the NAME property at creation, while an existing group
        // is renamed through changeNameOfGroup; groupId is ignored in the new-group case.
        if (isNewGroup) {
            HashMap<String, Object> propertyMap = new HashMap<String, Object>();
            propertyMap.put("NAME", groupNameParameter);
            group = groupAdministrationService.createGroup(selectedGroupType, propertyMap);
            // A null from createGroup ends the request before any members are set.
            if (group == null) {
                return JsonResponseFactory.getInstance().getInvalidResponse("43", "no valid groupTypeId").toJson();
            }
        } else {
            group = groupAdministrationService.getGroup(groupId);
            // Both lookups are checked here because the calls below dereference the group and the
            // type id.
            if (group == null || selectedGroupType == null) {
                return JsonResponseFactory.getInstance().getInvalidResponse("43", "no valid groupId or groupTypeId").toJson();
            }
            // The type is replaced only when its id differs, so saving an unchanged type leaves
            // the definition as it was.
            if (!group.getGroupDefinition().getGroupType().getId().equals(selectedGroupType.getId())) {
                group.getGroupDefinition().setGroupType(selectedGroupType);
            }
            // Renaming happens after the type update, so any properties the type change affects
            // are already on the group when changeNameOfGroup reads them.
            changeNameOfGroup(groupNameParameter, group); // change the groups
                                                          // name
        }

        // get assignedGroupMembers
        String assignedDevicesIdParameter = parameter.get("assignedDevicesIds").toString();
        // The value is read back as text and parsed again as a JSON list; the resulting member
        // list is handed to the service as the group's full membership for the id of the created
        // or fetched group.
        List<String> assignedDevicesIds = gson.fromJson(assignedDevicesIdParameter, List.class);

        // set the new member of this group
        groupAdministrationService.setGroupMembersOfGroup(assignedDevicesIds, group.getId());

        // group value JSON response
        return JsonResponseFactory.getInstance().getValidResponse(String.valueOf(group.getId())).toJson();
    }

    @POST
    @Path("/edit")
    public String edit(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        // Only groupId is read from the body, and it goes through the same double-to-int
        // conversion as in delete.
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);

        // The GroupID
        int groupId = (int) (Double.parseDouble(parameter.get("groupId").toString()));

        // Get the group by Id
        IGroup group = groupAdministrationService.getGroup(groupId);

        // Convert group to Data Transfer Object
        Group groupDto = new Group(group);

        // Assignable members go into the first list; the second list holds members that cannot be
        // assigned and are not already in this group.
        List<GroupMember> allAssignableGroupMembers = new LinkedList<GroupMember>();
        List<GroupMember> allLeftoverGroupMembers = new LinkedList<GroupMember>();
        // The map is keyed by the suitable members for this group's id, each with its assignment
        // info.
        Map<GroupMember, IAssignmentInfo> suitableGroupMembersWithAssignmentInfo = groupAdministrationService.getSuitableGroupMembersWithAssignmentInfo(groupId);
        for (GroupMember groupMember : suitableGroupMembersWithAssignmentInfo.keySet()) {
            // The second half of the else-if below is the real filter: a member that cannot be
            // assigned but is already in the group lands in neither list.
            IAssignmentInfo groupMemberAssignmentInfo = suitableGroupMembersWithAssignmentInfo.get(groupMember);
            // assignable device?
            if (groupMemberAssignmentInfo.isAssignableToExistingGroup()) {
                // Assignability here uses isAssignableToExistingGroup, whereas both create
                // endpoints use isAssignableToNewGroup.
                allAssignableGroupMembers.add(groupMember);
            }
            // not assignable device?
            else if (!groupMemberAssignmentInfo.isAssignableToExistingGroup()
                    && !group.getGroupMembers().contains(groupMember)) {
                allLeftoverGroupMembers.add(groupMember);
            }
        }
        // Return the groupEditPage, and fill it with all possibleGroups
        return JsonResponseFactory.getInstance()
                .getValidResponse(
                        new GroupEditPage().post(false, groupDto,
                                groupAdministrationService.getAllGroupTypes(),
                                allAssignableGroupMembers, allLeftoverGroupMembers,
                                false, "")).toJson();
    }

    @POST
    @Path("/addDevice")
    public String addDevice(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        // The body must contain serialNumber, groupId and regaID; if any is absent the method
        // falls through to the invalid response at the end.
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);

        // Terminate if the client didnt supply a serial number, group id or rega id
        if (parameter.containsKey("serialNumber") && parameter.containsKey("groupId")
                && parameter.containsKey("regaID")) {

            // group id and serial number of the device to be added
            int groupId = (int) (Double.parseDouble(parameter.get("groupId").toString()));
            // Compared with each assignable member's id to find the device being added.
            String serialNumber = parameter.get("serialNumber").toString();
            // Passed to the edit page as the id of the device just added, together with the
            // device-refresh flag.
            String regaId = parameter.get("regaID").toString();
            // Get the group to be edited
            IGroup group = groupAdministrationService.getGroup(groupId);

            // prepare possibleDevices list
            List<GroupMember> possibleDevices = groupAdministrationService
                    .getAllAssignableGroupMembers(group.getGroupDefinition().getGroupType());
            // Collects every assignable device except the one being added, so the page stops
            // offering it as a choice.
            List<GroupMember> possibleDevicesWithoutGroupDevice = new LinkedList<GroupMember>();

            // Copy the old group members
            List<GroupMember> groupMembers = new LinkedList<GroupMember>(group.getGroupMembers());

            // Nothing is saved here: the chosen device goes only into a copy of the members and
            // into the DTO, and an unmatched serial number leaves the members unchanged.
            for (GroupMember possibleDevice : possibleDevices) {
                // Save all possibleDevices, without the one we want to add to
                // the group
                if (serialNumber.equals(possibleDevice.getId())) {
                    // add the selected
                    groupMembers.add(possibleDevice);
                } else {
                    // These become the assignable list for the page; GroupEditPage's first post
                    // overload then takes all suitable members minus these and minus the group's
                    // members as leftovers.
                    possibleDevicesWithoutGroupDevice.add(possibleDevice);
                }
            }
            // Create a group DTO with the new group members
            Group groupDto = new Group(groupId, group.getName(), groupMembers, group.getGroupDefinition()
                    .getGroupType());

            // Return the groupEditPage, and fill it with all possibleDevices
            return JsonResponseFactory.getInstance().getValidResponse(
                    new GroupEditPage().post(groupDto, false, possibleDevicesWithoutGroupDevice,
                            groupAdministrationService.getAllGroupTypes(),
                            groupAdministrationService.getAllSuitableGroupMembers(group.getGroupDefinition().getGroupType()), true, regaId)).toJson();

        }

        // If there were not enough parameters
        return JsonResponseFactory.getInstance().getInvalidResponse("43", "no valid serialNumber").toJson();
    }

    @GET
    @Path("/create")
    public String create(@QueryParam("sid") String sid) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            // The GET variant needs only sid, since it builds an empty group with no input from
            // the client.
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        // create new groupDefinition
        GroupDefinition definition = new GroupDefinition();
        // The type list is used both to pick the default type and as the page's selectable types.
        List<GroupType> allGroupTypes = groupAdministrationService.getAllGroupTypes();

        // No group definitions error
        if (allGroupTypes.size() == 0) {
            // Returned when no group types exist, because the default below would otherwise read
            // index 0 of an empty list.
            return JsonResponseFactory.getInstance().getInvalidResponse("44", "errorNoGroupDefinitions").toJson();
        }

        // The first listed type becomes the preselected default: with types T1, T2, the new-group
        // page opens on T1.
        definition.setGroupType(allGroupTypes.get(0));

        // create data transfer object
        Group groupDto = new Group(0, "", new LinkedList<GroupMember>(), definition.getGroupType());

        // Every suitable member for the default type lands in exactly one of these two lists,
        // since the else-if below is the exact negation of the if.
        List<GroupMember> allAssignableGroupMembers = new LinkedList<GroupMember>();
        List<GroupMember> allLeftoverGroupMembers = new LinkedList<GroupMember>();
        // This overload takes the group type instead of a group id, as no group exists yet.
        Map<GroupMember, IAssignmentInfo> suitableGroupMembersWithAssignmentInfo = groupAdministrationService.getSuitableGroupMembersWithAssignmentInfo(definition.getGroupType());
        for (GroupMember groupMember : suitableGroupMembersWithAssignmentInfo.keySet()) {
            IAssignmentInfo groupMemberAssignmentInfo = suitableGroupMembersWithAssignmentInfo.get(groupMember);
            // assignable device?
            if (groupMemberAssignmentInfo.isAssignableToNewGroup()) {
                // New-group assignability decides the split here, unlike edit, which uses
                // existing-group assignability.
                allAssignableGroupMembers.add(groupMember);
            }
            // not assignable device?
            else if (!groupMemberAssignmentInfo.isAssignableToNewGroup()) {
                // Nothing is filtered by membership here because the new DTO has no members.
                allLeftoverGroupMembers.add(groupMember);
            }
        }
        // The new-group flag is true, no device refresh is requested and the added id is empty.
        return JsonResponseFactory
                .getInstance()
                .getValidResponse(
                        new GroupEditPage().post(
                                true,
                                groupDto,
                                allGroupTypes,
                                allAssignableGroupMembers,
                                allLeftoverGroupMembers, false, "")).toJson();
    }

    @POST
    @Path("/create")
    public String createGroupWithGroupMember(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        // This variant preselects one device: serialNumber and regaID are required, otherwise the
        // invalid response at the end is returned.
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);

        // Terminate if the client didnt supply a serial number
        if (parameter.containsKey("serialNumber") && parameter.containsKey("regaID")) {

            // serial number of the device to be added
            String serialNumber = parameter.get("serialNumber").toString();
            // Forwarded to the page as the added device's id, with the device-refresh flag set.
            String regaId = parameter.get("regaID").toString();

            // Get all possible group types
            List<GroupType> allPossibleGroupTypes = groupAdministrationService
                    .getAllAssignableGroupTypes(serialNumber);

            // No group definitions error
            if (allPossibleGroupTypes.size() == 0) {
                // When the device fits no group type there is no default to pick, so this error is
                // returned instead of reading index 0.
                return JsonResponseFactory.getInstance().getInvalidResponse("44", "errorNoGroupDefinitions").toJson();
            }

            // create new groupDefinition
            GroupDefinition definition = new GroupDefinition();
            // The first type the device can join becomes the default, and the page offers only
            // these device-specific types.
            definition.setGroupType(allPossibleGroupTypes.get(0));

            // create data transfer object of the group to create
            Group groupDto = new Group(0, "", new LinkedList<GroupMember>(), definition.getGroupType());

            // Get all possible members
            List<GroupMember> allAssignableGroupMembers = new LinkedList<GroupMember>();
            // The device itself goes into the DTO's members and is kept out of both lists by the
            // first branch of the loop.
            List<GroupMember> allLeftoverGroupMembers = new LinkedList<GroupMember>();
            // Candidates are queried for the default type only; another type chosen on the page is
            // not reflected here.
            Map<GroupMember, IAssignmentInfo> suitableGroupMembersWithAssignmentInfo = groupAdministrationService.getSuitableGroupMembersWithAssignmentInfo(definition.getGroupType());
            for (GroupMember groupMember : suitableGroupMembersWithAssignmentInfo.keySet()) {
                // Branch order matters: the id match is tested first, so the chosen device is
                // added to the group even if it is not assignable to a new group.
                IAssignmentInfo groupMemberAssignmentInfo = suitableGroupMembersWithAssignmentInfo.get(groupMember);
                // write the selected device into the group
                if (groupMember.getId().equals(serialNumber)) {
                    // This member is placed in the group before the page is rendered, so the page
                    // shows it already assigned.
                    groupDto.addGroupMember(groupMember);
                }
                // assignable device?
                else if (groupMemberAssignmentInfo.isAssignableToNewGroup()) {
                    // Assignable members other than the chosen device are offered as choices.
                    allAssignableGroupMembers.add(groupMember);
                }
                // not assignable device?
                else if (!groupMemberAssignmentInfo.isAssignableToNewGroup()
                        && !groupDto.getGroupMembers().contains(groupMember)) {
                    // The membership test in the condition above only excludes the chosen device,
                    // which the first branch already handles.
                    allLeftoverGroupMembers.add(groupMember);
                }
            }
            // Return the groupEditPage, and fill it with all possibleGroups
            return JsonResponseFactory.getInstance().getValidResponse(
                    new GroupEditPage().post(
                            true,
                            groupDto,
                            allPossibleGroupTypes,
                            allAssignableGroupMembers,
                            allLeftoverGroupMembers, true, regaId)).toJson();
        }
        // Wrong parameter error
        return JsonResponseFactory.getInstance().getInvalidResponse("43", "some parameters are wrong").toJson();
    }

    @POST
    @Path("/list")
    public String list(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            // Unlike the JSON endpoints, this one answers with an HTML page whose ${...}
            // placeholders are filled by the translatePage script in the client.
            return "<html><head></head><body>"
                    + "<script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p>"
                    + "<p><a href=\"/index.htm\">${forward}</a></p></body></html>";
        }
        // The raw body is handed on unparsed; GroupListPage parses it itself and tolerates
        // non-JSON input.
        return new GroupListPage().groupList(bodyParams);
    }

    @POST
    @Path("/listPossibleGroups")
    public String listPossibleGroups(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }
        // serialNumber and regaID are both required; without them an empty string is returned
        // rather than an error JSON.
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);

        // Terminate if the client didnt supply the serial number
        if (parameter.containsKey("serialNumber") && parameter.containsKey("regaID")) {

            // serial number of the device to be configured
            String serialNumber = parameter.get("serialNumber").toString();
            String regaID = parameter.get("regaID").toString();

            // Only groups the given device can be assigned to are listed.
            List<IGroup> allPossibleGroups = groupAdministrationService.getAllAssignableGroups(serialNumber);

            // These three keys are the data the choose-dialog template receives.
            HashMap<String, Object> dataMap = new HashMap<String, Object>();

            dataMap.put("possibleGroupsList", allPossibleGroups);
            dataMap.put("serialNumber", serialNumber);
            dataMap.put("regaID", regaID);

            // The dialog is rendered with no model object, only the data map below.
            WebUIDetailPage webUIDetailPage = new WebUIDetailPage("GroupChooseDialog", null, "GroupChooseDialog.ftl");

            return webUIDetailPage.toHTML(dataMap);
        }
        // An empty body string is the only response for missing parameters, so the client cannot
        // tell it from an empty dialog.
        return "";
    }

    @POST
    @Path("/configureDevices")
    public String configureDevices(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }
        // terminate if the client has not supplied a virtual device serial number
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        // Without virtualDeviceSerialNumber the method returns an empty string.
        if (parameter.containsKey("virtualDeviceSerialNumber")) {

            String virtualDeviceSerialNumber = parameter.get("virtualDeviceSerialNumber").toString();
            // Same conversion as in assignedGroupMembers: the first three characters are dropped
            // and the rest is parsed as the group id.
            int groupId = getGroupIdFromVirtualDeviceSerialNumber(virtualDeviceSerialNumber);

            IGroup group = groupAdministrationService.getGroup(groupId);
            if (group == null) {
                // An unknown group also yields an empty string instead of an error.
                return "";
            }
            List<GroupMember> groupMembers = group.getGroupMembers();

            HashMap<String, Object> dataMap = new HashMap<String, Object>();

            // The configure dialog receives the group's current members as its device list.
            dataMap.put("devicesList", groupMembers);

            WebUIDetailPage webUIDetailPage = new WebUIDetailPage("GroupConfigureDialog", null, "GroupConfigureDialog.ftl");

            return webUIDetailPage.toHTML(dataMap);
        }
        return "";
    }

    /**
     * Shared by configureDevices; parses everything after the third character, so throws for
     * shorter values or non-digit tails.
     */
    private int getGroupIdFromVirtualDeviceSerialNumber(String virtualDeviceSerialNumber) {
        return Integer.parseInt(virtualDeviceSerialNumber.substring(3));
    }

    @POST
    @Path("/checkGroupAssignment")
    public String checkGroupAssignment(@QueryParam("sid") String sid, String bodyParams) {
        // sessionID invalid?
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }
        // Requires serialNumbers; when it is absent the invalid response at the end is returned.
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        // check if valid parameters were given in the JSON
        if (parameter.containsKey("serialNumbers")) {
            // Collects one entry per requested serial number, in request order, duplicates
            // included.
            GroupAssignmentsDto groupAssignments = new GroupAssignmentsDto();
            String serialNumbersObject = parameter.get("serialNumbers").toString();
            // The list value is read back as text and parsed again as a JSON list of serial
            // numbers.
            List<String> serialNumbers = gson.fromJson(serialNumbersObject, List.class);

            // One service call fetches the assignment info for all serial numbers at once; the
            // loop below then looks up each one.
            Map<String, IAssignmentInfo> assignmentInfos = groupAdministrationService.getAssignmentInfos(serialNumbers);

            for (String serialNumber : serialNumbers) {
                // A serial number missing from the returned map is reported as assignable neither
                // to an existing nor to a new group.
                if (assignmentInfos.containsKey(serialNumber)) {
                    IAssignmentInfo assignmentInfo = assignmentInfos.get(serialNumber);
                    groupAssignments.addGroupAssignment(new GroupAssignmentDto(serialNumber, assignmentInfo
                            .isAssignableToExistingGroup(), assignmentInfo.isAssignableToNewGroup()));
                } else {
                    groupAssignments.addGroupAssignment(new GroupAssignmentDto(serialNumber, false, false));
                }
            }

            // As in delete, the DTO is serialized by Gson first and the resulting text becomes the
            // valid response's payload.
            return JsonResponseFactory.getInstance()
                    .getValidResponse(gson.toJson(groupAssignments))
                    .toJson();
        }
        // invalid parameter error
        return JsonResponseFactory.getInstance()
                .getInvalidResponse("43", "no valid serialNumber")
                .toJson();
    }

    // ****************************************
    // ****** PRIVATE METHODS
    // ****************************************

    private void changeNameOfGroup(String groupName, IGroup group) {
        // Only the NAME entry is replaced; every other property keeps its value.
        HashMap<String, Object> propertyMap = group.getProperties();

        propertyMap.put("NAME", groupName);
        // The map is written back before the service call so the group handed to
        // editGroupProperties carries the new name, whether or not getProperties returned a copy.
        group.setProperties(propertyMap);

        // Called only from save, after any type change has been applied to the group.
        groupAdministrationService.editGroupProperties(group);
    }

    /**
     * Resolves a type id string to its GroupType by scanning every type the service knows.
     */
    private GroupType getGroupTypeFromID(String groupTypeParameter) {
        List<GroupType> groupTypes = groupAdministrationService.getAllGroupTypes();
        GroupType selectedGroupType = null;
        for (GroupType groupType : groupTypes) {
            // Ids are compared with String.equals, so case and whitespace must match exactly.
            if (groupType.getId().equals(groupTypeParameter)) {
                selectedGroupType = groupType;
                // The first match wins, so if ids repeat, a later type with the same id is never
                // returned.
                break;
            }
        }
        // Returns null when no type matches, including for an empty type list; callers decide
        // whether to check it.
        return selectedGroupType;
    }
}
