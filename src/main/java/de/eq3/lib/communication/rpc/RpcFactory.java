package de.eq3.lib.communication.rpc;

import com.sun.net.httpserver.HttpHandler;

import de.eq3.lib.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.format.bin.BinRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.format.json.JsonRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.format.json.JsonRpcObjectMarshaller;
import de.eq3.lib.communication.rpc.internal.format.json.JsonRpcSerializer;
import de.eq3.lib.communication.rpc.internal.format.xml.XmlRequestResponseProcessor;
import de.eq3.lib.communication.rpc.internal.format.xml.XmlRpcObjectMarshaller;
import de.eq3.lib.communication.rpc.internal.format.xml.XmlRpcSerializer;
import de.eq3.lib.communication.rpc.internal.rpc.AnnotationAwareRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.CachedAnnotationAwareReflectiveAccess;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.lib.communication.rpc.internal.rpc.RpcClient;
import de.eq3.lib.communication.rpc.internal.rpc.RpcMultiCallControl;
import de.eq3.lib.communication.rpc.internal.transport.IRpcTransport;
import de.eq3.lib.communication.rpc.internal.transport.http.HttpTransport;
import de.eq3.lib.communication.rpc.internal.transport.http.RpcHttpHandler;
import de.eq3.lib.communication.rpc.internal.transport.http.RpcServlet;
import de.eq3.lib.communication.rpc.internal.transport.local.LocalServer;
import de.eq3.lib.communication.rpc.internal.transport.local.LocalTransport;
import de.eq3.lib.communication.rpc.internal.transport.tcp.SocketTransport;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServlet;
import javax.xml.stream.XMLStreamException;

/**
 * Static aggregator for the creation of RPC-clients/servers.
 */
public final class RpcFactory {
	/**
	 * Generate a local RPC handler to the given service.
	 * The service will get serialized  according to the <code>type</code>.
	 * This handler is not usable to communicate to remote services, only local.
	 */
	public static <R> R localClient(RpcType type, Class<R> rpcInterface, R serviceImplementation, String outgoingCharset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		
		IRequestResponseProcessor format = format(type, fieldAccess);

		AnnotationAwareRpcHandler rpcHandler = new AnnotationAwareRpcHandler();
		rpcHandler.addService(serviceImplementation);
		
		IRpcTransport localServer = 
			new LocalTransport(
				new LocalServer(format, rpcHandler)
				);
		
		RpcClient rpcClient = new RpcClient(localServer, format, outgoingCharset);
		
		return rpcClient.proxy(rpcInterface);
	}

	/**
	 * Create a client that connects to an RPC server (running on a different machine) 
	 * via HTTP. The client presents itself using the generics class.
	 */
	public static <Interface, Clazz extends Interface> Clazz httpClient(RpcType type, Class<Interface> rpcInterface, String url, String outgoingCharset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		
		IRequestResponseProcessor format = format(type, fieldAccess);
		
		IRpcTransport httpServer = new HttpTransport(url);
		
		RpcClient rpcClient = new RpcClient(httpServer, format, outgoingCharset);

		return rpcClient.proxy(rpcInterface);
	}

	/**
	 * Create a client that connects to an RPC server (running on a different machine) 
	 * via TCP-Raw-Sockets. The client presents itself using the generics class.
	 */
	public static <T> T tcpClient(RpcType type, Class<T> rpcInterface, String hostname, int port, String outgoingCharset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		
		IRequestResponseProcessor format = format(type, fieldAccess);
		
		IRpcTransport tcpServer = new SocketTransport(hostname, port);
		
		RpcClient rpcClient = new RpcClient(tcpServer, format, outgoingCharset);
		
		return rpcClient.proxy(rpcInterface);
	}

	/**
	 * Returns the RPC client behind the given proxy, or throws if it is none.
	 * 
	 * @param <T>
	 * @param proxy
	 * @return
	 */
	public static <T> RpcClient rpcClient(T proxy) {
		InvocationHandler ih = Proxy.getInvocationHandler(proxy);
		
		if (ih instanceof RpcClient) {
			return (RpcClient) ih;
		}
		else {
			throw new IllegalArgumentException("Given object is not an RPC Proxy!");
		}
	}
	
