/*
 * Holds one location with its ids, name and coordinates.
 */
package org.altaria.fibr.model;

public class Location {
    int id;
    int locationId;
    int regionId;
    String name;
    /**
     * Latitude and longitude are Strings, so a caller must parse them before any numeric use. They
     * are null until set, and no format is checked.
     */
    String latitude;
    String longitude;

    public Location() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
