/*
 * Converts between a string in an RPC format and objects, decoding into the class given.
 */
package de.eq3.lib.communication.rpc;

public interface IObjectMarshaller {
	<T> T unmarshal(String s, Class<T> clazz) throws RpcSerializationException, RpcException;

	String marshal(Object o) throws RpcSerializationException, RpcException;
}
