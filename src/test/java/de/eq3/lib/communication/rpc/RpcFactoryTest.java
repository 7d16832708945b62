/*
 * Runs the RpcFactory entry points once for XmlRpc and once for JsonRpc, as the Parameterized
 * runner builds one instance per type. Most transports are checked by the same exercise pass over
 * Svc: the local client, an HTTP client against rpcHandler in the JDK HttpServer, a TCP client
 * against a LocalServer behind a plain socket, and an RpcClient whose transport calls the servlet
 * with proxied requests. Other tests cover multicall, serializer and marshaller round trips,
 * marshalling dates from several threads and JSON-only parsing cases.
 */
package de.eq3.lib.communication.rpc;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.communication.rpc.internal.rpc.ReflectiveRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.RpcClient;
import de.eq3.lib.communication.rpc.internal.rpc.RpcMultiCallControl;
import de.eq3.lib.communication.rpc.internal.transport.IRpcTransport;
import de.eq3.lib.communication.rpc.internal.transport.http.RpcServlet;
import de.eq3.lib.communication.rpc.internal.transport.local.LocalServer;
import de.eq3.lib.communication.rpc.internal.transport.local.LocalTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The RPC library through RpcFactory, for XmlRpc and JsonRpc.
 */
@RunWith(Parameterized.class)
public class RpcFactoryTest {

	/**
	 * The annotations set the wire names, so greet is called as greeting, and failQuietly's fault
	 * doesn't reach the caller as an exception.
	 */
	public interface Api {
		@RpcMethod
		DeviceDescription describe(DeviceDescription device, String suffix, int index);

		@RpcMethod
		double scale(double x, boolean negate);

		@RpcMethod
		Map<String, Object> merge(Map<String, Object> struct, String[] keys);

		@RpcMethod
		void fail(String message);

		@RpcMethod(ignoreException = true)
		void failQuietly(String message);

		@RpcMethod("greeting")
		Object greet(String name);
	}

	public static class Svc implements Api {
		/**
		 * The copy gets the original address as parent and null children, so both a changed field
		 * and a null one must survive the round trip.
		 */
		public DeviceDescription describe(DeviceDescription device, String suffix, int index) {
			DeviceDescription channel = device.copy();
			channel.setParent(device.getAddress());
			channel.setAddress(device.getAddress() + suffix);
			channel.setIndex(index);
			channel.setChildren(null);
			return channel;
		}

		public double scale(double x, boolean negate) {
			return negate ? -2 * x : 2 * x;
		}

		/**
		 * Copies the struct, which may be immutable as STRUCT is, and adds keys as an array; at
		 * the caller keys arrives as a list because the result is an untyped map.
		 */
		public Map<String, Object> merge(Map<String, Object> struct, String[] keys) {
			Map<String, Object> result = new HashMap<>(struct);
			result.put("keys", keys);
			result.put("ok", true);
			return result;
		}

		public void fail(String message) {
			throw new IllegalStateException(message);
		}

		public void failQuietly(String message) {
			fail(message);
		}

		public Object greet(String name) {
			// Non-ASCII text both ways checks charset handling on request and answer.
			return "Grüße " + name;
		}
	}

	@Parameters(name = "{0}")
	public static List<RpcType> types() {
		// The name pattern puts the type into each test name.
		return Arrays.asList(RpcType.XmlRpc, RpcType.JsonRpc);
	}

	private final RpcType type;
	private HttpServer server;
	private ServerSocket serverSocket;

	public RpcFactoryTest(RpcType type) {
		this.type = type;
	}

	@After
	public void stop() throws Exception {
		// Only tests that serve or listen set these, so either may be null.
		if (server != null) server.stop(0);
		if (serverSocket != null) serverSocket.close();
	}

	static DeviceDescription device() {
		DeviceDescription d = new DeviceDescription();
		d.setAddress("ABC0000001");
		d.setType("HM-LC-Sw1-FM");
		d.setChildren(new String[] { "ABC0000001:0", "ABC0000001:1" });
		d.setParamSets(new String[] { "MASTER" });
		d.setFlags(3);
		d.setVersion(7);
		return d;
	}

