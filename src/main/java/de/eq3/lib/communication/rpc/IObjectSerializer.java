/*
 * Writes an object in an RPC format, surfacing stream failures as IOException.
 */
package de.eq3.lib.communication.rpc;

import java.io.IOException;

public interface IObjectSerializer {
    void serialize(Object object) throws IOException, RpcSerializationException, RpcException;
}
