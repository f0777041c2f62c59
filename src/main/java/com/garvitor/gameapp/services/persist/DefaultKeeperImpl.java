/*
 * Java built-in serialization for IKeeper. The prepare methods wrap the given stream in an Object
 * stream and keep it in a field, and the write and read methods then use that stored stream. A
 * prepare call must come first on the same instance, or the field is still null.
 */
package com.garvitor.gameapp.services.persist;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class DefaultKeeperImpl implements IKeeper {

	protected ObjectOutputStream out;
	protected ObjectInputStream in;
	
	@Override
	public OutputStream prepareWrite(OutputStream writeTo) throws IOException {
		// ObjectOutputStream writes its stream header to writeTo right away.
		out = new ObjectOutputStream(writeTo);
		return out;
	}

	@Override
	public void writeObject(Object o) throws IOException {
		out.writeObject(o);
	}

	@Override
	public InputStream prepareRead(InputStream readFrom) throws IOException {
		in = new ObjectInputStream(readFrom);
		return in;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T readObject(T objectClass) throws IOException, ClassNotFoundException {
		// The argument is ignored, and the cast to T is unchecked, so a mismatch surfaces only
		// where the caller uses the result.
		return (T) in.readObject();
	}

}
