/*
 * Pluggable serialization strategy. Callers wrap a stream with a prepare method and then write or
 * read objects through the same keeper.
 */
package com.garvitor.gameapp.services.persist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IKeeper {

	OutputStream prepareWrite(OutputStream writeTo) throws IOException;

	void writeObject(Object o) throws IOException;

	InputStream prepareRead(InputStream readFrom) throws IOException;

	<T> T readObject(T objectClass) throws IOException, ClassNotFoundException;
}
