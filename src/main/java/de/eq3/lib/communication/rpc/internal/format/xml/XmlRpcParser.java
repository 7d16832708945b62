/*
 * Reads XML-RPC method calls, method responses and single values with a StAX pull reader, and
 * turns them into RpcRequest, RpcResponse or plain Java objects. Navigation is positional: each
 * method moves the shared reader forward by a fixed number of tags. parseValue is entered on a
 * value start tag and normally returns on the matching end tag, and its callers count on that.
 * Java types taken from handler methods, return types or field declarations steer conversion, so a
 * struct becomes an RpcStruct or a POJO filled through the field accessor, and an array becomes a
 * typed Java array or an ArrayList.
 */
package de.eq3.lib.communication.rpc.internal.format.xml;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcRemoteException;
import de.eq3.lib.communication.rpc.RpcStruct;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.lib.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.RpcField;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.util.IOHelper;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses XML-RPC input using a stax-parser.
 * 
 * This parser is not thread-safe.
 * 
 */
public final class XmlRpcParser {

	/**
	 * Tag accepted by this parser ("int".hashCode()).
	 */
	private static final int TYPE_INTEGER = 104431;

	/**
	 * Tag accepted by this parser ("i4".hashCode()).
	 */
	private static final int TYPE_INTEGER_4_BYTE = 3307;

	/**
	 * Tag accepted by this parser ("string".hashCode()).
	 */
	private static final int TYPE_STRING = -891985903;

	/**
	 * Tag accepted by this parser ("array".hashCode()).
	 */
	private static final int TYPE_ARRAY = 93090393;

	/**
	 * Tag accepted by this parser ("boolean".hashCode()).
	 */
	private static final int TYPE_BOOLEAN = 64711720;

	/**
	 * Tag accepted by this parser ("dateTime".hashCode()).
	 */
	private static final int TYPE_DATE_TIME = 1792749467;

	/**
	 * Tag accepted by this parser ("double".hashCode()).
	 */
	private static final int TYPE_DOUBLE = -1325958191;

	/**
	 * Tag accepted by this parser ("struct".hashCode()).
	 */
	private static final int TYPE_STRUCT = -891974699;

	/**
	 * "nil".hashCode()
	 */
	private static final int TYPE_NIL = 109073;

	/**
	 * "value".hashCode()
	 */
	private static final int TYPE_VALUE_NIL = 111972721;

