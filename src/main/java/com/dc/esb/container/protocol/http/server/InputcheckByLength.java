/*
 * Length-based input check: it hands back the stream it was given, unread, and reports overflow
 * when the stored length exceeds the threshold advanced parameter.
 */
package com.dc.esb.container.protocol.http.server;

import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.protocol.common.interfs.InputCheck;
import com.dc.esb.container.protocol.common.interfs.InputCheckException;

import java.io.IOException;
import java.io.InputStream;

public class InputcheckByLength implements InputCheck
{
	private InputStream request;
	private int length;
	private AdvancedProtocolConfig conf;
	
	public InputcheckByLength(InputStream request,AdvancedProtocolConfig conf,int length) throws IOException
	{
		this.request = request;
		this.conf = conf;
		this.length = length;
	}
	
	@Override
	public InputStream getInput() throws InputCheckException
	{
		return request;
	}
   // 判断是否超出了极限值
	@Override
	public boolean overflow() throws InputCheckException
	{
		// A missing or blank threshold means no limit. With threshold 1024, a length of 2000
		// overflows and a length of 1024 does not; a non-numeric value becomes an
		// InputCheckException.
		String _threshold = conf.getAdvancedParam("threshold");
		if (_threshold == null || _threshold.trim().length() <= 0)
			return false;
		try
		{
			int threshold = Integer.parseInt(_threshold);//用户设定的最大值
			return threshold < length;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			throw new InputCheckException(e);
		}
	}
}
