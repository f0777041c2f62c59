/*
 * Exposes an identifier of generic key type K for any implementing object.
 */
package com.garvitor.gameapp.common;

public interface Identifiable<K> {
	K getId();
}
