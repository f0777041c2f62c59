/*
 * Result codes that parseSignedRequest returns, each with a fixed integer; OK means the request
 * passed every check.
 */
package com.garvitor.gameapp.social.service.facebook;

public enum FacebookError {

    OK(0),
    RUNTIME(1),
    BAD_REQUEST(2),
    INVALID_SIGNATURE(3),
    INVALID_ARGUMENT(4),
    INVALID_USER(5),
    EXPIRED(6),
    ITEM_NOT_FOUND(11),
    PROFILE_NOT_FOUND(12);
    private int code;

    private FacebookError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
