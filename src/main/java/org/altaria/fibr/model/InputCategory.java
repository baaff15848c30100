/*
 * A plain id and name holder with a getter and setter for each. Fields start at 0 and null, and
 * nothing is validated.
 */
package org.altaria.fibr.model;

public class InputCategory {
    int id;
    String name;

    public InputCategory() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
