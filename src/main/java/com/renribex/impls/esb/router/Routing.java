/*
 * Starts one RouterQueueListener for each router address of the manager that has a positive
 * session count, and stops them all again. Each listener gets the executor and is started, and
 * only then is it registered with the manager; a failure in those steps is logged and that address
 * skipped. stopRouter stops listeners from the end of the Vector that getListeners returns,
 * removing each one whether or not its stop succeeded.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.router.IRouterManager;
import com.renribex.interfaces.esb.router.IRouting;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.jms.JMSException;

class Routing implements IRouting {
    private static MyLog log = MyLogHelper.getFactory().getLog(Routing.class);

    private IRouterManager manager;

    public void setManager(IRouterManager manager) {
        this.manager = manager;
    }

    public void startRouter(Executor executor) throws IOException, JMSException {
        IAddress[] address = manager.getRouterAddress();

        // A null address array starts nothing, yet success is still reported below.
        if (address != null) {
            Vector v = new Vector(address.length);
            for (int i = 0; i < address.length; i++) {
                v.addElement(address[i]);
			}

			// The copy is walked from its end, removing each address once handled, so a single
			// pass of the for loop empties the Vector and the while loop ends.
			while (v.size() != 0) {
                for (int i = v.size() - 1; i >= 0; i--) {
                    IAddress addr = (IAddress) v.elementAt(i);
                    //如果地址的线程数为0，则忽略启动该路由
                    int sessionCount = addr.getSessionCount();
                    if (sessionCount > 0) {
                        // The constructor runs outside the try, so a JMSException from it leaves
                        // startRouter and the addresses not yet visited are not started.
                        RouterQueueListener rl = new RouterQueueListener(addr);

                        try {
                            rl.setExecutor(executor);
                            rl.startListener();
                            manager.addListener(rl);
                            if (log.isDebugEnabled()) {
                                log.debug("Start Listener:" + rl);
                            }
                        } catch (Exception e) {
                            if (log.isErrorEnabled()) {
                                // The copy keeps the array's order and removals happen from the
                                // end, so index i still names the same address in the original
                                // array.
                                log.error("Start router error on:" + address[i], e);
                            }
                        }
                    }
                    v.removeElementAt(i);

                }
            }
        }

        if (log.isInfoEnabled()) {
            log.info("Start Core-Router Success");
        }

        System.out.println("Start Core-Router Success");
    }

    public void stopRouter() {
        // Nothing to stop when setManager was never called.
        if (manager == null) {
            return;
        }

        Vector v = manager.getListeners();

        // Walking backward lets removeElementAt(i) run without shifting the elements still to be
        // visited.
        for (int i = v.size() - 1; i >= 0; i--) {
            try {
                RouterQueueListener rl = (RouterQueueListener) v.elementAt(i);
                rl.stopListener();
                if (log.isDebugEnabled()) {
                    log.debug("Stop Listener:" + rl);
                }

            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Stop router error :", e);
                }
            }
            v.removeElementAt(i);
        }
    }

}