	/**
	 * A struct nested in a struct with a list inside, to check that nesting survives.
	 */
	static final Map<String, Object> STRUCT = Map.of("n", 7, "s", "x", "inner", Map.of("a", List.of(1, 2)));

	/** One pass over the service: all value kinds both ways, a remote fault and an ignored one. */
	static void exercise(Api api) {
		DeviceDescription channel = api.describe(device(), ":1", 1);
		assertEquals("ABC0000001:1", channel.getAddress());
		assertEquals("ABC0000001", channel.getParent());
		assertEquals("HM-LC-Sw1-FM", channel.getType());
		assertArrayEquals(new String[] { "MASTER" }, channel.getParamSets());
		assertNull(channel.getChildren());
		assertEquals(1, channel.getIndex());
		assertEquals(3, channel.getFlags());

		// 1.5 negated and doubled is -3.0; 2.5 doubled is 5.0.
		assertEquals(-3.0, api.scale(1.5, true), 0);
		assertEquals(5.0, api.scale(2.5, false), 0);

		Map<String, Object> expected = new HashMap<>(STRUCT);
		expected.put("keys", List.of("k1", "k2"));
		expected.put("ok", true);
		// keys comes back as List.of("k1", "k2"), not as the String[] merge put in.
		assertEquals(expected, api.merge(STRUCT, new String[] { "k1", "k2" }));

		// An exception thrown by the service comes back as RpcRemoteException carrying its
		// message.
		try {
			api.fail("boom");
			fail("no fault");
		} catch (RpcRemoteException e) {
			assertEquals("boom", e.getFaultMessage());
		}
		api.failQuietly("ignored");
		assertEquals("Grüße Jürgen", api.greet("Jürgen"));
	}

	private String serve() throws Exception {
		// Loopback on port 0; the URL is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/rpc", RpcFactory.rpcHandler(type, "ISO-8859-1", new Svc()));
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/rpc";
	}

	@Test
	public void localClient() {
		exercise(RpcFactory.localClient(type, Api.class, new Svc(), "ISO-8859-1"));
	}

	@Test
	public void httpClientAgainstRpcHandler() throws Exception {
		exercise(RpcFactory.<Api, Api>httpClient(type, Api.class, serve(), "ISO-8859-1"));
	}

	@Test
	public void rpcClientListsMethods() throws Exception {
		Api api = RpcFactory.<Api, Api>httpClient(type, Api.class, serve(), "UTF-8");
		// The list uses wire names, greeting rather than greet, plus system.listMethods and
		// system.multicall; a plain Object is refused.
		List<String> methods = Arrays.asList(RpcFactory.rpcClient(api).listMethods());
		assertTrue(methods.containsAll(List.of("describe", "scale", "merge", "fail", "failQuietly", "greeting",
				"system.listMethods", "system.multicall")));
		assertThrows(IllegalArgumentException.class, () -> RpcFactory.rpcClient(new Object()));
	}

	@Test
	public void tcpClientAgainstLocalServer() throws Exception {
		// The servlet only supplies the format and handler that LocalServer runs.
		RpcServlet servlet = (RpcServlet) RpcFactory.rpcServlet(type, null, new Svc());
		LocalServer localServer = new LocalServer(servlet.getFormat(), servlet.getHandler());
		serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				// One request per connection: readAllBytes returns only at end of stream, so the
				// request is handled once the client ends its output, and the socket closes after
				// the answer.
				try (Socket s = serverSocket.accept()) {
					s.getOutputStream().write(localServer.handleRequest(s.getInputStream().readAllBytes()));
				} catch (Exception e) {
					// accept fails once stop closes serverSocket, which ends the thread; as a
					// daemon it can't hold the JVM open either.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		exercise(RpcFactory.tcpClient(type, Api.class, "127.0.0.1", serverSocket.getLocalPort(), "UTF-8"));
	}

	@Test
	public void rpcServlet() throws Exception {
		HttpServlet servlet = RpcFactory.rpcServlet(type, "127.0.0.1", new Svc());
		IRpcTransport viaServlet = (processor, request, encoding) -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			processor.serializeRequest(request, body);
			byte[] answer;
			try {
				answer = post(servlet, body.toByteArray(), "127.0.0.1");
			} catch (Exception e) {
				throw new RpcException(e);
			}
			return processor.parseResponse(request, new ByteArrayInputStream(answer), encoding);
		};
		exercise(new RpcClient(viaServlet, ((RpcServlet) servlet).getFormat(), "UTF-8").proxy(Api.class));

		// a caller other than bindAddr gets no answer
		assertEquals(0, post(servlet, new byte[0], "127.0.0.2").length);
	}