	/**
	 * Uses the same pattern as the serializer's format, so dates written there parse here. The
	 * trailing z needs a time-zone part after the seconds, and Locale.US keeps parsing independent
	 * of the default locale. One instance per thread, as SimpleDateFormat is not thread-safe.
	 */
	private static final ThreadLocal<SimpleDateFormat> DF = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US));

	/**
	 * Stax factory
	 */
	private static final XMLInputFactory FACTORY = XMLInputFactory.newFactory();

	/**
	 * Name of the multicall handler.
	 */
	private static final String MULTICALL = "system.multicall";

	/**
	 * Literal used by parser.
	 */
	private static final String ONE = "1";

	/**
	 * Underlying {@link XMLStreamReader}
	 */
	private final XMLStreamReader reader;

	/**
	 * Accessor for fields.
	 */
	private final IFieldAccess access;

	/**
	 * Creates a new instance using the encoding "UTF-8".
	 * 
	 * @param inputStream
	 *            to parse.
	 * @param fieldAccess
	 *            used to reflectively access fields of objects.
	 * @throws XMLStreamException
	 *             in case of any parsing-error.
	 */
	public XmlRpcParser(final InputStream inputStream,
			final IFieldAccess fieldAccess) throws XMLStreamException {
		this(inputStream, fieldAccess, "UTF-8");
	}

	/**
	 * Creates a new instance using the encoding handed over.
	 * 
	 * @param inputStream
	 *            to parse.
	 * @param fieldAccess
	 *            used to reflectively access fields of objects.
	 * @param encoding
	 *            used to read the {@link InputStream} given.
	 * @throws XMLStreamException
	 *             in case of any error.
	 */
	public XmlRpcParser(final InputStream inputStream,
			final IFieldAccess fieldAccess, final String encoding)
			throws XMLStreamException {
		// These properties are set on the shared static factory on every construction, so they
		// apply to every reader it creates. Coalescing delivers each text node as one event, and
		// the single getText calls below depend on that. Entity replacement keeps escaped
		// characters inside that same text.
		FACTORY.setProperty(
				XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
		FACTORY.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		// XML-RPC needs no DTDs or external entities
		FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		FACTORY.setProperty(
				XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		this.reader = FACTORY.createXMLStreamReader(inputStream, encoding);
		this.access = fieldAccess;
	}

	/**
	 * Parses a method-call from the {@link InputStream} this object is
	 * initially created with. Such a call identifies the method of the
	 * {@link IRpcHandler} by its name and parses all arguments from the XML
	 * structure.
	 * 
	 * @param handler
	 *            to handle results for.
	 * @return the parsed {@link RpcRequest}.
	 * @throws XMLStreamException
	 *             in case of an input-error.
	 * @throws RpcException
	 *             in case of an parsing-error.
	 */
	public RpcRequest parseMethodCall(final IRpcHandler handler)
			throws XMLStreamException, RpcException {
		// The first nextTag reaches methodCall and the second methodName, and next then steps onto
		// its text. nextTag skips whitespace and comments, but next does not, so the method name
		// must follow its start tag directly.
		this.reader.nextTag();
		// method-call
		this.reader.nextTag();
		this.reader.next();
		String methodName = this.reader.getText();

		// Matching ignores case. parseMultiCall continues from the current position, which is the
		// method name text.
		if (methodName.equalsIgnoreCase(MULTICALL)) {
			return parseMultiCall(handler);
		}

		Method method = handler.getMethod(methodName);

		// These two steps move to the end of methodName and then to the following element, which
		// is either the params start or, when params is absent, the closing methodCall.
		this.reader.nextTag();
		// params
		this.reader.nextTag();
		// Only a missing params element leads here, and args stays null. An empty params element
		// goes through parseParams instead and yields an array of nulls sized to the method's
		// parameter count.
		if (this.reader.isEndElement()) {
			// params is empty or not given at all.
			IOHelper.safeClose(this.reader);
			return new RpcRequest(method, methodName, null);
		}
		Object[] args = parseParams(method);
		IOHelper.safeClose(this.reader);
		return new RpcRequest(method, methodName, args);
	}

	/**
	 * Parses the result of an earlier request using the reflectively determined
	 * return type of the {@link Method} involved in the remote-call.
	 * 
	 * @param request
	 *            to parse result for.
	 * @return the result parsed.
	 * @throws XMLStreamException
	 *             in case the data received can not be parsed by the stax
	 *             handler.
	 * @throws RpcException
	 *             in case the data received can not be mapped to the internal
	 *             structure for the method.
	 */
	public RpcResponse parseMethodResponse(final RpcRequest request)
			throws XMLStreamException, RpcException {
		// The first nextTag reaches methodResponse and the second its child; the child's local
		// name decides between the fault branch and params.
		this.reader.nextTag();

		// Response tag
		this.reader.nextTag();

		String type = this.reader.getLocalName();

		RpcResponse result;
		if (type.equals("fault")) {

			// Moves onto the fault's value element. Passing Map.class makes parseValue return the
			// struct as an RpcStruct, which the cast relies on.
			this.reader.nextTag();
			RpcStruct errorStruct = (RpcStruct) parseValue(Map.class);
			// faultCode is unboxed from Integer, so it must have been sent as int or i4.
			int faultCode = (Integer) errorStruct.get("faultCode");
			String faultString = (String) errorStruct.get("faultString");
			// The message combines method name, fault string and code: for method foo, faultString
			// bad and code 3 it reads "Error requesting method foo: bad Code: 3".
			result = new RpcResponse(request, faultCode,
					new RpcRemoteException("Error requesting method "
							+ request.getMethodName() + ": " + faultString
							+ " Code: " + faultCode, faultString, errorStruct));
		} else {

			// Steps from params to param and then onto value, where parseValue expects to start.
			// The method's return type then guides conversion, so a double tag becomes a Float
			// when the method returns float.
			this.reader.nextTag();
			// param-tag
			this.reader.nextTag();
			result = new RpcResponse(request,
					parseValue(request.getMethod().getReturnType()));
		}
		IOHelper.safeClose(this.reader);

		return result;
	}

	/**
	 * Parses an object of the given class from the {@link InputStream} given
	 * at contruction-time.
	 * 
	 * @param clazz
	 *            to parse.
	 * @return the parsed object.
	 * @throws XMLStreamException
	 *             in case of a parsing-error.
	 * @throws RpcException
	 *             in case of a buildup-error.
	 */
	public Object parseObjectOfClass(final Class<?> clazz)
			throws XMLStreamException, RpcException {
		// The first start tag must be the value element that serialize writes, since parseValue
		// begins there.
		this.reader.nextTag();
		Object result = parseValue(clazz);
		IOHelper.safeClose(this.reader);
		return result;

	}

	/**
	 * Parses a multicall, thus it identifies a sequence of method-calls (with
	 * arguments) from the single request given in the multicall.
	 * 
	 * @param handler
	 *            to handle results for
	 * @return the parsed {@link RpcRequest} for this multicall.
	 * @throws XMLStreamException
	 *             in case of a XML-parsing-error.
	 * @throws RpcException
	 *             in case of a request that can not be parsed.
	 */
	private RpcRequest parseMultiCall(final IRpcHandler handler)
			throws XMLStreamException, RpcException {
		// The fixed skip counts follow the multicall layout: params, param, value, array and data,
		// and then per call a value holding a struct whose first member is methodName and second
		// is params. The method name is read as a value, bare text or a string element.
		List<RpcRequest> calls = new ArrayList<RpcRequest>();
		// From the name text these six steps pass the end of methodName, then params, param,
		// value, array and data. The following nextTag lands on the first call's value or on the
		// end of data.
		readTags(6);
		this.reader.nextTag();
		while (this.reader.isStartElement()) {
			// Passes struct, member and name. The first member's name text is read next but never
			// checked.
			readTags(3);
			this.reader.next();
			readTags(2);
			// Unknown or mistyped method names are resolved by the handler, exactly as for a
			// single call.
			String name = (String) parseValue(String.class);
			Method method = handler.getMethod(name);
			// Passes the end of the member, the next member and its name. The text after that is
			// the params member name, also unchecked.
			readTags(3);
			this.reader.next();
			readTags(4);
			// After name, value, array and data, this lands on the first argument's value or on
			// the end of data when there are no arguments.
			int tag = this.reader.nextTag();
			Object[] args = new Object[method.getParameterTypes().length];
			int i = 0;
			// Arguments are parsed against the method's declared parameter types. If fewer
			// arguments are sent than declared, the remaining slots stay null.
			while (i < args.length && tag != XMLStreamConstants.END_ELEMENT) {
				args[i] = parseValue(method.getParameterTypes()[i]);
				tag = this.reader.nextTag();
				i++;
			}

			calls.add(new RpcRequest(method, name, args));
			// From the end of data, five steps close array, value, member, struct and value. The
			// sixth reaches the next call's value, which continues the loop, or the end of data,
			// which stops it.
			readTags(6);
		}
		// The outer request targets the handler's own system.multicall method.
		Method multiCallHandler = handler.getMethod(MULTICALL);
		IOHelper.safeClose(this.reader);
		// Typed as Object so the RpcRequest array is handed over as one value, not as the argument
		// list itself.
		Object rpcRequests = calls.toArray(new RpcRequest[calls.size()]);
		return new RpcRequest(multiCallHandler, MULTICALL, rpcRequests);

	}

	/**
	 * Skips some tags on the {@link XMLStreamReader} used internally.
	 * 
	 * @param num
	 *            number of tags to skip.
	 * @throws XMLStreamException
	 *             in case of an error.
	 */
	private void readTags(final int num) throws XMLStreamException {
		// nextTag skips whitespace, comments and processing instructions, but throws on other
		// text. Each count therefore assumes only element boundaries lie between the positions
		// being skipped.
		for (int i = 0; i < num; i++) {
			this.reader.nextTag();
		}
	}

	/**
	 * Parses the arguments to a method-call using the types given in the method
	 * reflectively.
	 * 
	 * @param method
	 *            to parse arguments for.
	 * @return the parsed arguments.
	 * @throws XMLStreamException
	 *             in case of an stax-error.
	 * @throws RpcException
	 *             in case of a parsing-error.
	 */
	private Object[] parseParams(final Method method)
			throws XMLStreamException, RpcException {
		// Entered on the params start tag. The first nextTag reaches a param or the end of params.
		Object[] result = new Object[method.getParameterTypes().length];
		int tag = this.reader.nextTag();
		int i = 0;
		// Stops at the method's parameter count. With two parameters and three param elements the
		// third is never read; with one param element the second slot stays null.
		while (i < result.length && tag != XMLStreamConstants.END_ELEMENT) {
			// value tag
			this.reader.nextTag();
			result[i] = parseValue(method.getParameterTypes()[i]);
			// value tag
			this.reader.nextTag();
			// After parseValue ends on the end of value, the previous step passes the end of
			// param, and this one reaches the next param or the end of params.
			tag = this.reader.nextTag();
			i++;
		}
		return result;
	}

	/**
	 * Parses a single value from the {@link InputStream} given at construction-
	 * time.
	 * 
	 * @param type
	 *            to parse.
	 * @return the value read.
	 * @throws XMLStreamException
	 *             in case of a stax-parsing-error.
	 * @throws RpcException
	 *             in case of a parsing-error.
	 */
	@SuppressWarnings("all")
	private Object parseValue(final Class<?> type)
			throws XMLStreamException, RpcException {
		Object result;

		// Entered on a value start tag. The first event is either text, when no type tag is used,
		// or the type element.
		int tag = this.reader.next();

		// in case of value without any tag
		if (tag == XMLStreamConstants.CHARACTERS) {

			// untyped text is taken as a string; whitespace-only text is
			// skipped
			result = this.reader.getText().trim();
			// Whitespace-only text, such as indentation before a type tag, is skipped by recursing
			// to the next event. Untyped text is returned as a trimmed String whatever the
			// requested type, so <value>42</value> for an int parameter yields "42".
			if (result.toString().isEmpty()) {
				return parseValue(type);
			}
			// Moves onto the end of value, matching where the typed branches finish.
			this.reader.nextTag();

			return result;
		}

		// Dispatch compares the String.hashCode of the local name with the constants, so each case
		// matches by hash value, not by string equality.
		switch (this.reader.getLocalName().hashCode()) {
			case TYPE_ARRAY :
				result = parseArray(type);
				this.reader.nextTag();
				break;
			case TYPE_STRING :
				// Reads the text up to the end of string (empty for <string/>), then steps to the
				// end of value.
				result = this.reader.getElementText();
				// value
				readTags(1);
				break;
			case TYPE_STRUCT :
				// Only a null, Map-compatible or Object target yields an RpcStruct; any other
				// class is built as a POJO through the field accessor.
				if (type == null || Map.class.isAssignableFrom(type)
						|| Object.class.equals(type)) {
					result = parseStruct(type);
				} else {
					result = parseObject(type);
				}
				// value
				this.reader.nextTag();
				break;
			case TYPE_INTEGER_4_BYTE :
			case TYPE_INTEGER :
				this.reader.next();
				// Integer.parseInt throws the unchecked NumberFormatException, not
				// XMLStreamException, for text such as 2147483648 that exceeds int range.
				result = Integer.parseInt(this.reader.getText());
				readTags(2);
				break;
			case TYPE_BOOLEAN :
				this.reader.next();
				// Only the exact text "1" is true, so <boolean>true</boolean> yields false.
				result = ONE.equals(this.reader.getText()) ? true : false;
				readTags(2);
				break;
			case TYPE_DATE_TIME :
				this.reader.next();
				result = parseDate(this.reader.getText());
				readTags(2);
				break;
			case TYPE_DOUBLE :
				this.reader.next();
				// Narrowing to Float happens only when the target type asks for it; otherwise the
				// value is always a Double.
				if (Float.class.equals(type) || float.class.equals(type)) {
					result = Float.parseFloat(this.reader.getText());
				} else {
					result = Double.parseDouble(this.reader.getText());
				}
				readTags(2);
				break;
			case TYPE_NIL :
				result = null;
				// end of nil, end of value
				readTags(2);
				break;
			// An empty value element makes the first event its own end tag, named value. null is
			// returned with the reader already on that end tag, where the other branches also
			// finish.
			case TYPE_VALUE_NIL :
				result = null;
				break;
			default :
				// An unrecognised type tag becomes an XMLStreamException, which the public callers
				// turn into RpcSerializationException.
				throw new XMLStreamException("Unknown type: "
						+ this.reader.getLocalName());
		}

		return result;
	}

	/**
	 * Parses a single date from {@link String} value gotten from the
	 * {@link InputStream} given at object-construction-time.
	 * 
	 * @param dataStr
	 *            from parsed
	 * @return the date resulting from this string.
	 * @throws XMLStreamException
	 *             in case of an erroneous parsing.
	 */
	private Object parseDate(final String dataStr) throws XMLStreamException {
		try {
			// A ParseException is rethrown as XMLStreamException so that callers handle a bad date
			// like any other malformed input.
			return DF.get().parse(dataStr);
		} catch (ParseException e) {
			throw new XMLStreamException(e);
		}
	}

	/**
	 * Parses a XML-RPC-struct into a regular POJO.
	 * 
	 * @param type
	 *            to parse.
	 * @return the parsed object for the stream given.
	 * @throws XMLStreamException
	 *             in case of a parsing-error.
	 * @throws RpcException
	 *             in case f a buildup-error.
	 */
	private Object parseObject(final Class<?> type)
			throws XMLStreamException, RpcException {
		// newInstance comes first, so members missing from the XML keep whatever value the new
		// instance already holds.
		Object result = this.access.newInstance(type);
		int tag = this.reader.nextTag();

		while (tag != XMLStreamConstants.END_ELEMENT) {
			// name
			this.reader.nextTag();
			// string
			this.reader.next();
			String name = this.reader.getText();

			// Members are looked up on the target class by their XML name, which mirrors the names
			// serializeObject writes.
			RpcField field = this.access.getField(type, name);
			// value
			this.reader.nextTag();
			// type
			this.reader.nextTag();

			// The declared field type steers the nested parse, so an int[] field receives a typed
			// array and a Map field receives an RpcStruct.
			Object value = parseValue(field.getField().getType());
			field.setValue(result, value);
			// value
			this.reader.nextTag();
			// The previous step passes the end of member, and this one reaches the next member or
			// the end of struct, which ends the loop.
			tag = this.reader.nextTag();
		}
		return result;
	}

	/**
	 * Parses a XML-RPC-struct into a {@link RpcStruct}.
	 * 
	 * @param clazz
	 *            to parse.
	 * @return the parsed struct.
	 * @throws XMLStreamException
	 *             in case of a parsing-error.
	 * @throws RpcException
	 *             in case of a parsing-error.
	 */
	private Object parseStruct(final Class<?> clazz)
			throws XMLStreamException, RpcException {

		// The clazz argument does not affect the result: every member value is parsed with
		// Object.class. Nested structs therefore become RpcStruct and nested arrays become
		// ArrayList.
		RpcStruct result = new RpcStruct();
		int tag = this.reader.nextTag();
		while (tag != XMLStreamConstants.END_ELEMENT) {
			// name
			this.reader.nextTag();
			this.reader.next();
			String name = this.reader.getText();
			this.reader.nextTag();
			this.reader.nextTag();
			String valueTag = this.reader.getLocalName();
			Object value = null;

			// If the element after name is not value, the member is stored with a null value. In
			// that case the reader already sits on the end of member.
			if (valueTag.equals("value")) {
				value = parseValue(Object.class);
				this.reader.nextTag();
			}
			tag = this.reader.nextTag();
			result.put(name, value);
		}
		return result;
	}

	/**
	 * Parses an array.
	 * 
	 * @param type
	 *            to parse
	 * @return the array parsed.
	 * @throws XMLStreamException
	 *             in case of parsing-errors.
	 * @throws RpcException
	 *             in case the array is not well-formed.
	 */
	private Object parseArray(final Class<?> type)
			throws XMLStreamException, RpcException {
		ArrayList<Object> result = new ArrayList<Object>();
		// An immediately closed array, with no data element, returns an empty ArrayList even when
		// type is an array class.
		int tag = this.reader.nextTag();

		if (tag == XMLStreamConstants.END_ELEMENT) {
			// empty array
			return result;
		}
		// A null type, or a non-array class such as Object, gives a null component type, so the
		// elements are parsed without a target type.
		Class<?> componentType = type == null ? null : type.getComponentType();
		// data
		tag = this.reader.nextTag();
		while (tag != XMLStreamConstants.END_ELEMENT) {
			Object r = parseValue(componentType);
			result.add(r);
			tag = this.reader.nextTag();
		}
		// </array>
		this.reader.nextTag();

		if (type != null && type.isArray()) {
			// Array.set unboxes into primitive arrays: with int[] as the target and elements 1 and
			// 2, the Integer results fill a new int[2].
			Object array = Array.newInstance(componentType, result.size());
			for (int i = 0; i < result.size(); i++) {
				Array.set(array, i, result.get(i));
			}
			return array;
		}
		// For a null or non-array target the ArrayList itself is returned, which is how List-typed
		// targets receive their elements.
		return result;
	}
}
