/*
 * Holds a crop's id, cropId and name. cropId and name have getters, while id has only a setter and
 * stays 0 unless set.
 */
package org.altaria.fibr.model;

public class Crop {
    int id;
    int cropId;
    String name;

    public Crop() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCropId() {
        return cropId;
    }

    public void setCropId(int cropId) {
        this.cropId = cropId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
