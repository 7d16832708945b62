/*
 * Writes JSON-RPC requests, responses or a single value as UTF-8 JSON through a Jackson generator
 * on the given stream. Every public method writes one complete top-level value and then closes the
 * generator, so an instance handles one message. serializeValue picks a writer from the type code
 * of RpcFormatBase.hash. Maps, collections and arrays recurse element by element, and any other
 * object is written as a JSON object of the fields the field access lists.
 */
package de.eq3.lib.communication.rpc.internal.format.json;

import de.eq3.lib.communication.rpc.IObjectSerializer;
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
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;

// ClassCodeChecker=off

/**
 * This class provides methods for the json based serialization of a rpc request
 * or response.
 */
public final class JsonRpcSerializer extends RpcFormatBase implements IObjectSerializer {

	private IFieldAccess access;
	private JsonGenerator generator;

	/**
	 * Constructor
	 * 
	 * @param stream
	 *            The stream to write the text into.
	 * @param access The access object
	 * @throws IOException
	 *             I/O error.
	 */
	public JsonRpcSerializer(final OutputStream stream, final IFieldAccess access)
			throws IOException {
		// Always UTF-8, whatever encoding callers use elsewhere.
		generator = JsonRpcParser.FACTORY.createJsonGenerator(stream,
				JsonEncoding.UTF8);
		this.access = access;
	}

	/**
	 * Serialize a JSON-RPC request.
	 * 
	 * @param request
	 *            The rpc reuqest.
	 * @throws IOException
	 *             On IO Error.
	 */
	public void serializeRequest(RpcRequest request) throws IOException {
		generator.writeStartObject();

		generator.writeFieldName(METHOD);
		generator.writeString(request.getMethodName());

		generator.writeFieldName(PARAMS);
		// Null arguments become an empty array, so params is always written as a JSON array.
		serializeValue(request.getArgs() != null ? request.getArgs() : NO_ARGS);

		// The id goes through the generator's own object writing instead of serializeValue.
		generator.writeObjectField(ID, request.getIdentifier());

		generator.writeEndObject();
		// Closing finishes the output, so no further value can be written with this instance.
		IOHelper.safeClose(generator);
	}

	/**
	 * Write a JSON-RPC response to the output stream.
	 * 
	 * @param response
	 *            The rpc response.
	 * @throws IOException
	 *             On IO Errors.
	 */
	public void serializeResponse(RpcResponse response) throws IOException {
		generator.writeStartObject();

		if (response.isSuccess()) {
			generator.writeFieldName(RESULT);
			serializeValue(response.getResult());
		} else {
			generator.writeFieldName(ERROR);
			// The error object carries code and message, which JsonRpcParser reads, plus the
			// exception class name under cause.
			final RpcStruct failure = new RpcStruct();
			failure.put(CODE, response.getErrorCode());
			failure.put(MESSAGE, response.getErrorCause().getMessage());
			failure.put(CAUSE, response.getErrorCause().getClass().getName());
			serializeValue(failure);
		}
		generator.writeFieldName(ID);
		// The id is copied from the request so the caller can match the response to it.
		serializeValue(response.getRequest().getIdentifier());
		generator.writeEndObject();

		IOHelper.safeClose(generator);
	}

    /**
     * @inheritDoc
     */
    @Override
    public void serialize(Object o) throws IOException {
        serializeValue(o);
        IOHelper.safeClose(generator);
    }

	private void serializeValue(Object o) throws IOException {
		// Dispatches on the type code. Any object whose code matches no case is written as a bean
		// by serializeObject.
		switch (hash(o)) {
		case TDate:
			// Dates are written as epoch milliseconds, the form JsonRpcParser reads back into a
			// Date.
			generator.writeNumber(((Date) o).getTime());
			break;

		case TNull:
			generator.writeNull();
			break;

		case THashMap:
		case TStruct:
			// Keys are cast to String, so a map with other key types fails with ClassCastException
			// when its entries are written.
			serializeMap((Map<String, Object>) o);
			break;

		case TInt:
			generator.writeNumber(((Integer) o).intValue());
			break;

		case TFloat:
			generator.writeNumber(((Float) o).floatValue());
			break;

		case TLong:
			generator.writeNumber(((Long) o).longValue());
			break;

		case TDouble:
			generator.writeNumber(((Double) o).doubleValue());
			break;

		case TBoolean:
			generator.writeBoolean(((Boolean) o).booleanValue());
			break;

		case TString:
			generator.writeString((String) o);
			break;
			
		case TEnum:
			// Enums are written by constant name, which JsonRpcParser turns back with
			// Enum.valueOf.
			generator.writeString(((Enum<?>) o).name());
			break;
			
		case TCollection:
			serializeCollection((Collection<Object>) o);
			break;

		case TBooleanArray:
		case TFloatArray:
		case TObjectArray:
		case TDoubleArray:
		case TIntArray:
		case TStringArray:
			// Arrays are read through java.lang.reflect.Array, so primitive elements are boxed one
			// by one and written like any other value.
			serializeArray(o);
			break;

		default:
			serializeObject(o);
		}
	}

	private void serializeObject(Object o) throws IOException {
		generator.writeStartObject();
		// Member order and names come from the field access, and the parser looks fields up by the
		// same names.
		for (final RpcField field : access.listFields(o.getClass())) {
			generator.writeFieldName(field.getName());
			serializeValue(field.getValue(o));
		}
		generator.writeEndObject();
	}

	private void serializeArray(Object o) throws IOException {
		final int len = Array.getLength(o);
		generator.writeStartArray();
		for (int i = 0; i < len; i++) {
			serializeValue(Array.get(o, i));
		}
		generator.writeEndArray();
	}

	private void serializeCollection(Collection<Object> o) throws IOException {
		generator.writeStartArray();
		for (Object item : o) {
			serializeValue(item);
		}
		generator.writeEndArray();
	}

	private void serializeMap(Map<String, Object> o) throws IOException {
		generator.writeStartObject();
		for (final Map.Entry<String, Object> entry : o.entrySet()) {
			generator.writeFieldName(entry.getKey());
			serializeValue(entry.getValue());
		}
		generator.writeEndObject();
	}

	/**
	 * Shared empty array, written as [] for requests without arguments.
	 */
	private static final Object[] NO_ARGS = new Object[0];

	/**
	 * Keys must match the names JsonRpcParser looks for.
	 */
	private static final String METHOD = "method";
	private static final String PARAMS = "params";
	private static final String RESULT = "result";
	private static final String ERROR = "error";
	private static final String CODE = "code";
	private static final String MESSAGE = "message";
	private static final String CAUSE = "cause";
	private static final String ID = "id";
}
