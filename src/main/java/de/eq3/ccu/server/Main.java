/*
 * Starts the server. It loads the settings from the file named by the first argument, or from
 * conf/server.properties, and builds and wires the services in a fixed order. It then serves HTTP
 * with XML-RPC endpoints under /bidcos and /rega and the REST controllers at the root, and finally
 * registers its own BidCos callback URL. A shutdown hook stops the HTTP server and closes the
 * measurement databases.
 */
package de.eq3.ccu.server;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.groupadministration.http.service.GroupAdministrationController;
import de.eq3.ccu.groupdevice.service.GroupDeviceSetup;
import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.ccu.measurement.BidCosDataSourceProvider;
import de.eq3.ccu.measurement.http.service.DiagramSettingsController;
import de.eq3.ccu.measurement.http.service.NewDiagrammDialog;
import de.eq3.ccu.virtualdevice.service.RegaConfiguration;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcType;
import de.eq3.lib.datalogging.rrd.RrdDatalogging;
import de.eq3.lib.measurement.MeasurementService;
import de.eq3.lib.util.Eq3Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * Start des Servers: liest die Einstellungsdatei (erstes Argument, sonst conf/server.properties),
 * erzeugt und verbindet die Dienste und bedient HTTP (Controller und XML-RPC-Endpunkte).
 */
public class Main {

	private static final Eq3Logger log = new Eq3Logger(Main.class);

	private final Properties settings;
	private HttpServer httpServer;

	public Main(Properties settings) {
		this.settings = settings;
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		// try-with-resources closes the file. A missing file throws IOException out of main, and
		// nothing is started.
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "conf/server.properties")) {
			settings.load(in);
		}
		final Main main = new Main(settings);
		main.start();
		// The hook is added only after start() returns, so if start() throws, no hook is
		// installed.
		Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
	}

	public void start() throws IOException {
		String encoding = settings.getProperty("rpc.encoding");
		String host = settings.getProperty("http.host");
		// A missing http.port makes parseInt throw NumberFormatException before any service is
		// built.
		int port = Integer.parseInt(settings.getProperty("http.port"));
		String ownUrl = "http://" + host + ":" + port;

		// Set before the HTTP server starts, so session checks have an RPC client from the first
		// request.
		SessionVerifier.getInstance().setRegaUrl(settings.getProperty("rega.url"));

		BidCosRpcDispatcher dispatcher = new BidCosRpcDispatcher(settings.getProperty("config.dir"), encoding);

		VirtualDeviceHolder virtualDeviceHolder = new VirtualDeviceHolder();
		VirtualDeviceHandlerRega regaHandler = new VirtualDeviceHandlerRega(new RegaConfiguration(
				Boolean.parseBoolean(settings.getProperty("rega.debug")), settings.getProperty("rega.ip"),
				settings.getProperty("rega.handler.file")), virtualDeviceHolder);

		MeasurementService measurementService = MeasurementService.getInstance();
		measurementService.init(new RrdDatalogging(settings.getProperty("diagram.rrd.dir")),
				settings.getProperty("diagram.dir"), settings.getProperty("diagram.template.dir"));
		// Created before initBidCosCache and the group setup, so its listeners are registered
		// before those later dispatcher steps run.
		new BidCosDataSourceProvider(dispatcher, measurementService).init();

		dispatcher.initBidCosCache();
		GroupDeviceSetup.start(settings.getProperty("group.dir"), settings.getProperty("group.definitions.file"),
				dispatcher, regaHandler);
		regaHandler.initFromHandlerFile();

		// A backlog of 0 lets the system choose its default queue length.
		httpServer = HttpServer.create(new InetSocketAddress(host, port), 0);
		// Both XML-RPC endpoints use the encoding from rpc.encoding.
		httpServer.createContext("/bidcos", RpcFactory.rpcHandler(RpcType.XmlRpc, encoding, dispatcher));
		httpServer.createContext("/rega", RpcFactory.rpcHandler(RpcType.XmlRpc, encoding, regaHandler));
		// HttpServer picks the longest matching prefix, so the root context serves every path
		// outside /bidcos and /rega.
		httpServer.createContext("/", ContainerFactory.createContainer(HttpHandler.class, new ClassNamesResourceConfig(
				GroupAdministrationController.class, DiagramSettingsController.class, NewDiagrammDialog.class)));
		httpServer.start();
		log.info("Server listens on {}", ownUrl);

		// Done last, once the server listens, so callbacks to the /bidcos endpoint can be
		// answered.
		dispatcher.registerClients(ownUrl + "/bidcos");
	}

	public void stop() {
		// Null when start() was not called or failed before the server was created. stop(0) does
		// not wait for running exchanges.
		if (httpServer != null) {
			httpServer.stop(0);
		}
		MeasurementService.getInstance().closeDatabases();
	}
}
