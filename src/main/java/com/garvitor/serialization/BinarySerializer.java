/*
 * Reflection-based command serializer with a two-way registry between command ids and classes.
 * serializeCommand writes the header with a placeholder length, then each field, then fills in the
 * length. deserializeCommand creates the registered class and reads the same fields in the same
 * order. Both directions depend on fieldsOf returning one order for a class and on writeValue and
 * readValue covering matching types with matching widths.
 */
package com.garvitor.serialization;

import com.garvitor.serialization.annotations.EnumKey;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a command's fields (superclass fields first, in declaration order) as the payload:
 * primitives as themselves, a String as its UTF-8 length (-1 for null) and bytes, an enum as its
 * {@link EnumKey} value, or its ordinal where it has none.
 */
public class BinarySerializer extends ProtocolSerializer {

    /**
     * A private copy, so later changes to the caller's map do not alter registrations.
     */
    private final Map<Short, Class<?>> commands;

    /**
     * Reverse lookup for writing. If two ids name the same class, whichever entry the map iterates
     * last wins.
     */
    private final Map<Class<?>, Short> commandIds = new HashMap<>();

    public BinarySerializer(Map<Short, Class<?>> commands) {
        this.commands = new HashMap<>(commands);
        for (Map.Entry<Short, Class<?>> command : commands.entrySet()) {
            commandIds.put(command.getValue(), command.getKey());
        }
    }

    @Override
    public void serializeCommand(Object command, ByteBuf out) throws IOException {
        // Exact-class lookup: an instance of an unregistered subclass of a registered class is
        // rejected.
        Short commandId = commandIds.get(command.getClass());
        if (commandId == null) {
            throw new IllegalArgumentException("Command class is not registered: " + command.getClass().getName());
        }
        // The length is unknown until all fields are written, so a zero is written now and
        // replaced afterwards.
        int lengthIndex = writeHeader(commandId, out);
        try {
            for (Field field : fieldsOf(command.getClass())) {
                // Example: a command with one int field and a String field holding "ab" writes 4 +
                // 4 + 2 = 10 payload bytes, making 17 bytes with the header.
                writeValue(field, field.get(command), out);
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        // Must come after the last field, because it measures everything written since the length
        // slot.
        completeHeader(lengthIndex, out);
    }

    @Override
    public Object deserializeCommand(ByteBuf payload, short commandId, int commandLength) throws IOException {
        // The payload is the decoder's slice of exactly commandLength bytes. Unread trailing bytes
        // are ignored, and reading past the slice throws IndexOutOfBoundsException.
        Class<?> commandClass = commands.get(commandId);
        if (commandClass == null) {
            throw new IllegalArgumentException("Command id is not registered: " + commandId);
        }
        try {
            // Needs an accessible no-argument constructor; otherwise the reflective failure
            // surfaces as IOException.
            Object command = commandClass.getDeclaredConstructor().newInstance();
            for (Field field : fieldsOf(commandClass)) {
                field.set(command, readValue(field, payload));
            }
            return command;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Recurses to the top of the hierarchy first, so superclass fields precede subclass fields.
     * Static and transient fields are skipped. It is recomputed on every call, with no caching.
     */
    private static List<Field> fieldsOf(Class<?> commandClass) {
        List<Field> fields = new ArrayList<>();
        if (commandClass.getSuperclass() != null) {
            fields.addAll(fieldsOf(commandClass.getSuperclass()));
        }
        for (Field field : commandClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                // Lets private fields be read and set.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Chooses the branch by the declared field type. A boxed field type such as Integer matches no
     * primitive branch and is rejected. A null enum value fails in enumKey with
     * NullPointerException.
     */
    private static void writeValue(Field field, Object value, ByteBuf out) throws ReflectiveOperationException {
        Class<?> type = field.getType();
        if (type == boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (type == byte.class) {
            out.writeByte((Byte) value);
        } else if (type == short.class) {
            out.writeShort((Short) value);
        } else if (type == int.class) {
            out.writeInt((Integer) value);
        } else if (type == long.class) {
            out.writeLong((Long) value);
        } else if (type == float.class) {
            out.writeFloat((Float) value);
        } else if (type == double.class) {
            out.writeDouble((Double) value);
        } else if (type == String.class) {
            if (value == null) {
                // -1 marks null, so null and the empty string (length 0) stay distinct.
                out.writeInt(-1);
            } else {
                // The length is counted in UTF-8 bytes, not characters: "é" is written as length
                // 2.
                byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.writeBytes(bytes);
            }
        } else if (type.isEnum()) {
            out.writeInt(enumKey((Enum<?>) value));
        } else {
            throw new IllegalArgumentException("Field type is not serializable: " + field);
        }
    }

    /**
     * Must mirror writeValue branch for branch, since the stream carries no type tags and any
     * mismatch shifts every later field.
     */
    private static Object readValue(Field field, ByteBuf in) throws ReflectiveOperationException, IOException {
        Class<?> type = field.getType();
        if (type == boolean.class) {
            return in.readBoolean();
        } else if (type == byte.class) {
            return in.readByte();
        } else if (type == short.class) {
            return in.readShort();
        } else if (type == int.class) {
            return in.readInt();
        } else if (type == long.class) {
            return in.readLong();
        } else if (type == float.class) {
            return in.readFloat();
        } else if (type == double.class) {
            return in.readDouble();
        } else if (type == String.class) {
            int length = in.readInt();
            // Any negative length reads back as null, and readCharSequence consumes exactly length
            // bytes.
            return length < 0 ? null : in.readCharSequence(length, StandardCharsets.UTF_8).toString();
        } else if (type.isEnum()) {
            int key = in.readInt();
            // A linear search over the constants in declaration order. If two constants share a
            // key, the first one wins.
            for (Object constant : type.getEnumConstants()) {
                if (enumKey((Enum<?>) constant) == key) {
                    return constant;
                }
            }
            // A key with no matching constant, such as one written by an enum that has since lost
            // a constant, fails the whole command.
            throw new IOException("No constant of " + type.getName() + " has the key " + key);
        } else {
            throw new IllegalArgumentException("Field type is not serializable: " + field);
        }
    }

    /**
     * Without an EnumKey method the ordinal is used, so the third constant is written as 2. The
     * (Integer) cast requires the marked method to return int or Integer.
     */
    private static int enumKey(Enum<?> constant) throws ReflectiveOperationException {
        // getDeclaringClass gives the enum type even for a constant with its own body, whose
        // getClass would be an anonymous subclass.
        Method keyMethod = keyMethod(constant.getDeclaringClass());
        return keyMethod != null ? (Integer) keyMethod.invoke(constant) : constant.ordinal();
    }

    /**
     * The method marked {@link EnumKey}, on the enum or on one of its interfaces, or null.
     */
    private static Method keyMethod(Class<?> type) {
        // getMethods lists an enum's implementing method, not the annotated interface method it
        // overrides, so that case is found only by the interface search below. If several methods
        // are annotated, the first one returned is used.
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(EnumKey.class)) {
                // The method is public but the enum may not be, so access is opened for invoke.
                method.setAccessible(true);
                return method;
            }
        }
        // Only direct interfaces are listed here; the recursion reaches their super-interfaces.
        // Invoking a method found on an interface dispatches to the enum's own implementation.
        for (Class<?> anInterface : type.getInterfaces()) {
            Method method = keyMethod(anInterface);
            if (method != null) {
                return method;
            }
        }
        return null;
    }
}
