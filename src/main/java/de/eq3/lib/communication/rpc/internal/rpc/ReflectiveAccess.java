/*
 * Reflective field access without annotations. Every declared field of a class and its
 * superclasses becomes an RpcField named after the Java field, and lookups by name scan that list.
 * Instances are built through the public no-argument constructor. An unknown name yields a
 * NotExistingField backed by this class's own defaultObject field, whose reads give null and whose
 * writes are dropped, so callers see no error for extra or missing names.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcSerializationException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ReflectiveAccess implements IFieldAccess {

    /**
     * Dummy object which can not be used, only to handle non-existing fields.
     */
    private Object defaultObject;

    @Override
    public RpcField getField( final Class<?> clazz, final String field ) throws RpcException {
        // Scans through the overridable listFields, so subclasses that rename or filter fields
        // change which names match. The first match wins, and a class's own fields are listed
        // before its superclass's fields of the same name.
        for (final RpcField f : this.listFields( clazz )) {
            if (f.getName().equals( field )) {
                return f;
            }
        }
        return notExistingField( field );
    }

    public Object newInstance( final Class<?> clazz ) throws RpcException {
        try {
            // Requires a public no-argument constructor. Each of the four reflection failures is
            // wrapped as RpcSerializationException.
            return clazz.getConstructor().newInstance();
        } catch (InstantiationException e) {
            throw new RpcSerializationException( e );
        } catch (IllegalAccessException e) {
            throw new RpcSerializationException( e );
        } catch (NoSuchMethodException e) {
            throw new RpcSerializationException( e );
        } catch (InvocationTargetException e) {
            throw new RpcSerializationException( e );
        }
    }

    public List<RpcField> listFields( Class<?> clazz ) {
        final List<RpcField> result = new ArrayList<>();
        // The walk stops at Object, so Object's fields are excluded, and passing Object.class
        // yields an empty list. Static fields are included because getDeclaredFields returns them.
        while (!clazz.equals( Object.class )) {
            for (final Field f : clazz.getDeclaredFields()) {
                result.add( new RpcField( f, f.getName() ) );
            }
            clazz = clazz.getSuperclass();
        }
        return result;
    }

    private RpcField notExistingField( final String field ) throws RpcException {
        try {
            // The placeholder needs a real Field for the RpcField constructor. defaultObject
            // serves that role, while the requested name is kept as the RPC name.
            final Field defaultObjectField = ReflectiveAccess.class.getDeclaredField( "defaultObject" );
            return new NotExistingField( defaultObjectField, field );
        } catch (NoSuchFieldException e) {
            throw new RpcException( "Can not handle non existing field: " + field );
        }
    }

    /**
     * Both accessors are overridden so the backing defaultObject field is never read or written.
     * getField still returns that field.
     */
    public static class NotExistingField extends RpcField {
        public Object value;

        private NotExistingField( final Field field, final String name ) {
            super( field, name );
        }

        @Override
        public void setValue( final Object object, final Object value ) {
            // ignore non existing field
        }

        @Override
        public Object getValue( final Object object ) {
            // return null always
            return null;
        }
    }
}
