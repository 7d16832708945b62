/*
 * Starts once for all tests: a Python ReGa process that accepts session id "alive", and a Python
 * BidCos interface process serving six thermostats and three contacts copied from the sample data
 * without links. It also starts a BidCosRpcDispatcher and GroupDeviceSetup with a ReGa virtual
 * device handler. Jersey's JDK HttpServer serves GroupAdministrationController under /group/ and
 * the dispatcher callback under /bidcos. Tests send HTTP requests with a sid parameter and inspect
 * the JSON wrapper or the HTML it carries. Groups persist across tests in the
 * GroupAdministrationService singleton, so each test saves groups with devices no other test
 * saves.
 */
package de.eq3.ccu.groupadministration.http.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.net.httpserver.HttpServer;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.groupdevice.service.GroupDeviceSetup;
import de.eq3.ccu.groupdevice.service.internal.GroupDeviceAddressHelper;
import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.ccu.virtualdevice.service.RegaConfiguration;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcType;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.internal.GroupFilePersistenceProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The group web API over HTTP as the web UI calls it: Jersey's JDK server with the controller, the session check
 * answered by the ReGa stand-in, groups joined as the start joins them (GroupDeviceSetup) with the devices of the
 * BidCos stand-in.
 */
public class GroupAdministrationControllerTest {

    /**
     * A ClassRule gives one temporary folder for the whole class, matching the static setup. The
     * folder receives devices.json, InterfacesList.xml, the ReGa handler file and the saved
     * groups.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static Process rega, bidcos;
    private static HttpServer web;
    private static String base;
    private static final Gson gson = new Gson();
    /**
     * Group type id and display name as they appear in the HTML select and in the lists.
     */
    private static final String TYPE_ID = "HomeMatic.heating", TYPE_NAME = "Heating_Control";
    /**
     * FREE is never saved into a group, so it stays assignable for the create tests.
     */
    private static final String[] THERMOS = {"MEQ2000001", "MEQ2000002", "MEQ2000003", "MEQ2000004", "MEQ2000005", "MEQ2000006"};
    private static final String[] CONTACTS = {"MEQ3000001", "MEQ3000002", "MEQ3000003"};
    private static final String THERMO_A = THERMOS[0], THERMO_B = THERMOS[1], THERMO_C = THERMOS[2], THERMO_D = THERMOS[3],
            THERMO_E = THERMOS[4], FREE = THERMOS[5], CONTACT_A = CONTACTS[0], CONTACT_B = CONTACTS[1], CONTACT_C = CONTACTS[2];

    /**
     * Address of the virtual device the group is exposed under, looked up through the service
     * singleton the controller also uses.
     */
    private static String serial(int groupId) {
        return GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(GroupAdministrationService.getInstance().getGroup(groupId));
    }

    @BeforeClass
    public static void start() throws Exception {
        rega = new ProcessBuilder("python3", "stubs/rega.py", "--sid", "alive").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(rega.getInputStream())).readLine();
        // Takes everything from "http" on in the first output line as the ReGa URL. Without
        // "http", indexOf gives -1 and substring throws.
        SessionVerifier.getInstance().setRegaUrl(line.substring(line.indexOf("http")));

        // the sample devices of the BidCos stand-in, without links, the thermostat and the contact copied under our addresses
        JsonObject data = gson.fromJson(new String(Files.readAllBytes(Paths.get("stubs/bidcos_devices.json")), StandardCharsets.UTF_8), JsonObject.class);
        JsonArray devices = new JsonArray();
        for (JsonElement device : data.getAsJsonArray("devices")) {
            String type = device.getAsJsonObject().get("TYPE").getAsString();
            // Each HM-CC-RT-DN entry is copied once for every THERMOS address, and each
            // HM-Sec-SC-2 entry once for every CONTACTS address. All other types are dropped.
            // deepCopy leaves the original entry untouched, so each copy gets its own ADDRESS.
            for (String address : type.equals("HM-CC-RT-DN") ? THERMOS : type.equals("HM-Sec-SC-2") ? CONTACTS : new String[0]) {
                JsonObject copy = device.getAsJsonObject().deepCopy();
                copy.addProperty("ADDRESS", address);
                devices.add(copy);
            }
        }
        data.add("devices", devices);
        // Removing the links leaves every copied device unlinked, so they can be offered as group
        // members.
        data.remove("links");
        Files.write(dir.getRoot().toPath().resolve("devices.json"), data.toString().getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The dispatcher is configured with one interface, BidCos-RF, at the port chosen above.
        Files.write(dir.getRoot().toPath().resolve("InterfacesList.xml"), ("<interfaces><interface><name>BidCos-RF</name><url>xmlrpc://127.0.0.1:"
                + port + "</url></interface></interfaces>").getBytes(StandardCharsets.UTF_8));
        bidcos = new ProcessBuilder("python3", "stubs/bidcos_interface.py", "--port", "" + port, "--data", dir.getRoot() + "/devices.json")
                .redirectErrorStream(true).start();
        // Waits until the interface process reports "listening", so the dispatcher is not created
        // against a closed port.
        assertTrue(new BufferedReader(new InputStreamReader(bidcos.getInputStream())).readLine().contains("listening"));

        BidCosRpcDispatcher dispatcher = new BidCosRpcDispatcher(dir.getRoot().getPath(), "ISO-8859-1");
        GroupDeviceSetup.start(dir.getRoot().getPath(), "src/main/resources/groupdefinitions.xml", dispatcher, new VirtualDeviceHandlerRega(
                new RegaConfiguration(false, "127.0.0.1", dir.getRoot() + "/rega_handlers.txt"), new VirtualDeviceHolder()));
        // Port 0 in the base URI lets the server choose a port, which is read back from getAddress
        // for the callback and base URLs.
        web = HttpServerFactory.create("http://127.0.0.1:0/", new ClassNamesResourceConfig(GroupAdministrationController.class));
        web.createContext("/bidcos", RpcFactory.rpcHandler(RpcType.XmlRpc, "ISO-8859-1", dispatcher));
        web.start();
        // Registration makes the interface process announce its devices to /bidcos on the server
        // just started.
        dispatcher.registerClients("http://127.0.0.1:" + web.getAddress().getPort() + "/bidcos");
        // Polls up to 100 times at 100 ms, about 10 seconds, until the last copied contact is
        // known. The loop ends without failing, so a slow start shows up later as failed
        // assertions.
        for (int i = 0; i < 100 && dispatcher.getDeviceInfo(CONTACT_C) == null; i++) {
            Thread.sleep(100);
        }
        base = "http://127.0.0.1:" + web.getAddress().getPort() + "/group/";
    }

