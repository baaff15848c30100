/*
 * Holds a status row with id, statusId and name. Only name has a getter, and unset fields stay 0
 * or null.
 */
package org.altaria.fibr.model;

public class Status {
    int id;
    int statusId;
    String name;

    public Status() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
