/*
 * Decides whether the data waiting on a TCP socket begins with the configured request signal. It
 * peeks at the socket's input stream with mark and reset so the bytes stay available to later
 * readers. Only a stream that supports marking is inspected; otherwise an error is logged and the
 * result is false. A read failure logs an error and closes the socket.
 */
package com.dc.esb.container.protocol.health.impl.io;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.PHealthDetConfig;
import com.dc.esb.container.protocol.health.interfaces.io.ITCPMsgFilter;
import com.dc.esb.container.util.common.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * 基于TCP的消息过滤器
 * 
 * */
public class DefaultTCPMsgFilter implements ITCPMsgFilter<Socket> {
	
	private static final MyLog log=MyLogHelper.getFactory().getLog(DefaultTCPMsgFilter.class);
	
	@Override
	public boolean isDection(Socket socket) {
		InputStream is=null;
		try {
			is = socket.getInputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(is!=null&&is.markSupported()){
			try {
				String signal=PHealthDetConfig.getConfig().getRequestSignal();
				byte[] _sbytes=signal.getBytes("UTF-8");
				byte[] _rbytes=new byte[_sbytes.length];
				is.mark(0);
				is.read(_rbytes);
				if(ByteUtil.isEqualBytes(_sbytes,_rbytes)){
					if(log.isDebugEnabled()){
						log.debug("收到探测信息，开始执行健康度探测");
					}
					is.mark(_rbytes.length);
					return true;
				}else{
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if(log.isErrorEnabled()){
						log.error("读取探测报文出错，关闭Socket");
					}
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} finally{
				// The reset runs after both returns and after a failure.
				try {
					if(is!=null){
						is.reset();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			log.error("流不可标记,过滤探测信息失败!");
		}
		return false;
	}

}
