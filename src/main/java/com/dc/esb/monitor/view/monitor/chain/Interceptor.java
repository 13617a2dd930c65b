/*
 * An invoker that holds a link to the next invoker in a chain.
 */
package com.dc.esb.monitor.view.monitor.chain;

public interface Interceptor extends Invoker {

    void setNext(Invoker next);

    Invoker getNext();
}
