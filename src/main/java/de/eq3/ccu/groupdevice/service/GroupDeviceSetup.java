package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupMemberProvider;
import de.eq3.ccu.groupdevice.service.internal.bidcos.DefaultBidCosGroupDefinitionProvider;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.internal.GroupFilePersistenceProvider;

/**
 * Creates and joins group administration and group devices. The start calls {@link #start} once, after creating
 * the dispatcher and the ReGa handler and before BidCosRpcDispatcher.registerClients and
 * VirtualDeviceHandlerRega.initFromHandlerFile.
 */
public class GroupDeviceSetup {

	private GroupDeviceSetup() {
	}

	/**
	 * @param groupsDirectory directory of the groups file (groups.json)
	 * @param groupDefinitionsFile the group definitions XML file
	 * @return the initialized group administration, with the groups loaded and announced as virtual devices
	 */
	public static GroupAdministrationService start(String groupsDirectory, String groupDefinitionsFile, BidCosRpcDispatcher dispatcher,
			VirtualDeviceHandlerRega virtualDeviceHandlerRega) {
		DefaultBidCosGroupDefinitionProvider definitionProvider = new DefaultBidCosGroupDefinitionProvider(groupDefinitionsFile);
		BidCosGroupDefinitionMapper.setBidCosGroupDefinitionProvider(definitionProvider);
		GroupAdministrationService groupAdministrationService = GroupAdministrationService.getInstance();

		GroupDeviceHandler groupDeviceHandler = new GroupDeviceHandler(dispatcher, virtualDeviceHandlerRega, groupAdministrationService);
		BidCosDeviceEventHandler eventHandler = new BidCosDeviceEventHandler(groupAdministrationService,
				virtualDeviceHandlerRega.getVirtualDeviceHolder(), groupDeviceHandler);
		groupDeviceHandler.setStatusAndConfigChangedListener(eventHandler);
		eventHandler.startListen(dispatcher);
		dispatcher.addUpdateDeviceListener(groupDeviceHandler);

		GroupDeviceDispatcher groupDeviceDispatcher = new GroupDeviceDispatcher(dispatcher, groupAdministrationService);
		virtualDeviceHandlerRega.getVirtualDeviceHolder().addEventListener(groupDeviceDispatcher);
		virtualDeviceHandlerRega.addVirtualDeviceListener(groupDeviceDispatcher);

		groupAdministrationService.init(new GroupFilePersistenceProvider(groupsDirectory), groupDeviceHandler,
				new BidCosGroupMemberProvider(dispatcher), definitionProvider);
		return groupAdministrationService;
	}
}
