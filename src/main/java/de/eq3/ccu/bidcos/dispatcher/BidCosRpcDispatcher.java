/*
 * Routes BidCos RPC traffic between this process and the remote interfaces listed in
 * InterfacesList.xml, with one XML-RPC HTTP client per interface. Callbacks from the interfaces
 * update an address-to-interface map and a BidCosCache, then fan out to registered listeners. Each
 * listener call is guarded, so one that throws does not stop the others. Outgoing calls look up
 * the address in that map to pick the client. Depending on the method, an unmapped address gives
 * null, a thrown RpcRemoteException with fault string "-2", or a silent return. The map is filled
 * by listDevicesAndChannels (through initBidCosCache or listDevices) and by callbacks, so a
 * forwarding call made before either of these finds no interface.
 */
package de.eq3.ccu.bidcos.dispatcher;

import de.eq3.ccu.bidcos.dispatcher.internal.BidCosInterface;
import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.IBidCosClient;
import de.eq3.lib.bidcos.rpc.IBidCosServer;
import de.eq3.lib.bidcos.rpc.LinkInfo;
import de.eq3.lib.bidcos.rpc.LinkShortInfo;
import de.eq3.lib.bidcos.rpc.Paramset;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;
import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcIOException;
import de.eq3.lib.communication.rpc.RpcMethod;
import de.eq3.lib.communication.rpc.RpcRemoteException;
import de.eq3.lib.communication.rpc.RpcType;
import de.eq3.lib.util.Eq3Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BidCosRpcDispatcher implements IBidCosServer {

    private final static Eq3Logger log = new Eq3Logger(BidCosRpcDispatcher.class);
    /**
     * Maps a device or channel address to the remoteClients key that serves it. Every forwarding
     * method picks its client through this map. Entries are added by listing and by callbacks, and
     * removed only by deleteDevices and replaceDevice.
     */
    private Map<String, String> deviceToInterfaceMapping;
    /**
     * Keyed by interface name plus "_java". registerClients sends this same key as the interface
     * id, and listDevicesAndChannels stores it as the mapping value.
     */
    private Map<String, IBidCosClient> remoteClients;
    /**
     * Listeners in each list are called in the order they were added. Duplicates are not filtered,
     * so a listener added twice is called twice.
     */
    private List<IBidCosEventListener> eventListener;
    private List<IBidCosNewDevicesListener> newDevicesListener;
    private List<IBidCosDeleteDevicesListener> deleteDevicesListener;
    private List<IBidCosUpdateDeviceListener> updateDeviceListener;
    private List<IBidCosReplaceDeviceListener> replaceDeviceListener;
    private List<IBidCosReaddedDeviceListener> readdedDeviceListener;
    /**
     * Holds device infos and short link infos keyed by address. It is filled by
     * listDevicesAndChannels, newDevices, getLinks and getDeviceInfo.
     */
    private BidCosCache bidCosCache = new BidCosCache();

    public BidCosRpcDispatcher(String configFilePath, String encoding) {
        // Expects InterfacesList.xml directly inside configFilePath. The mapping stays empty until
        // initBidCosCache runs or the interfaces send newDevices.
        List<BidCosInterface> interfaces = BidCosInterface.getInterfacesFromXml(configFilePath + File.separator + "InterfacesList.xml");

        deviceToInterfaceMapping = new HashMap<>();
        remoteClients = new HashMap<>();

        for (BidCosInterface bidCosInterface : interfaces) {
            remoteClients.put(bidCosInterface.getName() + "_java", RpcFactory.httpClient(RpcType.XmlRpc, IBidCosClient.class, bidCosInterface.getHttpUrl(), encoding));
        }
        eventListener = new ArrayList<>();
        newDevicesListener = new ArrayList<>();
        deleteDevicesListener = new ArrayList<>();
        updateDeviceListener = new ArrayList<>();
        replaceDeviceListener = new ArrayList<>();
        readdedDeviceListener = new ArrayList<>();
    }

    /**
     * Returns false only on RpcIOException. Any other RpcException, such as a remote fault,
     * propagates to the caller.
     */
    public boolean initBidCosCache() {
        try {
            listDevices();
            return true;
        } catch (RpcIOException ex) {
            log.error("BidCosCache could not be initialized");
            log.error(ex.getMessage());
            return false;
        }
    }

    public void addEventListener(IBidCosEventListener listener) {
        eventListener.add(listener);
    }

    public void addNewDevicesListener(IBidCosNewDevicesListener listener) {
        newDevicesListener.add(listener);
    }

    public void addDeleteDevicesListener(IBidCosDeleteDevicesListener listener) {
        deleteDevicesListener.add(listener);
    }

    public void addUpdateDeviceListener(IBidCosUpdateDeviceListener listener) {
        updateDeviceListener.add(listener);
    }

    public void addReplaceDeviceListener(IBidCosReplaceDeviceListener listener) {
        replaceDeviceListener.add(listener);
    }

    public void addReaddedDeviceListener(IBidCosReaddedDeviceListener listener) {
        readdedDeviceListener.add(listener);
    }

    ////////////////////IBidCosServer////////////////////////////////////
    @Override
    @RpcMethod("listDevices")
    public DeviceDescription[] listDevices(String interfaceId) {
        // Always answers with an empty array, whatever interfaceId is, and only logs the call.
        log.debug("listDevices called: {} ", interfaceId);
        return new DeviceDescription[0];
    }

    @Override
    @RpcMethod("event")
    public void event(String interfaceId, String address, String valueKey, Object value) {
        // Listeners get only the address, key and value; the interface id is dropped.
        for (IBidCosEventListener listener : eventListener) {
            try {
                listener.event(address, valueKey, value);
            } catch (Exception e) {
                log.error("event: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    @Override
    @RpcMethod("newDevices")
    public void newDevices(String interfaceId, DeviceDescription[] deviceDescriptions) {
        // A null array fails here on length, before the map, the cache or any listener is touched.
        log.debug("NewDevices called from interface {}: {} device descriptions", interfaceId, deviceDescriptions.length);

        for (DeviceDescription deviceDescription : deviceDescriptions) {
            // If an address is announced again, put overwrites its entry, so the latest interface
            // to announce it wins.
            String address = deviceDescription.getAddress();
            //Add new device/channel to mapping
            deviceToInterfaceMapping.put(address, interfaceId);
            DeviceInfo info = new DeviceInfo(deviceDescription);
            bidCosCache.addDeviceInfo(address, info);
        }

        // Listeners run after the map and cache are updated, so they can already query the new
        // addresses through this dispatcher.
        for (IBidCosNewDevicesListener listener : newDevicesListener) {
            try {
                listener.newDevices(deviceDescriptions);
            } catch (Exception e) {
                log.error("newDevices: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    @Override
    @RpcMethod("deleteDevices")
    public void deleteDevices(String interfaceId, String[] addresses) {
        log.debug("DeleteDevices called from interface {}: {} addresses", interfaceId, addresses.length);

        // Removing an address that was never mapped has no effect on the map.
        for (String address : addresses) {
            //Delete device/channel from mapping list
            deviceToInterfaceMapping.remove(address);
            bidCosCache.removeDeviceFromCache(address);
        }

        // Listeners run after removal, so lookups for the deleted addresses already fail while
        // they are notified.
        for (IBidCosDeleteDevicesListener listener : deleteDevicesListener) {
            try {
                listener.deleteDevices(addresses);
            } catch (Exception e) {
                log.error("deleteDevices: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    @Override
    @RpcMethod("updateDevice")
    public void updateDevice(String interfaceId, String address, int hint) {
        log.debug("UpdateDevice called from interface {}: {} {}", interfaceId, address, hint);
        //For hint 0 or 1 refresh the cached link info of the device (channel addresses map to their device)
        if (hint == 0 || hint == 1) {
            // updateBidCosCacheLinkInfo calls getLinks, and an RPC failure there escapes
            // updateDevice before any listener is notified.
            if (!address.contains(":")) {
                updateBidCosCacheLinkInfo(address);
            } else {
                String[] splittedAddress = address.split(":");
                // The guard matters for an address of only ":", which splits to an empty array, so
                // no link info is refreshed; "DEV1:3" refreshes "DEV1".
                if (splittedAddress.length > 0) {
                    updateBidCosCacheLinkInfo(splittedAddress[0]);
                }
            }
        }

        for (IBidCosUpdateDeviceListener listener : updateDeviceListener) {
            try {
                listener.updateDevice(address, hint);
            } catch (Exception e) {
                log.error("updateDevice: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    @Override
    @RpcMethod("replaceDevice")
    public void replaceDevice(String interfaceId, String oldDevice, String newDevice) {
        log.debug("ReplaceDevice called from interface {}: {} old {} new", interfaceId, oldDevice, newDevice);

        //Add new device/channel to mapping list and delete old device/channel from mapping list
        deviceToInterfaceMapping.put(newDevice, interfaceId);

        for (IBidCosReplaceDeviceListener listener : replaceDeviceListener) {
            try {
                listener.replaceDevice(oldDevice, newDevice);
            } catch (Exception e) {
                log.error("replaceDevice: Error for listener " + listener.toString() + ":", e);
            }
        }

        deviceToInterfaceMapping.remove(oldDevice);
        bidCosCache.removeDeviceFromCache(oldDevice);
    }

    @Override
    @RpcMethod("readdedDevice")
    public void readdedDevice(String interfaceId, String[] addresses) {
        // Only the mapping is restored here; the cache is not touched.
        log.debug("ReaddedDevice called: {} addresses", addresses.length);

        for (String address : addresses) {
            deviceToInterfaceMapping.put(address, interfaceId);
        }

        for (IBidCosReaddedDeviceListener listener : readdedDeviceListener) {
            try {
                listener.readdedDevice(addresses);
            } catch (Exception e) {
                log.error("readdedDevice: Error for listener " + listener.toString() + ":", e);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    public void registerClients(final String ownAddress) {

        // Each interface gets its own Timer, created with the default constructor, so its thread
        // is not a daemon and runs until cancel is called.
        for (final String interfaceName : remoteClients.keySet()) {
            try {
                final IBidCosClient rpcClient = remoteClients.get(interfaceName);
                Timer timer = new Timer();
                // Retry the registration every 5 seconds until it succeeds
                TimerTask registerClientsTask = new TimerTask() {

                    @Override
                    public void run() {
                        try {
                            rpcClient.registerCallback(ownAddress, interfaceName);
                            // Cancelling after the first success stops further attempts for this
                            // interface only.
                            timer.cancel();
                        } catch (RpcIOException ex) {
                            log.error("Could not register " + interfaceName);
                        }
                    }
                };
                // The first attempt runs at once, and failed attempts repeat every 5000 ms.
                timer.schedule(registerClientsTask, 0, 5000);

            } catch (RpcException ex) {
                log.error(String.format("Could not register on client %s", interfaceName), ex);
            }
        }
    }

    /**
     * Queries the interfaces one after another. If one call throws, the method aborts and the
     * cache is not updated, but the mapping entries added for interfaces already queried remain.
     * Addresses that no longer appear in any list stay mapped.
     */
    public List<DeviceDescription> listDevicesAndChannels() throws RpcException {
        HashMap<String, DeviceInfo> deviceInfos = new HashMap<>();
        List<DeviceDescription> allDevices = new ArrayList<>();

        for (String interfaceId : remoteClients.keySet()) {
            IBidCosClient client = remoteClients.get(interfaceId);
            DeviceDescription[] devices = client.listDevices();

            for (DeviceDescription deviceDescription : devices) {
                String address = deviceDescription.getAddress();
                //Add new device/channel to mapping
                deviceToInterfaceMapping.put(address, interfaceId);
                allDevices.add(deviceDescription);
                DeviceInfo info = new DeviceInfo(deviceDescription);
                deviceInfos.put(address, info);
            }
        }
        //Init bidCosCache
        if (bidCosCache != null) {
            // The map built in this call is handed to the cache as one batch, after every
            // interface has answered.
            bidCosCache.setDeviceInfos(deviceInfos);
        }
        return allDevices;
    }

    /**
     * Each call queries all interfaces again and refreshes the cache through
     * listDevicesAndChannels, then keeps only entries with isDevice true.
     */
    public List<DeviceDescription> listDevices() throws RpcException {
        List<DeviceDescription> allDevices = new ArrayList<>();
        for (DeviceDescription deviceDescription : listDevicesAndChannels()) {
            if (deviceDescription.isDevice()) {
                allDevices.add(deviceDescription);
            }
        }
        return allDevices;
    }

    /**
     * The counterpart of listDevices: it keeps the entries with isDevice false and has the same
     * remote round trip and cache refresh.
     */
    public List<DeviceDescription> listChannels() throws RpcException {
        List<DeviceDescription> allChannels = new ArrayList<>();

        for (DeviceDescription deviceDescription : listDevicesAndChannels()) {
            if (!deviceDescription.isDevice()) {
                allChannels.add(deviceDescription);
            }
        }

        return allChannels;
    }

    /**
     * Returns null for an unmapped address and for remote faults that isUnknownDeviceException
     * accepts. Other remote faults are logged and rethrown, and RpcIOException passes through
     * unlogged.
     */
    public DeviceDescription getDeviceDescription(String address) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId == null) {
            return null;
        }

        try {
            IBidCosClient client = remoteClients.get(interfaceId);
            return client.getDeviceDescription(address);

        } catch (RpcRemoteException ex) {
            if (isUnknownDeviceException(ex)) {
                log.info("Unknown device: " + address);
                return null;
            } else {
                log.error(ex.getMessage());
                throw ex;
            }
        }
    }

    /**
     * Every RpcException, including connection failures, is logged and turned into null, so
     * callers cannot tell an unknown address from a failed call.
     */
    public ParamsetDescription getParameterSetDescription(String address, String parameterSetType) {
        try {
            String interfaceId = deviceToInterfaceMapping.get(address);
            if (interfaceId == null) {
                log.error("Could not get parameter set description, Unknown device or channel");
                return null;
            }
            IBidCosClient client = remoteClients.get(interfaceId);
            return new ParamsetDescription(client.getParameterSetDescription(address, parameterSetType));

        } catch (RpcException ex) {
            log.error("Could not get parameter set description", ex);
            return null;
        }
    }

    /**
     * Unlike getDeviceDescription, an unmapped address raises an RpcRemoteException with fault
     * string "-2" instead of returning null. The getters and link methods below follow the same
     * pattern.
     */
    public String getParameterSetId(String address, String type) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);

        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }
        IBidCosClient client = this.remoteClients.get(interfaceId);
        return client.getParameterSetId(address, type);
    }

    public Paramset getParameterSet(String address, String paramSetType) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }

        IBidCosClient client = this.remoteClients.get(interfaceId);
        return new Paramset(client.getParameterSet(address, paramSetType));
    }

    /**
     * Same as the two-argument overload, but it passes mode through to the interface unchanged.
     */
    public Paramset getParameterSet(String address, String paramSetType, int mode) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }

        IBidCosClient client = this.remoteClients.get(interfaceId);
        return new Paramset(client.getParameterSet(address, paramSetType, mode));
    }

    /**
     * Sends paramset as received; no Paramset wrapping is applied on the way out, unlike the
     * getters.
     */
    public void putParameterSet(String address, String parameterSetKey, Paramset paramset) throws RpcException {

        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }
        IBidCosClient client = this.remoteClients.get(interfaceId);
        client.putParameterSet(address, parameterSetKey, paramset);

    }

    public Object getValue(String address, String key) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);

        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }

        IBidCosClient client = remoteClients.get(interfaceId);
        return client.getValue(address, key);

    }

    public Object getValue(String address, String key, int mode) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);

        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }

        IBidCosClient client = remoteClients.get(interfaceId);
        return client.getValue(address, key, mode);

    }

    /**
     * Failures never reach the caller. An unknown address and any RpcException are only logged at
     * debug level, so a caller cannot tell whether the value was sent.
     */
    public void setValue(String address, String value_key, Object value) {
        try {
            String interfaceId = deviceToInterfaceMapping.get(address);

            if (interfaceId == null) {
                log.debug("RpcRemoteException in setValue of BidCosRpcDispatcher! Unknown device or channel");
                return;
            }

            IBidCosClient client = remoteClients.get(interfaceId);
            log.debug("setValue called for address " + address + ", value_key " + value_key + ", value " + value);
            client.setValue(address, value_key, value);

        } catch (RpcException ex) {
            log.debug("RpcRemoteException in setValue of BidCosRpcDispatcher! ", ex);
        }
    }

    /**
     * An unmapped address returns null without touching the cache. An unknown-device fault also
     * returns before the cache update, so an earlier cached entry for that address remains.
     */
    public LinkInfo[] getLinks(String address, Integer flags) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId == null) {
            return null;
        }

        IBidCosClient client = remoteClients.get(interfaceId);

        LinkInfo[] result = null;

        try {
            result = client.getLinks(address, flags);

        } catch (RpcRemoteException ex) {
            if (isUnknownDeviceException(ex)) {
                log.info("Unknown device: " + address);
                return null;
            } else {
                log.error(ex.getMessage());
                throw ex;
            }
        }

        // Link state is cached only for device addresses, which have no ":". Channel queries leave
        // the cache unchanged.
        if (bidCosCache != null && !address.contains(":")) {
            LinkInfoShort linkInfoShort = new LinkInfoShort();
            // A null or empty result stores linked false; one or more links store linked true.
            if (result != null && result.length != 0) {
                linkInfoShort.setLinked(true);
                bidCosCache.addLinkInfo(address, linkInfoShort);
            } else {
                linkInfoShort.setLinked(false);
                bidCosCache.addLinkInfo(address, linkInfoShort);
            }
        }
        return result;
    }

    /**
     * The interface is chosen by the sender's address alone; the receiver does not need to be
     * mapped.
     */
    public void addLink(String sender, String receiver, String name, String description) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(sender);
        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }

        IBidCosClient client = remoteClients.get(interfaceId);
        log.debug("add link " + sender + " to " + receiver);
        client.addLink(sender, receiver, name, description);

    }

    /**
     * As in addLink, only the sender address selects the interface.
     */
    public void removeLink(String sender, String receiver) throws RpcException {

        String interfaceId = deviceToInterfaceMapping.get(sender);
        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }

        IBidCosClient client = remoteClients.get(interfaceId);
        client.removeLink(sender, receiver);

    }

    /**
     * Routed by the sender's mapping, as in addLink.
     */
    public void setLinkInfo(String sender, String receiver, String name, String description) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(sender);
        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }

        IBidCosClient client = remoteClients.get(interfaceId);
        client.setLinkInfo(sender, receiver, name, description);
    }

    public LinkShortInfo getLinkInfo(String sender, String receiver) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(sender);
        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }

        IBidCosClient client = remoteClients.get(interfaceId);
        return client.getLinkInfo(sender, receiver);
    }

    /**
     * Forwards the peers query to the interface that serves the address.
     */
    public String[] getLinkPeers(String address) throws RpcException {
        String interfaceId = deviceToInterfaceMapping.get(address);
        if (interfaceId == null) {
            throw new RpcRemoteException("Unknown device or channel", "-2");
        }

        IBidCosClient client = remoteClients.get(interfaceId);
        return client.getLinkPeers(address);
    }

    //------------------------------------------------------------------------------
    /**
     * Gets all existing device addresses of ccu.
     * @return
     * Set<String> set of device addresses
     */
    public Set<String> getAllExistingDeviceAddresses() {
        return this.bidCosCache.getAllExistingDeviceAddress();
    }

    /**
     * Delegates to the cache, whose content comes from listing, newDevices and getDeviceInfo.
     */
    public List<DeviceInfo> getAllExistingDeviceInfos() {
        return this.bidCosCache.getAllDevices();
    }

    /**
     * Gets all channel addresses of device.
     * @param deviceAddress
     * @return
     * String[] array of channel addresses
     */
    public String[] getAllChannelAddresses(String deviceAddress) {
        // On a cache miss it falls back to the children of a fresh getDeviceDescription. That
        // result is not stored in the cache, unlike in getDeviceInfo. Exceptions rethrown by
        // getDeviceDescription propagate.
        String[] channelAddresses = null;

        if (this.bidCosCache != null) {
            channelAddresses = this.bidCosCache.getChannelAddresses(deviceAddress);
        }
        if (channelAddresses != null) {
            return channelAddresses;
        }

        DeviceDescription deviceDesc = getDeviceDescription(deviceAddress);
        if (deviceDesc != null) {
            return deviceDesc.getChildren();
        }

        return null;
    }

    /**
     * Gets device infos of device.
     * @param address
     * @return
     * DeviceInfo
     */
    public DeviceInfo getDeviceInfo(String address) {
        DeviceInfo deviceInfo = null;

        if (this.bidCosCache != null) {
            deviceInfo = this.bidCosCache.getDeviceInfo(address);
        }
        if (deviceInfo != null) {
            return deviceInfo;
        }

        // A cache miss costs one RPC. The result is stored and then read back from the cache, so
        // the caller gets the cached object.
        DeviceDescription deviceDesc = getDeviceDescription(address);
        if (deviceDesc != null) {
            this.bidCosCache.addDeviceInfo(address, new DeviceInfo(deviceDesc));
            return this.bidCosCache.getDeviceInfo(address);
        }

        return null;
    }


    /**
     * Gets the short link info of a device, from the cache if available.
     * @param deviceAddress
     * @return
     * LinkInfoShort telling whether the device has links
     */
    public LinkInfoShort getLinkInfo(String deviceAddress) {
        // On a miss it refreshes through getLinks and reads the cache again. getLinks stores only
        // mapped addresses without ":", so for a channel or an unknown address the second lookup
        // can still return null.
        if (bidCosCache != null) {
            LinkInfoShort linkInfoShort = bidCosCache.getLinkInfo(deviceAddress);
            if (linkInfoShort != null) {
                return linkInfoShort;
            } else {
                updateBidCosCacheLinkInfo(deviceAddress);
                return bidCosCache.getLinkInfo(deviceAddress);
            }
        }

        // Reached only without a cache. It then computes the same linked flag from getLinks on
        // every call.
        try {
            LinkInfoShort linkInfoShort = new LinkInfoShort();
            //Get links of the device
            LinkInfo[] linkInfos = getLinks(deviceAddress, 0);
            if (linkInfos != null && linkInfos.length > 0) {
                linkInfoShort.setLinked(true);
            } else {
                linkInfoShort.setLinked(false);
            }
            return linkInfoShort;
        } catch (RpcRemoteException e) {
            log.error("Could not retrieve links of device: " + deviceAddress, e);
            return null;
        }
    }

    //------------------------------------------------------------------------------
    private void updateBidCosCacheLinkInfo(String address) {
        // The returned links are discarded; only getLinks' cache update matters. flags is 0.
        getLinks(address, 0);
    }

    private boolean isUnknownDeviceException(RpcRemoteException exception) {
        // True only when the fault's "faultCode" entry equals the Integer -2.
        return exception.getFailureDescription().get("faultCode").equals(-2);
    }
}
