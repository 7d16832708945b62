/*
 * Combines a list of BidCos values into the single value of one aggregation.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosValue;

import java.util.List;

public interface IBidCosValueAggregator {

    Object aggregate(List<BidCosValue> values);

}
