/*
 * Holds two lists of option strings: those that read as true and those that read as false. Each
 * list is written as repeated true or false XML elements, in the order the entries were added.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class OptionToBooleanConverter {
    private List<String> optionsMappingToTrue = new ArrayList<String>();
    private List<String> optionsMappingToFalse = new ArrayList<String>();

    @XmlElement(name = "true")
    public List<String> getOptionsMappingToTrue() {
        return optionsMappingToTrue;
    }

    public void setOptionsMappingToTrue(final List<String> optionsMappingToTrue) {
        this.optionsMappingToTrue = optionsMappingToTrue;
    }

    /**
     * Appends without checking for null, for duplicates, or for the same string already being in
     * the false list.
     */
    public void addOptionMappingToTrue(final String optionMappingToTrue) {
        this.optionsMappingToTrue.add(optionMappingToTrue);
    }

    @XmlElement(name = "false")
    public List<String> getOptionsMappingToFalse() {
        return optionsMappingToFalse;
    }

    public void setOptionsMappingToFalse(final List<String> optionsMappingToFalse) {
        this.optionsMappingToFalse = optionsMappingToFalse;
    }

    public void addOptionMappingToFalse(final String optionMappingToFalse) {
        this.optionsMappingToFalse.add(optionMappingToFalse);
    }
}
