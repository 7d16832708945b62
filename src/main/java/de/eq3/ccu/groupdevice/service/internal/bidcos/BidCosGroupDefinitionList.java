package de.eq3.ccu.groupdevice.service.internal.bidcos;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean that holds a list of {@link BidCosGroupDefinition} beans.
 */
@XmlRootElement(name = "group_definitions")
public class BidCosGroupDefinitionList {

    private List<BidCosGroupDefinition> groupDefinitions;

    /**
     * Constructs a new instance of {@code BidCosGroupDefinitionList}.
     */
    public BidCosGroupDefinitionList() {
        // Do nothing
    }

    @XmlElement(name = "group")
    public List<BidCosGroupDefinition> getGroupDefinitions() {
        return groupDefinitions;
    }

    public void setGroupDefinitions(final List<BidCosGroupDefinition> groupDefinitions) {
        this.groupDefinitions = groupDefinitions;
    }
}
