/*
 * Routes a request Properties object to a handler chosen by its PROCESSTYPE value. The private
 * constructor registers six invokers, and getInstance lazily builds a single instance with
 * double-checked locking on a static lock object. process returns null when the type is missing,
 * blank or has no handler, and otherwise returns whatever the handler returns. addInvoker stores
 * handlers in a plain HashMap, and registering a name again replaces the earlier handler.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.invoker.MainServerValidateInvoker;
import com.dc.esb.flowcontrol.impl.invoker.ParameterInitInvoker;
import com.dc.esb.flowcontrol.impl.invoker.ParameterUpdateInvoker;
import com.dc.esb.flowcontrol.impl.invoker.RequisitionInvoker;
import com.dc.esb.flowcontrol.impl.invoker.RestoreInvoker;
import com.dc.esb.flowcontrol.impl.invoker.StatusShowInvoker;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenDispatchInvoker;
import com.dc.esb.flowcontrol.interfaces.ITokenManageDispatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ITokenManageDispatch的实现类
 */
public class TokenManageDispatchImp implements ITokenManageDispatch {

	private static MyLog log = MyLogHelper.getFactory().getLog(TokenManageDispatchImp.class);
	
	private Map map = new HashMap();
	
	private static Object object = new Object();
	
	private static ITokenManageDispatch manageDispatch;

	private TokenManageDispatchImp() {
		// 主备服务器验证处理
		MainServerValidateInvoker mainServerValidate = new MainServerValidateInvoker();
		addInvoker(TokenKeywords.MAINSERVERVALIDATEPRO, mainServerValidate);
		
		// 参数更新处理
		ParameterUpdateInvoker ParameterUpdate = new ParameterUpdateInvoker();
		addInvoker(TokenKeywords.PARAMETERUPDATEPRO, ParameterUpdate);
		
		// 参数初始化处理
		ParameterInitInvoker parameterInit = new ParameterInitInvoker();
		// Registered under the literal "PARAMETERINIT", so requests must carry exactly that string
		// as their process type.
		addInvoker("PARAMETERINIT", parameterInit);
		
		// 令牌申请处理
		RequisitionInvoker requisiton = new RequisitionInvoker();
		addInvoker(TokenKeywords.REQUISITONPRO, requisiton);
		
		// 令牌归还处理
		RestoreInvoker restore = new RestoreInvoker();
		addInvoker(TokenKeywords.RESTOREPRO, restore);
		
		// 令牌状态显示
		StatusShowInvoker StatusShow = new StatusShowInvoker();
		addInvoker(TokenKeywords.STATUSSHOWPRO, StatusShow);
	}

	public static ITokenManageDispatch getInstance() {
		// The outer check skips locking once the instance exists; the inner one stops two threads
		// that both saw null from each building an instance.
		if(manageDispatch == null){
			synchronized(object){
				if(manageDispatch == null){
					manageDispatch = new TokenManageDispatchImp();
				}
				return manageDispatch;
			}
		}
		return manageDispatch;
	}
	
	public Properties process(Properties properties) {
		if(log.isDebugEnabled()){
			log.debug("the quest properties is : " + properties);
		}
		String value = properties.getProperty(TokenKeywords.PROCESSTYPE);
		// Whitespace-only counts as empty, but a non-blank value is used untrimmed as the key, so
		// " X" would not match a handler registered as "X".
		if(value == null || "".equals(value.trim())){
			log.info("the " + TokenKeywords.PROCESSTYPE + " value is null or empty");
			return null;
		}
		
		String processType = value;
		
		if (!map.containsKey(processType)) {
			if (log.isDebugEnabled()) {
				log.debug("the key is :" + processType + ", IDispatchInvoker do not exit!");
			}
			return null;
		}
		
		// The raw map needs a cast; every value put through addInvoker is an
		// ITokenDispatchInvoker.
		ITokenDispatchInvoker invoker = (ITokenDispatchInvoker) map.get(processType);
		return invoker.invoke(properties);
	}

	public void addInvoker(String svcName, ITokenDispatchInvoker invoker) {
		if (log.isDebugEnabled()) {
			log.debug("ManageDispatch add invoker name:[" + svcName + "], class:[" + invoker.getClass().getName() + "]");
		}
		map.put(svcName, invoker);
	}
}
