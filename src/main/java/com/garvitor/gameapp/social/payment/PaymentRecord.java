/*
 * Mutable holder for one reported payment, filled through setters and handed to the game's
 * PaymentProcessor. It does no validation, so each field stays null or 0 until set.
 */
package com.garvitor.gameapp.social.payment;

import com.garvitor.gameapp.social.SocialServiceId;

import java.util.Date;

/**
 * A payment as the social network reports it.
 */
public class PaymentRecord {

    /**
     * Tells which network reported the payment.
     */
    private SocialServiceId socialId;
    private String userId;
    /**
     * The Date is stored and returned as given, not copied, so a caller changing it changes the
     * record.
     */
    private Date transactionTime;
    private String transactionId;
    private String productCode;
    private String productOption;
    /**
     * A plain int whose unit is not fixed here; it is 0 when not set.
     */
    private int amount;
    private String currency;
    private String paymentSystem;
    /**
     * All further attributes are kept together in one unparsed string.
     */
    private String extraAttributes;

    public SocialServiceId getSocialId() {
        return socialId;
    }

    public void setSocialId(SocialServiceId socialId) {
        this.socialId = socialId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(Date transactionTime) {
        this.transactionTime = transactionTime;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductOption() {
        return productOption;
    }

    public void setProductOption(String productOption) {
        this.productOption = productOption;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public void setExtraAttributes(String extraAttributes) {
        this.extraAttributes = extraAttributes;
    }

    /**
     * Prints every field, with unset ones as "null" or 0. The game's processors log records
     * through it.
     */
    @Override
    public String toString() {
        return "PaymentRecord{" +
                "socialId=" + socialId +
                ", userId=" + userId +
                ", transactionTime=" + transactionTime +
                ", transactionId=" + transactionId +
                ", productCode=" + productCode +
                ", productOption=" + productOption +
                ", amount=" + amount +
                ", currency=" + currency +
                ", paymentSystem=" + paymentSystem +
                ", extraAttributes=" + extraAttributes +
                '}';
    }
}
