/*
 * Integration test of BidCosRpcDispatcher against a Python XML-RPC interface process, started for
 * each test on a free port with stubs/bidcos_devices.json. setUp copies conf/InterfacesList.xml
 * into a temporary directory, with port 2001 replaced by the chosen port. It records every
 * listener call in a queue and serves the dispatcher as the XML-RPC callback on a JDK HttpServer.
 * Tests call the dispatcher directly, or call either server through Python's xmlrpc client, then
 * read the resulting callbacks in arrival order with next().
 */
package de.eq3.ccu.bidcos.dispatcher;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.LinkInfo;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcRemoteException;
import de.eq3.lib.communication.rpc.RpcStruct;
import de.eq3.lib.communication.rpc.RpcType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the dispatcher against the stand-in stubs/bidcos_interface.py, registered through an InterfacesList.xml,
 * with its own callback served by RpcFactory.rpcHandler on a JDK HttpServer.
 */
public class BidCosRpcDispatcherTest {

    /**
     * Interface id passed as the first argument of the callbacks sent by hand to the dispatcher's
     * endpoint.
     */
    private static final String ID = "BidCos-RF_java";
    private Process standIn;
    private HttpServer callbackServer;
    private String standInUrl;
    private String callbackUrl;
    private BidCosRpcDispatcher dispatcher;
    /**
     * Holds each listener call as [name, arguments...]. It is a blocking queue because callbacks
     * arrive on the HttpServer's threads while the test polls on its own thread.
     */
    private final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port. The socket is closed at once so the Python process
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        standIn = new ProcessBuilder("python3", "stubs/bidcos_interface.py", "--port", "" + port, "--data", "stubs/bidcos_devices.json")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        // The first output line must contain "listening" before the dispatcher is pointed at the
        // port. readLine returns null if the process exits first, and the test then fails with a
        // NullPointerException.
        assertTrue(out.readLine().contains("listening"));
        standInUrl = "http://127.0.0.1:" + port;

        Path conf = Files.createTempDirectory("bidcos");
        String interfaces = new String(Files.readAllBytes(Paths.get("conf/InterfacesList.xml")), StandardCharsets.UTF_8);
        // Replacing :2001 points the configured interface at the Python process. The file keeps
        // its name so the dispatcher, which is given only the directory, finds it.
        Files.write(conf.resolve("InterfacesList.xml"), interfaces.replace(":2001", ":" + port).getBytes(StandardCharsets.UTF_8));
        dispatcher = new BidCosRpcDispatcher(conf.toString(), "ISO-8859-1");
        // newDevices records only the number of descriptions. The other listeners record their
        // arguments, with arrays turned into lists so that assertEquals compares contents.
        dispatcher.addNewDevicesListener(d -> calls.add(Arrays.asList("newDevices", d.length)));
        dispatcher.addEventListener((a, k, v) -> calls.add(Arrays.asList("event", a, k, v)));
        dispatcher.addDeleteDevicesListener(a -> calls.add(Arrays.asList("deleteDevices", Arrays.asList(a))));
        dispatcher.addUpdateDeviceListener((a, h) -> calls.add(Arrays.asList("updateDevice", a, h)));
        dispatcher.addReplaceDeviceListener((o, n) -> calls.add(Arrays.asList("replaceDevice", o, n)));
        dispatcher.addReaddedDeviceListener(a -> calls.add(Arrays.asList("readdedDevice", Arrays.asList(a))));

        callbackServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The callback endpoint decodes XML-RPC in ISO-8859-1, the same encoding given to the
        // dispatcher and to the Python client.
        callbackServer.createContext("/", RpcFactory.rpcHandler(RpcType.XmlRpc, "ISO-8859-1", dispatcher));
        callbackServer.start();
        callbackUrl = "http://127.0.0.1:" + callbackServer.getAddress().getPort();
        // The callback server must already be running here, because registering makes the
        // interface process send newDevices to callbackUrl. The 21 descriptions are the 5 sample
        // devices plus their 16 channels.
        dispatcher.registerClients(callbackUrl);
        assertEquals(Arrays.asList("newDevices", 21), next());
    }

    @After
    public void tearDown() {
        callbackServer.stop(0);
        standIn.destroy();
    }

    private List<Object> next() throws InterruptedException {
        // Returns null after 10 seconds without a callback, so a missing callback fails the
        // following assertEquals instead of hanging the test.
        return calls.poll(10, TimeUnit.SECONDS);
    }

    /** Calls a member of the given XML-RPC server with Python's client, as another program would; returns its printed result. */
    private String python(String url, String call) throws Exception {
        // The call text is pasted into Python source and must be a valid Python expression; the
        // URL is passed as argv[1]. The result is printed with repr, so an empty list prints as []
        // and strings print quoted.
        Process p = new ProcessBuilder("python3", "-c", "import sys, xmlrpc.client as c; print(repr(c.ServerProxy(sys.argv[1], "
                + "allow_none=True, encoding='ISO-8859-1')." + call + "))", url).redirectErrorStream(true).start();
        String result = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // A nonzero exit, such as an XML-RPC fault raised in Python, fails here with the process
        // output as the message.
        assertEquals(result, 0, p.waitFor());
        return result;
    }

    @Test
    public void callbackEndpointReachesListenersAndCache() throws Exception {
        // The sample data holds 5 devices. MEQ1000005 has channels 0 to 2, returned in index
        // order.
        assertEquals(5, dispatcher.getAllExistingDeviceAddresses().size());
        assertArrayEquals(new String[] {"MEQ1000005:0", "MEQ1000005:1", "MEQ1000005:2"}, dispatcher.getAllChannelAddresses("MEQ1000005"));
        assertEquals("HM-Sec-SC-2", dispatcher.getDeviceInfo("MEQ1000004").getType());

        // setValue on the interface process comes back as an event whose value keeps its XML-RPC
        // type: boolean true, and double 230.5.
        python(standInUrl, "setValue('MEQ1000003:1', 'STATE', True)");
        assertEquals(Arrays.asList("event", "MEQ1000003:1", "STATE", true), next());
        python(standInUrl, "setValue('MEQ1000005:2', 'POWER', 230.5)");
        assertEquals(Arrays.asList("event", "MEQ1000005:2", "POWER", 230.5), next());

        // The dispatcher's callback endpoint lists no devices to the interface.
        assertEquals("[]", python(callbackUrl, "listDevices('" + ID + "')"));
        // Callbacks sent by hand change the dispatcher's cache as well as firing listeners. A
        // deleted device leaves the address list and has no info, and readdedDevice makes its info
        // available again.
        python(callbackUrl, "deleteDevices('" + ID + "', ['MEQ1000004'])");
        assertEquals(Arrays.asList("deleteDevices", Arrays.asList("MEQ1000004")), next());
        assertFalse(dispatcher.getAllExistingDeviceAddresses().contains("MEQ1000004"));
        assertNull(dispatcher.getDeviceInfo("MEQ1000004"));
        python(callbackUrl, "replaceDevice('" + ID + "', 'MEQ1000003', 'MEQ1000009')");
        assertEquals(Arrays.asList("replaceDevice", "MEQ1000003", "MEQ1000009"), next());
        assertFalse(dispatcher.getAllExistingDeviceAddresses().contains("MEQ1000003"));
        python(callbackUrl, "readdedDevice('" + ID + "', ['MEQ1000004', 'MEQ1000004:1'])");
        assertEquals(Arrays.asList("readdedDevice", Arrays.asList("MEQ1000004", "MEQ1000004:1")), next());
        assertEquals("HM-Sec-SC-2", dispatcher.getDeviceInfo("MEQ1000004").getType());
        // hint 1: the links of the channel's device are read into the cache
        python(callbackUrl, "updateDevice('" + ID + "', 'MEQ1000002:2', 1)");
        assertEquals(Arrays.asList("updateDevice", "MEQ1000002:2", 1), next());
        // After update hint 1, the link state of the whole device MEQ1000002 is read from the
        // cache.
        assertTrue(dispatcher.getLinkInfo("MEQ1000002").isLinked());
    }

    @Test
    public void clientCallsOnDevicesAndParamsets() throws Exception {
        // 5 devices and 16 channels, together the 21 descriptions announced at registration.
        assertEquals(5, dispatcher.listDevices().size());
        assertEquals(16, dispatcher.listChannels().size());
        DeviceDescription channel = dispatcher.getDeviceDescription("MEQ1000001:4");
        assertEquals("CLIMATECONTROL_RT_TRANSCEIVER", channel.getType());
        assertEquals("MEQ1000001", channel.getParent());
        assertEquals(4, channel.getIndex());
        assertEquals("°C", dispatcher.getParameterSetDescription("MEQ1000001:4", Paramset.STATUS_PARAMSET_KEY)
                .getParameterDescription("SET_TEMPERATURE").getUnit());
        assertEquals("HM-CC-RT-DN_4_MASTER", dispatcher.getParameterSetId("MEQ1000001:4", Paramset.CONFIG_PARAMSET_KEY));
        assertEquals(1250.5, dispatcher.getParameterSet("MEQ1000005:2", "VALUES").getParameterValue("ENERGY_COUNTER"));

        Paramset master = dispatcher.getParameterSet("MEQ1000001:4", "MASTER", 0);
        master.setParameterValue("COMFORT_TEMPERATURE", 22.5);
        // Writing MASTER produces an updateDevice callback with hint 0. Writing VALUES further
        // down produces an event for the changed value instead.
        dispatcher.putParameterSet("MEQ1000001:4", "MASTER", master);
        assertEquals(22.5, dispatcher.getParameterSet("MEQ1000001:4", "MASTER").getParameterValue("COMFORT_TEMPERATURE"));
        assertEquals(Arrays.asList("updateDevice", "MEQ1000001:4", 0), next());
        RpcStruct values = new RpcStruct();
        values.put("SET_TEMPERATURE", 23.0);
        dispatcher.putParameterSet("MEQ1000001:4", "VALUES", new Paramset(values));
        assertEquals(Arrays.asList("event", "MEQ1000001:4", "SET_TEMPERATURE", 23.0), next());

        dispatcher.setValue("MEQ1000005:1", "STATE", true);
        assertEquals(Arrays.asList("event", "MEQ1000005:1", "STATE", true), next());
        assertEquals(true, dispatcher.getValue("MEQ1000005:1", "STATE"));
        assertEquals(23.0, dispatcher.getValue("MEQ1000001:4", "SET_TEMPERATURE", 0));
    }

    @Test
    public void clientCallsOnLinks() throws Exception {
        // In the sample data MEQ1000001 has two links, the first named "Fenster Küche", and
        // MEQ1000004 has none.
        LinkInfo[] links = dispatcher.getLinks("MEQ1000001", 0);
        assertEquals(2, links.length);
        assertEquals("Fenster Küche", links[0].getName());
        assertTrue(dispatcher.getLinkInfo("MEQ1000001").isLinked());
        assertFalse(dispatcher.getLinkInfo("MEQ1000004").isLinked());

        // Adding a link sends updateDevice with hint 1, first for the sender and then for the
        // receiver. After that the cache reports MEQ1000004 as linked.
        dispatcher.addLink("MEQ1000004:1", "MEQ1000002:3", "Fenster Bad", "");
        assertEquals(Arrays.asList("updateDevice", "MEQ1000004:1", 1), next());
        assertEquals(Arrays.asList("updateDevice", "MEQ1000002:3", 1), next());
        assertTrue(dispatcher.getLinkInfo("MEQ1000004").isLinked());
        assertArrayEquals(new String[] {"MEQ1000002:3"}, dispatcher.getLinkPeers("MEQ1000004:1"));
        dispatcher.setLinkInfo("MEQ1000004:1", "MEQ1000002:3", "Fenster Bad groß", "Südseite");
        assertEquals("Südseite", dispatcher.getLinkInfo("MEQ1000004:1", "MEQ1000002:3").getDescription());

        dispatcher.removeLink("MEQ1000004:1", "MEQ1000002:3");
        // Removing the link also sends two updateDevice callbacks. They are only drained, so the
        // queue holds nothing stale, and their contents are not checked.
        next();
        next();
        assertFalse(dispatcher.getLinkInfo("MEQ1000004").isLinked());
        assertEquals(0, dispatcher.getLinkPeers("MEQ1000004:1").length);
    }

    @Test
    public void unknownAddresses() throws Exception {
        // not in the dispatcher's mapping
        assertNull(dispatcher.getDeviceDescription("XXX0000001"));
        assertNull(dispatcher.getParameterSetDescription("XXX0000001", "VALUES"));
        assertNull(dispatcher.getLinks("XXX0000001", 0));
        assertNull(dispatcher.getDeviceInfo("XXX0000001"));
        try {
            dispatcher.getValue("XXX0000001", "STATE");
            fail();
        } catch (RpcRemoteException e) {
            assertEquals("Unknown device or channel", e.getMessage());
        }
        // setValue on an unknown address returns without an exception, while getValue above throws
        // RpcRemoteException.
        dispatcher.setValue("XXX0000001", "STATE", true);

        // announced to the dispatcher, but unknown to the interface process: fault -2
        python(callbackUrl, "newDevices('" + ID + "', [{'ADDRESS': 'XXX0000002', 'TYPE': 'HM-Sec-SC', 'CHILDREN': ['XXX0000002:1']}])");
        // The listener still fires with one description, but lookups of the device's description
        // and links return null.
        assertEquals(Arrays.asList("newDevices", 1), next());
        assertNull(dispatcher.getDeviceDescription("XXX0000002"));
        assertNull(dispatcher.getLinks("XXX0000002", 0));
        try {
            dispatcher.getParameterSet("XXX0000002", "MASTER");
            fail();
        } catch (RpcRemoteException e) {
            // The interface's fault reaches the caller as faultCode in the failure description of
            // RpcRemoteException.
            assertEquals(-2, e.getFailureDescription().get("faultCode"));
        }
    }
}
