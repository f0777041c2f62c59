/*
 * Unchecked exception that carries an OdnoklassnikiResult. Its message joins the constant's name
 * and text, for example "PARAM_SIGNATURE: Invalid signature", and PaymentCallbackHandler sends
 * getErrorCode() back as its reply. A null code throws NullPointerException while the message is
 * built.
 */
package com.garvitor.gameapp.social.service.odnoklassniki;

public class OdnoklassnikiException extends RuntimeException {

    private OdnoklassnikiResult errorCode;

    public OdnoklassnikiException(OdnoklassnikiResult errorCode) {
        super(errorCode + ": " + errorCode.message);
        this.errorCode = errorCode;
    }

    public OdnoklassnikiException(OdnoklassnikiResult errorCode, Throwable cause) {
        super(errorCode + ": " + errorCode.message, cause);
        this.errorCode = errorCode;
    }

    public OdnoklassnikiResult getErrorCode() {
        return errorCode;
    }
}
