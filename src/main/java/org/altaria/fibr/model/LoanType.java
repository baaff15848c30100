/*
 * Holds one loan type: its ids, a name and an interestRate. The rate is a double stored exactly as
 * passed in; this class applies no unit, range or rounding to it.
 */
package org.altaria.fibr.model;

public class LoanType {
    int id;
    int loanTypeId;
    String name;
    double interestRate;

    public LoanType() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLoanTypeId() {
        return loanTypeId;
    }

    public void setLoanTypeId(int loanTypeId) {
        this.loanTypeId = loanTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(double interestRate) {
        this.interestRate = interestRate;
    }
}
