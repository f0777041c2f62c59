package com.garvitor.common.utils;

/**
 * Holder through which a method hands out a value besides its result.
 */
public class VarObject<T> {
    public T value;
}
