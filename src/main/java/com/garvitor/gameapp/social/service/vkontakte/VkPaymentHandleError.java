/*
 * Lists the error codes sent back to the callback caller, each with a description and a critical
 * flag that VkPaymentCallbackHandler.sendError copies into the error JSON; DATABASE_ERROR is the
 * only constant marked non-critical.
 */
package com.garvitor.gameapp.social.service.vkontakte;

/**
 * Коды ошибок, возвращаемых при работе с callback интерфейсом.
 */
public enum VkPaymentHandleError {
    OK(0, "", true),
    ERROR(1, "", true),
    DATABASE_ERROR(2, "", false),
    INCORRECT_SIGNATURE(10, "", true),
    WRONG_CALLBACK_REQUEST(11, "", true),
    ITEM_NOT_FOUND(20, "", true),
    PROFILE_NOT_FOUND(22, "", true),
    WRONG_APP_ID(101, "не совпадают app_id", true),
    LANG_NOT_FOUND(102, "не задано описание для языка", true);

    /**
     * Код ошибки
     */
    private int code;

    /**
     * Описание ошибки
     */
    private String description;

    /**
     * true - ошибка критическая
     */
    private boolean critical;

    private VkPaymentHandleError(int code, String description, boolean critical) {
        this.code = code;
        this.description = description;
        this.critical = critical;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        // An empty description falls back to the constant name, so INCORRECT_SIGNATURE is sent
        // with error_msg INCORRECT_SIGNATURE.
        return description.isEmpty() ? name() : description;
    }

    public boolean isCritical() {
        return critical;
    }
}
