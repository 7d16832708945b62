/*
 * Wraps an RpcStruct as a table of parameter identifiers to values, filled once from the given
 * struct at construction. The getters and setter read and write that same map, and toString lists
 * each entry.
 */
package de.eq3.lib.bidcos.rpc;

import de.eq3.lib.communication.rpc.RpcStruct;

import java.util.Set;

public class Paramset extends RpcStruct {
	private static final long serialVersionUID = -3344159770323824750L;

	public static final String CONFIG_PARAMSET_KEY = "MASTER";
	public static final String STATUS_PARAMSET_KEY = "VALUES";

	public Paramset(RpcStruct parameterSet) {
		// Copies the entries into this map; the value objects themselves are shared with the
		// source, and a null argument throws from HashMap.putAll.
		super.putAll(parameterSet);
	}

	public Set<String> getParameterIdentifier() {
		return keySet();
	}

	public Object getParameterValue(String identifier) {
		return get(identifier);
	}

	public void setParameterValue(String identifier, Object value) {
		put(identifier, value);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Paramset {");
		for (String key : this.keySet()) {
			// Entries appear in HashMap iteration order, which is unspecified, so the output order
			// can differ between runs.
			sb.append(" (" + key + " = " + get(key) + ") ");
		}
		sb.append("}");

		return sb.toString();
	}
}
