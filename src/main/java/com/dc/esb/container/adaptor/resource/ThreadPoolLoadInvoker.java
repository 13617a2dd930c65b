package com.dc.esb.container.adaptor.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Loads thread pool definitions from the console's answer and hands them to ThreadPoolConfig.
 */
public class ThreadPoolLoadInvoker extends AbstractAutoRunInvoker {
	private static MyLog log = MyLogHelper.getFactory().getLog(ThreadPoolLoadInvoker.class);

	public ThreadPoolLoadInvoker() {
	}

	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		InputStream in = new ByteArrayInputStream(body);
		try {
			parse(body);
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				log.error("Load threadPool configuration \n" + new String(body, "utf-8") + " \n failed.");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} // end of try-catch

		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} // end of try-catch

		return null;
	}

	/**
	 * The console's answer (server.LoadThreadPoolInvoker) is the pools as ThreadPoolConfig keeps
	 * them (<pools><pool id=".." .../></pools>), added as its own file's are.
	 */
	private void parse(byte[] body) throws Exception {
		ThreadPoolConfig.getInstance().loadFromLocal(new ByteArrayInputStream(body));
	}
}
