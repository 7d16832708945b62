/*
 * Abstracts how serialization code discovers a class's RPC fields, finds one by its RPC name and
 * creates instances, reporting failures as RpcException.
 */
package de.eq3.lib.communication.rpc.internal.rpc;

import de.eq3.lib.communication.rpc.RpcException;

import java.util.List;

public interface IFieldAccess {

    public List<RpcField> listFields( final Class<?> clazz ) throws RpcException;

    public RpcField getField( final Class<?> clazz, final String field ) throws RpcException;

    public Object newInstance( final Class<?> clazz ) throws RpcException;
}
