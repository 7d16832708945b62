/*
 * Drives the diagram settings pages over HTTP as a browser script would. A python3 process from
 * stubs/rega.py accepts the session id "alive", and SessionVerifier is pointed at the URL it
 * prints. A Jersey server on a free port hosts DiagramSettingsController and NewDiagrammDialog on
 * top of the shared MeasurementService, which stores RRD and diagram files in a class-wide
 * temporary folder. The diagram being edited travels in each request body as the JSON the previous
 * page embedded, so every step feeds diagramOf of the last response into the next call.
 */
package de.eq3.ccu.measurement.http.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.net.httpserver.HttpServer;

import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.lib.datalogging.rrd.RrdDatalogging;
import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.IDataSourceGroup;
import de.eq3.lib.measurement.IDiagram;
import de.eq3.lib.measurement.MeasurementService;
import de.eq3.lib.measurement.internal.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagramSettingsControllerTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static Process rega;
    private static HttpServer web;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The first output line holds the process URL; the text from "http" onward is taken as the
        // Rega address used to check session ids.
        rega = new ProcessBuilder("python3", "stubs/rega.py", "--sid", "alive").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(rega.getInputStream())).readLine();
        SessionVerifier.getInstance().setRegaUrl(line.substring(line.indexOf("http")));

        MeasurementService.getInstance().init(new RrdDatalogging(dir.getRoot() + "/rrd"),
                dir.getRoot() + "/diagrams", "conf/diagramtemplates");

        // Port 0 lets the server choose a free port; base is built from the port it actually
        // bound.
        web = HttpServerFactory.create("http://127.0.0.1:0/",
                new ClassNamesResourceConfig(DiagramSettingsController.class, NewDiagrammDialog.class));
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        web.stop(0);
        rega.destroy();
    }

    /**
     * Sends the body as UTF-8 and reads the reply as UTF-8; getInputStream throws on an HTTP error
     * status, so each call also asserts a successful response.
     */
    private static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Gson parses into a plain Map, so JSON booleans come back as Boolean and can be compared with
     * true.
     */
    private static Map<?, ?> json(String path, String body) throws Exception {
        return new Gson().fromJson(post(path, body), Map.class);
    }

    /** The diagram JSON a detail page holds for its scripts. */
    private static String diagramOf(Map<?, ?> response) {
        // The pattern has no DOTALL flag, so the object must sit on one line; the greedy match
        // runs to the last "};" on that line.
        Matcher m = Pattern.compile("DiagramSettings.diagram = (\\{.*\\});").matcher((String) response.get("content"));
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * params must be comma-separated JSON members without braces; the diagram JSON becomes the
     * "diagram" member of the same object.
     */
    private static String body(String params, String diagram) {
        return "{" + params + ", \"diagram\" : " + diagram + "}";
    }

    /**
     * Each data source id is address.key, for example "LEQ0000001:2.POWER".
     */
    private static IDataSourceGroup group(String address, String... keys) {
        List<IDataSource> dataSources = new ArrayList<IDataSource>();
        for (String key : keys) {
            dataSources.add(new DataSource(address + "." + key, address, key, 0, 0));
        }
        return new IDataSourceGroup() {
            public String getId() { return address; }
            public String getName() { return "HM-ES-PMSw1-Pl " + address; }
            public List<IDataSource> getDataSources() { return dataSources; }
        };
    }

    @Test
    public void settingsPagesCreateEditAndDeleteADiagram() throws Exception {
        MeasurementService service = MeasurementService.getInstance();
        service.addDataSourceGroup(group("LEQ0000001:2", "POWER", "ENERGY_COUNTER"));
        service.addDataSourceGroup(group("LEQ0000002:1", "TEMPERATURE"));
        assertTrue(post("/diagram/NewDiagramDialog.htm?sid=alive", "").contains("name=\"diagramType\" value=\"1\""));
        assertEquals(true, json("/diagram/settings/showDiagramType?sid=alive", "").get("isValid"));

        // Typ 0 bietet laut Vorlage nur POWER und ENERGY_COUNTER an
        Map<?, ?> page = json("/diagram/settings/showAdd?sid=alive&diagramType=0", "");
        String content = (String) page.get("content");
        assertTrue(content.contains("'LEQ0000001:2.POWER'") && !content.contains("TEMPERATURE"));
        String add = "\"notAssignedVisible\": \"1\", \"dataSourceGroupId\": \"LEQ0000001:2\", \"colorIndex\": \"3\"";
        // Both adds use colour index 3 and pass on the diagram from the previous page, so the
        // second add builds on the first.
        page = json("/diagram/settings/addDataSource?sid=alive",
                body(add + ", \"dataSourceId\": \"LEQ0000001:2.POWER\"", diagramOf(page)));
        page = json("/diagram/settings/addDataSource?sid=alive",
                body(add + ", \"dataSourceId\": \"LEQ0000001:2.ENERGY_COUNTER\"", diagramOf(page)));
        assertTrue(diagramOf(page).contains("ENERGY_COUNTER"));
        // Index 1 removes ENERGY_COUNTER, and the page must offer it again among the unassigned
        // sources.
        page = json("/diagram/settings/removeDataSource?sid=alive",
                body("\"notAssignedVisible\": \"1\", \"dataSourceIndex\": \"1\"", diagramOf(page)));
        String diagram = diagramOf(page);
        assertFalse(diagram.contains("ENERGY_COUNTER"));
        assertTrue(((String) page.get("content")).contains("'LEQ0000001:2.ENERGY_COUNTER'"));

        // Inserts a percent-encoded name right after the id; the save must decode it to "Strom
        // Küche". If the JSON lacks the exact text "\"id\":0,", the name is not added.
        diagram = diagram.replace("\"id\":0,", "\"id\":0,\"name\":\"Strom%20K%C3%BCche\",");
        assertEquals("created", json("/diagram/settings/save?sid=alive", body("\"id\": \"0\"", diagram)).get("content"));
        // Takes the newest diagram to be the last one in the service's list.
        IDiagram created = service.getDiagrams().get(service.getDiagrams().size() - 1);
        String id = String.valueOf(created.getId());
        assertEquals("Strom Küche", created.getName());
        assertEquals(3, created.getDataSources().get(0).getColor());
        assertTrue(post("/diagram/settings?sid=alive", "").contains("Strom Küche"));

        page = json("/diagram/settings/showEdit?sid=alive", "{\"id\": \"" + id + "\"}");
        page = json("/diagram/settings/addDataSource?sid=alive",
                body(add + ", \"dataSourceId\": \"LEQ0000001:2.ENERGY_COUNTER\"", diagramOf(page)));
        assertEquals("updated", json("/diagram/settings/save?sid=alive", body("\"id\": \"" + id + "\"", diagramOf(page))).get("content"));
        // The diagram file is read as ISO-8859-1 and must record both data sources after the
        // update.
        File dic = new File(dir.getRoot(), "diagrams/" + id + ".dic");
        assertTrue(new String(Files.readAllBytes(dic.toPath()), StandardCharsets.ISO_8859_1).contains("dataSources=2"));

        // Each flag endpoint answers with "<flag> changed", and the service must then report all
        // three as true.
        for (String flag : new String[] { "active", "operable", "visible" }) {
            assertEquals(flag + " changed", json("/diagram/settings/" + flag + "?sid=alive",
                    "{\"id\": \"" + id + "\", \"value\": \"true\"}").get("content"));
        }
        IDiagram changed = service.getDiagram(created.getId());
        assertTrue(changed.isActive() && changed.isOperable() && changed.isVisible());
        assertEquals(2, changed.getDataSources().size());

        assertEquals("deleted", json("/diagram/settings/delete?sid=alive", "{\"id\": \"" + id + "\"}").get("content"));
        // Deleting must remove both the .dic file and the diagram's RRD file.
        assertFalse(dic.exists() || new File(dir.getRoot(), "rrd/" + id + ".rrd").exists());
        assertFalse(post("/diagram/settings?sid=alive", "").contains("Strom"));
    }

    @Test
    public void refusesDeadSessionsTooManyAndMissingDataSources() throws Exception {
        // With a dead session the page keeps the sessionInvalid placeholder, and the JSON
        // endpoints report it as errorCode.
        assertTrue(post("/diagram/settings?sid=dead", "").contains("${sessionInvalid}"));
        assertEquals("sessionInvalid", json("/diagram/settings/showAdd?sid=dead&diagramType=0", "").get("errorCode"));

        // Builds 15 data source entries, so the add of one more must be refused with
        // diagramTooManyDataSources.
        StringBuilder fifteen = new StringBuilder();
        for (int i = 0; i < 15; i++) {
            fifteen.append(i == 0 ? "" : ",").append("{\"id\":\"LEQ0000003:").append(i).append(".POWER\"}");
        }
        Map<?, ?> response = json("/diagram/settings/addDataSource?sid=alive", body("\"notAssignedVisible\": \"0\", "
                + "\"dataSourceGroupId\": \"LEQ0000001:2\", \"dataSourceId\": \"LEQ0000001:2.POWER\", \"colorIndex\": \"0\"",
                "{\"id\":0,\"type\":0,\"dataSources\":[" + fifteen + "]}"));
        assertEquals("diagramTooManyDataSources", response.get("message"));

        int diagrams = MeasurementService.getInstance().getDiagrams().size();
        // Saving a diagram with no data sources must fail and leave the diagram count unchanged.
        response = json("/diagram/settings/save?sid=alive", body("\"id\": \"0\"", "{\"id\":0,\"name\":\"leer\",\"dataSources\":[]}"));
        assertEquals("not created", response.get("message"));
        assertEquals(diagrams, MeasurementService.getInstance().getDiagrams().size());
    }
}
