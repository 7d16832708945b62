/*
 * Converts a single object to an XML-RPC value string and back, using XmlRpcSerializer and
 * XmlRpcParser over in-memory byte buffers instead of network streams. The configured encoding is
 * used in both directions: it decodes the written bytes into a String, and it encodes a String
 * back into bytes, which the parser is also told to expect.
 */
package de.eq3.lib.communication.rpc.internal.format.xml;

import de.eq3.lib.communication.rpc.IObjectMarshaller;
import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcSerializationException;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;

public class XmlRpcObjectMarshaller implements IObjectMarshaller {
	private final IFieldAccess fieldAccess;

	/**
	 * Encoding to be used in XML.
	 */
	private final String encoding;

	public XmlRpcObjectMarshaller(final IFieldAccess fieldAccess,
			final String encoding) {
		this.fieldAccess = fieldAccess;
		this.encoding = encoding;
	}

	@Override
	public String marshal(final Object object) throws RpcException {
		try {
			// serialize writes one bare value element with no XML declaration, which is the shape
			// parseObjectOfClass reads back. An unknown encoding name fails in toString as an
			// IOException, which is wrapped like a serializer error.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XmlRpcSerializer serializer = new XmlRpcSerializer(baos,
					this.fieldAccess);
			serializer.serialize(object);
			return baos.toString(this.encoding);
		} catch (XMLStreamException e) {
			throw new RpcSerializationException("Can not marshal object", e);
		} catch (IOException e) {
			throw new RpcSerializationException("Can not marshal object", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T unmarshal(final String string, final Class<T> type)
			throws RpcException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(
					string.getBytes(this.encoding));
			XmlRpcParser parser = new XmlRpcParser(bais, this.fieldAccess,
					this.encoding);
			// The cast to T is unchecked. The parser chooses the Java type from the XML tag, and
			// type only steers structs, arrays and doubles, so a mismatch shows up as a
			// ClassCastException where the caller uses the result.
			return (T) parser.parseObjectOfClass(type);
		} catch (UnsupportedEncodingException e) {
			throw new RpcSerializationException("Can not unmarshal object", e);
		} catch (XMLStreamException e) {
			throw new RpcSerializationException("Can not unmarshal object", e);
		}
	}

}
