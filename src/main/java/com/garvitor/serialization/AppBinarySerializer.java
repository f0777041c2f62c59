package com.garvitor.serialization;

import java.util.Map;

/**
 * The game application's serializer of its commands.
 */
public class AppBinarySerializer extends BinarySerializer {

    public AppBinarySerializer(Map<Short, Class<?>> commands) {
        super(commands);
    }
}