	@Test
	public void localMultiCallControl() {
		multiCall(RpcFactory.localMultiCallControl(type, Api.class, new Svc(), "UTF-8"));
	}

	@Test
	public void httpMultiCallControl() throws Exception {
		multiCall(RpcFactory.httpMultiCallControl(type, Api.class, serve(), "UTF-8"));
	}

	private static void multiCall(IMultiCallControl<Api> control) {
		// While queued, each call returns null to its caller; the results come only from
		// multiCall, in call order.
		assertNull(control.client().describe(device(), ":2", 2));
		control.client().merge(STRUCT, new String[] { "k" });
		assertNull(control.client().greet("Jürgen"));
		// a primitive result can't be null: refused before it is queued
		assertThrows(IllegalArgumentException.class, () -> control.client().scale(1, false));
		// Three calls are queued, since scale was refused.
		assertEquals(3, control.deferredMethodCount());
		List<Object> results = control.multiCall();
		assertEquals(0, control.deferredMethodCount());
		assertEquals(3, results.size());
		assertEquals("Grüße Jürgen", results.get(2));
		// Results are untyped, so the described device comes back as a map with ADDRESS and INDEX.
		assertEquals("ABC0000001:2", ((Map<?, ?>) results.get(0)).get("ADDRESS"));
		assertEquals(2, ((Map<?, ?>) results.get(0)).get("INDEX"));
		assertEquals(List.of("k"), ((Map<?, ?>) results.get(1)).get("keys"));
		assertEquals(Map.of("a", List.of(1, 2)), ((Map<?, ?>) results.get(1)).get("inner"));

		// one failing call fails the whole multicall
		control.client().describe(device(), ":3", 3);
		control.client().fail("boom");
		// multiCall throws with the failing call's message even though the describe before it
		// would succeed.
		RpcRemoteException e = assertThrows(RpcRemoteException.class, control::multiCall);
		assertEquals("boom", e.getFaultMessage());
	}

