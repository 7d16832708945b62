/*
 * Serves VirtualDeviceHandlerRega over XML-RPC from the JDK HttpServer at /rega and drives it as
 * ReGa does: a Python stub registers through init, which the handler records in the handler file
 * as its URL, a tab and its interface id, and each test call goes out through the stub's
 * callServer. What the handler sent back to ReGa is read from the stub's getCalls or listDevices.
 * All state is static and built once, namely the handler, device1, the IF1 stub and the heard
 * list, so tests see each other's values and events.
 */
package de.eq3.ccu.virtualdevice.service.internal.rega;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.RegaConfiguration;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.ccu.virtualdevice.service.utils.VirtualDeviceUtils;
import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.ParameterDescription;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcMethod;
import de.eq3.lib.communication.rpc.RpcStruct;
import de.eq3.lib.communication.rpc.RpcType;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the ReGa endpoint over XML-RPC with the stand-in stubs/rega.py as ReGa: it registers by init and
 * makes each call through its own (Python) client via callServer.
 */
public class VirtualDeviceHandlerRegaTest {

	/** The stand-in: the ReGa callback interface plus its test helpers. */
	public interface IRegaStandIn extends IRegaClient {
		/**
		 * Has the stub call this method on the server with its own client, so the request reaches
		 * the handler as ReGa's own would.
		 */
		@RpcMethod("callServer")
		Object callServer(String method, Object[] args);

		/**
		 * What the stub has received from the server, each call a list of its method name and
		 * arguments as the assertions compare them.
		 */
		@RpcMethod("getCalls")
		Object[] getCalls();
	}

	/**
	 * Listener calls arrive while the HTTP server handles a request, not on the test thread, hence
	 * the synchronized list. Entries are the callback name plus its arguments so tests can look
	 * them up with Arrays.asList, and the list is never cleared.
	 */
	private static final List<List<Object>> heard = Collections.synchronizedList(new ArrayList<List<Object>>());
	private static final IVirtualDeviceListener LISTENER = new IVirtualDeviceListener() {
		public void valueChanged(VirtualDevice device, String address, String key, Object value) {
			heard.add(Arrays.asList("valueChanged", device, address, key, value));
		}

		public void paramsetChanged(String address, String key, Paramset set) {
			heard.add(Arrays.asList("paramsetChanged", address, key, set));
		}

		public void virtualDeviceDeleted(VirtualDevice device) {
			heard.add(Arrays.asList("virtualDeviceDeleted", device));
		}
	};

	private static File handlerFile;
	private static RegaConfiguration config;
	private static HttpServer server;
	private static String serverUrl;
	private static VirtualDeviceHandlerRega handler;
	private static VirtualDevice device1 = device("VDEV0001");
	private static Process standIn;
	private static IRegaStandIn rega;

	@BeforeClass
	public static void setUp() throws Exception {
		// createTempFile reserves a unique name and delete removes the file, so the handler starts
		// without one and awaitHandlerFile waits for the file init writes.
		handlerFile = File.createTempFile("rega", ".handlers");
		handlerFile.delete();
		config = new RegaConfiguration(false, "127.0.0.1", handlerFile.getPath());
		VirtualDeviceHolder holder = new VirtualDeviceHolder();
		handler = new VirtualDeviceHandlerRega(config, holder);
		// device1 is known before the server starts, so the first init already sends it to ReGa.
		handler.setExistingVirtualDevices(Arrays.asList(device1));
		holder.addEventListener(LISTENER);
		// The same listener sits on both holder and handler, so heard gets what either of them
		// reports.
		handler.addVirtualDeviceListener(LISTENER);
		// Port 0 lets the OS choose; serverUrl is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rega", RpcFactory.rpcHandler(RpcType.XmlRpc, "ISO-8859-1", handler));
		server.start();
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/rega";
		// The IF1 stub is started last because it calls init against serverUrl.
		standIn = startRega("IF1");
		rega = standInClient("IF1");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The stub is stopped before the server it calls, and the handler file is removed last.
		standIn.destroy();
		standIn.waitFor();
		server.stop(0);
		handlerFile.delete();
	}

