/*
 * Holds one BidCos interface entry. Each field is filled from the RPC struct member named in its
 * @RpcMember annotation.
 */
package de.eq3.lib.bidcos.rpc;

import de.eq3.lib.communication.rpc.RpcMember;

/**
 * InterfaceInfo.<br/>
 * Ein BidCos-Interface, wie listBidcosInterfaces es liefert.
 */
public class InterfaceInfo {

    @RpcMember("ADDRESS")
    private String address;

    @RpcMember("DESCRIPTION")
    private String description;

    @RpcMember("CONNECTED")
    private boolean connected;

    @RpcMember("DEFAULT")
    private boolean defaultInterface;
}