	@Test
	public void serializer() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The serializer writes the device to the stream and the marshaller of the same type reads
		// the text back as UTF-8.
		RpcFactory.serializer(type, out).serialize(device());
		assertEquals(device(), RpcFactory.marshaller(type, "UTF-8").unmarshal(out.toString("UTF-8"), DeviceDescription.class));
	}

	@Test
	public void marshaller() {
		IObjectMarshaller m = RpcFactory.marshaller(type, "UTF-8");
		Map<String, Object> struct = new HashMap<>(STRUCT);
		struct.put("on", false);
		struct.put("list", List.of("a", "b"));
		assertEquals(struct, m.unmarshal(m.marshal(struct), Map.class));
		assertArrayEquals(new int[] { 1, -2 }, m.unmarshal(m.marshal(new int[] { 1, -2 }), int[].class));
		assertEquals(2.25, m.unmarshal(m.marshal(2.25), Double.class), 0);
		// Characters with a meaning in markup must come back unchanged.
		assertEquals("a < b & c", m.unmarshal(m.marshal("a < b & c"), String.class));
		assertEquals(device(), m.unmarshal(m.marshal(device()), DeviceDescription.class));

		IObjectMarshaller latin = RpcFactory.marshaller(type, "ISO-8859-1");
		// Text marshalled for one charset is read back by the marshaller for the other, in both
		// directions, with umlauts and the degree sign.
		assertEquals("Küche 21°C", m.unmarshal(latin.marshal("Küche 21°C"), String.class));
		assertEquals("Flur ä", latin.unmarshal(m.marshal("Flur ä"), String.class));
	}

	@Test
	public void multiCallThroughReflectiveHandler() throws Exception {
		// A servlet without a service is built only for its format; the multicall reaches
		// ReflectiveRpcHandler through LocalTransport, without the servlet.
		var format = ((RpcServlet) RpcFactory.rpcServlet(type, null)).getFormat();
		IMultiCallControl<Api> control = new RpcMultiCallControl<>(Api.class,
				new LocalTransport(new LocalServer(format, new ReflectiveRpcHandler(new Svc()))), format, "UTF-8");
		control.client().merge(STRUCT, new String[] { "k" });
		control.client().describe(device(), ":2", 2);
		List<Object> results = control.multiCall();
		assertEquals(List.of("k"), ((Map<?, ?>) results.get(0)).get("keys"));
		assertEquals("ABC0000001:2", ((Map<?, ?>) results.get(1)).get("ADDRESS"));
	}

	@Test
	public void datesFromSeveralThreads() throws Exception {
		IObjectMarshaller m = RpcFactory.marshaller(type, "UTF-8");
		List<Callable<Boolean>> jobs = new ArrayList<>();
		for (int t = 0; t < 8; t++) {
			// Each thread round-trips its own date 500 times; a mismatch returns false, and an
			// exception comes out of f.get.
			Date date = new Date(1_000_000_000_000L + t * 90_061_000L);
			jobs.add(() -> {
				for (int i = 0; i < 500; i++) {
					if (!date.equals(m.unmarshal(m.marshal(date), Date.class))) return false;
				}
				return true;
			});
		}
		// Eight threads so all jobs run at the same time; invokeAll waits until all are done.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (Future<Boolean> f : pool.invokeAll(jobs)) assertTrue(f.get());
		pool.shutdown();
	}

	@Test
	public void jsonShortParamsAndLongInStruct() throws Exception {
		// Under XmlRpc the test is skipped, not failed.
		assumeTrue(type == RpcType.JsonRpc);
		RpcServlet servlet = (RpcServlet) RpcFactory.rpcServlet(type, null, new Svc());
		LocalServer server = new LocalServer(servlet.getFormat(), servlet.getHandler());
		// fewer params than merge takes: keys stays null, and the id after params is still read
		String answer = new String(server.handleRequest("{\"method\":\"merge\",\"params\":[{\"a\":1}],\"id\":7}".getBytes("UTF-8")), "UTF-8");
		assertTrue(answer, answer.contains("\"ok\":true") && answer.contains("\"id\":7"));
		answer = new String(server.handleRequest(("{\"method\":\"system.multicall\",\"params\":[[{\"methodName\":\"merge\","
				+ "\"params\":[{\"a\":1}]},{\"methodName\":\"greeting\",\"params\":[\"x\"]}]]}").getBytes("UTF-8")), "UTF-8");
		// The check uses "e x", the ASCII end of "Grüße x", so it doesn't depend on how ü and ß
		// are encoded.
		assertTrue(answer, answer.contains("\"ok\":true") && answer.contains("e x\""));
		// 1700000000000 is beyond the int range, so it must come back as a Long for the map to
		// equal Map.of with a long.
		assertEquals(Map.of("t", 1700000000000L), RpcFactory.marshaller(type, "UTF-8").unmarshal("{\"t\":1700000000000}", Map.class));
	}

	/** Posts body to the servlet as a caller from remoteAddr and returns the response body. */
	static byte[] post(HttpServlet servlet, byte[] body, String remoteAddr) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// read gives -1 at the end of the body, while isFinished always reports false.
		ServletInputStream sin = new ServletInputStream() {
			public int read() { return in.read(); }
			public boolean isFinished() { return false; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
		ServletOutputStream sout = new ServletOutputStream() {
			public void write(int b) { out.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
		// Request and response proxies share one table keyed by method name, and any other method
		// returns null; for a method with a primitive result that throws NullPointerException, so
		// the servlet must only call such methods if they are listed here.
		Map<String, Object> answers = Map.of("getMethod", "POST", "getRemoteAddr", remoteAddr,
				"getRemoteHost", remoteAddr, "getInputStream", sin, "getOutputStream", sout,
				"getCharacterEncoding", "UTF-8", "getProtocol", "HTTP/1.1");
		HttpServletRequest req = proxy(HttpServletRequest.class, answers);
		HttpServletResponse resp = proxy(HttpServletResponse.class, answers);
		servlet.service(req, resp);
		return out.toByteArray();
	}

	private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
		// The arguments are ignored; only the method name picks the answer.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
				(p, method, args) -> answers.get(method.getName())));
	}
}
