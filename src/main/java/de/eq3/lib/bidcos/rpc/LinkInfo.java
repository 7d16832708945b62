package de.eq3.lib.bidcos.rpc;

import de.eq3.lib.communication.rpc.RpcMember;

/**
 * LinkInfo.<br/>
 * Ein Eintrag der Liste, die getLinks liefert: eine Verknüpfung zwischen Sender und Empfänger.
 */
public class LinkInfo {

    @RpcMember("SENDER")
    private String sender;

    @RpcMember("RECEIVER")
    private String receiver;

    @RpcMember("NAME")
    private String name;

    @RpcMember("DESCRIPTION")
    private String description;

    @RpcMember("FLAGS")
    private int flags;

    public String getSender() {
        return this.sender;
    }

    public String getReceiver() {
        return this.receiver;
    }

    public String getName() {
        return this.name;
    }
}
