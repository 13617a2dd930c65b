/*
 * Platform log queries whose conditions LogQueryInvoker builds from admin requests and whose
 * encoded results it returns as-is.
 */
package com.dc.esb.log.interfaces;

import java.util.Map;

public interface IAppLogQuery {
    byte[] queryLog(Map condition);
    byte[] queryJournalNo(Map condition);
}
