/*
 * Plain data holder for one loan record: identifiers, amounts, loan terms, two voice signature
 * strings and several integer status fields, with a getter and setter for each field. Nothing here
 * validates, converts or derives a value; each setter stores its argument as given and each getter
 * returns the stored value. The fields are package-private, so other classes in this package can
 * also read and write them directly without going through the setters.
 */
package org.altaria.fibr.model;

import java.io.Serializable;

/**
 * Implementing Serializable lets a Loan travel inside an Intent or Bundle; with no explicit
 * serialVersionUID the JVM computes one from the class shape, so adding or renaming fields changes
 * it and breaks reading previously serialized instances.
 */
public class Loan implements Serializable {
    /**
     * Two integer identifiers are kept, id and loanId, and nothing here ties one to the other; the
     * same holds for localFarmerId and serverFarmerId, so code matching loans must pick the field
     * it means.
     */
    int id;
    int loanId;
    int localFarmerId;
    int serverFarmerId;
    int purchasingClerkId;
    int loanTypeId;
    /**
     * Amounts are doubles, so sums carry binary rounding (0.1 + 0.2 gives 0.30000000000000004); no
     * rounding, sign or range check is applied.
     */
    double principal;
    double cummulativeInterest;
    double amountRequested;
    String purpose;
    int periodTypeId;
    int loanPeriod;
    /**
     * Dates are kept as strings exactly as supplied and are never parsed, so their format is
     * whatever the caller passed in.
     */
    String grantDate;
    int productId;
    int quantity;
    String createdAt;
    String voiceSignature1;
    String voiceSignature2;
    /**
     * The status-like fields, isDeleted included, are plain ints with no defined range here; any
     * integer is stored and callers must agree on the meaning of each value.
     */
    int paymentStatus;
    int loanStateId;
    String generatedId;
    int generatedIdStatus;
    int status;
    int isDeleted;
    int paytimeStatusId;
    String paytimeId;
    String deviceId;

    /**
     * Leaves every int at 0, every double at 0.0 and every String at null until setters run.
     */
    public Loan() {
    }

    /**
     * Careful with argument order: the parameters take status before generatedIdStatus, while the
     * fields declare generatedIdStatus first. Both are int, so swapping the two at a call site
     * compiles silently and stores each value in the other field.
     */
    public Loan(int id, int loanId, int localFarmerId, int serverFarmerId, int purchasingClerkId, int loanTypeId, double principal, double cummulativeInterest, double amountRequested, String purpose, int periodTypeId, int loanPeriod, String grantDate, int productId, int quantity, String createdAt, String voiceSignature1, String voiceSignature2, int paymentStatus, int loanStateId, String generatedId, int status, int generatedIdStatus, int isDeleted, int paytimeStatusId, String paytimeId, String deviceId) {
        this.id = id;
        this.loanId = loanId;
        this.localFarmerId = localFarmerId;
        this.serverFarmerId = serverFarmerId;
        this.purchasingClerkId = purchasingClerkId;
        this.loanTypeId = loanTypeId;
        this.principal = principal;
        this.cummulativeInterest = cummulativeInterest;
        this.amountRequested = amountRequested;
        this.purpose = purpose;
        this.periodTypeId = periodTypeId;
        this.loanPeriod = loanPeriod;
        this.grantDate = grantDate;
        this.productId = productId;
        this.quantity = quantity;
        this.createdAt = createdAt;
        this.voiceSignature1 = voiceSignature1;
        this.voiceSignature2 = voiceSignature2;
        this.paymentStatus = paymentStatus;
        this.loanStateId = loanStateId;
        this.generatedId = generatedId;
        this.generatedIdStatus = generatedIdStatus;
        this.status = status;
        this.isDeleted = isDeleted;
        this.paytimeStatusId = paytimeStatusId;
        this.paytimeId = paytimeId;
        this.deviceId = deviceId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLoanId() {
        return loanId;
    }

    public void setLoanId(int loanId) {
        this.loanId = loanId;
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

    public int getPurchasingClerkId() {
        return purchasingClerkId;
    }

    public void setPurchasingClerkId(int purchasingClerkId) {
        this.purchasingClerkId = purchasingClerkId;
    }

    public int getLoanTypeId() {
        return loanTypeId;
    }

    public void setLoanTypeId(int loanTypeId) {
        this.loanTypeId = loanTypeId;
    }

    public double getPrincipal() {
        return principal;
    }

    public void setPrincipal(double principal) {
        this.principal = principal;
    }

    public double getCummulativeInterest() {
        return cummulativeInterest;
    }

    public void setCummulativeInterest(double cummulativeInterest) {
        this.cummulativeInterest = cummulativeInterest;
    }

    public double getAmountRequested() {
        return amountRequested;
    }

    public void setAmountRequested(double amountRequested) {
        this.amountRequested = amountRequested;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public int getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(int periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public int getLoanPeriod() {
        return loanPeriod;
    }

    public void setLoanPeriod(int loanPeriod) {
        this.loanPeriod = loanPeriod;
    }

    public String getGrantDate() {
        return grantDate;
    }

    public void setGrantDate(String grantDate) {
        this.grantDate = grantDate;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getVoiceSignature1() {
        return voiceSignature1;
    }

    public void setVoiceSignature1(String voiceSignature1) {
        this.voiceSignature1 = voiceSignature1;
    }

    public String getVoiceSignature2() {
        return voiceSignature2;
    }

    public void setVoiceSignature2(String voiceSignature2) {
        this.voiceSignature2 = voiceSignature2;
    }

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(int paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public int getLoanStateId() {
        return loanStateId;
    }

    public void setLoanStateId(int loanStateId) {
        this.loanStateId = loanStateId;
    }


    public int getGeneratedIdStatus() {
        return generatedIdStatus;
    }

    public void setGeneratedIdStatus(int generatedIdStatus) {
        this.generatedIdStatus = generatedIdStatus;
    }

    public String getGeneratedId() {
        return generatedId;
    }

    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Repayment carries the same pair, a String paytimeId and an int paytimeStatusId, with the
     * same types.
     */
    public int getPaytimeStatusId() {
        return paytimeStatusId;
    }

    public void setPaytimeStatusId(int paytimeStatusId) {
        this.paytimeStatusId = paytimeStatusId;
    }

    public String getPaytimeId() {
        return paytimeId;
    }

    public void setPaytimeId(String paytimeId) {
        this.paytimeId = paytimeId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
