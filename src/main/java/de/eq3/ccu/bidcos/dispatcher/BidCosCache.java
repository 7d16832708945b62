package de.eq3.ccu.bidcos.dispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BidCosCache.<br/>
 * Hält die DeviceInfos der Geräte und Kanäle (nach Adresse) und die LinkInfoShort der Geräte.
 * Wird vom Callback-Thread und von den Aufrufern des Dispatchers zugleich benutzt.
 */
public class BidCosCache {

    private final Map<String, DeviceInfo> deviceInfos = new HashMap<>();
    private final Map<String, LinkInfoShort> linkInfos = new HashMap<>();

    /**
     * Ersetzt alle DeviceInfos; LinkInfos bleiben nur für noch vorhandene Adressen.
     */
    public synchronized void setDeviceInfos(Map<String, DeviceInfo> infos) {
        deviceInfos.clear();
        deviceInfos.putAll(infos);
        linkInfos.keySet().retainAll(infos.keySet());
    }

    public synchronized void addDeviceInfo(String address, DeviceInfo info) {
        deviceInfos.put(address, info);
    }

    public synchronized DeviceInfo getDeviceInfo(String address) {
        return deviceInfos.get(address);
    }

    /**
     * Entfernt ein Gerät samt seinen Kanälen (oder einen Kanal) und deren LinkInfos.
     */
    public synchronized void removeDeviceFromCache(String address) {
        DeviceInfo info = deviceInfos.remove(address);
        linkInfos.remove(address);
        if (info != null && info.getChannelAddresses() != null) {
            for (String channelAddress : info.getChannelAddresses()) {
                deviceInfos.remove(channelAddress);
                linkInfos.remove(channelAddress);
            }
        }
    }

    /**
     * @return die Adressen aller Geräte (ohne Kanäle)
     */
    public synchronized Set<String> getAllExistingDeviceAddress() {
        Set<String> addresses = new HashSet<>();
        for (DeviceInfo info : getAllDevices()) {
            addresses.add(info.getAddress());
        }
        return addresses;
    }

    /**
     * @return die DeviceInfos aller Geräte (ohne Kanäle)
     */
    public synchronized List<DeviceInfo> getAllDevices() {
        List<DeviceInfo> devices = new ArrayList<>();
        for (DeviceInfo info : deviceInfos.values()) {
            if (info.isDevice()) {
                devices.add(info);
            }
        }
        return devices;
    }

    /**
     * @return die Kanaladressen des Geräts, oder null, wenn das Gerät nicht im Cache ist
     */
    public synchronized String[] getChannelAddresses(String deviceAddress) {
        DeviceInfo info = deviceInfos.get(deviceAddress);
        return info != null ? info.getChannelAddresses() : null;
    }

    public synchronized void addLinkInfo(String address, LinkInfoShort linkInfo) {
        linkInfos.put(address, linkInfo);
    }

    public synchronized LinkInfoShort getLinkInfo(String address) {
        return linkInfos.get(address);
    }
}
