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

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isDefault() {
        return this.defaultInterface;
    }

    public void setDefault(boolean defaultInterface) {
        this.defaultInterface = defaultInterface;
    }
}
