/*
 * Holds one period type: its ids, a name, a length in days and a default rate.
 */
package org.altaria.fibr.model;

public class PeriodType {
    int id;
    int periodTypeId;
    String name;
    /**
     * numberOfDays is stored as given; zero or negative values are not rejected.
     */
    int numberOfDays;
    /**
     * defaultRate is an int, unlike LoanType's double interestRate, so a fractional rate cannot be
     * stored here.
     */
    int defaultRate;

    public PeriodType() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(int periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumberOfDays() {
        return numberOfDays;
    }

    public void setNumberOfDays(int numberOfDays) {
        this.numberOfDays = numberOfDays;
    }

    public int getDefaultRate() {
        return defaultRate;
    }

    public void setDefaultRate(int defaultRate) {
        this.defaultRate = defaultRate;
    }
}
