/*
 * Plain holder for a farmer's attendance at a workshop. Every value, ids and timestamp included,
 * is a String, unlike the int ids in the other model classes, and the fields are private, so
 * access goes only through the accessors.
 */
package org.altaria.fibr.model;

public class WorkshopFarmer {
    private String name;
    private String workshop_name;
    private String workshop_id;
    private String farmer_id;
    private String time_stamp;
    private String location;


    /**
     * The parameter order differs from the field order: workshop_id comes before workshop_name,
     * and time_stamp before farmer_id. All six are Strings, so a swapped argument compiles and
     * lands in the wrong field.
     */
    public WorkshopFarmer(String name, String workshop_id, String workshop_name, String time_stamp, String farmer_id, String location) {
        this.workshop_id = workshop_id;
        this.workshop_name = workshop_name;
        this.name = name;
        this.time_stamp = time_stamp;
        this.farmer_id = farmer_id;
        this.location = location;
    }

    public WorkshopFarmer() {
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accessor names mix camelCase (getWorkshopID) with underscores (getTime_stamp, getFarmer_id),
     * so search for both styles when renaming.
     */
    public String getWorkshopID() {
        return workshop_id;
    }

    public void setWorkshopID(String workshop_id) {
        this.workshop_id = workshop_id;
    }

    public String getWorkshopName() {
        return workshop_name;
    }

    public void setWorkshopName(String workshop_name) {
        this.workshop_name = workshop_name;
    }

    public String getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(String time_stamp) {
        this.time_stamp = time_stamp;
    }

    public String getFarmer_id() {
        return farmer_id;
    }

    public void setFarmer_id(String farmer_id) {
        this.farmer_id = farmer_id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
