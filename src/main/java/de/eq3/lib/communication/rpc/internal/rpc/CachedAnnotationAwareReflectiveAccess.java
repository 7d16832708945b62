/*
 * Memoizes the annotation-filtered field list per class in a concurrent map, computing each
 * class's entry at most once through double-checked locking on this instance. Every caller for a
 * class receives the same cached List object, so a change made to it is seen by later callers.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Behaves just like AnnotationAwareReflectiveAccess, but caches the field lists to speed things up.
 */
public final class CachedAnnotationAwareReflectiveAccess extends AnnotationAwareReflectiveAccess {
    private final Map<Class<?>, List<RpcField>> classFields = new ConcurrentHashMap<>();

    @Override
    public List<RpcField> listFields( final Class<?> clazz ) {
        List<RpcField> rpcFields = classFields.get( clazz );
        if (rpcFields == null) {
            synchronized (this) {
                // The second lookup inside the lock stops two threads that both missed from
                // computing and storing the same class twice.
                rpcFields = classFields.get( clazz );
                if (rpcFields == null) {
                    rpcFields = super.listFields( clazz );
                    classFields.put( clazz, rpcFields );
                }
            }
        }
        return rpcFields;
    }
}
