/*
 * Runs Main end to end between two Python stub processes, one serving BidCos-RF over XML-RPC and
 * one acting as ReGa. The order is fixed: the BidCos stub must answer before Main starts, Main
 * must serve HTTP before the ReGa stub registers at its /rega endpoint, and the handler file must
 * name the VirtualDevices interface before the group is saved. Each of these waits goes through
 * await, which polls instead of sleeping a fixed time. The settings come from
 * conf/server.properties, with the ports and every file path moved into a temporary folder.
 */
package de.eq3.ccu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRegaTest.IRegaStandIn;
import de.eq3.lib.bidcos.rpc.IBidCosClient;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server as the start joins it, with both stand-ins: a group created over HTTP reaches ReGa as a virtual
 * device, and an event of a member reaches ReGa as an event of that device.
 */
public class MainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Processes started by standIn; after the test each is destroyed and waited for, so none keeps
	 * its port.
	 */
	private final List<Process> standIns = new ArrayList<>();
	private Main main;

	@After
	public void stop() throws Exception {
		for (Process process : standIns) {
			process.destroy();
			process.waitFor();
		}
		main.stop();
	}

	@Test
	public void groupCreatedOverHttpIsVirtualDeviceInRegaAndFollowsItsMembers() throws Exception {
		// Each port is one the OS has just handed out and released, passed on to a stub process or
		// to Main.
		int bidCosPort = freePort(), regaPort = freePort(), httpPort = freePort();
		File dir = folder.getRoot();
		// The only interface listed is BidCos-RF at the stub's port; config.dir below points Main
		// at this folder.
		Files.write(new File(dir, "InterfacesList.xml").toPath(), ("<interfaces><interface><name>BidCos-RF</name><url>xmlrpc://127.0.0.1:"
				+ bidCosPort + "</url></interface></interfaces>").getBytes(StandardCharsets.UTF_8));
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("conf/server.properties")) {
			settings.load(in);
		}
		settings.setProperty("http.port", "" + httpPort);
		settings.setProperty("config.dir", dir.getPath());
		settings.setProperty("rega.url", "http://127.0.0.1:" + regaPort + "/");
		// Each file or directory setting becomes a path in the temp folder named after its key,
		// which is why the handler file is later found as rega.handler.file.
		for (String key : Arrays.asList("rega.handler.file", "diagram.rrd.dir", "diagram.dir", "group.dir")) {
			settings.setProperty(key, dir + "/" + key);
		}
		standIn("stubs/bidcos_interface.py", "--port", "" + bidCosPort, "--data", "stubs/bidcos_devices.json");
		IBidCosClient bidCos = RpcFactory.httpClient(RpcType.XmlRpc, IBidCosClient.class, "http://127.0.0.1:" + bidCosPort, "ISO-8859-1");
		// Main is started only after the BidCos stub returns at least one device; calls that fail
		// while the process is starting count as not yet.
		await(() -> bidCos.listDevices().length > 0);

		main = new Main(settings);
		main.start();
		// The session id abc given here is the one the HTTP request below carries as sid=abc.
		standIn("stubs/rega.py", "--port", "" + regaPort, "--server", "http://127.0.0.1:" + httpPort + "/rega", "--sid", "abc");
		IRegaStandIn rega = RpcFactory.httpClient(RpcType.XmlRpc, IRegaStandIn.class, "http://127.0.0.1:" + regaPort + "/", "ISO-8859-1");
		File handlers = new File(dir, "rega.handler.file");
		// The file has to exist and mention VirtualDevices, which shows that the ReGa stub's
		// registration reached the server.
		await(() -> handlers.exists() && new String(Files.readAllBytes(handlers.toPath())).contains("VirtualDevices"));

		// A new group (isNewGroup, groupId 0) with two members is saved and the answer content 1
		// is expected; assignedDevicesIds is itself a JSON string inside the JSON body.
		assertEquals("{\"isValid\":true,\"content\":\"1\"}", post("http://127.0.0.1:" + httpPort + "/group/save?sid=abc",
				"{\"groupId\":0,\"groupName\":\"Bad\",\"groupTypeId\":\"HomeMatic.heating\",\"isNewGroup\":true,"
						+ "\"assignedDevicesIds\":\"[\\\"MEQ1000003\\\",\\\"MEQ1000004\\\"]\"}"));
		// Saving must already have sent newDevices for VirtualDevices with INT0000001 and its
		// channels 0 to 2, since this is checked at once without await.
		assertTrue(Arrays.deepToString(rega.getCalls()).contains("[newDevices, VirtualDevices, [INT0000001, INT0000001:0, INT0000001:1, INT0000001:2]]"));

		// Switching member channel MEQ1000003:1 in the BidCos stub must reach ReGa as STATE of
		// INT0000001:2; this one is awaited rather than checked at once.
		bidCos.setValue("MEQ1000003:1", "STATE", true);
		await(() -> Arrays.deepToString(rega.getCalls()).contains("[event, VirtualDevices, INT0000001:2, STATE, true]"));
	}

	private String post(String url, String body) throws Exception {
		// getInputStream throws on an error status, so a failed request fails the test with that
		// exception.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void standIn(String... command) throws Exception {
		// -u keeps Python's output unbuffered, so the log holds everything up to the moment the
		// process is destroyed.
		List<String> line = new ArrayList<>(Arrays.asList("python3", "-u"));
		line.addAll(Arrays.asList(command));
		// Standard output and error go together into the script's name plus .log in the temp
		// folder.
		standIns.add(new ProcessBuilder(line).redirectErrorStream(true)
				.redirectOutput(new File(folder.getRoot(), new File(command[0]).getName() + ".log")).start());
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS choose; the socket is closed again so the port can be bound by
		// whoever gets it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Like a boolean supplier that may throw, so conditions can make RPC calls and read files.
	 */
	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void await(Condition condition) throws Exception {
		// Up to 100 tries 100 ms apart, about ten seconds in all.
		for (int i = 0; i < 100; i++) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (Exception e) {
				// the stand-in is not up yet
			}
			Thread.sleep(100);
		}
		// The last try runs outside the catch, so a condition that is still false or still
		// throwing fails the test with its own error.
		assertTrue("condition not met in time", condition.holds());
	}
}
