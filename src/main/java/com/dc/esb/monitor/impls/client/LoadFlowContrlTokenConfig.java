/*
 * Loads flow-control token rows, priority rows and fault-provision rows from the ITokenDBPro and
 * builds them into nested Properties. Those Properties are serialized with one TokenTools and
 * parsed back with the flow-control TokenTools. The result is then applied: the token server
 * container is re-initialised and saved, and a fault flag is set per service. invoke and autoRun
 * run the same steps, ignore body and headers, and return the single byte 1 even when a step
 * fails.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.flowcontrol.impl.ESBFaultProvInfos;
import com.dc.esb.flowcontrol.impl.TokenServerConfig;
import com.dc.esb.flowcontrol.impl.TokenServerContainerInit;
import com.dc.esb.flowcontrol.impl.invoker.ParameterUpdateInvoker;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.ESBFaultProvInfo;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.TokenDBProFactory;
import com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces.ITokenDBPro;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 加载流量控制令牌配置
 */
public class LoadFlowContrlTokenConfig extends AbstractAutoRunInvoker {
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        // Does not delegate to the inherited invoke. It runs the same load-and-apply sequence as
        // autoRun.
        try {
            ITokenDBPro tokenDBPro=TokenDBProFactory.getInstance().getTokenDBPro();
            Properties replyProps=new Properties();
            proESBFlowCtrl(tokenDBPro,replyProps);
            proESBFaultProv(tokenDBPro,replyProps);
            // The reply is turned into UTF-8 bytes and read back by the flow-control package's
            // parser, so the apply methods below receive what that parser produces.
            byte[] bytes = TokenTools.unpackProps(replyProps, "UTF-8");
            Properties data = com.dc.esb.flowcontrol.impl.util.TokenTools.packProps(bytes);
            proESBFlowCtrl(data);
            proESBFaultProv(data);
        } catch (Exception e) {
            // Exceptions are only printed, and the caller still receives {1}.
            e.printStackTrace();
        }
        return new byte[]{1};
    }

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        try {
            ITokenDBPro tokenDBPro=TokenDBProFactory.getInstance().getTokenDBPro();
            Properties replyProps=new Properties();
            proESBFlowCtrl(tokenDBPro,replyProps);
            proESBFaultProv(tokenDBPro,replyProps);
            byte[] bytes = TokenTools.unpackProps(replyProps, "UTF-8");
            Properties data = com.dc.esb.flowcontrol.impl.util.TokenTools.packProps(bytes);
            proESBFlowCtrl(data);
            proESBFaultProv(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[]{1};
    }

    /**
     * 加载接收到的流量控制相关数据
     * @param replyProps  接收到的数据
     */
    private void proESBFlowCtrl(Properties replyProps) {
        // Re-initialises the container with the configured callback time and period, then persists
        // the parameters through ParameterUpdateInvoker.save().
        TokenServerConfig conf = (TokenServerConfig) TokenServerConfig.getConfig();
        TokenServerContainerInit.initTokenServerContainer(replyProps, conf.getTokenCallbackTime(),conf.getTokenCallbackPeriod());
        ParameterUpdateInvoker.save();
    }
    /**
     * Writes ESB_FLOW_CTRL, holding TOKEN_INFO (one Properties per row, keyed "0", "1", …) and
     * TOKEN_PRIORITY (each row's raw map, keyed the same way).
     */
    public  void proESBFlowCtrl(ITokenDBPro tokenDBPro,Properties replyProps) {
        // ESB流量控制信息处理
        Properties flow_ctrl=new Properties ();
        // 令牌信息处理
        List<Map<String,String>> list=tokenDBPro.selectAllESBFlowCtrl();
        Properties prop=new Properties();
        for (int i=0;i<list.size();i++) {
            Map<String, String> info=list.get(i);
            // setProperty rejects a null value with NullPointerException, so a row missing any of
            // these columns aborts the whole load.
            Properties inProp=new Properties();
            inProp.setProperty(TokenKeywords.DIMENSION, info.get("dimension"));
            inProp.setProperty(TokenKeywords.KEYWORD,   info.get("keyword"));
            inProp.setProperty("MAX",       info.get("max"));
            inProp.setProperty(TokenKeywords.MULTI_DATE,       info.get("inMultiDate"));
            inProp.setProperty(TokenKeywords.DATE,     info.get("inDate"));
            inProp.setProperty(TokenKeywords.WEEK,       info.get("inWeek"));
            inProp.setProperty(TokenKeywords.MONTH,     info.get("inMonth"));
            inProp.setProperty(TokenKeywords.YEAR,       info.get("inYear"));
            prop.put(String.valueOf(i), inProp);
        }
        flow_ctrl.put(TokenKeywords.TOKEN_INFO, prop);

        // 优先级信息处理
        List<Map<String,String>> list2=tokenDBPro.selectFlowCtrolPriority();
        Properties priority=new Properties();
        for (int i=0;i<list2.size();i++) {
            Map<String, String> dimensionMap=list2.get(i);
            priority.put(i+"", dimensionMap);
        }
        flow_ctrl.put(TokenKeywords.TOKEN_PRIORITY, priority);

        replyProps.put(TokenKeywords.ESB_FLOW_CTRL, flow_ctrl);
    }

    /**
     * Each ESBFaultProvInfo becomes a SERVICEID/FAULT_FLAG pair keyed by its index as a string.
     */
    public void proESBFaultProv(ITokenDBPro tokenDBPro,Properties replyProps) {
        List list=tokenDBPro.selectAllESBFaultProvList();
        Properties prop=new Properties();
        for (int i=0;i<list.size();i++) {
            ESBFaultProvInfo info=(ESBFaultProvInfo) list.get(i);
            Properties inProp=new Properties();
            inProp.setProperty(TokenKeywords.SERVICEID, info.getServiceID());
            inProp.setProperty(TokenKeywords.FAULT_FLAG, info.getFaultFlag());
            prop.put(String.valueOf(i), inProp);
        }
        replyProps.put(TokenKeywords.ESB_FAULT_PROV, prop);
    }

    private void proESBFaultProv(Properties properties) {
        // A missing ESB_FAULT_PROV entry throws here and is caught by the caller.
        Properties ESB_FAULT_PROV=(Properties) properties.get(TokenKeywords.ESB_FAULT_PROV);

        int length = ESB_FAULT_PROV.size();
        // Lookup by "0" to "size-1" relies on the contiguous index keys written when the reply was
        // built.
        for (int i=0;i<length;i++) {
            Properties inProp = (Properties)ESB_FAULT_PROV.get(String.valueOf(i));
            String serviceID=inProp.getProperty(TokenKeywords.SERVICEID);
            String faultFlag=inProp.getProperty(TokenKeywords.FAULT_FLAG);
            ESBFaultProvInfos.setFaultFlag(serviceID, faultFlag);
        }
    }

}
