package de.eq3.lib.communication.rpc.util;

import de.eq3.lib.util.Eq3Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Assertion and enforcing checks.
 *
 */
public final class Ensure {

    /**
     * Internal logger
     */
    private static final Eq3Logger log = new Eq3Logger(Ensure.class);

    /**
     * Ensures given object to be not null.
     * 
     * @param object
     *            The object
     * @param message
     *            The error message
     * @param parameter
     *            The message parameter
     */
    public static void ensureNotNull(Object object, String message, Object... parameter) {
        ensureNotNull(object, IllegalArgumentException.class, message, parameter);
    }

    /**
     * Ensures given object to be not null.
     * 
     * @param object
     *            The object
     * @param exceptionClass
     *            Exception class
     * @param message
     *            The error message
     * @param parameter
     *            The message parameter
     */
    public static void ensureNotNull(Object object, Class<? extends RuntimeException> exceptionClass, String message, Object... parameter) {
        ensure(object != null, exceptionClass, message, parameter);
    }

    /**
     * Ensures given string not to be empty.
     * 
     * @param string
     *            The string
     * @param message
     *            The error message
     * @param parameter
     *            The message parameter
     */
    public static void ensureNotEmpty(String string, String message, Object... parameter) {
        ensureNotEmpty(string, IllegalArgumentException.class, message, parameter);
    }

    /**
     * Ensures given string not to be empty.
     * 
     * @param string
     *            The string
     * @param exceptionClass
     *            Exception class
     * @param message
     *            The error message
     * @param parameter
     *            The message parameter
     */
    public static void ensureNotEmpty(String string, Class<? extends RuntimeException> exceptionClass, String message, Object... parameter) {
        ensure(string != null && !string.isEmpty(), exceptionClass, message, parameter);
    }

    /**
     * Fails unconditionally.
     * 
     * @param message
     *            The error message
     * @param params
     *            The message parameter
     */
    public static void fail(String message, Object... params) {
        fail(IllegalArgumentException.class, message, params);
    }

    /**
     * Fails
     * 
     * @param exceptionClass
     *            Exception class
     * @param message
     *            The error message
     * @param params
     *            The message parameter
     */
    public static void fail(Class<? extends RuntimeException> exceptionClass, String message, Object... params) {
        ensure(false, exceptionClass, message, params);
    }

    /**
     * Safety check that is always evaluated.
     * 
     * @param fact
     *            The fact to check, fails when false
     * @param message
     *            The error message
     * @param parameter
     *            The message parameter
     */
    public static void ensure(boolean fact, String message, Object... parameter) {
        ensure(fact, IllegalArgumentException.class, message, parameter);
    }

    /**
     * Safety check that is always evaluated.
     * 
     * @param fact
     *            The fact to check, fails when false
     * @param exceptionClass
     *            Exception class
     * @param message
     *            The error message
     * @param parameter
     *            The message parameter
     */
    public static void ensure(boolean fact, Class<? extends RuntimeException> exceptionClass, String message, Object... parameter) {
        if (!fact) {
            String ensureMessage = String.format(message, parameter);

            try {
                final Constructor<? extends RuntimeException> constructor = exceptionClass.getConstructor(String.class);
                throw constructor.newInstance(ensureMessage);
            }
            catch (InvocationTargetException e) {
                log.error("Can not create custom assertion exception!", e);
                throw new IllegalArgumentException(ensureMessage);

            }
            catch (NoSuchMethodException e) {
                log.error("Can not create custom assertion exception!", e);
                throw new IllegalArgumentException(ensureMessage);

            }
            catch (InstantiationException e) {
                log.error("Can not create custom assertion exception!", e);
                throw new IllegalArgumentException(ensureMessage);

            }
            catch (IllegalAccessException e) {
                log.error("Can not create custom assertion exception!", e);
                throw new IllegalArgumentException(ensureMessage);
            }
        }
    }

}
