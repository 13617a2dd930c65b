/*
 * Skips ordering for a null array and otherwise passes the array to the subclass's customOrder, so
 * subclasses never receive null.
 */
package com.dc.esb.log.collector.analyser.processor;

import com.dc.esb.log.collector.Ordinal;

public abstract class AbstractOrder implements Ordinal {

    @Override
    public void order(Object[] array) {
        if (array != null) {
            customOrder(array);
        }
    }

    protected abstract void customOrder(Object[] array);
}
