package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The type of a member device (e.g. the BidCos device type), identified by its id.
 * Two member types are equal when their ids are equal, whatever their subclass.
 */
public class MemberType {

    private String id;

    public MemberType() {
    }

    public MemberType(final String id) {
        this.id = id;
    }

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof MemberType)) {
            return false;
        }
        return id == null ? ((MemberType) obj).id == null : id.equals(((MemberType) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
