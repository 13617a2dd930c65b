/*
 * Reads an HTTP client response body into bytes while guarding against messages larger than a
 * configured threshold. With a "threshold" advanced parameter, a chunked or unsized body goes
 * through CommonInputCheck; without one it is copied whole. A body of known length is first
 * checked by InputcheckByLength. The check used is stored in the context under "inputCheck", and
 * the status code is published as HTTP_STATUS_CODE.
 */
package com.dc.esb.container.protocol.http.reader;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.common.impls.CommonInputCheck;
import com.dc.esb.container.protocol.common.interfs.InputCheck;
import com.dc.esb.container.protocol.http.HTTPBaseConfig;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.http.server.InputcheckByLength;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ResponseReader extends AbstractHttpReader {

	private static MyLog log = MyLogHelper.getFactory().getLog(ResponseReader.class);
	private HttpResponse response;
	private IBaseContext context;
	private HTTPProtocolConfig conf;
	/**
	 * Leaves context and conf null, and read dereferences both, so read needs the three-argument
	 * constructor.
	 */
	public ResponseReader(HttpResponse response) {
		this.response = response;
	}
	public ResponseReader(HttpResponse response,IBaseContext ctx,HTTPProtocolConfig conf) {
		this.response = response;
		this.context = ctx;
		this.conf = conf;
	}
	
	public HttpResponse getResponse() {
		return this.response;
	}
	/**
	 * 判断报文是否大于最大阀值
	 * @param msgLength 报文长度 
	 * @param threshold 最大阀值
	 * @return
	 */
	private boolean isAcceed(int msgLength,String threshold) {
		// True only when the threshold parses and is smaller than the length: "100" with 101 is
		// true, with 100 false; a blank, null or non-numeric threshold gives false.
		if(threshold!=null&&threshold.trim().length()>0){
			try {
				int _threshold = Integer.parseInt(threshold);
				return _threshold<msgLength;
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}	
		}
		return false;
	}
	public Object read(HTTPBaseConfig config) throws Exception {
		byte[] content = null;
		HttpEntity entity = this.getResponse().getEntity();
		if(entity != null) {
			InputStream entityStream = entity.getContent();
			InputCheck check = null;
			long contentLength = entity.getContentLength();
			boolean _noThrold = conf.getAdvancedParam("threshold")==null;
			String is_PasynHttpRes = this.context.getDelocalizedValue("HTTP_RESPONSE");
			// Copies the context's HTTP_RESPONSE flag into the configuration before the checks
			// below are built from it.
			if(is_PasynHttpRes!=null&&is_PasynHttpRes.equals("true")){
				conf.addAdvancedParam("HTTP_RESPONSE", "true");
			}
			// A negative length means the size is unknown, so the body is handled like a chunked
			// one.
			if(entity.isChunked() || contentLength < 0) {
				if(!_noThrold){
					check = new CommonInputCheck(entityStream,conf);//定义了阀值
					if(!check.overflow()) {
						content = ((CommonInputCheck)check).getContent();
						entity.consumeContent();
					} else {
						String message = "报文超过最大阀值";
						AdaptorHelper.setError(context,"ESB-E-000062", message);
						// The overflowing stream is left open for its reader; nothing reads it
						// here, so it is closed to release the connection.
						entityStream.close();
					}
				}else{
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					InputStream input = entityStream;
					byte[] readBuff = new byte[2048];
					int bytesRead;
					while ((bytesRead = input.read(readBuff)) != -1)
						output.write(readBuff, 0, bytesRead);
					entity.consumeContent();
					content = output.toByteArray();
				}
				
			} else {
				check = new InputcheckByLength(entityStream,conf,(int)contentLength);
				// On overflow content stays null and the body is not read, so the caller receives
				// null with ESB-E-000062 set on the context.
				if(!check.overflow()) {
					content = this.readByLength(entityStream, Long.valueOf(contentLength).intValue());
				} else {
					String message = "报文超过最大阀值";
					AdaptorHelper.setError(context,"ESB-E-000062", message);
				}
			}
			this.context.setLocalizedValue("inputCheck", check);
		} else {
			// No entity gives an empty array rather than null.
			content = "".getBytes(config.getEncoding());
		}
		
		int statusCode = this.response.getStatusLine().getStatusCode();
		if(this.context!=null)
		{
			((ITransferableContext)this.context).setDelocalizedValue("HTTP_STATUS_CODE", String.valueOf(statusCode),PropertyType.RGLOBALVAR);
		}
		return content;
	}

}
