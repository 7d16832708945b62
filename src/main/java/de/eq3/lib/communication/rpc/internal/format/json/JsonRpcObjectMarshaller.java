/*
 * Converts a single object to a JSON string and back, outside any request or response envelope.
 * Marshalling serializes into an in-memory buffer, which the serializer always writes as UTF-8,
 * then decodes those bytes with the configured encoding. Unmarshalling encodes the string with
 * that encoding and parses exactly one value of the requested class.
 */
package de.eq3.lib.communication.rpc.internal.format.json;

import de.eq3.lib.communication.rpc.IObjectMarshaller;
import de.eq3.lib.communication.rpc.RpcSerializationException;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Json object marshaller for serialization
 * 
 */
public class JsonRpcObjectMarshaller implements IObjectMarshaller {

	private final IFieldAccess fieldAccess;
	/**
	 * Charset name used both to decode the marshalled bytes and to encode the string before
	 * unmarshalling.
	 */
	private final String encoding;

	/**
	 * Constructor
	 * 
	 * @param fieldAccess
	 *            The field access used to get the body of a message.
	 * @param encoding
	 */
	public JsonRpcObjectMarshaller(final IFieldAccess fieldAccess,
			final String encoding) {
		this.fieldAccess = fieldAccess;
		this.encoding = encoding;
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
			// An unknown encoding name raises UnsupportedEncodingException here, which the
			// IOException catch wraps.
			return stream.toString(encoding);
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
					encoded.getBytes(encoding));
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
