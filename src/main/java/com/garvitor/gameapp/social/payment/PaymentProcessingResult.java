package com.garvitor.gameapp.social.payment;

public enum PaymentProcessingResult {
    OK, UNKNOWN,
    /**
     * The game rejects the payment.
     */
    INVALID_PAYMENT
}
