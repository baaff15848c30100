/*
 * Both values are fixed by the only constructor. There are no setters, and only name has a getter.
 */
package org.altaria.fibr.model;

public class NetworkType {
    int id;
    String name;

    public NetworkType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
