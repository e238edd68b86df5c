/*
 * Callback with one method through which a caller hands back one value of type T.
 */
package com.norvezo.core.interf;

public interface DataCallback<T> {
    void returnData(T t);
}
