package cn.m4399.operate;

import java.lang.reflect.Type;

/**
 * Turns JSON values into values of the types it handles.
 */
public interface ValueDeserializer {
    Object deserialize(Object json, Type elementType);

    boolean canHandle(Class<?> elementType);
}
