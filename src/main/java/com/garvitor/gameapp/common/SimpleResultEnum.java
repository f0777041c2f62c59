/*
 * Two-valued result enum whose integer status (0 for SUCCESS, 1 for ERROR) serves as its
 * serialization key through StatusAbleEnum. Callers can convert from a boolean or from a status
 * number, and toString shows both name and status.
 */
package com.garvitor.gameapp.common;

public enum SimpleResultEnum implements StatusAbleEnum {
    SUCCESS(0), ERROR(1);

    public final int status;

    private SimpleResultEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * true maps to SUCCESS and false maps to ERROR.
     */
    public static SimpleResultEnum valueOf(boolean status) {
        return status ? SUCCESS : ERROR;
    }

    /**
     * The constant whose status is given: 0 gives SUCCESS and 1 gives ERROR.
     */
    public static SimpleResultEnum valueOf(int status) {
        for (SimpleResultEnum result : values()) {
            if (result.status == status) {
                return result;
            }
        }
        throw new IllegalArgumentException("No SimpleResultEnum with status " + status);
    }

    @Override
    public String toString() {
        // Renders, for example, ERROR as "ERROR(1)".
        return String.format("%s(%s)", name(), status);
    }
}
