/*
 * Writes a health-detection reply signal as the body of an HTTP servlet response, then flushes and
 * closes the response stream.
 */
package com.dc.esb.container.protocol.health.impl.io;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.interfaces.io.IHTTPMsgSender;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * HTTP协议消息发送器
 * 
 * */
public class DefaultHTTPMsgSender implements IHTTPMsgSender<HttpServletResponse> {
	
	private static final MyLog log=MyLogHelper.getFactory().getLog(DefaultHTTPMsgSender.class);

	@Override
	public void send(String signal, HttpServletResponse t) {
		OutputStream os=null;
		if(log.isDebugEnabled()){
			log.debug("发送探测回应信号: "+signal);
		}
		try {
			os = t.getOutputStream();
			// getBytes() uses the platform default charset here, while the filters encode the
			// signal as UTF-8.
			os.write(signal.getBytes());
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Closing in finally runs even when the write fails, and I/O errors are only printed,
			// never rethrown.
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
