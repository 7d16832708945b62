/*
 * Reads JSON-RPC messages and single values from one input stream through a Jackson streaming
 * parser. Each public entry point consumes one top-level value and closes the reader, so an
 * instance is good for one parse only. Every parse routine expects the reader to sit on the first
 * token of a value and leaves it on that value's last token. parseValue dispatches on that token
 * to scalar, array, struct or bean parsing, and the target class picks the Java type. Beans are
 * created and filled through the field access.
 */
package de.eq3.lib.communication.rpc.internal.format.json;

import de.eq3.lib.communication.rpc.RpcRemoteException;
import de.eq3.lib.communication.rpc.RpcSerializationException;
import de.eq3.lib.communication.rpc.RpcStruct;
import de.eq3.lib.communication.rpc.internal.format.RpcFormatBase;
import de.eq3.lib.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.lib.communication.rpc.internal.rpc.IRpcHandler;
import de.eq3.lib.communication.rpc.internal.rpc.RpcField;
import de.eq3.lib.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.lib.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.lib.communication.rpc.util.IOHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

// ClassCodeChecker=off

/**
 * Parser for JsonRpc requests and responses.
 */
public final class JsonRpcParser extends RpcFormatBase {
	
	/**
	 * Creates bean instances and looks up their fields by JSON member name.
	 */
	private final IFieldAccess access;
	private final JsonParser reader;

	/**
	 * Constructor
	 * 
	 * @param inputStream
	 *            The inputstream.
	 */
	public JsonRpcParser(final InputStream inputStream, final IFieldAccess access) throws IOException {
		this.access = access;
		reader = FACTORY.createJsonParser(inputStream);
	}

	/**
	 * Parse a JSON-RPC request.
	 * 
	 * @param handler
	 *            The handler that handles the request.
	 * @return The rpc request
	 * @throws IOException
	 *             On IO Errors.
	 */
	public RpcRequest parseMethodCall(final IRpcHandler handler) throws IOException {
		if (reader.nextToken() != JsonToken.START_OBJECT)
			throw new RpcSerializationException("Expected object");

		String methodName = null;
		Method method = null;
		Object[] params = null;
		// Stays 0 when the message has no id member.
		Object id = 0;

		// Each pass starts on a FIELD_NAME; the nextToken below steps onto its value. Unknown
		// member names are read past only at their first token.
		while (reader.nextToken() != JsonToken.END_OBJECT) {
			final String name = reader.getCurrentName();

			reader.nextToken();
			if (name.equals(METHOD)) {
				methodName = reader.getText();
				// The method member must come before params. Otherwise method is still null when
				// the parameter count is taken from it.
				method = handler.getMethod(methodName);

			} else if (name.equals(PARAMS)) {
				assert method != null;

				params = new Object[method.getParameterTypes().length];
				// A multicall's single parameter becomes an array of nested requests built by
				// parseMultiCall.
				if (methodName.equals("system.multicall")) {
					params[0] = parseMultiCall(handler);

				} else {
					// Each pass advances to the next element and parses it with the matching
					// parameter type. If the array ends early, the remaining slots stay null. For
					// example, a three-parameter method sent [1] yields {1, null, null}.
					for (int i = 0; i < params.length; i++) {
						if (reader.nextToken() == JsonToken.END_ARRAY)
							break;

						params[i] = parseValue(method.getParameterTypes()[i]);
					}
				}
				// Moves from the last element onto the closing bracket, unless the loop above
				// already stopped on it (the reader is then back in the request object).
				if (reader.getParsingContext().inArray())
					reader.nextToken();

			} else if (name.equals(ID)) {
				// Numeric ids are requested as Long and anything else as String.
				id = parseValue(reader.getCurrentToken().isNumeric() ? Long.class
						: String.class);
			}
		}

		// Built only after the whole object has been read, so id may appear anywhere in it.
		final RpcRequest request = new RpcRequest(id, method, methodName, params);
		IOHelper.safeClose(reader);
		return request;
	}

	/**
	 * Reads one value and closes the reader, and any content after that value is never read.
	 */
	public <T> Object parseObjectOfClass(final Class<T> clazz) throws IOException {
		reader.nextToken();
		final Object result = parseValue(clazz);
		IOHelper.safeClose(reader);
		return result;
	}

