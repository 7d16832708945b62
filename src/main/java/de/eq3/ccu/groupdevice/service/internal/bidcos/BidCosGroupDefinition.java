/*
 * A JAXB bean for one group element: it holds a virtual device definition, a list of virtual
 * channel definitions and a list of link-role ignore entries, one per group member type. The
 * lookup methods scan these lists in order, and the first match wins. Device-level parameters live
 * on the device definition, and channel parameters live on the channel whose id matches. The lists
 * start out empty, so the add methods work before any setter is called. The setters replace the
 * list reference instead of copying it.
 */
package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualDeviceDefinition;
import de.eq3.lib.groupadministration.GroupDefinition;
import de.eq3.lib.groupadministration.GroupMemberType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean that describes a single group device.
 */
@XmlRootElement(name = "group")
public class BidCosGroupDefinition extends GroupDefinition {

    private BidCosVirtualDeviceDefinition virtualDeviceDefinition;
    /**
     * A new instance has an empty list, so addVirtualChannelDefinition works at once; after
     * setVirtualChannelDefinitions the given list itself is the one that gets appended to and
     * searched.
     */
    private List<BidCosVirtualChannelDefinition> virtualChannelDefinitions = new ArrayList<>();
    private List<BidCosLinkIgnore> ignoreLinkRoles = new ArrayList<>();

    @XmlElement(name = "device")
    public BidCosVirtualDeviceDefinition getVirtualDeviceDefinition() {
        return virtualDeviceDefinition;
    }

    public void setVirtualDeviceDefinition(final BidCosVirtualDeviceDefinition virtualDeviceDefinition) {
        this.virtualDeviceDefinition = virtualDeviceDefinition;
    }

    /**
     * The wrapper makes the XML shape channels/channel, one channel element per list entry.
     */
    @XmlElement(name = "channel")
    @XmlElementWrapper(name = "channels")
    public List<BidCosVirtualChannelDefinition> getVirtualChannelDefinitions() {
        return virtualChannelDefinitions;
    }

    public void setVirtualChannelDefinitions(final List<BidCosVirtualChannelDefinition> virtualChannelDefinitions) {
        this.virtualChannelDefinitions = virtualChannelDefinitions;
    }

    public void addVirtualChannelDefinition(final BidCosVirtualChannelDefinition virtualChannelDefinition) {
        this.virtualChannelDefinitions.add(virtualChannelDefinition);
    }

    /**
     * Returns the channel definition with the given identifier. If no
     * definition was found or the identifier is negative, <code>null</code>
     * is returned.
     */
    public BidCosVirtualChannelDefinition getVirtualChannelDefinition(final int channelId) {
        // Only negative ids are rejected here, so id 0 is still searched among the channels;
        // getVirtualChannelParameter instead treats 0 as the device level.
        if (channelId < 0) {
            return null;
        }

        // A linear scan in list order, so if two channels share an id, the earlier one is
        // returned.
        for (final BidCosVirtualChannelDefinition channelDefinition : virtualChannelDefinitions) {
            if (channelDefinition.getId() == channelId) {
                return channelDefinition;
            }
        }

        return null;
    }

    /**
     * Returns the channel parameter with the given channel and parameter name.
     * If the given channel id is <code>0</code> or less, a matching device
     * parameter is returned. If no channel parameter exists for the provided
     * information, <code>null</code> is returned.
     */
    public BidCosVirtualChannelParameter getVirtualChannelParameter(final int channelId, final String parameterName) {
        // Ids of 0 or less address the device itself; for example, (0, "X") looks in the device's
        // config and then status parameters, never in any channel.
        if (channelId <= 0) {
            if (virtualDeviceDefinition != null) {
                // Config parameters are searched before status parameters, so a config parameter
                // shadows a status parameter with the same name.
                for (final BidCosVirtualChannelParameter parameter : virtualDeviceDefinition.getConfigParameters()) {
                    if (parameter.getName().equals(parameterName)) {
                        return parameter;
                    }
                }
                for (final BidCosVirtualChannelParameter parameter : virtualDeviceDefinition.getStatusParameters()) {
                    if (parameter.getName().equals(parameterName)) {
                        return parameter;
                    }
                }
                return null;
            } else {
                return null;
            }
        } else {
            // Only the first channel with a matching id is examined; if it lacks the name, the
            // method returns null without looking at later channels that have the same id.
            for (final BidCosVirtualChannelDefinition channelDefinition : virtualChannelDefinitions) {
                if (channelDefinition.getId() == channelId) {
                    for (final BidCosVirtualChannelParameter parameter : channelDefinition.getConfigParameters()) {
                        if (parameter.getName().equals(parameterName)) {
                            return parameter;
                        }
                    }
                    for (final BidCosVirtualChannelParameter parameter : channelDefinition.getStatusParameters()) {
                        if (parameter.getName().equals(parameterName)) {
                            return parameter;
                        }
                    }
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Serialized as ignore_link_roles with one link_role element per entry.
     */
    @XmlElement(name = "link_role")
    @XmlElementWrapper(name = "ignore_link_roles")
    public List<BidCosLinkIgnore> getIgnoreLinkRoles() {
        return ignoreLinkRoles;
    }

    /**
     * Returns a list of all link roles which should be ignored for the given
     * member type. Depending on the given flag source or target roles are
     * returned.
     */
    public List<String> getLinkRolesToIgnore(final GroupMemberType groupMemberType, final boolean sourceRole) {
        // The first entry whose member type equals the given one decides the result; the list
        // returned is the entry's own list, so changes to it change this definition.
        for (final BidCosLinkIgnore linkIgnore : getIgnoreLinkRoles()) {
            if (linkIgnore.getGroupMemberType().equals(groupMemberType)) {
                if (sourceRole) {
                    return linkIgnore.getSourceRoles();
                } else {
                    return linkIgnore.getTargetRoles();
                }
            }
        }
        // When no entry matches, a fresh empty list is returned, so callers can iterate without a
        // null check.
        return new ArrayList<>();
    }

    public void setIgnoreLinkRoles(final List<BidCosLinkIgnore> ignoreLinkRoles) {
        this.ignoreLinkRoles = ignoreLinkRoles;
    }

    public void addIgnoreLinkRole(final BidCosLinkIgnore ignoreLinkRole) {
        this.ignoreLinkRoles.add(ignoreLinkRole);
    }
}
