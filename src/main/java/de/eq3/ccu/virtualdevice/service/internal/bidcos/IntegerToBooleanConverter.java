/*
 * Holds two lists of integers: values that count as true and values that count as false. Each list
 * is written as repeated true or false XML elements. No check keeps a value out of both lists, and
 * duplicates are kept.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class IntegerToBooleanConverter {
    private List<Integer> integersMappingToTrue = new ArrayList<Integer>();
    private List<Integer> integersMappingToFalse = new ArrayList<Integer>();

    @XmlElement(name = "true")
    public List<Integer> getIntegersMappingToTrue() {
        return integersMappingToTrue;
    }

    public void setIntegersMappingToTrue(final List<Integer> integersMappingToTrue) {
        this.integersMappingToTrue = integersMappingToTrue;
    }

    /**
     * Boxes the int before appending it, and entries keep the order in which they were added.
     */
    public void addIntegerMappingToTrue(final int integerMappingToTrue) {
        this.integersMappingToTrue.add(Integer.valueOf(integerMappingToTrue));
    }

    @XmlElement(name = "false")
    public List<Integer> getIntegersMappingToFalse() {
        return integersMappingToFalse;
    }

    public void setIntegersMappingToFalse(final List<Integer> integersMappingToFalse) {
        this.integersMappingToFalse = integersMappingToFalse;
    }

    public void addIntegerMappingToFalse(final int integerMappingToFalse) {
        this.integersMappingToFalse.add(Integer.valueOf(integerMappingToFalse));
    }
}
