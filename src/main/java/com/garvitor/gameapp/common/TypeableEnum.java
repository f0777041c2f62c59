/*
 * Marks an enum whose integer type getter is its @EnumKey for serialization.
 */
package com.garvitor.gameapp.common;

import com.garvitor.serialization.annotations.EnumKey;

public interface TypeableEnum {
    @EnumKey
    int getType();
}
