package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * A virtual channel definition together with one of its config parameters. The definition is null
 * for a config parameter of the virtual device itself; both are null when nothing was found.
 */
public class BidCosVirtualChannelDefinitionAndConfigParameterWrapper {
    private final BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition;
    private final BidCosVirtualChannelParameter bidCosVirtualChannelConfigParameter;

    public BidCosVirtualChannelDefinitionAndConfigParameterWrapper(
            final BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition,
            final BidCosVirtualChannelParameter bidCosVirtualChannelConfigParameter) {
        this.bidCosVirtualChannelDefinition = bidCosVirtualChannelDefinition;
        this.bidCosVirtualChannelConfigParameter = bidCosVirtualChannelConfigParameter;
    }

    public BidCosVirtualChannelDefinition getBidCosVirtualChannelDefinition() {
        return bidCosVirtualChannelDefinition;
    }

    public BidCosVirtualChannelParameter getBidCosVirtualChannelConfigParameter() {
        return bidCosVirtualChannelConfigParameter;
    }
}
