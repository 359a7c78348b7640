package com.calravik.retail.android.internal.util;

/**
 * Callback that accepts a single value.
 *
 * @param <T> the type of the value
 */
public interface ValueCallback<T> {

    /**
     * Performs this operation on the given argument.
     *
     * @param t the input argument
     */
    void accept(T t);

}
