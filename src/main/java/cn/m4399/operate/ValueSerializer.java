package cn.m4399.operate;

/**
 * Turns values of the types it handles into JSON values.
 */
public interface ValueSerializer {
    Object serialize(Object src);

    boolean canHandle(Class<?> elementType);
}
