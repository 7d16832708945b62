/*
 * Each test starts fresh. The BidCos interface process serves the sample devices plus MEQ1000006,
 * a copy of the third device entry. A dispatcher and a VirtualDeviceHandlerRega are joined by
 * GroupDeviceSetup, and one HttpServer serves them under /bidcos and /rega. The ReGa process
 * starts only after the dispatcher knows all six devices. The test then drives ReGa through an
 * IRegaStandIn client and reads back the calls it received. Calling setUp again within a test acts
 * as a restart, clearing the service singleton by reflection.
 */
package de.eq3.ccu.groupdevice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.virtualdevice.service.RegaConfiguration;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRegaTest.IRegaStandIn;
import de.eq3.lib.bidcos.rpc.LinkInfo;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcStruct;
import de.eq3.lib.communication.rpc.RpcType;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Groups as the program joins them (GroupDeviceSetup), with the BidCos interface stand-in (sample devices plus a
 * second HM-Sec-SC, MEQ1000006) and the ReGa stand-in, both calling back over XML-RPC.
 */
public class GroupDeviceTest {

	private static final String ENCODING = "ISO-8859-1";
	private static final String DEFINITIONS = "src/main/resources/groupdefinitions.xml";
	/**
	 * Equal to the type the definitions file gives the heating group; compared with equals to a
	 * loaded group's type.
	 */
	private static final GroupType HEATING = new GroupType("HomeMatic.heating", "Heating_Control");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Processes started by standIn, destroyed and waited for in stop.
	 */
	private final List<Process> standIns = new ArrayList<>();
	private HttpServer server;
	private RegaConfiguration regaConfiguration;
	private BidCosRpcDispatcher dispatcher;
	private VirtualDeviceHandlerRega regaHandler;
	private GroupAdministrationService groups;
	private IRegaStandIn rega;

