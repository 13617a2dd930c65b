/*
 * Receives the outcome of an asynchronous HTTP call and feeds it back into the adaptor frame as a
 * reply context. On success, the response is put into a map shared with the caller under the
 * recoverChain key, and then a context carrying that key, the connector and a response marker is
 * passed to incomming with mode 2. On failure, a similar context carrying an error is passed in
 * the same way. Cancellation only logs, so no reply context is produced for it.
 */
package com.dc.esb.container.protocol.http.client;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;

import java.net.URI;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;

/**
 * 异步调用返回的Callbackhandler
 */
class AsyHttpResponseCallback implements FutureCallback<HttpResponse> {
	/**
	 * Logs under the PAsynHTTPConsumerProxy category, not under this class.
	 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(PAsynHTTPConsumerProxy.class);

	private String recoverChain;
	private HTTPProtocolConfig config;
	/**
	 * Shared with the code that reads the replies; an entry is looked up by the recoverChain of
	 * the request.
	 */
	private Map<String,HttpResponse> responseCaceh;
	private IClientConnector clientConnector;
	/**
	 * Used only in log and error messages; it prints as null unless setRequestUrl was called.
	 */
	private URI requestUrl;
	
	public URI getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(URI requestUrl) {
		this.requestUrl = requestUrl;
	}

	public AsyHttpResponseCallback(String recoverChain,IClientConnector clientConnector,Map<String,HttpResponse> responseCaceh) {
		this.recoverChain = recoverChain;
		this.clientConnector = clientConnector;
		this.config = (HTTPProtocolConfig)clientConnector.getConfig();
		this.responseCaceh = responseCaceh;
	}

	/**
	 * 调用取消的时候调用此方法
	 */
	@Override
	public void cancelled() {
		if (log.isErrorEnabled()) {
			log.error("HttpAsyncClient cancelled, uri=" + requestUrl);
		}
	}

	/**
	 * 调用完成时返回信息
	 */
	@Override
	public void completed(HttpResponse response) {
		

		IBaseContext resContext = AdaptorFactory.getAdaptorFrame().createContext();
		/**状态设置为异步回应*/
		if (log.isDebugEnabled() && responseCaceh.containsKey(recoverChain)) {
			log.debug("有重复的 RECOVERCHAIN : [" + recoverChain + "]");
		}
		// Stored before incomming is called, so the handler resuming this recoverChain can find
		// the response. A duplicate key overwrites the earlier response.
		responseCaceh.put(recoverChain,response);
		resContext.setLocalizedValue("isReply", true);
		resContext.setDelocalizedValue("recoverChain", recoverChain);
		resContext.setLocalizedValue("connector", clientConnector);
		// Set only on success; the failure path leaves this marker unset and sets an error
		// instead.
		resContext.setDelocalizedValue("HTTP_RESPONSE", "true");
		AdaptorFactory.getAdaptorFrame().incomming(resContext, null, 2);
	}

	public void failed(Exception cause) {
		if (log.isErrorEnabled()) {
			log.error("HttpAsyncClient failed, uri=" + requestUrl, cause);
		}
		IBaseContext resContext = AdaptorFactory.getAdaptorFrame().createContext();
		/**状态设置为异步回应*/
		resContext.setLocalizedValue("isReply", true);
		resContext.setDelocalizedValue("recoverChain", recoverChain);
		resContext.setLocalizedValue("connector", clientConnector);
		// Wraps the cause in a new exception whose message names the request URL, and stores the
		// full trace under error code ESB-E-000041.
		AdaptorHelper.setError(resContext, "ESB-E-000041", ExceptionHelper.fullPrintException(new Exception(
				getRequestUrl() + " 连接失败", cause)));
		AdaptorFactory.getAdaptorFrame().incomming(resContext, null, 2);
	}

}
