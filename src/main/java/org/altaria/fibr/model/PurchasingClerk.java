/*
 * Holds one purchasing clerk's two integer ids, name and phone, together with a list of Farmer
 * objects; unlike Loan it is not Serializable.
 */
package org.altaria.fibr.model;

import java.util.ArrayList;

public class PurchasingClerk {
    int id;
    int purchasingClerkId;
    String name;
    String phone;
    ArrayList<Farmer>farmerArrayList;

    public PurchasingClerk() {
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show up
     * here.
     */
    public PurchasingClerk(int id, int purchasingClerkId, String name, String phone, ArrayList<Farmer> farmerArrayList) {
        this.id = id;
        this.purchasingClerkId = purchasingClerkId;
        this.name = name;
        this.phone = phone;
        this.farmerArrayList = farmerArrayList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPurchasingClerkId() {
        return purchasingClerkId;
    }

    public void setPurchasingClerkId(int purchasingClerkId) {
        this.purchasingClerkId = purchasingClerkId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the same list object that was stored, which is null after the empty constructor
     * until setFarmerArrayList runs.
     */
    public ArrayList<Farmer> getFarmerArrayList() {
        return farmerArrayList;
    }

    public void setFarmerArrayList(ArrayList<Farmer> farmerArrayList) {
        this.farmerArrayList = farmerArrayList;
    }
}
