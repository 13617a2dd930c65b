/*
 * Transaction contract over a session of type T, which getSession returns to callers.
 */
package com.dc.esb.monitor.transaction.interfaces;

import com.dc.esb.monitor.transaction.TransationException;

public interface ITransaction<T> {
    void begin();

    T getSession();

    void close() throws TransationException;

    void commit() throws TransationException;

    void rollback() throws TransationException;
}
