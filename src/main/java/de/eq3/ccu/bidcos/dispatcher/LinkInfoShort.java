package de.eq3.ccu.bidcos.dispatcher;

/**
 * LinkInfoShort.<br/>
 * Kurzinfo zu den Verknüpfungen eines Geräts: verknüpft oder nicht.
 */
public class LinkInfoShort {

    private boolean linked;

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }
}
