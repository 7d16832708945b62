package de.eq3.lib.communication.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation marker for a field of a class that should be serialized/deserialized as a member.
 * Example:
 * 
 * public class X extends SomeOtherX {
 * 	{@code @RpcMember(value = "label")}
 * 	private String text;
 * }
 * 
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface RpcMember {
	public static final String NA = "n/a";
	
	/**
	 * The name of the member in the RPC-Interfaces
	 * @return
	 */
	String value() default NA;
}
