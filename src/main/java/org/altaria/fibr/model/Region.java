/*
 * Holds a region's id, regionId and name, all set through setters; this class has no getters.
 */
package org.altaria.fibr.model;

public class Region {
    int id;
    int regionId;
    String name;

    public Region() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
