/*
 * Generic single-method listener that receives one event value of type T.
 */
package com.garvitor.gameapp.common;

public interface Callback<T> {
    void call(T event);
}
