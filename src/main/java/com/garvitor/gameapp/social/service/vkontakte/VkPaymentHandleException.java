/*
 * Exception carrying a VkPaymentHandleError, which VkPaymentCallbackHandler.handle reads to choose
 * the error code it sends back.
 */
package com.garvitor.gameapp.social.service.vkontakte;

/**
 * Исключение, возникающее при работе обработчика платежей
 */
public class VkPaymentHandleException extends Exception {
    private VkPaymentHandleError paymentHandleError;

    public VkPaymentHandleException(String s, VkPaymentHandleError paymentHandleError) {
        super(s);
        this.paymentHandleError = paymentHandleError;
    }

    public VkPaymentHandleException(VkPaymentHandleError paymentHandleError) {
        this.paymentHandleError = paymentHandleError;
    }

    public VkPaymentHandleError getPaymentHandleError() {
        return paymentHandleError;
    }

    @Override
    public String getLocalizedMessage() {
        // Throwable.toString uses this, so logs show the constant name, then ": " and the message
        // when one was given, e.g. WRONG_APP_ID: text.
        return paymentHandleError.name() + (getMessage() != null ? ": " + getMessage() : "");
    }
}
