package de.eq3.lib.communication.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation marker for a method to be called redirected in an incoming RPC request.
 * Example:
 * 
 * public class X extends SomeOtherX {
 * 	{@code @RpcMethod(value = "getId")}
 * 	public String getIdentifierString() {
 * 		return identifier;
 * 	}
 * }
 * 
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface RpcMethod {
	public static final String NA = "NA";
	
	/**
	 * Specifies the name that is used in the RPC messages.
	 * NA indicates not-available 
	 * @return
	 */
	String value() default NA;

	boolean ignoreException() default false;
}
