/*
 * Tests the RPC wire formats. Asking the factory for a BinRpc local client is expected to fail as
 * not implemented. The XML-RPC marshaller must read values written the way other XML-RPC
 * implementations write them. The XML-RPC servlet must answer a system.multicall whose entries
 * give the method name as a typed string.
 */
package de.eq3.lib.communication.rpc;

import static org.junit.Assert.*;

import de.eq3.lib.communication.rpc.RpcFactoryTest.Api;
import de.eq3.lib.communication.rpc.RpcFactoryTest.Svc;
import de.eq3.lib.communication.rpc.util.NotImplementedException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RpcWireFormTest {

	@Test
	public void binRpcIsNotImplemented() {
		// The factory call itself is expected to throw, before any client exists.
		assertThrows(NotImplementedException.class, () -> RpcFactory.localClient(RpcType.BinRpc, Api.class, new Svc(), "UTF-8"));
	}

	/** XML-RPC as other implementations write it: typed and empty strings, nil, whitespace between tags. */
	@Test
	public void xmlRpcReadsStandardValues() {
		String xml = "<value><array><data>\n<value><string>x</string></value>\n<value><string></string></value>\n"
				+ "<value><nil/></value>\n<value><int>3</int></value>\n</data></array></value>";
		// Each value maps to one element: a typed string, an empty string, nil as null and int as
		// Integer; the newlines between tags must be ignored.
		assertArrayEquals(new Object[] { "x", "", null, 3 }, RpcFactory.marshaller(RpcType.XmlRpc, "UTF-8").unmarshal(xml, Object[].class));
	}

	@Test
	public void xmlRpcMulticallWithTypedMethodNames() throws Exception {
		String call = "<?xml version='1.0'?>\n<methodCall>\n<methodName>system.multicall</methodName>\n<params>\n<param>\n"
				+ "<value><array><data>\n" + scale("1.5", "1") + scale("2", "0") + "</data></array></value>\n</param>\n</params>\n</methodCall>\n";
		String answer = new String(RpcFactoryTest.post(RpcFactory.rpcServlet(RpcType.XmlRpc, null, new Svc()),
				call.getBytes(StandardCharsets.UTF_8), "127.0.0.1"), StandardCharsets.UTF_8);
		// The test's expected values are -3.0 for scale 1.5 with negate "1" and 4.0 for scale 2
		// with negate "0", as plain doubles in the result array.
		assertTrue(answer, answer.contains("<data><value><double>-3.0</double></value><value><double>4.0</double></value></data>"));
	}

	/**
	 * Builds one multicall entry: a struct with methodName and a params array holding a double and
	 * an XML-RPC boolean ("1" or "0").
	 */
	private static String scale(String x, String negate) {
		return "<value><struct>\n<member>\n<name>methodName</name>\n<value><string>scale</string></value>\n</member>\n"
				+ "<member>\n<name>params</name>\n<value><array><data>\n<value><double>" + x + "</double></value>\n"
				+ "<value><boolean>" + negate + "</boolean></value>\n</data></array></value>\n</member>\n</struct></value>\n";
	}
}
