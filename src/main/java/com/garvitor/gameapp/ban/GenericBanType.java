/*
 * Extends TypeableEnum with a duration in whole days for each ban type.
 */
package com.garvitor.gameapp.ban;

import com.garvitor.gameapp.common.TypeableEnum;

public interface GenericBanType extends TypeableEnum {
    int getDurationInDays();
}
