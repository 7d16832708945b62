package de.eq3.ccu.bidcos.dispatcher;

import de.eq3.lib.bidcos.rpc.DeviceDescription;

/**
 * DeviceInfo.<br/>
 * Die im BidCosCache gehaltenen Angaben zu einem Gerät oder Kanal, aus seiner DeviceDescription.
 */
public class DeviceInfo {

    private final String address;
    private final String type;
    private final String[] channelAddresses;
    private final boolean device;

    public DeviceInfo(DeviceDescription deviceDescription) {
        this.address = deviceDescription.getAddress();
        this.type = deviceDescription.getType();
        this.channelAddresses = deviceDescription.getChildren();
        this.device = deviceDescription.isDevice();
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }

    /**
     * @return die Kanaladressen eines Geräts (null oder leer bei einem Kanal)
     */
    public String[] getChannelAddresses() {
        return channelAddresses;
    }

    public boolean isDevice() {
        return device;
    }
}
