/*
 * Stand-in for the WebLogic UDDI utility logger (weblogic.auddi.util, served by no registry):
 * hands on to the project's log (MyLog) under this class's name.
 */
package weblogic.auddi.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class Logger {
    private static final MyLog log = MyLogHelper.getFactory().getLog(Logger.class);

    public static void error(Throwable t) {
        log.error(t.getMessage(), t);
    }
}
