/*
 * JAXB-bound description of one parameter of a virtual channel or of the virtual device. Name,
 * type, operations, control, tab order, limits, unit and default are read from XML attributes
 * through the annotated getters, while the value list and the mappings come from wrapped child
 * elements. The mappings tie the parameter to parameters of the member devices. Values are kept as
 * read, and no getter converts or checks them.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A parameter of a virtual channel (or of the virtual device), described like a BidCos parameter and
 * mapped to the parameters of the member devices.
 */
public class BidCosVirtualChannelParameter {
    private String name;
    private String type;
    private int operations;
    private String control;
    private int tabOrder;
    /**
     * Min, max and default stay strings here; nothing in this class converts them according to
     * type.
     */
    private String min;
    private String max;
    private String unit;
    private String defaultValue;
    /**
     * Both lists start empty, so addParameterMapping works on a new object. Callers must not pass
     * null to setParameterMappings, or addParameterMapping throws NullPointerException.
     */
    private List<String> valueList = new ArrayList<String>();
    private List<BidCosParameterMapping> parameterMappings = new ArrayList<BidCosParameterMapping>();

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public BidCosVirtualChannelParameter() {
    }

    public BidCosVirtualChannelParameter(final String name) {
        this.name = name;
    }

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @XmlAttribute(name = "type")
    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * The int attributes read 0 when the XML leaves them out.
     */
    @XmlAttribute(name = "operations")
    public int getOperations() {
        return operations;
    }

    public void setOperations(final int operations) {
        this.operations = operations;
    }

    @XmlAttribute(name = "control")
    public String getControl() {
        return control;
    }

    public void setControl(final String control) {
        this.control = control;
    }

    /**
     * The XML attribute is spelled tab_order, not after the Java property.
     */
    @XmlAttribute(name = "tab_order")
    public int getTabOrder() {
        return tabOrder;
    }

    public void setTabOrder(final int tabOrder) {
        this.tabOrder = tabOrder;
    }

    @XmlAttribute(name = "min")
    public String getMin() {
        return min;
    }

    public void setMin(final String min) {
        this.min = min;
    }

    @XmlAttribute(name = "max")
    public String getMax() {
        return max;
    }

    public void setMax(final String max) {
        this.max = max;
    }

    @XmlAttribute(name = "unit")
    public String getUnit() {
        return unit;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    /**
     * The XML attribute is named "default", which cannot be a Java identifier, so the property has
     * a different name.
     */
    @XmlAttribute(name = "default")
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Read from XML shaped as value_list holding one value element per entry.
     */
    @XmlElement(name = "value")
    @XmlElementWrapper(name = "value_list")
    public List<String> getValueList() {
        return valueList;
    }

    public void setValueList(final List<String> valueList) {
        this.valueList = valueList;
    }

    /**
     * Read from XML shaped as mappings holding one mapping element per entry.
     */
    @XmlElement(name = "mapping")
    @XmlElementWrapper(name = "mappings")
    public List<BidCosParameterMapping> getParameterMappings() {
        return parameterMappings;
    }

    public void setParameterMappings(final List<BidCosParameterMapping> parameterMappings) {
        this.parameterMappings = parameterMappings;
    }

    /**
     * Appends to whatever list the setter last installed, with no check for duplicates.
     */
    public void addParameterMapping(final BidCosParameterMapping parameterMapping) {
        this.parameterMappings.add(parameterMapping);
    }
}
