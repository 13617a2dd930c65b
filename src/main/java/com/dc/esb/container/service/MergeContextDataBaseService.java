/*
 * Puts selected context values in front of the original message bytes so they travel with it: a
 * length prefix, the encoded map, then the original bytes. The result replaces originalData in the
 * context. The esb.preCup setting decides whether this happens. When it is false, an async-context
 * key is parsed from the message and stored first; when it is true, merging happens only if
 * respSystem is set.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.IntByteConvertor;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 合并上下文和原始报文 用在渠道交易……上
 */

public class MergeContextDataBaseService implements IBaseService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(MergeContextDataBaseService.class);
	private static final String RESPSYSTEM = "respSystem";
	private static final String ASYNC_CTX_KEY = "asynctx.key";
	private static final String FLOW_NO = "UniqueFlowNo";
	private static final String REAL_SYS = "realSystem";

	@Override
	public IServiceDataObject invoke(IServiceDataObject sdo, IBaseContext ctx)
			throws InvokeException {
		byte[] originalData = (byte[]) ContextDataHelper.drawOriginalObject(ctx);
		//通过配置文件判断是否为前置机
		String preCup= ESBConfig.getConfig().getProperty("esb.preCup", "false");
		String respSystem = ctx.getDelocalizedValue(RESPSYSTEM);
		// With preCup true and respSystem null, or with any preCup value other than true or false,
		// the method returns without changing originalData.
		if((preCup.equalsIgnoreCase("true") && respSystem != null) || preCup.equalsIgnoreCase("false"))
		{
			if(preCup.equalsIgnoreCase("false"))
			{
				// The key is stored as a global value before deepCopy runs, so deepCopy can pick
				// it up under asynctx.key and include it in the merged header.
				String key = CtxDispatcherFactory.getReqKeyParser().parseKey(originalData, ctx);
				if(log.isDebugEnabled()){
					log.debug("上下文缓存（asynctx.key）="+key);
				}
				ITransferableContext transCtx = (ITransferableContext)ctx;
				transCtx.setDelocalizedValue(ASYNC_CTX_KEY, key, PropertyType.RGLOBALVAR);
			}
			
			if(log.isDebugEnabled())
				log.debug("开始将上下文和原始报文合并,context="+ctx.toString());
			// Only the keys chosen in deepCopy are encoded, not the whole context.
			byte[] ctxEncode=FormatHeaderUtil.getInstance().map2bytes(deepCopy(ctx));
			int len = ctxEncode.length;
			byte [] int2Byte= IntByteConvertor.int2Byte(len);
			int covertlen = int2Byte.length;
			int originallen=originalData.length;
			// Total length is prefix + encoded map + message; for example, a 30-byte map and a
			// 100-byte message give 130 bytes plus the prefix.
			byte dest[] = new byte[covertlen+len+originallen];
			System.arraycopy(int2Byte, 0, dest, 0, covertlen); //将长度信息放入
			System.arraycopy(ctxEncode, 0, dest, covertlen, len); //将上下文信息放入
			System.arraycopy(originalData, 0, dest, covertlen+len, originallen);//将原始报文放入
			
			ContextDataHelper.injectOriginalData(ctx, dest);//经处理后的报文注入到上下文中  
			if(log.isDebugEnabled())
				log.debug("上下文和原始报文合并完成，data="+ProtocolUtil.printToHex(dest));
		}
		return sdo;
	}
	/**
	 * Begins false until start is called.
	 */
	private boolean started = false;

	public boolean isStarted() {
		return started;
	}

	public void start() throws ServiceMaintainException {
		started = true;
	}

	public void stop() throws ServiceMaintainException {
		started = false;
	}
	
	/*
	 * 深度拷贝公共领域指定变量值，返回拷贝后的上下文 
	 * */
	private Map<String, String> deepCopy(IBaseContext ctx){
		// UniqueFlowNo is always put, even when null; realSystem and asynctx.key are added only
		// when esb.preCup is not true and they are present, and the key must also be non-blank.
		Map<String,String> prop=new HashMap<String, String>();
		String flowNo = ctx.getDelocalizedValue(FLOW_NO);
		prop.put(FLOW_NO,flowNo);
		//非前置机时才拷贝系统和上下文缓存键
		String property = ESBConfig.getConfig().getProperty("esb.preCup", "false");
		if(property!=null && !property.equalsIgnoreCase("true")){
			String sys = ctx.getDelocalizedValue(REAL_SYS);
			if(sys!=null){
				prop.put(REAL_SYS,sys);		
			}
			String asynCtx = ctx.getDelocalizedValue(ASYNC_CTX_KEY);
			if(asynCtx != null && asynCtx.trim().length() > 0){
				prop.put(ASYNC_CTX_KEY,asynCtx);		
			}
		}

		return prop;
		
	}	
}
