/*
 * Forwards a proxy node's call to an inner service over a synchronous in-memory queue client and
 * folds the reply back into the caller's context. send reads the flow name and flow number from
 * the caller's context and chooses the message body. It then builds a fresh transferable context
 * carrying the reply flags, timeout, service id, child flow number, proxy service id and any loop
 * variables. It snapshots that context's delocalized beans into an InnerMessage, closes the
 * context and sends the message. A missing reply becomes an error code in the caller's context and
 * a null result; otherwise the reply's code, message and body are merged back.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.memory.Client.SynMemoryQueueClientConnector;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.journallog.SequenceGenerator;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SynProcessHelper {
    private static MyLog log = MyLogHelper.getFactory().getLog(SynProcessHelper.class);
    private static SynProcessHelper instance = new SynProcessHelper();
    /**
     * One client, reached through the singleton, serves every call to send.
     */
    private SynMemoryQueueClientConnector client = new SynMemoryQueueClientConnector(1);

    private SynProcessHelper() {
    }


    public static SynProcessHelper getInstance() {
        return instance;
    }

    public IServiceDataObject send(IProxyNode proxyNode, IServiceDataObject data, IBaseContext context) throws ProxyException {
        String flowName = context.getDelocalizedValue("flowname");
        String uniqueFlowNo = context.getDelocalizedValue("UniqueFlowNo");
        boolean isThrough = AdaptorHelper.checkThrough(flowName); // 是否直通车
        Object originalData = ContextDataHelper.drawOriginalObject(context); // 报文体数据
        
        // Through flows forward the raw original body; all others forward the parsed data object.
        Object msg = isThrough ? originalData : data;
        
        IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
        ITransferableContext context1 = (ITransferableContext) frame.createContext();
        context1.setLocalizedValue("isReply", false);//this ctx,not get response
        // The wait for a reply comes from the configured sleep time.
        context1.setLocalizedValue("asynTimeout",ESBConfig.getConfig().getSleepTime());
        context1.setDelocalizedValue("preFlowNo", uniqueFlowNo, PropertyType.CONSTANT);// 客户调用流水号
        String serviceName = proxyNode.getServiceID();
        AdaptorHelper.setServiceid(context1, serviceName);
        // 置FLOW_UNIQUEFLOWNO, FLOW_CURRPARENUM  及其生成规则
        resetFlowNo(context1, uniqueFlowNo);
        String proxyServiceID = context.getDelocalizedValue("immuneServiceid");
        context1.setDelocalizedValue("CURRENT_PROXYSERVICE",proxyServiceID,PropertyType.RGLOBALVAR);
        context1.setDelocalizedValue("publicServiceType", "proxy", PropertyType.CONSTANT);        
        String callcount = context.getDelocalizedValue("proxy.loop.callcount");        
		
		// Loop variables are carried over only when the caller's context has them, and travel as
		// PGLOBALVAR values.
		if( callcount != null ) {
			context1.setDelocalizedValue("proxy.loop.callcount", callcount, PropertyType.PGLOBALVAR);
		}

		String params = context.getDelocalizedValue("proxy.loop.params");
		
		if( params != null ) {
			context1.setDelocalizedValue("proxy.loop.params", params, PropertyType.PGLOBALVAR);
		}
		
        // The beans are copied before context1 is closed on the next step, so the message does not
        // hold the beans of a closed context.
        InnerMessage innerMessageReq = new InnerMessage(serviceName, msg, null,
                deepCopy(context1.getDelocalizedBeans()));
    	
        // UserContext的生命期就应截止在这里
        context1.close();
        
        InnerMessage innerMessageResp = null;
        // Any Throwable from the client, Errors included, is wrapped in ProxyException.
        try {
				innerMessageResp = client.send(innerMessageReq);
		} catch (Throwable e) {
			throw new ProxyException(e);
		}
        // A null reply is treated as a timeout: code ESB-E-000002 and a message naming the service
        // are set in the caller's context, and null is returned, so callers must check for null.
        // The caller's context must be an ITransferableContext, or the cast throws
        // ClassCastException.
        if (innerMessageResp == null) {
            String code = "ESB-E-000002";
            String message = "原子服务: <" + serviceName + "> 调用失败!" +
                    "由于没有收到原子服务返回消息，等待超时！";
            ITransferableContext transfercontest = (ITransferableContext) context;
            transfercontest.setDelocalizedValue("code", code, PropertyType.RGLOBALVAR);
            transfercontest.setDelocalizedValue("message", message, PropertyType.RGLOBALVAR);
            return null;
        }
        Object msgResp = null;
        // 取原子服务返回的上下文值
        InnerMessage innerResp = innerMessageResp;
        Map<String, PropertyBean> delocalized = innerResp.getDelocalized();
        msgResp = innerResp.getMsg();
        
        PropertyBean code = delocalized.get("code");
        PropertyBean message = delocalized.get("message");

        ITransferableContext transfercontest = (ITransferableContext) context;
        // The reply's code and message reach the caller's context only when the code is present
        // and non-empty; otherwise the caller's own code is left as it was.
        if (code != null && code.getValue().length() != 0) {
            transfercontest.setDelocalizedValue("code", code.getValue(), PropertyType.RGLOBALVAR);
            transfercontest.setDelocalizedValue("message", message.getValue(),
            		PropertyType.RGLOBALVAR);
        } 

        // A data-object reply replaces data. Any other reply is stored as the caller's original
        // data, and the input data is returned unchanged.
        if(msgResp instanceof IServiceDataObject) {
        	data = (IServiceDataObject)msgResp;
        } else {
        	ContextDataHelper.injectOriginalData(context, msgResp);
        }
        
        return data;
    }
    
    

    /**
     * Builds the child flow number as parent, space, new sequence value. For example, parent
     * "F100" and generated "7" give UniqueFlowNo "F100 7" and Flow_CurrParNum "F100". A null
     * parent gives "null 7" by Java string concatenation.
     */
    private void resetFlowNo(IBaseContext context, String parentFlowNo) {
        String currNum = parentFlowNo;
        String subNum = SequenceGenerator.getInstance().generate();
        currNum = currNum + " " + subNum;
        ((ITransferableContext) context).setDelocalizedValue("UniqueFlowNo", currNum, PropertyType.CONSTANT);
        ((ITransferableContext) context).setDelocalizedValue("Flow_CurrParNum", parentFlowNo, PropertyType.PARAMVAR);
    }
    
    /**
     * Each bean is rebuilt from its name, value, type and depth, so the returned map and its beans
     * are separate from the source's. An empty source gives an empty map.
     */
    private static Map<String, PropertyBean> deepCopy(Map<String, PropertyBean> source) {
    	Map<String, PropertyBean> des = new HashMap<String, PropertyBean> ();
    	Set<Map.Entry<String, PropertyBean>> entrySet = source.entrySet();
    	for( Map.Entry<String, PropertyBean> entry : entrySet ) {
    		String key = entry.getKey();
    		PropertyBean bean = entry.getValue();
    		PropertyBean newBean = new PropertyBean(bean.getName(), bean.getValue(),  
                      bean.getType(), bean.getDepth());
    		des.put(key, newBean);
    	}
    	return des;
    }
}
