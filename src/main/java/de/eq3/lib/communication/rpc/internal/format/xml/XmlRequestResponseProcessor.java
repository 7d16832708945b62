/*
 * Adapts IRequestResponseProcessor to XML-RPC by handing each of its four operations to a freshly
 * built XmlRpcSerializer or XmlRpcParser, bound to the stream it was given. Outgoing requests and
 * responses pass through the serializer, and incoming ones through the parser. A StAX
 * XMLStreamException from either is wrapped in RpcSerializationException, so callers only deal
 * with RpcException types. The field accessor is the only state that shapes the output, and it is
 * shared unchanged by every serializer and parser created here.
 */
package de.eq3.lib.communication.rpc.internal.format.xml;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcSerializationException;
import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.lib.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

/**
 * Implements {@link IRequestResponseProcessor} based on XML-format.
 *
 */
public final class XmlRequestResponseProcessor implements
		IRequestResponseProcessor {

	/**
	 * {@link IFieldAccess} used for reflective access to object properties in
	 * (de)serialization-process.
	 */
	private final IFieldAccess fieldAccess;

	/**
	 * Creates a new instance using the fieldAccess handed over.
	 * 
	 * @param fieldAccess
	 *            used for reflective access to object properties.
	 */
	public XmlRequestResponseProcessor(final IFieldAccess fieldAccess) {
		// Stored once and passed unchanged to every serializer and parser this instance creates,
		// so all four operations map object fields the same way.
		this.fieldAccess = fieldAccess;
	}

	private static final boolean DEBUG = false;

	private static final String WORKING_DIR = System.getProperty("user.dir");
	private static final String SEPARATOR = System.getProperty("file.separator");
	private static String REQUEST_STREAM_FILE = WORKING_DIR + SEPARATOR
			+ "requestStreamCopy";
	private static String RESPONSE_STREAM_FILE = WORKING_DIR + SEPARATOR
			+ "responseStreamCopy";
	private static String FLAG_NAME = WORKING_DIR + SEPARATOR
			+ "erroneousRpcCall";

	@Override
	public void serializeRequest(final RpcRequest request,
			final OutputStream outputStream) throws RpcException {

		try {
			// A new serializer is built for each call because it writes one complete document and
			// then closes its XML writer, so one instance cannot carry a second message.
			XmlRpcSerializer serializer = new XmlRpcSerializer(outputStream,
					fieldAccess);

			serializer.serializeRequest(request);
		} catch (XMLStreamException e) {
			throw new RpcSerializationException(e);
		}

	}

	@Override
	public RpcResponse parseResponse(final RpcRequest request,
			final InputStream inputStream, final String encoding)
			throws RpcException {
		try {
			// The request is passed on so the parser can use the return type of its Method as the
			// target type. A remote fault is also returned as an RpcResponse holding an
			// RpcRemoteException, not thrown.
			XmlRpcParser parser = new XmlRpcParser(inputStream,
					this.fieldAccess, encoding);

			return parser.parseMethodResponse(request);
		} catch (XMLStreamException e) {
			throw new RpcSerializationException(e);
		}
	}

	@Override
	public RpcRequest parseRequest(final IRpcHandler handler,
			final InputStream inputStream, final String encoding)
			throws IOException, RpcException {

		try {
			// The handler resolves the method name read from the stream. A name equal to
			// system.multicall, ignoring case, yields one request whose single argument is the
			// array of nested calls.
			XmlRpcParser parser = new XmlRpcParser(inputStream,
					this.fieldAccess, encoding);

			return parser.parseMethodCall(handler);
		} catch (XMLStreamException e) {
			throw new RpcSerializationException(e);
		}

	}

	@Override
	public void serializeResponse(final RpcResponse result,
			final OutputStream outputStream) throws RpcSerializationException,
			RpcException {

		try {
			// The serializer checks response.isSuccess(): on success it wraps the result in params
			// and param, otherwise it writes a fault struct with faultCode and faultString.
			XmlRpcSerializer serializer = new XmlRpcSerializer(outputStream,
					fieldAccess);

			serializer.serializeResponse(result);
		} catch (XMLStreamException e) {
			throw new RpcSerializationException(e);
		}
	}

	private String getTimeStamp() {
		DateFormat fmt = new SimpleDateFormat("hh_mm_ss_SS");
		return fmt.format(new Date());
	}

	private int getRandomInt() {
		SecureRandom prng;
		int num = 4711;
		try {
			prng = SecureRandom.getInstance("SHA1PRNG");
			num = prng.nextInt(100);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return num;
	}
}
