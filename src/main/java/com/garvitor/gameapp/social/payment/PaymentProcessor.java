package com.garvitor.gameapp.social.payment;

/**
 * The game's handling of a payment; the game implements it.
 */
public interface PaymentProcessor {
    PaymentProcessingResult processPayment(PaymentRecord paymentRecord);
}
