/*
 * Decides whether an incoming HTTP request is a health-detection probe, using the request signal
 * from PHealthDetConfig. A request matches when it carries a header named by the signal. It also
 * matches when the first bytes of its query string (for GET) or of its body (for other methods)
 * equal the signal's UTF-8 bytes. The body is only peeked, with mark before the read and reset
 * afterwards.
 */
package com.dc.esb.container.protocol.health.impl.io;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.PHealthDetConfig;
import com.dc.esb.container.protocol.health.interfaces.io.IHTTPMsgFilter;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.util.common.ByteUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP协议消息过滤器
 * 
 * */
public class DefaultHTTPMsgFilter implements IHTTPMsgFilter<BufferServletRequest> {
	
	private static final MyLog log=MyLogHelper.getFactory().getLog(DefaultHTTPMsgFilter.class);
	
	@Override
	public boolean isDection(BufferServletRequest request) {
		String signal=PHealthDetConfig.getConfig().getRequestSignal();
		if(request.getHeader(signal)!=null){
			if(log.isDebugEnabled()){
				log.debug("收到探测信息，开始执行健康度探测");
			}
			return true;
		}
		InputStream is=null;
		try {
			is = request.getInputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		HttpServletRequest httpReq=request.getRequest();
		String method=httpReq.getMethod();
		if(is!=null&&is.markSupported()){
			try {
				byte[] _sbytes=signal.getBytes("UTF-8");
				byte[] _rbytes=new byte[_sbytes.length];
				// The mark limit equals the signal length, so reading that many bytes keeps the
				// mark valid for the reset in the finally block, which also runs after both
				// returns.
				is.mark(_rbytes.length);
				if(method.equalsIgnoreCase("get")){
					// A null query string, or one shorter than the signal, throws here, and the
					// catch below turns that into a false result.
					byte[] tempByte = httpReq.getQueryString().getBytes("UTF-8");
					System.arraycopy(tempByte, 0, _rbytes, 0, _sbytes.length);
				}else{
					is.read(_rbytes);
				}
				if(ByteUtil.isEqualBytes(_sbytes,_rbytes)){
					if(log.isDebugEnabled()){
						log.debug("收到探测信息，开始执行健康度探测");
					}
					return true;
				}else{
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				try {
					is.reset();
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
