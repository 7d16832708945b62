/*
 * Wraps a reflected Field together with the name it carries over RPC, which may differ from the
 * Java field name. It reads or writes that field on a given object and wraps access failures as
 * RpcSerializationException.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.RpcSerializationException;

import java.lang.reflect.Field;

public class RpcField {

    private final Field field;
    private final String name;

    public RpcField( final Field field, final String name ) {
        this.field = field;
        // Made accessible at construction so private fields can be read and written later. This
        // call itself may throw a runtime exception where reflective access is denied.
        field.setAccessible( true );
        this.name = name;
    }

    public Field getField() {
        return this.field;
    }

    public String getName() {
        return name;
    }

    public void setValue( final Object object, final Object value ) throws RpcSerializationException {
        try {
            field.set( object, value );
        } catch (IllegalAccessException e) {
            throw new RpcSerializationException( e );
        }
    }

    public Object getValue( final Object object ) throws RpcSerializationException {
        try {
            return field.get( object );
        } catch(IllegalAccessException e) {
            throw new RpcSerializationException( e );
        }
    }
}
