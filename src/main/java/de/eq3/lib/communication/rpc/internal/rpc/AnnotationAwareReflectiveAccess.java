/*
 * Keeps only fields annotated with RpcMember from the superclass list, editing that list in place
 * and returning it.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.RpcMember;

import java.util.List;
import java.util.ListIterator;

public class AnnotationAwareReflectiveAccess extends ReflectiveAccess {

    @Override
    public List<RpcField> listFields( final Class<?> clazz ) {
        final List<RpcField> fields = super.listFields( clazz );
        final ListIterator<RpcField> it = fields.listIterator();
        while (it.hasNext()) {
            final RpcField field = it.next();
            final RpcMember rpcMember = field.getField().getAnnotation( RpcMember.class );
            if (rpcMember != null) {
                // When the annotation value is not RpcMember.NA, the entry is replaced with one
                // that uses that value as its RPC name. When it is NA, the Java field name stays.
                if (!rpcMember.value().equals( RpcMember.NA )) {
                    it.set( new RpcField( field.getField(), rpcMember.value() ) );
                }
            } else {
                // Fields without RpcMember are dropped, so a class with no annotated fields yields
                // an empty list.
                it.remove();
            }
        }
        return fields;
    }
}
