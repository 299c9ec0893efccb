/*
 * Converts enum values to and from their constant names, and canHandle accepts any enum class. For
 * example, a constant RED serializes to "RED", and "RED" read back with that enum's type gives the
 * same constant.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;

/**
 * Auto serialize {@link Enum}
 */
public final class EnumTypeAdapter implements ValueDeserializer, ValueSerializer {

    @Override
    public final Object deserialize(Object json, Type elementType) {
        // Enum.valueOf throws IllegalArgumentException when the text matches no constant name
        // exactly, case included.
        return Enum.valueOf((Class) elementType, json.toString());
    }

    @Override
    public final Object serialize(Object src) {
        return ((Enum<?>) src).name();
    }

    @Override
    public final boolean canHandle(Class<?> elementType) {
        return Enum.class.isAssignableFrom(elementType);
    }
}
