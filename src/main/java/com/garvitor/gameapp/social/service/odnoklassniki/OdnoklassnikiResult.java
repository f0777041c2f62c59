package com.garvitor.gameapp.social.service.odnoklassniki;

/**
 * Набор кодов ошибок, которые необходимо отсылать в ответ на HTTP запрос
 */
public enum OdnoklassnikiResult {

    OK(0, "OK"),
    UNKNOWN(1, "Unknown error"),
    SERVICE(2, "Service temporary unavailable"),
    /**
     * Can be thrown from payment callback
     */
    CALLBACK_INVALID_PAYMENT(1001, "Payment is invalid"),
    SYSTEM(9999, "Fatal error"),
    PARAM_SIGNATURE(104, "Invalid signature");

    public final int code;

    public final String message;

    OdnoklassnikiResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