	private static Process startRega(String interfaceId) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process p = new ProcessBuilder("python3", "stubs/rega.py", "--port", "" + port, "--server", serverUrl,
				"--interface-id", interfaceId).redirectErrorStream(true).redirectOutput(new File("target", "rega-" + interfaceId + ".log")).start();
		// Returns only once the handler file holds the stub's URL and id joined by a tab, which
		// shows its init got through.
		awaitHandlerFile("http://127.0.0.1:" + port + "/\t" + interfaceId, true);
		return p;
	}

	/** Our own client to the stand-in registered with this interface id, for what ReGa received. */
	private static IRegaStandIn standInClient(String interfaceId) throws Exception {
		// The first line ending in a tab and the id gives the URL before the tab; if no line
		// matches, that stub never registered.
		for (String line : Files.readAllLines(handlerFile.toPath())) {
			if (line.endsWith("\t" + interfaceId)) {
				return RpcFactory.httpClient(RpcType.XmlRpc, IRegaStandIn.class, line.split("\t")[0], "ISO-8859-1");
			}
		}
		throw new AssertionError(interfaceId);
	}

	private static void awaitHandlerFile(String line, boolean present) throws Exception {
		for (int i = 0; i < 100; i++) {
			// With present false the loop instead waits for the line to go; while the file is
			// missing it keeps waiting either way.
			if (handlerFile.exists() && new String(Files.readAllBytes(handlerFile.toPath()), "UTF-8").contains(line) == present) {
				return;
			}
			Thread.sleep(100);
		}
		fail((present ? "not registered: " : "not unregistered: ") + line);
	}

	/** A device with the maintenance channel :0 and a switch channel :1 (VALUES STATE, LEVEL; MASTER ON_TIME, OFF_TIME). */
	private static VirtualDevice device(String address) {
		VirtualDevice device = new VirtualDevice() {};
		device.setDeviceDescription(description(address, "TEST-GROUP", null, "MASTER"));
		VirtualDeviceUtils.initVirtualDevice(device);
		device.getDeviceDescription().setChildren(new String[] { address + ":0", address + ":1" });
		VirtualChannel channel = new VirtualChannel() {};
		// Channel :1 is a SWITCH under the device address with both paramsets; getParamsetId later
		// derives test-group_1_values from it.
		channel.setDeviceDescription(description(address + ":1", "SWITCH", address, "MASTER", "VALUES"));
		Map<String, ParamsetDescription> descriptions = new HashMap<>();
		// These defaults, 0.5 for LEVEL and 5 for ON_TIME, are what getValue and getParamset
		// return before anything is set.
		descriptions.put("VALUES", paramsetDescription("STATE", "BOOL", false, "LEVEL", "FLOAT", 0.5));
		descriptions.put("MASTER", paramsetDescription("ON_TIME", "INTEGER", 5, "OFF_TIME", "INTEGER", 0));
		channel.setParamsetDescriptions(descriptions);
		device.getChannels().add(channel);
		return device;
	}

	private static DeviceDescription description(String address, String type, String parent, String... paramsets) {
		DeviceDescription d = new DeviceDescription();
		d.setAddress(address);
		d.setType(type);
		d.setParent(parent);
		d.setParamSets(paramsets);
		return d;
	}

	/** Pairs of (id, type, default value). */
	private static ParamsetDescription paramsetDescription(Object... idTypeDefault) {
		ParamsetDescription set = new ParamsetDescription(new RpcStruct());
		// Reads triples, so the argument count must be a multiple of three or the loop reads past
		// the end.
		for (int i = 0; i < idTypeDefault.length; i += 3) {
			ParameterDescription p = new ParameterDescription(new RpcStruct());
			p.setIdentifier((String) idTypeDefault[i]);
			p.setDataType((String) idTypeDefault[i + 1]);
			p.setDefaultValue(idTypeDefault[i + 2]);
			// Each parameter is stored under its own identifier.
			set.setParameterDesciption(p.getIdentifier(), p);
		}
		return set;
	}

	private static Object call(String method, Object... args) {
		// The arguments travel as one array, which the stub spreads into the server call.
		return rega.callServer(method, args);
	}

	private static List<String> addresses(DeviceDescription[] descriptions) {
		List<String> result = new ArrayList<>();
		for (DeviceDescription d : descriptions) {
			result.add(d.getAddress());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> lastCall() {
		// An empty call list throws ArrayIndexOutOfBoundsException; the cast relies on each call
		// being decoded as a List.
		Object[] calls = rega.getCalls();
		return (List<Object>) calls[calls.length - 1];
	}

	@Test
	public void initRegistersRegaInTheHandlerFileAndSendsItTheDevices() throws Exception {
		// A second stub under IF2: its init must bring it the existing VDEV0001 and end with
		// setReadyConfig.
		Process second = startRega("IF2");
		try {
			IRegaStandIn rega2 = standInClient("IF2");
			assertEquals(Arrays.asList("VDEV0001", "VDEV0001:0", "VDEV0001:1"), addresses(rega2.listDevices("IF2")));
			assertTrue(Arrays.deepToString(rega2.getCalls()).contains("[setReadyConfig, IF2, VDEV0001]"));

			// a fresh handler restores both callbacks from the file and brings them up to date
			VirtualDeviceHolder holder = new VirtualDeviceHolder();
			holder.setVirtualDevices(Arrays.asList(device1, device("VDEV0002")));
			// Each fresh handler reads both registrations from the file and pushes the holder's
			// devices to both stubs, which adds VDEV0002.
			new VirtualDeviceHandlerRega(config, holder).initFromHandlerFile();
			assertTrue(addresses(rega2.listDevices("IF2")).contains("VDEV0002:1"));
			assertTrue(addresses(rega.listDevices("IF1")).contains("VDEV0002:1"));
			// a link role changed to one of the same length is sent again
			VirtualDevice changed = device("VDEV0002");
			// The link role goes from unset to SWITCH_TO and then to SWITCH_ON, and each time a
			// fresh handler must send the channel again.
			changed.getChannels().get(1).getDeviceDescription().setLinkSourceRoles("SWITCH_TO");
			holder.setVirtualDevices(Arrays.asList(device1, changed));
			new VirtualDeviceHandlerRega(config, holder).initFromHandlerFile();
			assertTrue(Arrays.deepToString(rega2.listDevices("IF2")).contains("SWITCH_TO"));
			changed.getChannels().get(1).getDeviceDescription().setLinkSourceRoles("SWITCH_ON");
			new VirtualDeviceHandlerRega(config, holder).initFromHandlerFile();
			assertTrue(Arrays.deepToString(rega2.listDevices("IF2")).contains("SWITCH_ON"));
		} finally {
			second.destroy();
			second.waitFor();
		}
		// Once the IF2 process is gone its line must leave the handler file while the IF1 line
		// stays.
		awaitHandlerFile("\tIF2", false);
		awaitHandlerFile("\tIF1", true);
	}

	@Test
	public void listDevices() {
		List<String> addresses = new ArrayList<>();
		// Devices arrive through the stub as maps keyed by ADDRESS, with the device first and then
		// its channels.
		for (Object d : (List<?>) call("listDevices")) {
			addresses.add((String) ((Map<?, ?>) d).get("ADDRESS"));
		}
		assertEquals(Arrays.asList("VDEV0001", "VDEV0001:0", "VDEV0001:1"), addresses);
	}

	@Test
	public void getDeviceDescription() {
		Map<?, ?> channel = (Map<?, ?>) call("getDeviceDescription", "VDEV0001:1");
		assertEquals("SWITCH", channel.get("TYPE"));
		assertEquals("VDEV0001", channel.get("PARENT"));
		assertEquals("MAINTENANCE", ((Map<?, ?>) call("getDeviceDescription", "VDEV0001:0")).get("TYPE"));
		assertEquals("TEST-GROUP", ((Map<?, ?>) call("getDeviceDescription", "VDEV0001")).get("TYPE"));
	}

	@Test
	public void getParamsetDescription() {
		Map<?, ?> values = (Map<?, ?>) call("getParamsetDescription", "VDEV0001:1", "VALUES");
		assertEquals("BOOL", ((Map<?, ?>) values.get("STATE")).get("TYPE"));
		// An unknown address gives an empty map, not a fault.
		assertEquals(0, ((Map<?, ?>) call("getParamsetDescription", "NOPE0001:1", "VALUES")).size());
	}

	@Test
	public void getParamsetId() {
		// The id is the lowercased device type, then the channel index for a channel, then the
		// paramset name, joined by underscores; an unknown address gives an empty string.
		assertEquals("test-group_master", call("getParamsetId", "VDEV0001", "MASTER"));
		assertEquals("test-group_1_values", call("getParamsetId", "VDEV0001:1", "VALUES"));
		assertEquals("", call("getParamsetId", "NOPE0001:1", "VALUES"));
	}

	@Test
	public void getParamset() {
		assertEquals(5, ((Map<?, ?>) call("getParamset", "VDEV0001:1", "MASTER")).get("ON_TIME"));
	}

	@Test
	public void putParamsetStoresAndReachesTheListeners() {
		RpcStruct set = new RpcStruct("OFF_TIME", 9);
		// After putParamset, getParamset returns the stored 9, and the listener gets a struct
		// equal to the one sent.
		call("putParamset", "VDEV0001:1", "MASTER", set);
		assertEquals(9, ((Map<?, ?>) call("getParamset", "VDEV0001:1", "MASTER")).get("OFF_TIME"));
		assertTrue(heard.contains(Arrays.asList("paramsetChanged", "VDEV0001:1", "MASTER", set)));
	}

	@Test
	public void getValue() {
		assertEquals(0.5, call("getValue", "VDEV0001:1", "LEVEL"));
		// An unknown channel answers 0 rather than a fault.
		assertEquals(0, call("getValue", "VDEV0001:7", "LEVEL"));
	}

	@Test
	public void setValueStoresAndReachesTheListeners() {
		call("setValue", "VDEV0001:1", "STATE", true);
		assertEquals(true, call("getValue", "VDEV0001:1", "STATE"));
		assertTrue(heard.contains(Arrays.asList("valueChanged", device1, "VDEV0001:1", "STATE", true)));
	}

	@Test
	public void deleteDeviceReachesTheListeners() {
		// The unknown address must not reach the listeners, so exactly one deletion, that of
		// device1, is heard.
		call("deleteDevice", "VDEV0001", 0);
		call("deleteDevice", "NOPE0001", 0);
		List<List<Object>> deleted = new ArrayList<>();
		for (List<Object> call : heard) {
			if (call.get(0).equals("virtualDeviceDeleted")) {
				deleted.add(call);
			}
		}
		assertEquals(Arrays.asList(Arrays.asList("virtualDeviceDeleted", device1)), deleted);
	}

	@Test
	public void systemListMethods() {
		// init is offered to callers alongside the device methods.
		assertTrue(((List<?>) call("system.listMethods")).containsAll(Arrays.asList("init", "listDevices", "putParamset", "setValue", "deleteDevice")));
	}

	@Test
	public void createAndDeleteVirtualDeviceReachRega() {
		// Creating a device pushes it to ReGa, and setReadyConfig for it is the last call.
		handler.createVirtualDevice(device("VDEV0003"));
		assertTrue(addresses(rega.listDevices("IF1")).containsAll(Arrays.asList("VDEV0003", "VDEV0003:0", "VDEV0003:1")));
		assertEquals(Arrays.asList("setReadyConfig", "IF1", "VDEV0003"), lastCall());

		// Deleting sends deleteDevices with the device and all its channel addresses and drops the
		// device from the holder.
		handler.deleteVirtualDevice("VDEV0003");
		assertFalse(addresses(rega.listDevices("IF1")).contains("VDEV0003:1"));
		assertEquals("[deleteDevices, IF1, [VDEV0003, VDEV0003:0, VDEV0003:1]]", lastCall().toString());
		assertNull(handler.getVirtualDeviceHolder().getVirtualDevice("VDEV0003"));
	}

	@Test
	public void valueOfTheVirtualDeviceReachesRegaAsEvent() {
		// The last call is read right after setValue returns, so the event must have been sent to
		// ReGa by then.
		handler.getVirtualDeviceHolder().setValue("VDEV0001", true, new BidCosVirtualChannelDefinition(1, "SWITCH"),
				new BidCosVirtualChannelStatusParameter("WORKING"));
		assertEquals(Arrays.asList("event", "IF1", "VDEV0001:1", "WORKING", true), lastCall());
	}
}
