/*
 * Generic one-method hook that receives a result value of type T.
 */
package com.renribex.impls.esb.communication;

public interface CallBack<T> {

    public void callback(T out);
}
