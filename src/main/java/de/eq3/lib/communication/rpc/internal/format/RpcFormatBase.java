/*
 * Maps a runtime object or class to an int type code that JsonRpcSerializer and JsonRpcParser
 * switch on. Null, maps, collections, enums and object arrays get fixed codes. Every other object
 * or class gets the hash code of its class name, which the named constants are compared against.
 */
package de.eq3.lib.communication.rpc.internal.format;

import java.util.Collection;
import java.util.Map;

/**
 * Base class for object serialization and parsing.
 * 
 */
public abstract class RpcFormatBase {
	/**
	 * Case labels that the subclasses compare against results of hash, so a class only reaches its
	 * case if its name hash equals the constant exactly.
	 */
	protected static final int TStruct = 320815075;
	protected static final int TNull = 0;

	protected static final int TCollection = 736476354;
	protected static final int TObjectArray = 614832599;
	protected static final int TStringArray = 392722245;
	protected static final int TDoubleArray = 2889;
	protected static final int TFloatArray = 2891;
	protected static final int TBooleanArray = 2911;
	protected static final int TIntArray = 2894;

	protected static final int TLong = 398795216;
	protected static final int Tlong = 3327612;

	protected static final int Tint = 104431;
	protected static final int TInt = -2056817302;

	protected static final int TDouble = 761287205;
	protected static final int Tdouble = -1325958191;

	protected static final int TFloat = -527879800;
	protected static final int Tfloat = 97526364;

	protected static final int TString = 1195259493;

	protected static final int TBoolean = 344809556;
	protected static final int Tboolean = 64711720;

	protected static final int TDate = 65575278;
	protected static final int THashMap = -1932803762;

	protected static final int TEnum = 289374234;

	/**
	 * Order matters: null is tested first, and Map before Collection. Arrays whose component type
	 * is a reference type all collapse to TObjectArray. Primitive arrays such as int[] fall
	 * through to the class-name hash.
	 */
	public int hash(Object o) {
		if (o == null) {
			return TNull;
		} else if (o instanceof Map<?, ?>) {
			return THashMap;
		} else if (o instanceof Collection<?>) {
			return TCollection;
		} else if (o instanceof Enum<?>) {
			return TEnum;
		} else if (o.getClass().isArray()
				&& Object.class.isAssignableFrom(o.getClass()
						.getComponentType())) {
			return TObjectArray;
		} else {
			return o.getClass().getName().hashCode();
		}
	}

	/**
	 * Unlike hash(Object), this never special-cases maps, collections or enums, and null yields -1
	 * rather than TNull.
	 */
	public int hash(Class<?> clazz) {
		if (clazz == null) {
			return -1;
		} else {
			return clazz.getName().hashCode();
		}
	}
}