	public static <Interface> IMultiCallControl<Interface> localMultiCallControl(RpcType type, Class<Interface> rpcInterface, Interface serviceImplementation, String outgoingCharset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		
		IRequestResponseProcessor format = format(type, fieldAccess);

		AnnotationAwareRpcHandler rpcHandler = new AnnotationAwareRpcHandler();
		rpcHandler.addService(serviceImplementation);
		
		IRpcTransport localServer = 
			new LocalTransport(
				new LocalServer(format, rpcHandler)
				);
		
		return new RpcMultiCallControl<Interface>(rpcInterface, localServer, format, outgoingCharset);
	}

	public static <Interface> IMultiCallControl<Interface> httpMultiCallControl(RpcType type, Class<Interface> rpcInterface, String url, String outgoingCharset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		
		IRequestResponseProcessor format = format(type, fieldAccess);
		
		IRpcTransport httpServer = new HttpTransport(url);
		
		return new RpcMultiCallControl<Interface>(rpcInterface, httpServer, format, outgoingCharset);
	}

	/**
	 * Create a serlvet-based RPC handler for the given serialization-type that can take all the given
	 * service objects.
	 * 
	 * The service objects have to be annotated by {@link RpcMethod} and {@link RpcMember} annotations (for the methods/fields).
	 * 
	 * @param type
     * @param bindAddr
     * @param services
	 * @return
	 */
	public static HttpServlet rpcServlet(RpcType type, String bindAddr, Object ... services) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		
		IRequestResponseProcessor format = format(type, fieldAccess);
		
		AnnotationAwareRpcHandler rpcHandler = new AnnotationAwareRpcHandler();
		
		for (Object service : services) {
			rpcHandler.addService(service);
		}
		
		return new RpcServlet(type, format, rpcHandler, bindAddr);
	}

	public static HttpHandler rpcHandler(RpcType type, String encoding, Object ... services) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		
		IRequestResponseProcessor format = format(type, fieldAccess);
		
		AnnotationAwareRpcHandler rpcHandler = new AnnotationAwareRpcHandler();
		
		for (Object service : services) {
			rpcHandler.addService(service);
		}
		
		return new RpcHttpHandler(type, format, rpcHandler, encoding);
	}
	
	public static IObjectSerializer serializer(RpcType type, OutputStream out) throws IOException {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
		
		switch (type) {
		case XmlRpc: 
			try {
				return new XmlRpcSerializer(out, fieldAccess);
			} catch (XMLStreamException e) {
				throw new IOException(e);
			}
		case JsonRpc:
			return new JsonRpcSerializer(out, fieldAccess);
		}
		throw new IllegalArgumentException("No serializer for type: " + type);
	}
	
	/**
	 * Create a marshaller for the given type. A marshaller converts a string in the format specified
	 * by xxx-rpc to an object (or vice versa)
	 * 
	 * @param type
	 * @param outgoingCharset
	 * @return
	 */
	public static IObjectMarshaller marshaller(RpcType type, String outgoingCharset) {
		IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();

		switch (type) {
		case XmlRpc: 
			return new XmlRpcObjectMarshaller(fieldAccess, outgoingCharset);
		case JsonRpc:
			return new JsonRpcObjectMarshaller(fieldAccess, outgoingCharset);
		}
		throw new IllegalArgumentException("No marshaller for type: " + type);
	}

	private static IRequestResponseProcessor format(RpcType type,
			IFieldAccess fieldAccess) {
		switch(type) {
		case XmlRpc: return new XmlRequestResponseProcessor(fieldAccess);
		case JsonRpc: return new JsonRequestResponseProcessor(fieldAccess);
		case BinRpc: return new BinRequestResponseProcessor(fieldAccess);
		}
		throw new IllegalArgumentException("Unknown type: " + type);
	}
}
