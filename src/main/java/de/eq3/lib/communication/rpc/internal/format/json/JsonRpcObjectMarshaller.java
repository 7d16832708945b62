/*
 * Converts a single object to a JSON string and back, outside any request or response envelope.
 * Marshalling serializes into an in-memory buffer, which the serializer always writes as UTF-8,
 * then decodes those bytes as UTF-8. Unmarshalling encodes the string as UTF-8, which the parser
 * reads, and parses exactly one value of the requested class.
 */
package de.eq3.lib.communication.rpc.internal.format.json;

import de.eq3.lib.communication.rpc.IObjectMarshaller;
import de.eq3.lib.communication.rpc.RpcSerializationException;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.codehaus.jackson.JsonEncoding;

/**
 * Json object marshaller for serialization
 * 
 */
public class JsonRpcObjectMarshaller implements IObjectMarshaller {

	private final IFieldAccess fieldAccess;

	/**
	 * Constructor
	 * 
	 * @param fieldAccess
	 *            The field access used to get the body of a message.
	 * @param encoding
	 *            not used: JSON is always written and read as UTF-8.
	 */
	public JsonRpcObjectMarshaller(final IFieldAccess fieldAccess,
			final String encoding) {
		this.fieldAccess = fieldAccess;
	}

	/**
	 * @{inheritDoc
	 * @see de.eq3.lib.communication.rpc.IObjectMarshaller#marshal( java.lang.Object)
	 */
	@Override
	public String marshal(final Object object) throws RpcSerializationException {
		try {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final JsonRpcSerializer serializer = new JsonRpcSerializer(stream,
					fieldAccess);
			serializer.serialize(object);
			return stream.toString(JsonEncoding.UTF8.getJavaName());
		} catch (final IOException e) {
			throw new RpcSerializationException("Can not marshal object", e);
		}

	}

	/**
	 * @{inheritDoc
	 * @see de.eq3.lib.communication.rpc.IObjectMarshaller# unmarshal(java.lang.String, java.lang.Class)
	 */
	@Override
	public <T> T unmarshal(final String encoded, final Class<T> clazz)
			throws RpcSerializationException {
		try {
			final ByteArrayInputStream stream = new ByteArrayInputStream(
					encoded.getBytes(JsonEncoding.UTF8.getJavaName()));
			final JsonRpcParser parser = new JsonRpcParser(stream, fieldAccess);
			// The cast is unchecked, so a mismatch only shows up as a ClassCastException where the
			// caller uses the result. For example, the input null returns null for any clazz.
			@SuppressWarnings("unchecked")
			final T object = (T) parser.parseObjectOfClass(clazz);
			return object;
		} catch (final UnsupportedEncodingException e) {
			throw new RpcSerializationException("Can not unmarshal object", e);
		} catch (final IOException e) {
			throw new RpcSerializationException("Can not unmarshal object", e);
		}
	}
}
