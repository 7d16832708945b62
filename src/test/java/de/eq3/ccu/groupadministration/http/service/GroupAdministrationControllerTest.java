package de.eq3.ccu.groupadministration.http.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.net.httpserver.HttpServer;

import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.lib.groupadministration.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GroupAdministrationControllerTest {

    private static Process rega;
    private static HttpServer web;
    private static String base;
    private static final Gson gson = new Gson();
    private static final String TYPE_ID = "HEATING", TYPE_NAME = "Heizungsgruppe";
    private static final String THERMO_A = "THERMO0001", THERMO_B = "THERMO0002", THERMO_C = "THERMO0003",
            THERMO_D = "THERMO0004", THERMO_E = "THERMO0005", FREE = "THERMO0006";
    private static final String CONTACT_A = "CONTACT001", CONTACT_B = "CONTACT002", CONTACT_C = "CONTACT003";

    private static String serial(int groupId) {
        return String.format("INT%07d", groupId);
    }

    @BeforeClass
    public static void start() throws Exception {
        rega = new ProcessBuilder("python3", "stubs/rega.py", "--sid", "alive").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(rega.getInputStream())).readLine();
        SessionVerifier.getInstance().setRegaUrl(line.substring(line.indexOf("http")));

        final GroupMemberType thermo = new GroupMemberType("HM-CC-RT-DN");
        final GroupMemberType contact = new GroupMemberType("HM-Sec-SC-2");
        final List<GroupMember> members = new ArrayList<>();
        for (String t : Arrays.asList(THERMO_A, THERMO_B, THERMO_C, THERMO_D, THERMO_E, FREE)) members.add(new GroupMember(t, t, thermo));
        for (String c : Arrays.asList(CONTACT_A, CONTACT_B, CONTACT_C)) members.add(new GroupMember(c, c, contact));
        final GroupDefinition definition = new GroupDefinition();
        definition.setGroupType(new GroupType(TYPE_ID, TYPE_NAME));
        List<AllowedGroupMemberTypeDefinition> allowed = new ArrayList<>();
        for (GroupMemberType t : Arrays.asList(thermo, contact)) {
            AllowedGroupMemberTypeDefinition a = new AllowedGroupMemberTypeDefinition();
            a.setGroupMemberType(t);
            allowed.add(a);
        }
        definition.setAllowedGroupMemberTypeDefinitions(allowed);
        GroupAdministrationService.getInstance().init(null, new IGroupPropagationService() {
            public void propagateExistingGroups(List<IGroup> groups) {}
            public void propagateNewGroup(IGroup group) {}
            public void propagateGroupDeleted(IGroup group) {}
            public void propagateGroupMemberAdded(IGroup group, GroupMember groupMember) {}
            public void propagateGroupMemberRemoved(IGroup group, GroupMember groupMember) {}
            public void propagateGroupMembersChanged(IGroup group) {}
        }, new IGroupMemberProvider() {
            public List<GroupMember> getAllAvailableGroupMembers() { return new ArrayList<>(members); }
            public List<GroupMember> getAllAvailableAndAssignableGroupMembers() { return new ArrayList<>(members); }
            public List<GroupMember> getAssignableGroupMembers(List<GroupMember> groupMembers) { return groupMembers; }
            public GroupMember getAvailableGroupMember(String id) { for (GroupMember m : members) if (m.getId().equals(id)) return m; return null; }
            public GroupMember getAvailableAndAssignableGroupMember(String id) { return getAvailableGroupMember(id); }
        }, new IGroupDefinitionProvider() {
            public List<GroupDefinition> getAllGroupDefinitions() { return Arrays.asList(definition); }
            public List<GroupType> getAllPossibleGroupTypes() { return Arrays.asList(definition.getGroupType()); }
        });

        web = HttpServerFactory.create("http://127.0.0.1:0/", new ClassNamesResourceConfig(GroupAdministrationController.class));
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort() + "/group/";
    }

    @AfterClass
    public static void stop() {
        web.stop(0);
        rega.destroy();
    }

    private static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    private static JsonObject json(String response) {
        return gson.fromJson(response, JsonObject.class);
    }

    /** The HTML or JSON text of a valid wrapped response. */
    private static String content(String response) {
        JsonObject o = json(response);
        assertTrue(response, o.get("isValid").getAsBoolean());
        return o.get("content").getAsString();
    }

    private static int save(int groupId, String name, boolean isNew, String... memberIds) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("groupId", groupId);
        body.addProperty("groupName", name);
        body.addProperty("groupTypeId", TYPE_ID);
        body.addProperty("isNewGroup", isNew);
        body.addProperty("assignedDevicesIds", gson.toJson(memberIds));
        return Integer.parseInt(content(call("POST", "save?sid=alive", body.toString())));
    }

    private static String section(String html, String cssClass) {
        int start = html.indexOf("class=\"" + cssClass + "\"");
        return html.substring(start, html.indexOf("</ul>", start));
    }

    @Test
    public void createFormOffersGroupTypesAndFreeDevices() throws Exception {
        String html = content(call("GET", "create?sid=alive", null));
        assertTrue(html.contains("value=\"" + TYPE_ID + "\" selected>" + TYPE_NAME));
        assertTrue(html.contains("name=\"isNewGroup\" value=\"true\""));
        assertTrue(section(html, "assignableDevices").contains("data-id=\"" + FREE + "\""));
    }

    @Test
    public void createWithDevicePutsItIntoTheNewGroup() throws Exception {
        String html = content(call("POST", "create?sid=alive", "{\"serialNumber\":\"" + FREE + "\",\"regaID\":\"4711\"}"));
        assertTrue(section(html, "assignedDevices").contains("data-id=\"" + FREE + "\""));
        assertFalse(section(html, "assignableDevices").contains(FREE));
        assertTrue(html.contains("data-added-rega-id=\"4711\""));
    }

    @Test
    public void savedNewAndChangedGroupsAreListed() throws Exception {
        int id = save(0, "Wohnzimmer%20K%FCche", true, THERMO_A, CONTACT_A);
        String list = call("POST", "list?sid=alive", "");
        assertTrue(list.contains("<td>Wohnzimmer Küche</td>"));
        assertTrue(list.contains("data-id=\"" + CONTACT_A + "\""));
        assertEquals(id, save(id, "Bad", false, THERMO_A));
        list = call("POST", "list?sid=alive", "{\"devicesToConfigure\":\"[\\\"" + CONTACT_A + "\\\"]\"}");
        assertTrue(list.contains("<td>Bad</td>"));
        assertFalse(list.contains("data-id=\"" + CONTACT_A + "\""));
        assertTrue(list.contains("data-devices-to-configure=\"[&quot;" + CONTACT_A + "&quot;]\""));
    }

    @Test
    public void editAndAddDeviceShowTheGroupWithItsMembers() throws Exception {
        int id = save(0, "Flur", true, THERMO_B);
        String html = content(call("POST", "edit?sid=alive", "{\"groupId\":" + id + "}"));
        assertTrue(html.contains("name=\"groupName\" value=\"Flur\""));
        assertTrue(section(html, "assignedDevices").contains("data-id=\"" + THERMO_B + "\""));
        assertTrue(section(html, "assignableDevices").contains("data-id=\"" + CONTACT_B + "\""));
        html = content(call("POST", "addDevice?sid=alive", "{\"groupId\":" + id + ",\"serialNumber\":\"" + CONTACT_B + "\",\"regaID\":\"42\"}"));
        assertTrue(section(html, "assignedDevices").contains("data-id=\"" + CONTACT_B + "\""));
        assertFalse(section(html, "assignableDevices").contains(CONTACT_B));
        assertTrue(html.contains("data-added-rega-id=\"42\""));
    }

    @Test
    public void dialogsShowPossibleGroupsAndMembersToConfigure() throws Exception {
        int id = save(0, "Keller", true, THERMO_C);
        String html = call("POST", "listPossibleGroups?sid=alive", "{\"serialNumber\":\"" + CONTACT_C + "\",\"regaID\":\"9\"}");
        assertTrue(html.contains("data-group-id=\"" + id + "\" data-group-type-id=\"" + TYPE_ID + "\">Keller (" + TYPE_NAME + ")"));
        html = call("POST", "configureDevices?sid=alive", "{\"virtualDeviceSerialNumber\":\"" + serial(id) + "\"}");
        assertTrue(html.contains("data-id=\"" + THERMO_C + "\""));
    }

    @Test
    public void memberQueriesTellAssignment() throws Exception {
        int id = save(0, "Bad", true, THERMO_D);
        JsonArray assigned = gson.fromJson(call("POST", "assignedGroupMembers?sid=alive", "{\"groupSN\":\"" + serial(id) + "\"}"), JsonArray.class);
        assertEquals(1, assigned.size());
        assertEquals(THERMO_D, assigned.get(0).getAsJsonObject().get("id").getAsString());
        JsonObject suitable = json(call("POST", "suitableGroupMembers?sid=alive", "{\"groupTypeId\":\"" + TYPE_ID + "\"}"));
        assertTrue(suitable.get("leftoverGroupMembers").toString().contains(THERMO_D));
        assertFalse(suitable.get("assignableGroupMembers").toString().contains(THERMO_D));
        String infos = content(call("POST", "checkGroupAssignment?sid=alive", "{\"serialNumbers\":\"[\\\"" + THERMO_D + "\\\"]\"}"));
        assertEquals("{\"groupAssignments\":[{\"serialNumber\":\"" + THERMO_D + "\",\"assignableToExistingGroup\":false,\"assignableToNewGroup\":false}]}", infos);
    }

    @Test
    public void deleteReturnsTheFormerMembers() throws Exception {
        int id = save(0, "Dach", true, THERMO_E);
        String devices = content(call("POST", "delete?sid=alive", "{\"groupId\":" + id + "}"));
        assertTrue(devices.contains("\"id\":\"" + THERMO_E + "\""));
        assertEquals(null, GroupAdministrationService.getInstance().getGroup(id));
    }

    @Test
    public void deadSessionAndMissingParameterAreRefused() throws Exception {
        assertEquals("sessionInvalid", json(call("GET", "create?sid=dead", null)).get("errorCode").getAsString());
        assertEquals("43", json(call("POST", "create?sid=alive", "{\"serialNumber\":\"" + FREE + "\"}")).get("errorCode").getAsString());
    }
}
