/*
 * Implements IReversal by sending the journal number to the reversal service through
 * ReversalMemoryQSender, either synchronously or one-way depending on the isSynReversal setting.
 */
package com.dc.esb.reversal;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.reversal.interfaces.IReversal;
import com.renribex.impls.esb.ESBConfig;

import java.util.Properties;

public class ReversalService implements IReversal {

	private static MyLog logger = MyLogHelper.getFactory().getLog(ReversalService.class);

	@Override
	public byte[] reversal(String journalNo) throws ReversalException {
		Properties header = new Properties();
		header.setProperty("MXSD_2", journalNo);
		// The setting defaults to "false"; only the exact string "true" selects the synchronous
		// path.
		String isSynReversal = ESBConfig.getConfig().getProperty("isSynReversal", "false");
		return SendMemoryQ(journalNo, isSynReversal);
	}

	private byte[] SendMemoryQ(String journalNo, String isSynReversal) throws ReversalException {
		ReversalMemoryQSender sender = ReversalMemoryQSender.getInstance();
		if(isSynReversal.equals("true"))
		{
			byte[] resp = sender.send(journalNo);
			// A null reply, whether from a failed send or an error code, is handed to
			// ReversalException.setErrorCodeAndThrow.
			if (resp == null) {
				ReversalException.setErrorCodeAndThrow("", "ReversalService happen Exception", null, logger);
			}
			return resp;
		}
		else
		{
			sender.sendOneway(journalNo);
		}
		// The one-way path returns this fixed acknowledgement whether or not the send succeeded,
		// since sendOneway only logs failures.
		return ("AsynReversalService send successful").getBytes();
	}
}
