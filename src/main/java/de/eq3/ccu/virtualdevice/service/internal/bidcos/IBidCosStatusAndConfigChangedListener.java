package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import de.eq3.ccu.bidcos.dispatcher.IBidCosEventListener;

/**
 * Notified when a status value (VALUES) or a config value (MASTER) of a BidCos device changes.
 */
public interface IBidCosStatusAndConfigChangedListener extends IBidCosEventListener {

    void config(String address, String valueKey, Object value);

}
