/*
 * Checked exception raised when isolating or recovering a loop fails, carrying a message, a cause
 * or both.
 */
package com.dc.esb.container.invoker;

public class LoopAppControlException extends Exception{
    public LoopAppControlException(String r, Throwable e) {
        super(r, e);
    }

    public LoopAppControlException(String r) {
        super(r);
    }

    public LoopAppControlException(Throwable e) {
        super(e);
    }
}
