/*
 * Marks an enum whose integer status getter is its @EnumKey for serialization.
 */
package com.garvitor.gameapp.common;

import com.garvitor.serialization.annotations.EnumKey;

public interface StatusAbleEnum {
    @EnumKey
    int getStatus();
}
