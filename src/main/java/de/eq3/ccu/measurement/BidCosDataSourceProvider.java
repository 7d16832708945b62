/*
 * Connects the BidCos dispatcher to the measurement service. The constructor registers the object
 * for events and for new, deleted and re-added devices, and init() then walks every channel the
 * dispatcher lists. For each channel it reads the VALUES parameter set description and makes one
 * data source per loggable key found there, grouped under the channel address. Numeric events for
 * those keys are forwarded as values whose id is "address.key", the same id the data sources
 * carry. Deleting devices removes the groups stored under the given addresses.
 */
package de.eq3.ccu.measurement;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.bidcos.dispatcher.IBidCosDeleteDevicesListener;
import de.eq3.ccu.bidcos.dispatcher.IBidCosEventListener;
import de.eq3.ccu.bidcos.dispatcher.IBidCosNewDevicesListener;
import de.eq3.ccu.bidcos.dispatcher.IBidCosReaddedDeviceListener;
import de.eq3.lib.bidcos.rpc.DeviceDescription;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;
import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.IDataSourceGroup;
import de.eq3.lib.measurement.IDataSourceValue;
import de.eq3.lib.measurement.MeasurementService;
import de.eq3.lib.measurement.internal.DataSource;
import de.eq3.lib.util.Eq3Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offers the measurement service a data source group for each BidCos channel whose VALUES
 * carry a loggable parameter ({@code IDataSource.KEY_*}) and hands their events on to be logged.
 * Data source ids are "channel address.parameter".
 */
public class BidCosDataSourceProvider implements IBidCosEventListener, IBidCosNewDevicesListener,
        IBidCosDeleteDevicesListener, IBidCosReaddedDeviceListener {

    private static final Eq3Logger log = new Eq3Logger(BidCosDataSourceProvider.class);

    /**
     * Keys looked for in VALUES and accepted in events. Their order here sets the order of the
     * data sources within a group.
     */
    private static final List<String> KEYS = Arrays.asList(IDataSource.KEY_POWER, IDataSource.KEY_ENERGY,
            IDataSource.KEY_POWER_GAS, IDataSource.KEY_ENERGY_GAS, IDataSource.KEY_TEMPERATURE,
            IDataSource.KEY_ACTUAL_TEMPERATURE);

    /**
     * These keys become counter sources; every other key in KEYS becomes an absolute one.
     */
    private static final List<String> COUNTER_KEYS = Arrays.asList(IDataSource.KEY_ENERGY, IDataSource.KEY_ENERGY_GAS);

    private final BidCosRpcDispatcher dispatcher;

    private final MeasurementService measurementService;

    public BidCosDataSourceProvider(BidCosRpcDispatcher dispatcher, MeasurementService measurementService) {
        this.dispatcher = dispatcher;
        this.measurementService = measurementService;
        // The constructor only registers the listeners; existing channels are picked up only when
        // init() is called.
        dispatcher.addEventListener(this);
        dispatcher.addNewDevicesListener(this);
        dispatcher.addDeleteDevicesListener(this);
        dispatcher.addReaddedDeviceListener(this);
    }

    /**
     * Registers the groups of the channels the interfaces know now.
     */
    public void init() {
        try {
            // A failed listing is only logged. Groups then appear only as devices are added or
            // re-added.
            addChannels(dispatcher.listChannels());
        } catch (RpcException e) {
            log.error("The BidCos channels could not be listed", e);
        }
    }

    public void newDevices(DeviceDescription[] deviceDescriptions) {
        addChannels(Arrays.asList(deviceDescriptions));
    }

    public void deleteDevices(String[] addresses) {
        for (String address : addresses) {
            // Groups are stored under channel addresses, so only an address that matches a
            // channel's address removes a group.
            measurementService.removeDataSourceGroup(address);
        }
    }

    public void readdedDevice(String[] addresses) {
        List<DeviceDescription> descriptions = new ArrayList<DeviceDescription>();
        for (String address : addresses) {
            DeviceDescription description = dispatcher.getDeviceDescription(address);
            // Addresses the dispatcher has no description for are skipped.
            if (description != null) {
                descriptions.add(description);
            }
        }
        addChannels(descriptions);
    }

    public void event(String address, String valueKey, Object value) {
        // The event is not checked against the registered groups. For example, address "X:1", a
        // key k from KEYS and the Integer 12 log the id "X:1.k" with 12.0. A value that is not a
        // Number is dropped.
        if (KEYS.contains(valueKey) && value instanceof Number) {
            measurementService.logValue(new Value(address + "." + valueKey, ((Number) value).doubleValue()));
        }
    }

    private void addChannels(List<DeviceDescription> descriptions) {
        for (DeviceDescription description : descriptions) {
            String address = description.getAddress();
            // Only channel descriptions have a parent, so device descriptions (null or empty
            // parent) are skipped.
            if (description.getParent() == null || description.getParent().isEmpty()) {
                continue;
            }
            // The result may be null; the null check below then leaves the channel without data
            // sources.
            ParamsetDescription values = dispatcher.getParameterSetDescription(address, "VALUES");
            List<IDataSource> dataSources = new ArrayList<IDataSource>();
            for (String key : KEYS) {
                if (values != null && values.containsKey(key)) {
                    // Builds the id the same way event() does, which ties the logged values to
                    // this source.
                    dataSources.add(new DataSource(address + "." + key, address, key,
                            COUNTER_KEYS.contains(key) ? IDataSource.TYPE_COUNTER : IDataSource.TYPE_ABSOLUTE, 0));
                }
            }
            // A channel with no loggable key gets no group.
            if (!dataSources.isEmpty()) {
                measurementService.addDataSourceGroup(
                        new Group(address, description.getParentType() + " " + address, dataSources));
            }
        }
    }

    /**
     * Fixed holder for one channel's group. getDataSources returns the list it was given, not a
     * copy.
     */
    private static class Group implements IDataSourceGroup {

        private final String id;
        private final String name;
        private final List<IDataSource> dataSources;

        Group(String id, String name, List<IDataSource> dataSources) {
            this.id = id;
            this.name = name;
            this.dataSources = dataSources;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<IDataSource> getDataSources() {
            return dataSources;
        }
    }

    /**
     * Fixed holder for one logged reading, keyed by the data source id.
     */
    private static class Value implements IDataSourceValue {

        private final String id;
        private final double value;

        Value(String id, double value) {
            this.id = id;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public double getValueAsDouble() {
            return value;
        }
    }
}
