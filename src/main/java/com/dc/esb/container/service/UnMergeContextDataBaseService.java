/*
 * Splits a framed original message into a context header and a body. The first four bytes give the
 * header length, the next bytes are the header, and the rest becomes the new original data.
 * FormatHeaderUtil decodes the header into key/value pairs, which are copied into the context as
 * RGLOBALVAR values before the body replaces the original data. The connector's reqService
 * parameter is then stored as immuneServiceid, and when esb.preCup is true, SERVICEWILDCARD is set
 * to an asterisk.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.UniqueFlowNoGetter;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.IntByteConvertor;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UnMergeContextDataBaseService implements IBaseService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			UnMergeContextDataBaseService.class);

	private static final String REQSERVICE = "reqService";

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext ctx)
			throws InvokeException {
		if (log.isDebugEnabled()) {
			log.debug("开始拆分上下文和原始报文");
		}

		byte[] originalData = (byte[]) ContextDataHelper
				.drawOriginalObject(ctx);
		// A malformed frame throws IllegalArgumentException, not InvokeException.
		if (originalData == null || originalData.length < 4) {
			throw new IllegalArgumentException("原始报文长度不足,无法读取上下文长度");
		}
		byte[] contextlen = new byte[4];
		System.arraycopy(originalData, 0, contextlen, 0, 4);
		int ctxlen = IntByteConvertor.byte2Int(contextlen);
		// Accepted header lengths run from 0 to length - 4. For a 20-byte message, a header length
		// of 16 leaves an empty body, while 17 is rejected.
		if (ctxlen < 0 || ctxlen > originalData.length - 4) {
			throw new IllegalArgumentException("上下文长度" + ctxlen + "超出原始报文范围");
		}

		byte[] context = new byte[ctxlen];
		System.arraycopy(originalData, 4, context, 0, ctxlen);

		int datalen = originalData.length;
		// The body length is the total minus the 4-byte prefix minus the header: 100 bytes with
		// ctxlen 30 gives a 66-byte body.
		byte[] newOriginal = new byte[datalen - 4 - ctxlen];
		System.arraycopy(originalData, 4 + ctxlen, newOriginal, 0, datalen - 4
				- ctxlen);

		HashMap bytes2map = FormatHeaderUtil.getInstance().bytes2map(context);
		// The header values are copied before the body is injected, so the context fields and the
		// trimmed data are in place together for the steps that follow.
		deepCopy(ctx, bytes2map);

		ContextDataHelper.injectOriginalData(ctx, newOriginal);

		IServerConnector connector = (IServerConnector) ctx
				.getLocalizedValue("connector");
		AdvancedConfig config = (AdvancedConfig) connector.getConfig();
		((ITransferableContext)ctx).setDelocalizedValue("immuneServiceid",config.getAdvancedParam(REQSERVICE), PropertyType.RGLOBALVAR);
		// Any value other than true in any case, including the default false, leaves
		// SERVICEWILDCARD unset.
		String property = ESBConfig.getConfig().getProperty("esb.preCup", "false");
		if(property.equalsIgnoreCase("true")){
			((ITransferableContext)ctx).setDelocalizedValue("SERVICEWILDCARD","*", PropertyType.RGLOBALVAR);
		}
		if (log.isDebugEnabled()) {
			log.debug("上下文和原始报文拆分成功,context=" + ctx.toString());
		}

		return data;
	}

	private boolean started = false;

	public boolean isStarted() {

		return started;
	}

	public void start() throws ServiceMaintainException {
		started = true;
	}

	public void stop() throws ServiceMaintainException {
		this.started = false;
	}

	/**
	 * Copies every header entry as an RGLOBALVAR string, so keys and values must be Strings or the
	 * casts throw. A null or empty map copies nothing.
	 */
	private void deepCopy(IBaseContext ctx, HashMap map) {
		ITransferableContext ctx1 = (ITransferableContext) ctx;
		if (map != null && map.size() > 0) {
			Iterator iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry next = (Map.Entry) iterator.next();
				String key = (String) next.getKey();
				String value = (String) next.getValue();
				// 拷贝UFN
				if ("UniqueFlowNo".equals(key)) {
					ctx1.removeDelocalizedValue("uuid");
					ctx1.setDelocalizedValue("uuid", value,
							PropertyType.CONSTANT);
					UniqueFlowNoGetter.setUniqueFlowNo(value);
				}
				ctx1.setDelocalizedValue(key, value, PropertyType.RGLOBALVAR);
			}
		}
	}
}
