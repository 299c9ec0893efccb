/*
 * A Callback with no methods of its own, usable wherever a Callback is expected.
 */
package cn.m4399.operate.support;

public interface ResultCallback<T> extends Callback<T> {
}
