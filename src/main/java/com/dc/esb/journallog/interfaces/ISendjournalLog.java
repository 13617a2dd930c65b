/*
 * Sends message bytes with header Properties and returns a boolean result.
 */
package com.dc.esb.journallog.interfaces;

import java.util.Properties;

/** 
 * 日志发送接口
 **/
public interface ISendjournalLog {

	public boolean sendJournalLog(byte[] msg, Properties headerMap);
}
