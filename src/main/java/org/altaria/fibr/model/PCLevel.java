/*
 * Holds one level row: id, pcLevelId, name and description. Only name has a getter, and
 * setPCLevelId uses the upper-case PC spelling.
 */
package org.altaria.fibr.model;

public class PCLevel {
    int id;
    int pcLevelId;
    String name;
    String description;

    public PCLevel() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPCLevelId(int pcLevelId) {
        this.pcLevelId = pcLevelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
