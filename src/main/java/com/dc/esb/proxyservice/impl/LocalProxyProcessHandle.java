/*
 * An InvokeHandle for extended steps. The varargs invoke runs an ExtendedProcess synchronously on
 * the caller's thread, then queues the result on the engine's single-thread pool to continue at a
 * given index. The other two methods return null.
 */
package com.dc.esb.proxyservice.impl;

import com.dc.esb.proxyservice.InvokeHandle;
import com.dc.esb.proxyservice.extend.ExtendedProcess;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class LocalProxyProcessHandle implements InvokeHandle {
    @Override
    public ExchangeMessage invoke(ExchangeMessage exchangeMessage, Object... obj) {
        // obj must hold an Integer index, a String id and an ExtendedProcess at positions 0 to 2.
        // The process runs before the index and id casts are checked.
        ExtendedProcess extendedProcess = (ExtendedProcess)obj[2];
        final ExchangeMessage processed = extendedProcess.process(exchangeMessage);
        final int index = (Integer) obj[0];
        final String id = (String) obj[1];
         ProxyServiceEngin.getInstance().getEs().execute(new Runnable() {
            public void run() {
                // The index is set on the message that process returned, which may be a different
                // object from the input; the id read from obj[1] is never applied.
                processed.setIndex(index);
                ProxyServiceEngin.getInstance().process(processed);
            }
        });
        return null;
    }

    @Override
    public ExchangeMessage dataProcess(ExchangeMessage exchangeMessage, Object... obj) {
        return null;
    }

    @Override
    public ExchangeMessage invoke(ExchangeMessage exchangeMessage) {
        return null;
    }
}
