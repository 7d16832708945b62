/*
 * Holds one virtual channel definition paired with one of its status parameters, so that both can
 * be returned as a single result. Both references are set once in the constructor and never
 * changed. Either may be null, so callers must check each one before use.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * A virtual channel definition together with one of its status parameters; both may be null
 * when nothing was found.
 */
public class BidCosVirtualChannelDefinitionAndStatusParameterWrapper {
    private final BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition;
    private final BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter;

    public BidCosVirtualChannelDefinitionAndStatusParameterWrapper(
            final BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition,
            final BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter) {
        this.bidCosVirtualChannelDefinition = bidCosVirtualChannelDefinition;
        this.bidCosVirtualChannelStatusParameter = bidCosVirtualChannelStatusParameter;
    }

    public BidCosVirtualChannelDefinition getBidCosVirtualChannelDefinition() {
        return bidCosVirtualChannelDefinition;
    }

    public BidCosVirtualChannelStatusParameter getBidCosVirtualChannelStatusParameter() {
        return bidCosVirtualChannelStatusParameter;
    }
}
