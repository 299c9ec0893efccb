/*
 * Declares a single no-argument get() that returns an untyped Object.
 */
package cn.m4399.operate;

public interface ValueSupplier {
    Object get();
}
