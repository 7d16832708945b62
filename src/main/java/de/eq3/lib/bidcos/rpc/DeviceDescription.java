/*
 * Holds the description of a device or channel as a flat set of fields, each tagged with an
 * @RpcMember key string. Instances are filled through setters, as the virtual-device initializer
 * does. Besides plain accessors, it works out some values when they are read: a numeric firmware
 * version, a team address without its first character, flag bits, and whether the entry has
 * children. copy() duplicates every field one by one. equals() treats null and empty as the same
 * for the link roles, parent and parentType (both hash as 0), while hashCode() combines every
 * field as stored.
 */
package de.eq3.lib.bidcos.rpc;

import de.eq3.lib.communication.rpc.RpcMember;
import de.eq3.lib.util.Eq3Logger;

import java.util.Arrays;

/**
 * DeviceDescription.<br/>
 */
public class DeviceDescription {
	/**
	 * Shared by all instances; used only by getFirmwareVersionAsDouble when a version string
	 * cannot be turned into a number.
	 */
	private static Eq3Logger log = new Eq3Logger(DeviceDescription.class);

    @RpcMember("TYPE")
    private String type;

    @RpcMember("ADDRESS")
    private String address;

    @RpcMember("RF_ADDRESS")
    private int radioAddress;

    /**
     * isDevice() depends on this array: at least one entry makes the description count as a
     * device, while null or empty does not.
     */
    @RpcMember("CHILDREN")
    private String[] children;

    @RpcMember("PARENT")
    private String parent;

    @RpcMember("PARENT_TYPE")
    private String parentType;

    @RpcMember("INDEX")
    private int index;

    @RpcMember("AES_ACTIVE")
    private int aesActive;

    /**
     * Compared and hashed element by element through Arrays.equals and Arrays.hashCode, so two
     * distinct arrays with the same keys in the same order count as equal.
     */
    @RpcMember("PARAMSETS")
    private String[] paramSets;

    @RpcMember("FIRMWARE")
    private String firmwareVersion;

    @RpcMember("AVAILABLE_FIRMWARE")
    private String availableFirmwareVersion;

    @RpcMember("VERSION")
    private int version;

    /**
     * Bit field read by isVisible (mask 1), isInternal (mask 2) and isNotDeletable (mask 8); any
     * other bits are kept, compared and hashed, but nothing here reads them.
     */
    @RpcMember("FLAGS")
    private int flags;

    /**
     * equals() treats null and an empty string alike, here and for linkTargetRoles.
     */
    @RpcMember("LINK_SOURCE_ROLES")
    private String linkSourceRoles;

    @RpcMember("LINK_TARGET_ROLES")
    private String linkTargetRoles;

    @RpcMember("DIRECTION")
    private int direction;

    @RpcMember("GROUP")
    private String group;

    /**
     * getTeamAddress returns this value with its first character removed, while getTeam returns it
     * as stored.
     */
    @RpcMember("TEAM")
    private String team;

    @RpcMember("TEAM_TAG")
    private String teamTag;

    /**
     * May stay null in the field, but getTeamChannels never returns null; equals, hashCode and
     * toString still use the raw field.
     */
    @RpcMember("TEAM_CHANNELS")
    private String[] teamChannels;

    @RpcMember("INTERFACE")
    private String interfaceSerialNumber;

    @RpcMember("ROAMING")
    private int roaming;

    @RpcMember("RX_MODE")
    private int rxMode;

    /**
     * Creates an empty instance.
     */
    public DeviceDescription() {
        super();
    }