	/**
	 * Walks strictly by position, never checking member names. The reader starts on the outer
	 * params bracket. The first step enters the inner array, and each entry must be an object whose first
	 * member holds the method name and whose second member is its parameter array. Two steps land on
	 * the name value, and two more step to the first argument. Each argument is parsed and then
	 * stepped past, so after the last one the reader sits on the closing bracket. The last step then moves
	 * onto the entry's closing brace. Parameters missing at the end stay null.
	 */
	private RpcRequest[] parseMultiCall(final IRpcHandler handler) throws IOException {
		final List<RpcRequest> requests = new ArrayList<RpcRequest>();
		reader.nextToken();
		while (true) {
			if (reader.nextToken() == JsonToken.END_ARRAY)
				break;

			reader.nextToken();
			reader.nextToken();
			final String methodName = reader.getText();
			final Method method = handler.getMethod(methodName);

			reader.nextToken();
			reader.nextToken();
			reader.nextToken();

			final Object[] args = new Object[method.getParameterTypes().length];
			for (int i = 0; i < args.length && reader.getCurrentToken() != JsonToken.END_ARRAY; i++) {
				args[i] = parseValue(method.getParameterTypes()[i]);
				reader.nextToken();
			}

			reader.nextToken();

			// Nested requests are built without an id.
			requests.add(new RpcRequest(method, methodName, args));
		}

		return requests.toArray(new RpcRequest[requests.size()]);
	}

	/**
	 * Parse a JSON-RPC response.
	 * 
	 * @param request
	 *            The request associated with that response.
	 * @return The response.
	 * @throws IOException
	 *             On IO Errors.
	 */
	public RpcResponse parseMethodResponse(final RpcRequest request) throws IOException {
		if (reader.nextToken() != JsonToken.START_OBJECT)
			throw new RpcSerializationException("Expected object");

		RpcResponse response = null;
		while (reader.nextToken() != JsonToken.END_OBJECT) {
			final String name = reader.getCurrentName();

			reader.nextToken();
			// The result is typed by the request method's declared return type.
			if (RESULT.equals(name)) {
				final Object result = parseValue(request.getMethod().getReturnType());
				response = new RpcResponse(request, result);

			} else if (ERROR.equals(name) && reader.getCurrentToken() != JsonToken.VALUE_NULL) {
				final RpcStruct struct = parseStruct(RpcStruct.class);
				final String message = (String) struct.get(MESSAGE);
				// A missing code member gives the code 0.
				final Integer code = (Integer) struct.get(CODE);
				final RpcRemoteException cause = new RpcRemoteException(
						"Can not parse Response of method " + request.getMethodName() + ": "
								+ message, message, struct);
				response = new RpcResponse(request, code == null ? 0 : code.intValue(), cause);
			}
		}

		IOHelper.safeClose(reader);

		// Stays null if neither result nor a non-null error appears. If both appear, the later one
		// wins.
		return response;
	}

	/**
	 * Picks each element's target type from the array component type, or else from the first type
	 * argument of the current field's generic type (a List<Foo> field gives Foo), or else Object.
	 * Returns a typed array for array targets and an ArrayList otherwise. Array.set rejects a null
	 * element for a primitive component type.
	 */
	private Object parseArray(final Class<?> type, final RpcField currentField) throws IOException {
		final List<Object> result = new ArrayList<Object>();
		while (reader.nextToken() != JsonToken.END_ARRAY) {
			if (type.isArray()) {
				result.add(parseValue(type.getComponentType(), currentField));
			} else if ((currentField != null)
					&& (currentField.getField().getGenericType() instanceof ParameterizedType)) {
				final ParameterizedType pType = (ParameterizedType) currentField.getField().getGenericType();
				final Class<?> listType = (Class<?>) pType.getActualTypeArguments()[0];
				result.add(parseValue(listType, currentField));
			} else {
				result.add(parseValue(Object.class, currentField));
			}
		}

		if (type.isArray()) {
			final Object array = Array.newInstance(type.getComponentType(), result.size());
			for (int i = 0; i < result.size(); i++) {
				Array.set(array, i, result.get(i));
			}
			return array;
		} else {
			return result;
		}
	}

