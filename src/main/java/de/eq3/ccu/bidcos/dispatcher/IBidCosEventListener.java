/*
 * Callback interface receiving one value as address, value key and value.
 */
package de.eq3.ccu.bidcos.dispatcher;

public interface IBidCosEventListener {

    void event(String address, String valueKey, Object value);

}