    /**
     * @return the type
     */
    public String getType() {
        return this.type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return this.address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return the radioAddress
     */
    public int getRadioAddress() {
        return this.radioAddress;
    }

    /**
     * @param radioAddress the radioAddress to set
     */
    public void setRadioAddress(int radioAddress) {
        this.radioAddress = radioAddress;
    }

    /**
     * @return the children
     */
    public String[] getChildren() {
        return this.children;
    }

    /**
     * @param children the children to set
     */
    public void setChildren(String[] children) {
        this.children = children;
    }

    /**
     * @return the parent
     */
    public String getParent() {
        return this.parent;
    }

    /**
     * @param parent the parent to set
     */
    public void setParent(String parent) {
        this.parent = parent;
    }

    /**
     * @return the parentType
     */
    public String getParentType() {
        return this.parentType;
    }

    /**
     * @param parentType the parentType to set
     */
    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return the aesActive
     */
    public int getAesActive() {
        return this.aesActive;
    }

    /**
     * @param aesActive the aesActive to set
     */
    public void setAesActive(int aesActive) {
        this.aesActive = aesActive;
    }

    /**
     * @return the paramSets
     */
    public String[] getParamSets() {
        return this.paramSets;
    }

    /**
     * @param paramSets the paramSets to set
     */
    public void setParamSets(String[] paramSets) {
        this.paramSets = paramSets;
    }

    /**
     * @return the firmwareVersion
     */
    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    /**
     * Tries three steps: a direct parse, then a parse of the leading digits only, and finally the
     * fixed value 1.0.
     */
    public double getFirmwareVersionAsDouble() {
    	// A firmware version that was never set gives the fixed value too.
    	if (firmwareVersion == null) {
    		return 1d;
    	}
    	try {
    		// Handles plain decimal strings, so "1.4" gives 1.4.
    		return Double.parseDouble(firmwareVersion);
    	} catch (NumberFormatException e) {
    		try {
    			// The pattern removes the first run of non-digits and everything after it, so
    			// "1.4.8" becomes "1" and gives 1.0, and "2.5a" becomes "2" and gives 2.0.
    			return Double.parseDouble(firmwareVersion.replaceAll("[^0-9]+.*$", ""));
    		} catch (NumberFormatException e2) {
    			// "?" strips down to nothing, cannot be parsed, and lands here; it is the only
    			// value that falls back to 1.0 without an error being logged.
    			if (!firmwareVersion.equals("?")) {
    				log.error("Can not parse firmware version: " + firmwareVersion + " Use Version 1.0");
    			}
    			// Any string whose leading digits cannot be parsed ends up here, including one
    			// that starts with a letter, such as "V1.0".
    			return 1d;
    		}
    	}
    }

    /**
     * @param firmwareVersion the firmwareVersion to set
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * @return the availableFirmwareVersion
     */
    public String getAvailableFirmwareVersion() {
        return this.availableFirmwareVersion;
    }

    /**
     * @param availableFirmwareVersion the availableFirmwareVersion to set
     */
    public void setAvailableFirmwareVersion(String availableFirmwareVersion) {
        this.availableFirmwareVersion = availableFirmwareVersion;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return the flags
     */
    public int getFlags() {
        return this.flags;
    }

    /**
     * @param flags the flags to set
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * @return the linkSourceRoles
     */
    public String getLinkSourceRoles() {
        return this.linkSourceRoles;
    }

    /**
     * @param linkSourceRoles the linkSourceRoles to set
     */
    public void setLinkSourceRoles(String linkSourceRoles) {
        this.linkSourceRoles = linkSourceRoles;
    }

    /**
     * @return the linkTargetRoles
     */
    public String getLinkTargetRoles() {
        return this.linkTargetRoles;
    }

    /**
     * @param linkTargetRoles the linkTargetRoles to set
     */
    public void setLinkTargetRoles(String linkTargetRoles) {
        this.linkTargetRoles = linkTargetRoles;
    }

    /**
     * @return the direction
     */
    public int getDirection() {
        return this.direction;
    }

    /**
     * @param direction the direction to set
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return this.group;
    }

    /**
     * @param group the group to set
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * @return the team
     */
    public String getTeam() {
        return this.team;
    }

    /**
     * @return the team without its first character, or <code>null</code> if no team is set
     */
    public String getTeamAddress() {
    	// Removes exactly one leading character, so a team value of "*ABC" gives "ABC"; a null
    	// team gives null.
    	return team!=null ? team.substring(1) : null;
    }

    /**
     * @param team the team to set
     */
    public void setTeam(String team) {
        this.team = team;
    }

    /**
     * @return the teamTag
     */
    public String getTeamTag() {
        return this.teamTag;
    }

    /**
     * @param teamTag the teamTag to set
     */
    public void setTeamTag(String teamTag) {
        this.teamTag = teamTag;
    }

    /**
     * @return the teamChannels
     */
    public String[] getTeamChannels() {
    	// Callers can loop over the result without a null check, because a missing array comes
    	// back as a new empty array on each call.
    	return teamChannels != null ? teamChannels : new String[0];
    }

    /**
     * @param teamChannels the teamChannels to set
     */
    public void setTeamChannels(String[] teamChannels) {
        this.teamChannels = teamChannels;
    }

    /**
     * @return the interfaceSerialNumber
     */
    public String getInterfaceSerialNumber() {
        return this.interfaceSerialNumber;
    }

    /**
     * @param interfaceSerialNumber the interfaceSerialNumber to set
     */
    public void setInterfaceSerialNumber(String interfaceSerialNumber) {
        this.interfaceSerialNumber = interfaceSerialNumber;
    }

    /**
     * @return the roaming
     */
    public int getRoaming() {
        return this.roaming;
    }

    /**
     * @param roaming the roaming to set
     */
    public void setRoaming(int roaming) {
        this.roaming = roaming;
    }

    /**
     * @return the rxMode
     */
    public int getRxMode() {
        return this.rxMode;
    }

    /**
     * @param rxMode the rxMode to set
     */
    public void setRxMode(int rxMode) {
        this.rxMode = rxMode;
    }

    /**
     * @return <code>true</code>, if the instance represents a device, otherwise <code>false</code>.
     */
    public boolean isDevice() {
        // Only the children array decides this; type, parent and index play no part.
        return this.children != null && this.children.length > 0;
    }

    /**
     * @return the visible
     */
    public boolean isVisible() {
        // Tests the lowest bit, so flags values 1, 3 and 9 are visible and 2 is not.
        return (this.flags & 1) != 0;
    }

    /**
     * @return the internal
     */
    public boolean isInternal() {
        // Tests the bit with value 2, so flags values 2 and 3 are internal and 1 and 8 are not.
        return (this.flags & 2) != 0;
    }

    /**
     * @return the notDeletable
     */
    public boolean isNotDeletable() {
        // Tests the bit with value 8, so flags values 8 and 9 are not deletable and 7 is.
        return (this.flags & 8) != 0;
    }

    /**
     * Copies every field, including the ones that equals() treats loosely, so a fresh copy always
     * equals its source.
     */
    public DeviceDescription copy()
    {
    	DeviceDescription d = new DeviceDescription();
    	d.type = type;
    	d.address = address;
    	d.radioAddress = radioAddress;
    	// Array fields are assigned by reference, so the copy and the source share the same
    	// children, paramSets and teamChannels arrays, and a change to an element shows up in
    	// both.
    	d.children = children;
    	d.parent = parent;
    	d.parentType = parentType;
    	d.index = index;
    	d.aesActive = aesActive;
    	d.paramSets = paramSets;
    	d.firmwareVersion = firmwareVersion;
    	d.availableFirmwareVersion = availableFirmwareVersion;
    	d.version = version;
    	d.flags = flags;
    	d.linkSourceRoles = linkSourceRoles;
    	d.linkTargetRoles = linkTargetRoles;
    	d.direction = direction;
    	d.group = group;
    	d.team = team;
    	d.teamTag = teamTag;
    	d.teamChannels = teamChannels;
    	d.interfaceSerialNumber = interfaceSerialNumber;
    	d.roaming = roaming;
    	d.rxMode = rxMode;
    	return d;
    }

    /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Arrays are wrapped with Arrays.asList so their contents are printed instead of array
		// identities, and null arrays print as null; the radio address is left out of the text.
		return "DeviceDescription{"
		    + "type='" + this.type + '\''
		    + ", address='" + this.address + '\''
		    + ", children=" + (this.children == null ? null : Arrays.asList(this.children))
		    + ", parent='" + this.parent + '\''
		    + ", parentType='" + this.parentType + '\''
		    + ", index=" + this.index
		    + ", aesActive=" + this.aesActive
		    + ", paramSets=" + (this.paramSets == null ? null : Arrays.asList(this.paramSets))
		    + ", firmwareVersion='" + this.firmwareVersion + '\''
		    + ", availableFirmwareVersion='" + this.availableFirmwareVersion + '\''
		    + ", version=" + this.version
		    + ", flags=" + this.flags
		    + ", linkSourceRoles='" + this.linkSourceRoles + '\''
		    + ", linkTargetRoles='" + this.linkTargetRoles + '\''
		    + ", direction=" + this.direction
		    + ", group='" + this.group + '\''
		    + ", team='" + this.team + '\''
		    + ", teamTag='" + this.teamTag + '\''
		    + ", teamChannels=" + (this.teamChannels == null ? null : Arrays.asList(this.teamChannels))
		    + ", interfaceSerialNumber='" + this.interfaceSerialNumber + '\''
		    + ", roaming=" + this.roaming
		    + ", rxMode=" + this.rxMode
		    + '}';
	}

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 sum over all fields in alphabetical order, with 0 for null
        // strings and Arrays.hashCode for the arrays.
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.address == null ? 0 : this.address.hashCode());
        result = prime * result + this.aesActive;
        result = prime * result + (this.availableFirmwareVersion == null ? 0 : this.availableFirmwareVersion.hashCode());
        // Arrays.hashCode returns 0 for a null array and hashes the elements otherwise, matching
        // the Arrays.equals check in equals().
        result = prime * result + Arrays.hashCode(this.children);
        result = prime * result + this.direction;
        result = prime * result + (this.firmwareVersion == null ? 0 : this.firmwareVersion.hashCode());
        result = prime * result + this.flags;
        result = prime * result + (this.group == null ? 0 : this.group.hashCode());
        result = prime * result + this.index;
        result = prime * result + (this.interfaceSerialNumber == null ? 0 : this.interfaceSerialNumber.hashCode());
        result = prime * result + (this.linkSourceRoles == null ? 0 : this.linkSourceRoles.hashCode());
        result = prime * result + (this.linkTargetRoles == null ? 0 : this.linkTargetRoles.hashCode());
        result = prime * result + Arrays.hashCode(this.paramSets);
        result = prime * result + (this.parent == null ? 0 : this.parent.hashCode());
        result = prime * result + (this.parentType == null ? 0 : this.parentType.hashCode());
        result = prime * result + this.radioAddress;
        result = prime * result + this.roaming;
        result = prime * result + this.rxMode;
        result = prime * result + (this.team == null ? 0 : this.team.hashCode());
        result = prime * result + Arrays.hashCode(this.teamChannels);
        result = prime * result + (this.teamTag == null ? 0 : this.teamTag.hashCode());
        result = prime * result + (this.type == null ? 0 : this.type.hashCode());
        result = prime * result + this.version;
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Same-reference check returns early before any field is compared.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof, so a subclass instance can compare equal to a plain DeviceDescription
        // with the same field values.
        if (!(obj instanceof DeviceDescription)) {
            return false;
        }
        DeviceDescription other = (DeviceDescription)obj;
        if (this.address == null) {
            if (other.address != null) {
                return false;
            }
        } else
            if (!this.address.equals(other.address)) {
                return false;
            }
        if (this.aesActive != other.aesActive) {
            return false;
        }
        if (this.availableFirmwareVersion == null) {
            if (other.availableFirmwareVersion != null) {
                return false;
            }
        } else
            if (!this.availableFirmwareVersion.equals(other.availableFirmwareVersion)) {
                return false;
            }
        // Arrays.equals treats two null arrays as equal, but a null array is not equal to an empty
        // one.
        if (!Arrays.equals(this.children, other.children)) {
            return false;
        }
        if (this.direction != other.direction) {
            return false;
        }
        if (this.firmwareVersion == null) {
            if (other.firmwareVersion != null) {
                return false;
            }
        } else
            if (!this.firmwareVersion.equals(other.firmwareVersion)) {
                return false;
            }
        if (this.flags != other.flags) {
            return false;
        }
        if (this.group == null) {
            if (other.group != null) {
                return false;
            }
        } else
            if (!this.group.equals(other.group)) {
                return false;
            }
        if (this.index != other.index) {
            return false;
        }
        if (this.interfaceSerialNumber == null) {
            if (other.interfaceSerialNumber != null) {
                return false;
            }
        } else
            if (!this.interfaceSerialNumber.equals(other.interfaceSerialNumber)) {
                return false;
            }
        // Link roles are compared by their text; null and empty count as equal
        if (this.linkSourceRoles == null || this.linkSourceRoles.isEmpty()) {
        	if (other.linkSourceRoles != null && !other.linkSourceRoles.isEmpty()) {
        		return false;
        	}
        } else {
        	if (!this.linkSourceRoles.equals(other.linkSourceRoles)) {
        		return false;
        	}
        }
        if (this.linkTargetRoles == null || this.linkTargetRoles.isEmpty()) {
        	if (other.linkTargetRoles != null && !other.linkTargetRoles.isEmpty()) {
        		return false;
        	}
        } else {
        	if (!this.linkTargetRoles.equals(other.linkTargetRoles)) {
        		return false;
        	}
        }
        if (!Arrays.equals(this.paramSets, other.paramSets)) {
            return false;
        }
        // Null and empty parent count as the same, so a description with parent "" equals one
        // whose parent was never set; a non-empty parent needs an exact match.
        if (this.parent == null || this.parent.isEmpty()) {
        	if (other.parent != null && !other.parent.isEmpty()) {
        		return false;
        	}
        } else {
        	if (!this.parent.equals(other.parent)) {
        		return false;
        	}
        }
        // Works the same way as parent: null and "" are interchangeable, and any other value must
        // match exactly.
        if (this.parentType == null || this.parentType.isEmpty()) {
        	if (other.parentType != null && !other.parentType.isEmpty()) {
        		return false;
        	}
        } else {
        	if (!this.parentType.equals(other.parentType)) {
        		return false;
        	}
        }
        if (this.radioAddress != other.radioAddress) {
            return false;
        }
        if (this.roaming != other.roaming) {
            return false;
        }
        if (this.rxMode != other.rxMode) {
            return false;
        }
        if (this.team == null) {
            if (other.team != null) {
                return false;
            }
        } else
            if (!this.team.equals(other.team)) {
                return false;
            }
        // Compares the raw field, so a null teamChannels differs from an empty array even though
        // getTeamChannels returns an empty array for both.
        if (!Arrays.equals(this.teamChannels, other.teamChannels)) {
            return false;
        }
        if (this.teamTag == null) {
            if (other.teamTag != null) {
                return false;
            }
        } else
            if (!this.teamTag.equals(other.teamTag)) {
                return false;
            }
        if (this.type == null) {
            if (other.type != null) {
                return false;
            }
        } else
            if (!this.type.equals(other.type)) {
                return false;
            }
        if (this.version != other.version) {
            return false;
        }
        // Reached only when every field has passed its check, whether exact or relaxed.
        return true;
    }

}
