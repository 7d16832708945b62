/*
 * Holds parameter identifiers mapped to their descriptions, copied from the given struct at
 * construction; each lookup wraps the stored struct in a ParameterDescription.
 */
package de.eq3.lib.bidcos.rpc;

import de.eq3.lib.communication.rpc.RpcStruct;

import java.util.Set;

public class ParamsetDescription extends RpcStruct {
	private static final long serialVersionUID = 4423926691025099846L;

	public ParamsetDescription(RpcStruct parameterSetDescription) {
		super.putAll(parameterSetDescription);
	}

	public Set<String> getParameterDescriptionIdentifier() {
		return keySet();
	}

	public ParameterDescription getParameterDescription(String identifier) {
		Object value = get(identifier);
		// A missing identifier or a null value yields null rather than an exception.
		if (value != null) {
			// The stored value must be an RpcStruct, else the cast throws ClassCastException; a
			// new wrapper is built on every call.
			return new ParameterDescription(
					(RpcStruct) get(identifier)
					);
		}
		else {
			return null;
		}
	}

	public void setParameterDesciption(String identifier, ParameterDescription value) {
		put(identifier, value);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ParamsetDescription {");
		for (String key : this.keySet()) {
			sb.append(" (" + key + " = " + get(key) + ") ");
		}
		sb.append("}");

		return sb.toString();
	}
}
