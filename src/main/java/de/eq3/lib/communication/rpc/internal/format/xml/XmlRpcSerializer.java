/*
 * Writes XML-RPC documents and single values through a StAX writer, in the element layout that
 * XmlRpcParser walks positionally. serializeRequest and serializeResponse wrap their payload in a
 * full document, while serialize writes one bare value element. All three close the writer when
 * done, so each instance produces exactly one output. serializeValue is the hub: it wraps every
 * value in a value element, picks the XML type from the base class's hash of the object, and
 * recurses through the map, object, collection and array writers for nested data.
 */
package de.eq3.lib.communication.rpc.internal.format.xml;

import de.eq3.lib.communication.rpc.IObjectSerializer;
import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcSerializationException;
import de.eq3.lib.communication.rpc.RpcStruct;
import de.eq3.lib.communication.rpc.internal.format.RpcFormatBase;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.lib.communication.rpc.internal.rpc.RpcField;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.util.IOHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Serializes objects to XML using Stax.
 * 
 */
public final class XmlRpcSerializer extends RpcFormatBase
							 implements IObjectSerializer {

	/**
	 * Underlying xml-writer
	 */
	private XMLStreamWriter writer;

	/**
	 * Accessor for object-properties.
	 */
	private IFieldAccess access;

	/**
	 * Creates a new instance using the {@link OutputStream} and
	 * {@link IFieldAccess} given.
	 * 
	 * @param outputStream
	 *            to write to.
	 * @param fieldAccess
	 *            to use.
	 * @throws XMLStreamException
	 *             in case of a initialisation-error.
	 */
	public XmlRpcSerializer(final OutputStream outputStream,
			final IFieldAccess fieldAccess) throws XMLStreamException {
		// factory is a static field declared further down, so it is already initialised before any
		// constructor runs. US-ASCII writes every other character as a character reference, which
		// reads the same under whatever charset the peer reads with.
		this.writer = factory.createXMLStreamWriter(outputStream, "US-ASCII");
		this.access = fieldAccess;
	}

	/**
	 * Serializes a {@link RpcRequest} to the writer.
	 * 
	 * @param request
	 *            to serialize.
	 * @throws XMLStreamException
	 *             in case of an error.
	 * @throws RpcSerializationException
	 *             in case of an erroneous structure for this object.
	 * @throws RpcException
	 *             in the object can not be mapped to the internal structure.
	 */
	public void serializeRequest(final RpcRequest request)
			throws XMLStreamException,
			RpcSerializationException,
			RpcException {

		// Writes methodCall with methodName and params, the order parseMethodCall reads them in.
		// The method name must come first, since the parser takes the text right after its start
		// tag.
		this.writer.writeStartDocument();
		this.writer.writeStartElement(METHOD_CALL);
		this.writer.writeStartElement(METHOD_NAME);
		this.writer.writeCharacters(request.getMethodName());
		this.writer.writeEndElement();
		// A null args array still writes an empty params element, which the parser turns into an
		// all-null argument array.
		serializeParams(request.getArgs());
		this.writer.writeEndElement();
		this.writer.writeEndDocument();
		// Ends this serializer's use: a second document written through the same instance would go
		// to a closed writer.
		IOHelper.safeClose(this.writer);
	}

	/**
	 * Serializes a {@link RpcResponse} to the writer.
	 * 
	 * @param response
	 *            to serialize.
	 * @throws XMLStreamException
	 *             in case of an error.
	 * @throws RpcSerializationException
	 *             in case of an erroneous structure for this object.
	 * @throws RpcException
	 *             in case the object can not be mapped to the internal model.
	 */
	public void serializeResponse(final RpcResponse response)
			throws XMLStreamException,
			RpcSerializationException,
			RpcException {

		this.writer.writeStartDocument();
		this.writer.writeStartElement(METHOD_RESPONSE);

		// Success writes params and param around exactly one value, matching the two nextTag steps
		// parseMethodResponse takes before reading it.
		if (response.isSuccess()) {
			this.writer.writeStartElement(PARAMS);
			this.writer.writeStartElement(PARAM);
			serializeValue(response.getResult());
			this.writer.writeEndElement();
			this.writer.writeEndElement();
		} else {
			this.writer.writeStartElement(FAULT);
			RpcStruct failure = new RpcStruct();
			failure.put("faultCode", response.getErrorCode());
			// The fault string is taken from the message of the error cause, so the response must
			// carry a non-null cause whenever isSuccess is false.
			failure.put("faultString", response.getErrorCause().getMessage());
			serializeValue(failure);
			this.writer.writeEndElement();
		}

		this.writer.writeEndElement();
		this.writer.writeEndDocument();
		IOHelper.safeClose(this.writer);
	}

	@Override
	public void serialize(final Object object) throws IOException,
			RpcSerializationException, RpcException {
		try {
			// Writes only the value element, with no document start, which is what
			// parseObjectOfClass expects to read back.
			serializeValue(object);
			IOHelper.safeClose(this.writer);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes the parameters to a message.
	 * 
	 * @param args
	 *            to write.
	 * @throws XMLStreamException
	 *             in case of an erroneous xml-stream.
	 * @throws RpcSerializationException
	 *             in case of data that can not be written to the stream.
	 * @throws RpcException
	 *             in case an object can not be mapped.
	 */
	private void serializeParams(final Object[] args)
			throws XMLStreamException,
			RpcSerializationException,
			RpcException {
		this.writer.writeStartElement(PARAMS);

		// Each argument gets its own param element, in array order. The parser assigns them to
		// parameter positions in that same order.
		if (args != null) {
			for (Object o : args) {
				this.writer.writeStartElement(PARAM);
				serializeValue(o);
				this.writer.writeEndElement();
			}
		}
		this.writer.writeEndElement();
	}

	/**
	 * Writes a value to the result.
	 * 
	 * @param o
	 *            to serialize.
	 * @throws XMLStreamException
	 *             in case of an erroneous xml-stream.
	 * @throws RpcSerializationException
	 *             in case of data that can not be written to the stream.
	 * @throws RpcException
	 *             in case an object can not be mapped.
	 */
	@SuppressWarnings("unchecked")
	private void serializeValue(final Object o)
			throws XMLStreamException,
			RpcSerializationException,
			RpcException {

		// Every value, nested or not, sits in its own value element; the parser enters and leaves
		// each value at these boundaries.
		this.writer.writeStartElement(VALUE);

		// type keys as computed by hash(Object)
		switch (hash(o)) {
			// Case keys are the base class's type keys that hash(o) returns. A value
			// whose key is not listed falls through to serializeObject. This branch casts to
			// Boolean and writes 1 or 0, and the parser reads back only 1 as true.
			case TBoolean :
				this.writer.writeStartElement(BOOLEAN);
				this.writer.writeCharacters((Boolean) o ? "1" : "0");
				this.writer.writeEndElement();
				break;
			case TDate :
				this.writer.writeStartElement(DATE_TIME);
				// Formatted with the same pattern the parser's DF uses, so the text parses back
				// into a Date.
				this.writer.writeCharacters(DF.get().format(o));
				this.writer.writeEndElement();
				break;
			case TDoubleArray :
			case TFloatArray :
			case TIntArray :
			case TBooleanArray :
			case TStringArray :
			case TObjectArray :
				// All six keys share this branch, which works through reflection on Array, so
				// every value reaching it must be a Java array.
				serializeArray(o);

				break;
			case TFloat :
			case TDouble :
				this.writer.writeStartElement(DOUBLE);
				// String.valueOf gives the plain decimal form, so 1.5 is written as 1.5 inside a
				// double tag.
				this.writer.writeCharacters(String.valueOf(o));
				this.writer.writeEndElement();
				break;
			case TInt :
			case TLong :
				this.writer.writeStartElement(I4);
				this.writer.writeCharacters(String.valueOf(o));
				this.writer.writeEndElement();
				break;
			case THashMap :
			case TStruct :
				// The map is cast without checking its key type. A non-String key fails with
				// ClassCastException when it reaches writeCharacters.
				serializeMap((Map<String, Object>) o);
				break;
			case TEnum :
				// The enum's name is written as bare text inside value; the parser reads untyped
				// text back as a trimmed String, not as the enum.
				this.writer.writeCharacters(((Enum<?>) o).name());
				break;
			case TCollection :
				// Elements are written in the collection's iteration order, inside array and data,
				// the same layout as for Java arrays.
				serializeCollection((Collection<Object>) o);
				break;
			case TString :
				// Written as bare text without a type tag. The parser trims such text, so " a "
				// reads back as "a".
				this.writer.writeCharacters(String.valueOf(o));
				break;
			case TNull :
				// Leaves the value element empty; the parser's value-named case turns that back
				// into null.
				break;
			default :
				// Any object with an unlisted key is written as a struct of the fields the
				// accessor lists.
				serializeObject(o);
				break;
		}
		this.writer.writeEndElement();
	}

	/**
	 * Writes an object with fields in it.
	 * 
	 * @param o
	 *            to serialize.
	 * @throws XMLStreamException
	 *             in case of an erroneous xml-stream.
	 * @throws RpcSerializationException
	 *             in case of data that can not be written to the stream.
	 * @throws RpcException
	 *             in case an object can not be mapped.
	 */
	private void serializeObject(final Object o)
			throws XMLStreamException, RpcSerializationException, RpcException {
		this.writer.writeStartElement(STRUCT);
		// The member names written here are the ones parseObject passes to getField, so a field
		// the accessor lists must also be found by name when parsing.
		for (RpcField field : this.access.listFields(o.getClass())) {
			this.writer.writeStartElement(MEMBER);
			this.writer.writeStartElement(NAME);
			this.writer.writeCharacters(field.getName());
			this.writer.writeEndElement();
			serializeValue(field.getValue(o));
			this.writer.writeEndElement();
		}

		this.writer.writeEndElement();
	}

	/**
	 * Writes a map to the result.
	 * 
	 * @param o
	 *            to serialize.
	 * @throws XMLStreamException
	 *             in case of an erroneous xml-stream.
	 * @throws RpcSerializationException
	 *             in case of data that can not be written to the stream.
	 * @throws RpcException
	 *             in case an object can not be mapped.
	 */
	private void serializeMap(final Map<String, Object> o)
			throws XMLStreamException,
			RpcSerializationException,
			RpcException {
		this.writer.writeStartElement(STRUCT);

		// Members follow the map's own iteration order; parseStruct stores whatever order it
		// reads.
		for (Map.Entry<String, Object> entry : o.entrySet()) {
			this.writer.writeStartElement(MEMBER);
			this.writer.writeStartElement(NAME);
			this.writer.writeCharacters(entry.getKey());
			this.writer.writeEndElement();
			serializeValue(entry.getValue());
			this.writer.writeEndElement();
		}

		this.writer.writeEndElement();
	}

	/**
	 * Writes a collection to the result.
	 * 
	 * @param o
	 *            to serialize.
	 * @throws XMLStreamException
	 *             in case of an erroneous xml-stream.
	 * @throws RpcSerializationException
	 *             in case of data that can not be written to the stream.
	 * @throws RpcException
	 *             in case an object can not be mapped.
	 */
	private void serializeCollection(final Collection<Object> o)
			throws XMLStreamException,
			RpcSerializationException,
			RpcException {

		this.writer.writeStartElement(ARRAY);
		this.writer.writeStartElement(DATA);

		// Each element is wrapped in its own value element by serializeValue, which the parser's
		// array loop expects.
		for (Object obj : o) {
			serializeValue(obj);
		}

		this.writer.writeEndElement();
		this.writer.writeEndElement();
	}

	/**
	 * Writes an array to the result.
	 * 
	 * @param o
	 *            array to serialize.
	 * @throws XMLStreamException
	 *             in case of an erroneous xml-stream.
	 * @throws RpcSerializationException
	 *             in case of data that can not be written to the stream.
	 * @throws IllegalArgumentException
	 *             in case of an internal error.
	 * @throws ArrayIndexOutOfBoundsException
	 *             in case of an internal error.
	 * @throws RpcException
	 *             in case an object can not be mapped.
	 */
	private void serializeArray(final Object o)
			throws XMLStreamException,
			ArrayIndexOutOfBoundsException,
			RpcSerializationException,
			IllegalArgumentException,
			RpcException {
		int len = Array.getLength(o);

		this.writer.writeStartElement(ARRAY);
		this.writer.writeStartElement(DATA);

		for (int i = 0; i < len; i++) {
			// Array.get boxes primitive elements, so each one is dispatched through serializeValue
			// like any other object.
			serializeValue(Array.get(o, i));
		}

		this.writer.writeEndElement();
		this.writer.writeEndElement();
	}

	/**
	 * Factory to be used.
	 */
	private static final XMLOutputFactory factory = XMLOutputFactory
			.newFactory();

	/**
	 * Tag used by this serializer.
	 */
	private static final String STRUCT = "struct";

	/**
	 * Tag used by this serializer.
	 */
	private static final String NAME = "name";

	/**
	 * Tag used by this serializer.
	 */
	private static final String MEMBER = "member";

	/**
	 * Tag used by this serializer.
	 */
	private static final String ARRAY = "array";

	/**
	 * Tag used by this serializer.
	 */
	private static final String DATA = "data";

	/**
	 * Tag used by this serializer.
	 */
	private static final String METHOD_CALL = "methodCall";

	/**
	 * Tag used by this serializer.
	 */
	private static final String METHOD_NAME = "methodName";

	/**
	 * Tag used by this serializer.
	 */
	private static final String PARAMS = "params";

	/**
	 * Tag used by this serializer.
	 */
	private static final String PARAM = "param";

	/**
	 * Tag used by this serializer.
	 */
	private static final String VALUE = "value";

	/**
	 * Tag used by this serializer.
	 */
	private static final String STRING = "string";

	/**
	 * Tag used by this serializer.
	 */
	private static final String BOOLEAN = "boolean";

	/**
	 * Tag used by this serializer.
	 */
	private static final String DATE_TIME = "dateTime";

	/**
	 * Tag used by this serializer.
	 */
	private static final String DOUBLE = "double";

	/**
	 * Tag used by this serializer.
	 */
	private static final String FAULT = "fault";

	/**
	 * Tag used by this serializer.
	 */
	private static final String METHOD_RESPONSE = "methodResponse";

	/**
	 * Dateformat to be used (and used in XML-RPC), one per thread, as SimpleDateFormat is not
	 * thread-safe.
	 */
	private static final ThreadLocal<SimpleDateFormat> DF = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US));

	/**
	 * Tag used by this serializer.
	 */
	private static final String I4 = "i4";

}
