/*
 * Wraps an RpcStruct that describes a single parameter and offers typed access to its entries. The
 * constructor copies every entry of the given struct into this one. Each getter looks up a fixed
 * key and casts the value it finds, returning null for a missing string or list and 0 for a
 * missing integer. Each setter stores the value under the same key.
 */
package de.eq3.lib.bidcos.rpc;

import de.eq3.lib.communication.rpc.RpcStruct;

import java.util.List;

/**
 * ParameterDescription.<br/>
 */
public class ParameterDescription extends RpcStruct {

    private static final long serialVersionUID = 8346081430261231145L;


    public ParameterDescription(final RpcStruct parameterDescription) {
        // Copies the entries once, so later changes to the source struct do not show up here, but
        // values that are objects, such as a value list, stay shared.
        this.putAll(parameterDescription);
    }

    public String getIdentifier() {
        final Object value = this.get("ID");

        if (value != null) {

            // A non-String value under ID throws ClassCastException here; the other String getters
            // behave the same way.
            return (String)value;

        }

        return null;
    }


    public void setIdentifier(final String identifier) {
        this.put("ID", identifier);
    }


    public String getDataType() {
        final Object value = this.get("TYPE");

        if (value != null) {

            return (String)value;

        }

        return null;
    }


    public void setDataType(final String dataType) {
        this.put("TYPE", dataType);
    }


    /**
     * Reads the same OPERATIONS key that setOperations writes, even though the two names differ.
     */
    public int getOperation() {
        final Object value = this.get("OPERATIONS");

        if (value != null) {

            // An absent entry gives 0, but a value that is present and not an Integer throws
            // ClassCastException, so a Long or Double stored under OPERATIONS fails.
            return (Integer)value;

        }

        // Callers cannot tell an OPERATIONS value that is missing from one that is really 0.
        return 0;
    }


    public void setOperations(final int operations) {
        this.put("OPERATIONS", operations);
    }


    public int getFlags() {
        final Object value = this.get("FLAGS");

        if (value != null) {

            return (Integer)value;

        }

        return 0;
    }


    public void setFlags(final int flags) {
        this.put("FLAGS", flags);
    }


    /**
     * DEFAULT, MAX and MIN are returned untyped, because their type depends on the parameter's
     * TYPE entry.
     */
    public Object getDefaultValue() {
        return this.get("DEFAULT");
    }


    public void setDefaultValue(final Object defaultValue) {
        this.put("DEFAULT", defaultValue);
    }


    public Object getMaximumValue() {
        return this.get("MAX");
    }


    public void setMaximumValue(final Object maximumValue) {
        this.put("MAX", maximumValue);
    }


    public Object getMinimumValue() {
        return this.get("MIN");
    }


    public void setMinimumValue(final Object minimumValue) {
        this.put("MIN", minimumValue);
    }


    public String getUnit() {
        final Object value = this.get("UNIT");

        if (value != null) {

            return (String)value;

        }

        return null;
    }


    public void setUnit(final String unit) {
        this.put("UNIT", unit);
    }


    public int getTabOrder() {
        final Object value = this.get("TAB_ORDER");

        if (value != null) {

            return (Integer)value;

        }

        return 0;
    }


    public void setTabOrder(final int tabOrder) {
        this.put("TAB_ORDER", tabOrder);
    }


    public String getControl() {
        final Object value = this.get("CONTROL");

        if (value != null) {

            return (String)value;

        }

        return null;
    }


    public void setControl(final String control) {
        this.put("CONTROL", control);
    }


    /**
     * @return Returns a list of Strings (the values which are allowed for this parameter).
     */
    @SuppressWarnings("unchecked")
    public List<String> getValueList() {
        final Object value = this.get("VALUE_LIST");

        if (value != null) {

            // The cast is unchecked, so a list that holds non-String elements passes here and
            // fails only when an element is used as a String.
            return (List<String>)value;

        }

        return null;
    }


    /**
     * @param valueList The list of Strings to allow for this parameter.
     */
    public void setValueList(final List<String> valueList) {
        this.put("VALUE_LIST", valueList);
    }

}
