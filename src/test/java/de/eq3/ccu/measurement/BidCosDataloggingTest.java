/*
 * Exercises the measurement service end to end with BidCos values and checks how it behaves when
 * calls overlap. The first test starts a python3 process from stubs/bidcos_interface.py, points a
 * BidCosRpcDispatcher at it and receives its callbacks through an XML-RPC HTTP server. Data source
 * groups come from BidCosDataSourceProvider, values are logged to RRD files for diagrams, and
 * diagrams and logged values must survive a close and re-init of the service. The second test
 * swaps the logging backend for a java.lang.reflect.Proxy that blocks inside logValues, so values
 * and new diagrams arrive while a log pass is running. MeasurementService is a shared singleton,
 * so each test calls init before using it.
 */
package de.eq3.ccu.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.measurement.http.service.intern.HttpDiagram;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcType;
import de.eq3.lib.datalogging.rrd.RrdDatalogging;
import de.eq3.lib.measurement.DiagramData;
import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.IDataSourceGroup;
import de.eq3.lib.measurement.IDataSourceValue;
import de.eq3.lib.measurement.IDatalogging;
import de.eq3.lib.measurement.MeasurementService;
import de.eq3.lib.measurement.internal.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BidCosDataloggingTest {

    /**
     * Device channel with POWER and ENERGY_COUNTER data sources; the assertions and the CSV header
     * depend on this address.
     */
    private static final String CHANNEL = "MEQ1000005:2";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Process standIn;
    private HttpServer callbackServer;

    /**
     * Only the first test sets standIn, so the second test has no process or server to stop.
     */
    @After
    public void stop() {
        if (standIn != null) {
            callbackServer.stop(0);
            standIn.destroy();
        }
    }

    /**
     * Linear search over the current groups, returning null when none has the id; the polling loop
     * and the delete/readd checks use the null result.
     */
    private static IDataSourceGroup group(MeasurementService service, String id) {
        for (IDataSourceGroup group : service.getDataSourceGroups()) {
            if (group.getId().equals(id)) {
                return group;
            }
        }
        return null;
    }

    /** The newest logged power value of the last hour, 0 if none. */
    private static double lastPower(MeasurementService service, int diagramId) {
        GregorianCalendar start = new GregorianCalendar();
        start.add(GregorianCalendar.HOUR, -1);
        DiagramData data = service.getDiagramData(diagramId, start, new GregorianCalendar(), IDatalogging.CONSOLIDATION_AVERAGE);
        // NaN entries mark empty intervals and are skipped, so the last real value wins. Example:
        // values [40, 40, NaN] give 40, and all NaN gives 0.
        double last = 0;
        for (double value : data.getValues()[0]) {
            last = Double.isNaN(value) ? last : value;
        }
        return last;
    }

    @Test
    public void logsBidCosValuesOfActiveDiagramsAndKeepsThemOverARestart() throws Exception {
        int port;
        // Opens and closes a socket on port 0 to get a free port number, which the python process
        // then binds.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        standIn = new ProcessBuilder("python3", "stubs/bidcos_interface.py", "--port", "" + port, "--data",
                "stubs/bidcos_devices.json").redirectErrorStream(true).start();
        // Blocks until the process prints its first line; the test goes on only after that line
        // reports it is listening.
        assertTrue(new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine().contains("listening"));
        String interfaces = new String(Files.readAllBytes(Paths.get("conf/InterfacesList.xml")), StandardCharsets.UTF_8);
        // The configuration file names port 2001; its copy in the temporary folder is rewritten to
        // the chosen port, and the dispatcher reads its interfaces from that folder.
        Files.write(dir.getRoot().toPath().resolve("InterfacesList.xml"),
                interfaces.replace(":2001", ":" + port).getBytes(StandardCharsets.UTF_8));
        BidCosRpcDispatcher dispatcher = new BidCosRpcDispatcher(dir.getRoot().getPath(), "ISO-8859-1");
        callbackServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Incoming XML-RPC callbacks are handled by the dispatcher, so events from the python
        // process reach the measurement service through this server.
        callbackServer.createContext("/", RpcFactory.rpcHandler(RpcType.XmlRpc, "ISO-8859-1", dispatcher));
        callbackServer.start();

        String rrdDir = dir.getRoot() + "/rrd", diagramDir = dir.getRoot() + "/diagrams";
        MeasurementService service = MeasurementService.getInstance();
        RrdDatalogging datalogging = new RrdDatalogging(rrdDir);
        service.init(datalogging, diagramDir, "conf/diagramtemplates");
        // The provider is never assigned; the test relies only on what its constructor connects
        // between dispatcher and service.
        new BidCosDataSourceProvider(dispatcher, service);
        dispatcher.registerClients("http://127.0.0.1:" + callbackServer.getAddress().getPort());
        // Data source groups appear only after client registration and the resulting callbacks, so
        // this polls every 100 ms for at most about 10 seconds.
        for (int i = 0; i < 100 && group(service, CHANNEL) == null; i++) {
            Thread.sleep(100);
        }
        List<IDataSource> dataSources = group(service, CHANNEL).getDataSources();
        assertEquals(CHANNEL + ".POWER", dataSources.get(0).getId());
        assertEquals(IDataSource.TYPE_COUNTER, dataSources.get(1).getType());
        assertNotNull(group(service, "MEQ1000002:1")); // TEMPERATURE
        // A channel whose only value is STATE gets no group, while a channel with TEMPERATURE
        // does.
        assertEquals(null, group(service, "MEQ1000005:1")); // STATE only
        // Deleting the channel removes its group, and readding it must rebuild a group with equal
        // data sources.
        dispatcher.deleteDevices("BidCos-RF_java", new String[] { CHANNEL });
        assertEquals(null, group(service, CHANNEL));
        dispatcher.readdedDevice("BidCos-RF_java", new String[] { CHANNEL });
        assertEquals(dataSources, group(service, CHANNEL).getDataSources());

        int[] diagramIds = new int[2];
        for (int i = 0; i < 2; i++) {
            HttpDiagram diagram = new HttpDiagram();
            // Only the first diagram is active; the second serves as a control that must not
            // receive the new value.
            diagram.setActive(i == 0);
            diagram.setDataSources(dataSources);
            assertTrue(service.createDiagram(diagram));
            diagramIds[i] = diagram.getId();
            // 40 W logged until five minutes ago
            for (int step = 20; step >= 2; step--) {
                GregorianCalendar time = new GregorianCalendar();
                // Steps 20 down to 2 give 19 values at 150-second spacing, from 3000 s (50
                // minutes) ago to 300 s ago, all inside the one-hour window lastPower reads.
                time.add(GregorianCalendar.SECOND, -150 * step);
                assertEquals(IDatalogging.LOG_OK, datalogging.logValues(diagramIds[i], Collections.singletonMap(CHANNEL + ".POWER", 40d), time));
            }
        }
        assertEquals(40d, lastPower(service, diagramIds[0]), 1e-9);

        dispatcher.setValue(CHANNEL, "POWER", 140d);
        // Waits up to about 10 seconds for the timer to log the new POWER value into the active
        // diagram.
        for (int i = 0; i < 100 && lastPower(service, diagramIds[0]) == 40d; i++) {
            Thread.sleep(100);
        }
        double logged = lastPower(service, diagramIds[0]);
        // Average consolidation can blend 140 with earlier 40 values inside one interval, so any
        // value above 40 and up to 140 is accepted.
        assertTrue("" + logged, logged > 40d && logged <= 140d);
        assertEquals(40d, lastPower(service, diagramIds[1]), 1e-9); // not active

        GregorianCalendar start = new GregorianCalendar();
        start.add(GregorianCalendar.HOUR, -1);
        List<String> csv = Files.readAllLines(Paths.get(service.exportDiagramData(diagramIds[0], start,
                new GregorianCalendar(), IDatalogging.CONSOLIDATION_AVERAGE, "csv", Locale.GERMANY)));
        assertEquals("Time," + CHANNEL + ".POWER," + CHANNEL + ".ENERGY_COUNTER", csv.get(0));
        // Older rows carry 40 for POWER and an empty ENERGY_COUNTER field, which gives lines
        // ending in ",40,".
        assertTrue(csv.toString(), csv.stream().anyMatch(line -> line.endsWith(",40,")));
        // as many fields as the header, the time in the locale's format
        assertTrue(csv.toString(), csv.subList(1, csv.size()).stream()
                .allMatch(line -> line.matches(" \\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d,[^,]*,[^,]*")));

        // Closing and initialising again with a new RrdDatalogging on the same directories checks
        // that diagram files and RRD data are read back: sources, active flags and the last logged
        // value must match.
        service.closeDatabases();
        service.init(new RrdDatalogging(rrdDir), diagramDir, "conf/diagramtemplates");
        assertEquals(dataSources, service.getDiagram(diagramIds[0]).getDataSources());
        assertTrue(service.getDiagram(diagramIds[0]).isActive());
        assertEquals(logged, lastPower(service, diagramIds[0]), 1e-9);
        assertFalse(service.getDiagram(diagramIds[1]).isActive());
    }

    /**
     * getValueAsDouble runs whileRead before returning, so a test can act while the service is
     * reading this value.
     */
    private static IDataSourceValue value(String id, double value, Runnable whileRead) {
        return new IDataSourceValue() {
            public String getId() {
                return id;
            }

            public double getValueAsDouble() {
                whileRead.run();
                return value;
            }
        };
    }

    @Test
    public void valuesAndDiagramsMayComeWhileTheTimerLogs() throws Exception {
        CountDownLatch inLog = new CountDownLatch(1), created = new CountDownLatch(1);
        List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        // Calls other than logValues return true where the return type is boolean and null
        // otherwise; logValues records the value map, signals inLog, then blocks up to 5 s until
        // the test has created a diagram.
        IDatalogging datalogging = (IDatalogging) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IDatalogging.class }, (proxy, method, args) -> {
                    if (!method.getName().equals("logValues")) {
                        return method.getReturnType() == boolean.class ? true : null;
                    }
                    logged.add("" + args[1]);
                    inLog.countDown();
                    created.await(5, TimeUnit.SECONDS);
                    return IDatalogging.LOG_OK;
                });
        MeasurementService service = MeasurementService.getInstance();
        service.init(datalogging, dir.getRoot().getPath(), dir.getRoot().getPath());
        HttpDiagram diagram = new HttpDiagram();
        diagram.setActive(true);
        diagram.setDataSources(Arrays.asList(new DataSource("A", "", "", 0, 0), new DataSource("B", "", "", 0, 0)));
        // Two diagrams with sources A and B are built as copies of one template diagram, so the
        // timer has more than one diagram to go through.
        assertTrue(service.createDiagram(new HttpDiagram(diagram)) && service.createDiagram(new HttpDiagram(diagram)));
        // B is logged from its own thread, started from inside A's read so it arrives while A's
        // value is being taken.
        Thread source = new Thread(() -> service.logValue(value("B", 2, () -> { })));
        service.logValue(value("A", 1, () -> {
            // Only the first read starts the thread; join waits at most 300 ms, so the read goes
            // on even if B's log call does not return.
            if (source.getState() == Thread.State.NEW) { // B comes while A is read
                source.start();
                try {
                    source.join(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }));
        assertTrue(inLog.await(5, TimeUnit.SECONDS));
        // inLog shows the timer is blocked inside logValues, so this diagram is created during
        // that pass.
        assertTrue(service.createDiagram(new HttpDiagram(diagram))); // while the timer goes through the diagrams
        created.countDown();
        // Waits up to about 10 seconds for a log call that holds only B.
        for (int i = 0; i < 100 && !logged.contains("{B=2.0}"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged.toString(), logged.contains("{B=2.0}"));
        assertFalse(logged.toString(), logged.contains("{A=1.0, B=2.0}")); // A only once
    }
}