	@Before
	public void start() throws Exception {
		int bidCosPort = freePort();
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/bidcos_devices.json")), StandardCharsets.UTF_8))
				.getAsJsonObject();
		// The third device entry is copied as MEQ1000006, giving a contact with no links that can
		// join a group.
		JsonObject contact = data.getAsJsonArray("devices").get(2).getAsJsonObject().deepCopy();
		contact.addProperty("ADDRESS", "MEQ1000006");
		data.getAsJsonArray("devices").add(contact);
		write("devices.json", data.toString());
		write("InterfacesList.xml", "<interfaces><interface><name>BidCos-RF</name><url>xmlrpc://127.0.0.1:" + bidCosPort + "</url></interface></interfaces>");
		standIn("stubs/bidcos_interface.py", "--port", "" + bidCosPort, "--data", folder.getRoot() + "/devices.json");

		regaConfiguration = new RegaConfiguration(false, "127.0.0.1", folder.getRoot() + "/rega_handlers.txt");
		groups = setUp();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bidcos", RpcFactory.rpcHandler(RpcType.XmlRpc, ENCODING, dispatcher));
		server.createContext("/rega", RpcFactory.rpcHandler(RpcType.XmlRpc, ENCODING, regaHandler));
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Registration needs the interface process to accept connections, and standIn does not
		// read its output. So the port is polled until a connection succeeds.
		await("BidCos stand-in", () -> {
			try (Socket socket = new Socket("127.0.0.1", bidCosPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		dispatcher.registerClients(url + "/bidcos");
		// Six devices are the five sample devices plus MEQ1000006. Waiting fills the cache before
		// groups look up their members.
		await("BidCos devices", () -> dispatcher.getAllExistingDeviceAddresses().size() == 6);
		int regaPort = freePort();
		standIn("stubs/rega.py", "--port", "" + regaPort, "--server", url + "/rega", "--interface-id", "VirtualDevices");
		File handlers = new File(regaConfiguration.getHandlerFilePath());
		// ReGa's registration with the handler shows up as the interface id VirtualDevices in the
		// handler file, which is read only once it exists.
		await("ReGa registered", () -> handlers.exists() && new String(Files.readAllBytes(handlers.toPath())).contains("VirtualDevices"));
		// Client of the ReGa process's own XML-RPC port. callServer makes ReGa call the handler,
		// and getCalls returns the calls ReGa received.
		rega = RpcFactory.httpClient(RpcType.XmlRpc, IRegaStandIn.class, "http://127.0.0.1:" + regaPort + "/", ENCODING);
	}

	@After
	public void stop() throws Exception {
		for (Process process : standIns) {
			process.destroy();
			// Waiting for each process to end keeps it from overlapping the next test's processes.
			process.waitFor();
		}
		server.stop(0);
	}

	/** A start of the program: a new group administration (it is a singleton), dispatcher and ReGa handler. */
	private GroupAdministrationService setUp() throws Exception {
		return setUp(DEFINITIONS);
	}

	private GroupAdministrationService setUp(String definitions) throws Exception {
		// GroupAdministrationService keeps a static instance. Clearing it lets the following setup
		// build a new service that loads saved groups from the folder, as at a program start.
		Field instance = GroupAdministrationService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The new dispatcher and handler replace the fields, but the HttpServer contexts keep the
		// old ones unless they are replaced, as the first test does.
		dispatcher = new BidCosRpcDispatcher(folder.getRoot().getPath(), ENCODING);
		regaHandler = new VirtualDeviceHandlerRega(regaConfiguration, new VirtualDeviceHolder());
		return GroupDeviceSetup.start(folder.getRoot().getPath(), definitions, dispatcher, regaHandler);
	}

	@Test
	public void groupWithoutTheLeadingDeviceTypeTakesItsMembersValues() throws Exception {
		// the wall thermostat's mappings lead, as the converter writes them
		write("definitions.xml", new String(Files.readAllBytes(Paths.get(DEFINITIONS)), StandardCharsets.UTF_8)
				.replace("<channel_index>2</channel_index></mapping>", "<channel_index>2</channel_index><priority>1</priority></mapping>"));
		// The definitions copy adds priority 1 to the mappings that end at channel index 2, and
		// the service is rebuilt from that copy.
		groups = setUp(folder.getRoot() + "/definitions.xml");
		// The callback context is swapped to the new dispatcher, and the new dispatcher registers,
		// so that events reach it and not the old one.
		server.removeContext("/bidcos");
		server.createContext("/bidcos", RpcFactory.rpcHandler(RpcType.XmlRpc, ENCODING, dispatcher));
		dispatcher.registerClients("http://127.0.0.1:" + server.getAddress().getPort() + "/bidcos");
		await("BidCos devices", () -> dispatcher.getAllExistingDeviceAddresses().size() == 6);
		// The group gets only MEQ1000001. A value set on that member must still appear on group
		// channel INT0000001:1.
		groups.createGroup(HEATING, new HashMap<String, Object>(), groups.getGroupMembers(Arrays.asList("MEQ1000001")));
		dispatcher.setValue("MEQ1000001:4", "SET_TEMPERATURE", 22.5);
		await("group value", () -> regaHandler.getValue("INT0000001:1", "SET_TEMPERATURE").equals(22.5));
	}

	@Test
	public void groupIsVirtualDeviceInRegaAggregatingAndDrivingItsMembers() throws Exception {
		IGroup group = groups.createGroup(HEATING, new HashMap<String, Object>(Collections.singletonMap("NAME", "Wohnzimmer")));
		groups.setGroupMembersOfGroup(Arrays.asList("MEQ1000001", "MEQ1000002", "MEQ1000003", "MEQ1000004"), group.getId());
		// ids sorts the member addresses, so the order of assignment does not matter.
		assertEquals("[MEQ1000001, MEQ1000002, MEQ1000003, MEQ1000004]", ids(group.getGroupMembers()));
		// The group appears in ReGa as virtual device INT0000001 with channels 0 to 2.
		assertTrue(regaCalls("newDevices").toString().contains("INT0000001, INT0000001:0, INT0000001:1, INT0000001:2"));
		// members linked by their link roles, less WEATHER_TH of the wall thermostat
		assertTrue(linked("MEQ1000004:1", "MEQ1000002:3"));
		assertTrue(linked("MEQ1000001:4", "MEQ1000002:2"));
		assertFalse(linked("MEQ1000002:1", "MEQ1000001:1"));
		// filled from the members' values and config
		assertEquals(20.0, regaHandler.getValue("INT0000001:1", "SET_TEMPERATURE"));
		assertEquals(21.0, regaHandler.getParamset("INT0000001:1", Paramset.CONFIG_PARAMSET_KEY).get("COMFORT_TEMPERATURE"));

		// the window channel is open while any contact is open
		int before = regaCalls("event").size();
		for (String contact : new String[] { "+MEQ1000003", "+MEQ1000004", "-MEQ1000003", "-MEQ1000004" }) {
			dispatcher.setValue(contact.substring(1) + ":1", "STATE", contact.startsWith("+"));
		}
		// Four toggles: open 3, open 4, close 3, close 4. The window channel stays true until both
		// contacts are closed, so the events are true, true, true, false.
		await("window events", () -> regaCalls("event").size() >= before + 4);
		assertEquals("[[event, VirtualDevices, INT0000001:2, STATE, true], [event, VirtualDevices, INT0000001:2, STATE, true], "
				+ "[event, VirtualDevices, INT0000001:2, STATE, true], [event, VirtualDevices, INT0000001:2, STATE, false]]",
				regaCalls("event").subList(before, before + 4).toString());

		// ReGa sets a value and puts config on the virtual device: each thermostat gets it
		rega.callServer("setValue", new Object[] { "INT0000001:1", "SET_TEMPERATURE", 23.5 });
		// setValue is synchronous here, so both thermostats hold the value without waiting.
		assertEquals(23.5, dispatcher.getValue("MEQ1000001:4", "SET_TEMPERATURE"));
		assertEquals(23.5, dispatcher.getValue("MEQ1000002:2", "SET_TEMPERATURE"));
		rega.callServer("putParamset", new Object[] { "INT0000001:1", "MASTER", new RpcStruct("COMFORT_TEMPERATURE", 22.0) });
		assertEquals(22.0, dispatcher.getParameterSet("MEQ1000001:4", "MASTER").get("COMFORT_TEMPERATURE"));
		assertEquals(22.0, dispatcher.getParameterSet("MEQ1000002:2", "MASTER").get("COMFORT_TEMPERATURE"));
		// config a member gets elsewhere comes to the virtual device
		dispatcher.putParameterSet("MEQ1000001", "MASTER", new Paramset(new RpcStruct("BUTTON_LOCK", true)));
		await("member config", () -> Boolean.TRUE.equals(regaHandler.getParamset("INT0000001", "MASTER").get("BUTTON_LOCK")));

		// a replaced member is exchanged, a deleted one leaves the group
		dispatcher.replaceDevice("BidCos-RF_java", "MEQ1000003", "MEQ1000006");
		dispatcher.deleteDevices("BidCos-RF_java", new String[] { "MEQ1000004" });
		// MEQ1000003 is replaced by MEQ1000006 in place, and the deleted MEQ1000004 is gone.
		assertEquals("[MEQ1000001, MEQ1000002, MEQ1000006]", ids(groups.getGroup(group.getId()).getGroupMembers()));
		assertFalse(linked("MEQ1000003:1", "MEQ1000002:3"));
		// The replacing device takes over the replaced device's link to the thermostat channel.
		assertTrue(linked("MEQ1000006:1", "MEQ1000002:3"));

		// ReGa deletes the virtual device: the group and its links go
		rega.callServer("deleteDevice", new Object[] { "INT0000001", 0 });
		assertTrue(groups.listGroups().isEmpty());
		assertFalse(linked("MEQ1000006:1", "MEQ1000002:3"));
		assertTrue(regaCalls("deleteDevices").toString().contains("INT0000001, INT0000001:0"));
		// The handler keeps no virtual devices after the deletion.
		assertEquals(0, regaHandler.listDevices().length);
	}

	@Test
	public void groupsComeBackAfterRestart() throws Exception {
		// devices that have links may not be assigned
		assertEquals("[MEQ1000004, MEQ1000006]", ids(groups.getAllAssignableGroupMembers(HEATING)));
		// The group is created with its members in one call, using MEQ1000004, an unlinked
		// contact.
		IGroup group = groups.createGroup(HEATING, new HashMap<String, Object>(Collections.singletonMap("NAME", "Bad")),
				groups.getGroupMembers(Arrays.asList("MEQ1000001", "MEQ1000004")));

		GroupAdministrationService restarted = setUp();
		IGroup loaded = restarted.getGroup(group.getId());
		assertNotNull(loaded);
		assertEquals("Bad", loaded.getName());
		assertEquals("[MEQ1000001, MEQ1000004]", ids(loaded.getGroupMembers()));
		assertEquals(HEATING, loaded.getGroupDefinition().getGroupType());
		// The new handler, built in setUp, holds the virtual device again for the loaded group.
		assertEquals("INT0000001", regaHandler.listDevices()[0].getAddress());
		// Group ids continue after the loaded group, so the next new group gets id 2.
		assertEquals(2, restarted.createGroup(HEATING, new HashMap<String, Object>()).getId());
	}

	/**
	 * Reads only the sender channel's links; both the sender and the receiver must match exactly.
	 */
	private boolean linked(String sender, String receiver) {
		for (LinkInfo link : dispatcher.getLinks(sender, 0)) {
			if (link.getSender().equals(sender) && link.getReceiver().equals(receiver)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps each matching call as text, e.g. [event, VirtualDevices, INT0000001:2, STATE, true],
	 * so results compare as strings.
	 */
	private List<Object> regaCalls(String method) {
		List<Object> calls = new ArrayList<>();
		for (Object call : rega.getCalls()) {
			if (((List<?>) call).get(0).equals(method)) {
				calls.add(call.toString());
			}
		}
		return calls;
	}

	private static String ids(List<GroupMember> members) {
		// A TreeSet sorts the ids and merges duplicates, so comparisons do not depend on member
		// order.
		TreeSet<String> ids = new TreeSet<>();
		for (GroupMember member : members) {
			ids.add(member.getId());
		}
		return ids.toString();
	}

	private void write(String name, String content) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private void standIn(String... command) throws Exception {
		List<String> commandLine = new ArrayList<>(Arrays.asList("python3"));
		commandLine.addAll(Arrays.asList(command));
		// Output goes to a log file named after the script, e.g. rega.py.log, so an unread pipe
		// cannot block the process.
		standIns.add(new ProcessBuilder(commandLine).redirectErrorStream(true)
				.redirectOutput(new File(folder.getRoot(), new File(command[0]).getName() + ".log")).start());
	}

	private static int freePort() throws Exception {
		// Port 0 makes the OS choose a free port, which is released for the process that binds it
		// next.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		// Checks the condition every 100 ms and fails at the first false result after 15 seconds.
		// An exception thrown by the condition ends the wait at once.
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
		}
	}
}
