package de.eq3.lib.bidcos.rpc;

import de.eq3.lib.communication.rpc.RpcMember;

/**
 * LinkShortInfo.<br/>
 * Name und Beschreibung einer Verknüpfung, wie getLinkInfo sie liefert.
 */
public class LinkShortInfo {

    @RpcMember("NAME")
    private String name;

    @RpcMember("DESCRIPTION")
    private String description;

    public String getDescription() {
        return this.description;
    }
}