	private Object parseValue(final Class<?> type, final RpcField currentField) throws IOException {
		final JsonToken token = reader.getCurrentToken();
		// VALUE_NULL counts as scalar, so null reaches parseScalarValue whatever the target type.
		if (token.isNumeric() || token.isScalarValue()) {
			return parseScalarValue(type);

		} else if (token == JsonToken.START_ARRAY) {
			return parseArray(type, currentField);

		} else if (token == JsonToken.START_OBJECT) {
			// Maps and plain Object targets become RpcStruct, and any other class is built as a
			// bean.
			if (Map.class.isAssignableFrom(type) || Object.class.equals(type)) {
				return parseStruct(type);
			} else {
				return parseObject(type);
			}
		} else {
			throw new IllegalArgumentException("unknown type: " + reader.getCurrentToken());
		}
	}

	private Object parseValue(final Class<?> type) throws IOException {
		return parseValue(type, null);
	}

	private Object parseScalarValue(final Class<?> type) throws IOException {
		// Checked before the class switch, so null is returned even for primitive target classes.
		if (reader.getCurrentToken() == JsonToken.VALUE_NULL) {
			return null;
		}

		// Matches only on the exact class-name hash, so subclasses and unmatched classes fall
		// through to the token-based switch below.
		switch (hash(type)) {
		case Tboolean: 
			return reader.getBooleanValue();
		case TBoolean: 
			return reader.getBooleanValue();
		case Tint: 
			return reader.getIntValue();
		case TInt: 
			return reader.getIntValue();
		case Tfloat: 
			return reader.getFloatValue();
		case TFloat: 
			return reader.getFloatValue();
		case Tlong: 
			return reader.getLongValue();
		case TLong: 
			return reader.getLongValue();
		case Tdouble: 
			return reader.getDoubleValue();
		case TDouble: 
			return reader.getDoubleValue();
		case TString: 
			return reader.getText();
		case TDate: 
			// Expects epoch milliseconds, which is the form JsonRpcSerializer writes for dates.
			return new Date(reader.getLongValue());
		default:
			break;
		}

		// Types without a fixed mapping are derived from the JSON token
		switch (reader.getCurrentToken()) {
		case VALUE_NUMBER_INT:
			// Integer tokens become Integer, or Long (BigInteger) beyond int (long) range, and
			// fractional ones Double.
			return reader.getNumberValue();

		case VALUE_NUMBER_FLOAT:
			return reader.getDoubleValue();

		case VALUE_STRING:
			if (type.isEnum()) {
				// Enum.valueOf throws IllegalArgumentException when the text is not a constant
				// name of that enum.
				return Enum.valueOf((Class<Enum>) type, reader.getText());
			}
			return reader.getText();

		case VALUE_TRUE:
			return true;

		case VALUE_FALSE:
			return false;

		case VALUE_NULL:
			return null;
		default:
			throw new IllegalArgumentException("Unknown numeric type: " + type.getName());
		}
	}

	private Object parseObject(final Class<?> expectedType) throws IOException {
		// Each JSON member is matched to a field by name. The field's declared type guides
		// parsing, and the field is passed on for generic element types.
		final Object result = access.newInstance(expectedType);

		while (reader.nextToken() != JsonToken.END_OBJECT) {
			final String name = reader.getCurrentName();
			final RpcField currentField = access.getField(expectedType, name);
			reader.nextToken();

			final Object value = parseValue(currentField.getField().getType(), currentField);
			currentField.setValue(result, value);
		}

		return result;
	}

	private RpcStruct parseStruct(final Class<?> expectedType) throws IOException {
		final RpcStruct result = new RpcStruct();

		while (reader.nextToken() != JsonToken.END_OBJECT) {
			final String name = reader.getCurrentName();
			reader.nextToken();

			// Values are always parsed as Object, so nested objects also become RpcStruct and
			// nested arrays ArrayList.
			final Object value = parseValue(Object.class);
			result.put(name, value);
		}

		return result;
	}

	/**
	 * Shared by all parsers and by JsonRpcSerializer for creating generators.
	 */
	protected static final JsonFactory FACTORY = new JsonFactory();

	/**
	 * Member names must stay identical to the keys JsonRpcSerializer writes.
	 */
	private static final String METHOD = "method";
	private static final String PARAMS = "params";
	private static final String RESULT = "result";
	private static final String ERROR = "error";
	private static final String MESSAGE = "message";
	private static final String CODE = "code";
	private static final String ID = "id";
}
