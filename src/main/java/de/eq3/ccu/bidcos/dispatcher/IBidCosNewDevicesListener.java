/*
 * Receives the device descriptions that BidCosRpcDispatcher.newDevices passes on.
 */
package de.eq3.ccu.bidcos.dispatcher;

import de.eq3.lib.bidcos.rpc.DeviceDescription;

public interface IBidCosNewDevicesListener {

    void newDevices(DeviceDescription[] deviceDescriptions);

}
