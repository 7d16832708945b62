/*
 * Dispatcher callback; GroupDeviceHandler re-reads a member's config paramset when hint is 0.
 */
package de.eq3.ccu.bidcos.dispatcher;

public interface IBidCosUpdateDeviceListener {

    void updateDevice(String address, int hint);

}
