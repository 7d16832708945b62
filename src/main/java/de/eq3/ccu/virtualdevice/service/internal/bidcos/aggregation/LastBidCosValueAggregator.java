/*
 * Picks, from a list of BidCos values, the one with the highest time stamp and returns its
 * payload.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosValue;

import java.util.List;

public class LastBidCosValueAggregator implements IBidCosValueAggregator {

    /**
     * Returns the value with the newest time stamp.
     */
    @Override
    public Object aggregate(final List<BidCosValue> values) {
        long maxTimestamp = 0;
        BidCosValue valueToReturn = null;
        for (final BidCosValue value : values) {
            // The comparison is strict, so for stamps 5, 9, 9 the first 9 wins; an empty list, or
            // one with no positive stamp, leaves valueToReturn null, and getValue then throws
            // NullPointerException.
            if (maxTimestamp < value.getTimeStamp()) {
                maxTimestamp = value.getTimeStamp();
                valueToReturn = value;
            }
        }
        return valueToReturn.getValue();
    }


}
