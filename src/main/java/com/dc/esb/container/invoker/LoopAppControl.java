/*
 * Contract for isolating a loop node and later recovering it.
 */
package com.dc.esb.container.invoker;

public interface LoopAppControl {
    void isolate() throws LoopAppControlException;
    void recovery() throws LoopAppControlException;
}
