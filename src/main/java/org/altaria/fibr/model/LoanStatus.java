/*
 * Holds one loan status row: id, loanStatusId, name and description. loanStatusId and name have
 * getters, while id and description have only setters. Every field starts as 0 or null.
 */
package org.altaria.fibr.model;

public class LoanStatus {
    int id;
    int loanStatusId;
    String name;
    String description;

    public LoanStatus() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLoanStatusId() {
        return loanStatusId;
    }

    public void setLoanStatusId(int loanStatusId) {
        this.loanStatusId = loanStatusId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
