package de.eq3.lib.groupadministration;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The type of a group, e.g. a heating group. Two group types are equal when their ids are equal.
 */
public class GroupType {

    private String id;
    private String name;

    public GroupType() {
    }

    public GroupType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupType && id != null && id.equals(((GroupType) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
