/*
 * Channel subtype of AbstractVirtualDevice; it adds no state or behaviour.
 */
package de.eq3.ccu.virtualdevice.service.internal;

public abstract class VirtualChannel extends AbstractVirtualDevice {


}
