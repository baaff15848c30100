/*
 * Plain data holder for one repayment: an amount, a paytime id and status, local and server ids
 * for both the loan and the farmer, two forms of creation time, and a selection flag. Each
 * accessor only stores or returns its field, with no checks or conversion, and the fields are
 * package-private like Loan's. It is not Serializable, unlike Loan.
 */
package org.altaria.fibr.model;

public class Repayment {
    int id;
    int repaymentId;
    double amount;
    String paytimeId;
    int paytimeStatusId;
    int localLoanId;
    int serverLoanId;
    int localFarmerId;
    int serverFarmerId;
    String createdAt;
    /**
     * createdAt (a String) and dateTimeInMilliSeconds (a long) both describe timing, but nothing
     * here keeps them consistent; setting one leaves the other unchanged, and with the empty
     * constructor they start as null and 0.
     */
    long dateTimeInMilliSeconds;
    int isKind;
    /**
     * isKind and status are ints with no range check, so any integer is stored as given.
     */
    int status;
    /**
     * The only boolean field; its accessors use the boolean bean form isSelected and setSelected
     * rather than get and set.
     */
    boolean isSelected;

    public Repayment() {
    }

    /**
     * Parameters follow the field declaration order one for one, ending with isSelected.
     */
    public Repayment(int id, int repaymentId, double amount, String paytimeId, int paytimeStatusId, int localLoanId, int serverLoanId, int localFarmerId, int serverFarmerId, String createdAt, long dateTimeInMilliSeconds, int isKind, int status, boolean isSelected) {
        this.id = id;
        this.repaymentId = repaymentId;
        this.amount = amount;
        this.paytimeId = paytimeId;
        this.paytimeStatusId = paytimeStatusId;
        this.localLoanId = localLoanId;
        this.serverLoanId = serverLoanId;
        this.localFarmerId = localFarmerId;
        this.serverFarmerId = serverFarmerId;
        this.createdAt = createdAt;
        this.dateTimeInMilliSeconds = dateTimeInMilliSeconds;
        this.isKind = isKind;
        this.status = status;
        this.isSelected = isSelected;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRepaymentId() {
        return repaymentId;
    }

    public void setRepaymentId(int repaymentId) {
        this.repaymentId = repaymentId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getPaytimeId() {
        return paytimeId;
    }

    public void setPaytimeId(String paytimeId) {
        this.paytimeId = paytimeId;
    }

    public int getPaytimeStatusId() {
        return paytimeStatusId;
    }

    public void setPaytimeStatusId(int paytimeStatusId) {
        this.paytimeStatusId = paytimeStatusId;
    }

    public int getLocalLoanId() {
        return localLoanId;
    }

    public void setLocalLoanId(int localLoanId) {
        this.localLoanId = localLoanId;
    }

    public int getServerLoanId() {
        return serverLoanId;
    }

    public void setServerLoanId(int serverLoanId) {
        this.serverLoanId = serverLoanId;
    }

    public int getLocalFarmerId() {
        return localFarmerId;
    }

    public void setLocalFarmerId(int localFarmerId) {
        this.localFarmerId = localFarmerId;
    }

    public int getServerFarmerId() {
        return serverFarmerId;
    }

    public void setServerFarmerId(int serverFarmerId) {
        this.serverFarmerId = serverFarmerId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public long getDateTimeInMilliSeconds() {
        return dateTimeInMilliSeconds;
    }

    public void setDateTimeInMilliSeconds(long dateTimeInMilliSeconds) {
        this.dateTimeInMilliSeconds = dateTimeInMilliSeconds;
    }

    public int getIsKind() {
        return isKind;
    }

    public void setIsKind(int isKind) {
        this.isKind = isKind;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