    @AfterClass
    public static void stop() {
        web.stop(0);
        rega.destroy();
        bidcos.destroy();
    }

    /**
     * Sends a JSON body only when one is given. Any status other than 200 fails, so refusals are
     * expected as 200 responses carrying an errorCode.
     */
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
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject json(String response) {
        return gson.fromJson(response, JsonObject.class);
    }

    /** The HTML or JSON text of a valid wrapped response. */
    private static String content(String response) {
        JsonObject o = json(response);
        // The whole response is the assertion message, so a refused request shows its errorCode.
        assertTrue(response, o.get("isValid").getAsBoolean());
        return o.get("content").getAsString();
    }

    private static int save(int groupId, String name, boolean isNew, String... memberIds) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("groupId", groupId);
        body.addProperty("groupName", name);
        body.addProperty("groupTypeId", TYPE_ID);
        body.addProperty("isNewGroup", isNew);
        // assignedDevicesIds is a JSON array encoded as a string field, e.g. ["MEQ2000001"], not a
        // nested array.
        body.addProperty("assignedDevicesIds", gson.toJson(memberIds));
        // The content of a successful save is the group id as text.
        return Integer.parseInt(content(call("POST", "save?sid=alive", body.toString())));
    }

    private static String section(String html, String cssClass) {
        // Cuts the HTML from the element with that class attribute up to the next </ul>. If the
        // class is absent, start is -1 and substring throws instead of returning an empty section.
        int start = html.indexOf("class=\"" + cssClass + "\"");
        return html.substring(start, html.indexOf("</ul>", start));
    }

    @Test
    public void createFormOffersGroupTypesAndFreeDevices() throws Exception {
        String html = content(call("GET", "create?sid=alive", null));
        // The heating type is offered preselected, and the form marks the group as new.
        assertTrue(html.contains("value=\"" + TYPE_ID + "\" selected>" + TYPE_NAME));
        assertTrue(html.contains("name=\"isNewGroup\" value=\"true\""));
        assertTrue(section(html, "assignableDevices").contains("data-id=\"" + FREE + "\""));
    }

    @Test
    public void createWithDevicePutsItIntoTheNewGroup() throws Exception {
        // Creating with a serialNumber puts that device among the assigned devices, not the
        // assignable ones. The regaID comes back as data-added-rega-id.
        String html = content(call("POST", "create?sid=alive", "{\"serialNumber\":\"" + FREE + "\",\"regaID\":\"4711\"}"));
        assertTrue(section(html, "assignedDevices").contains("data-id=\"" + FREE + "\""));
        assertFalse(section(html, "assignableDevices").contains(FREE));
        assertTrue(html.contains("data-added-rega-id=\"4711\""));
    }

    @Test
    public void savedNewAndChangedGroupsAreListed() throws Exception {
        // The name is sent percent-encoded with %FC and listed as "Wohnzimmer Küche", so the
        // controller decodes it in ISO-8859-1.
        int id = save(0, "Wohnzimmer%20K%FCche", true, THERMO_A, CONTACT_A);
        String list = call("POST", "list?sid=alive", "");
        assertTrue(list.contains("<td>Wohnzimmer Küche</td>"));
        assertTrue(list.contains("data-id=\"" + CONTACT_A + "\""));
        // Saving an existing group with isNew false keeps its id. CONTACT_A has left the group, so
        // it is no longer listed as a member but is passed on as a device to configure,
        // HTML-escaped.
        assertEquals(id, save(id, "Bad", false, THERMO_A));
        list = call("POST", "list?sid=alive", "{\"devicesToConfigure\":\"[\\\"" + CONTACT_A + "\\\"]\"}");
        assertTrue(list.contains("<td>Bad</td>"));
        assertFalse(list.contains("data-id=\"" + CONTACT_A + "\""));
        assertTrue(list.contains("data-devices-to-configure=\"[&quot;" + CONTACT_A + "&quot;]\""));
        // kept for the next start
        assertTrue(gson.toJson(new GroupFilePersistenceProvider(dir.getRoot().getPath()).loadGroups()).contains("\"NAME\":\"Bad\""));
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
        // listPossibleGroups and configureDevices answer with bare HTML rather than the wrapper,
        // so content() is not used.
        String html = call("POST", "listPossibleGroups?sid=alive", "{\"serialNumber\":\"" + CONTACT_C + "\",\"regaID\":\"9\"}");
        assertTrue(html.contains("data-group-id=\"" + id + "\" data-group-type-id=\"" + TYPE_ID + "\">Keller (" + TYPE_NAME + ")"));
        html = call("POST", "configureDevices?sid=alive", "{\"virtualDeviceSerialNumber\":\"" + serial(id) + "\"}");
        assertTrue(html.contains("data-id=\"" + THERMO_C + "\""));
    }

    @Test
    public void memberQueriesTellAssignment() throws Exception {
        int id = save(0, "Bad", true, THERMO_D);
        // assignedGroupMembers answers with a bare JSON array of members, each with an id field.
        JsonArray assigned = gson.fromJson(call("POST", "assignedGroupMembers?sid=alive", "{\"groupSN\":\"" + serial(id) + "\"}"), JsonArray.class);
        assertEquals(1, assigned.size());
        assertEquals(THERMO_D, assigned.get(0).getAsJsonObject().get("id").getAsString());
        JsonObject suitable = json(call("POST", "suitableGroupMembers?sid=alive", "{\"groupTypeId\":\"" + TYPE_ID + "\"}"));
        assertTrue(suitable.get("leftoverGroupMembers").toString().contains(THERMO_D));
        assertFalse(suitable.get("assignableGroupMembers").toString().contains(THERMO_D));
        // A device already in a group is assignable neither to an existing group nor to a new one.
        // The content is compact JSON compared as exact text.
        String infos = content(call("POST", "checkGroupAssignment?sid=alive", "{\"serialNumbers\":\"[\\\"" + THERMO_D + "\\\"]\"}"));
        assertEquals("{\"groupAssignments\":[{\"serialNumber\":\"" + THERMO_D + "\",\"assignableToExistingGroup\":false,\"assignableToNewGroup\":false}]}", infos);
    }

    @Test
    public void deleteReturnsTheFormerMembers() throws Exception {
        int id = save(0, "Dach", true, THERMO_E);
        // delete answers with the former members as JSON, and the group is gone from the service
        // afterwards.
        String devices = content(call("POST", "delete?sid=alive", "{\"groupId\":" + id + "}"));
        assertTrue(devices.contains("\"id\":\"" + THERMO_E + "\""));
        assertEquals(null, GroupAdministrationService.getInstance().getGroup(id));
    }

    @Test
    public void deadSessionAndMissingParameterAreRefused() throws Exception {
        // A dead session is refused with errorCode sessionInvalid. Code 43 answers a create
        // without regaID and a save with an unknown groupTypeId.
        assertEquals("sessionInvalid", json(call("GET", "create?sid=dead", null)).get("errorCode").getAsString());
        assertEquals("43", json(call("POST", "create?sid=alive", "{\"serialNumber\":\"" + FREE + "\"}")).get("errorCode").getAsString());
        // The body carries every parameter the five endpoints read, so only the session decides
        // the refusal. The group is saved without members just to get a valid groupSN.
        String body = "{\"groupSN\":\"" + serial(save(0, "Tot", true)) + "\",\"groupTypeId\":\"" + TYPE_ID + "\",\"serialNumber\":\"" + FREE
                + "\",\"regaID\":\"1\",\"virtualDeviceSerialNumber\":\"INT0000001\",\"serialNumbers\":\"[]\"}";
        for (String path : new String[] {"suitableGroupMembers", "assignedGroupMembers", "listPossibleGroups", "configureDevices", "checkGroupAssignment"}) {
            assertEquals(path, "sessionInvalid", json(call("POST", path + "?sid=dead", body)).get("errorCode").getAsString());
        }
        assertEquals("43", json(call("POST", "save?sid=alive", "{\"groupId\":0,\"groupName\":\"X\",\"groupTypeId\":\"unknown\",\"isNewGroup\":true,\"assignedDevicesIds\":\"[]\"}")).get("errorCode").getAsString());
    }
}
