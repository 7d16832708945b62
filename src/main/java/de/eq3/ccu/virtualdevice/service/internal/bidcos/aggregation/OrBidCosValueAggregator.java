/*
 * Computes the logical OR of the member values and returns a Boolean.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosValue;

import java.util.List;

public class OrBidCosValueAggregator implements IBidCosValueAggregator {

    /**
     * Returns true if at least one value is true.
     */
    @Override
    public Object aggregate(final List<BidCosValue> values) {
        for (final BidCosValue value : values) {
            // Each value is read as text, so only Boolean.TRUE or the string "true" in any case
            // counts. A null becomes "null", which is false. The loop stops at the first true, and
            // an empty list yields false.
            if (Boolean.parseBoolean(String.valueOf(value.getValue()))) {
                return true;
            }
        }
        return false;
    }

}
