/*
 * Holds one constant row: a local id, a constantId, a name and a text value. value is the only
 * field with a getter, and it is null until set.
 */
package org.altaria.fibr.model;

public class Constant {
    int id;
    int constantId;
    String name;
    String value;

    public Constant() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setConstantId(int constantId) {
        this.constantId = constantId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
