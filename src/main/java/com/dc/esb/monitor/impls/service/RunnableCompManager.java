/*
 * Sends runnable-component admin commands to the manager returned by ManagerFactory: stop and
 * start a list of channels, and query channel or protocol status at a location. Each method builds
 * a Properties header naming message type, admin sub-type, target, action and destination
 * location. It passes a byte payload to process, unpacks the reply with NewConvertUtil, and reads
 * the first result element as a list of strings. Exceptions are logged and turned into empty
 * results. Callers obtain the single shared instance through getInstance.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.util.ConsoleCommandBuilder;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.ResultUtils;
import com.dc.esb.monitor.interfaces.IRunnableComponent;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RunnableCompManager  implements IRunnableComponent {
    /**
     * Created lazily by the first getInstance call.
     */
    private static RunnableCompManager instance;
    private static final MyLog log = MyLogHelper.getFactory().getLog(RunnableCompManager.class);
    /**
     * Private, so instances come only from getInstance.
     */
    private RunnableCompManager() {
        
    }
    
    /**
     * The payload is the channel list encoded by ConsoleCommandBuilder.toContent; the reply's
     * string list is returned, or an empty list when there is no reply or anything throws.
     */
    public List<String> stopChannels(List<String> channelList, String location) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE","RUNNABLE_MANAGER");
        prop.setProperty("MXSD_TARGET_TYPE","CHANNEL");
        prop.setProperty("MXSD_ACTION_TYPE","STOP");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        
        try {
            byte[] result = ManagerFactory
                    .getManager()
                    .process(ConsoleCommandBuilder.toContent(channelList), prop);
            if (result != null) {
                NewConvertUtil util = new NewConvertUtil();
                ResultData rd = new ResultData(util.unpack(result));
                // The first result element is cast to CompositeData; an empty result or a
                // different type throws, is caught below, and yields an empty list.
                CompositeData r = (CompositeData) rd.getResultData().get(0);
                return ResultUtils.byteArray2List(r);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return new ArrayList<String>();
    }
    
    /**
     * Same request as stopChannels, except that the action is START.
     */
    public List<String> startChannels(List<String> channelList, String location) {
        
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE","RUNNABLE_MANAGER");
        prop.setProperty("MXSD_TARGET_TYPE","CHANNEL");
        prop.setProperty("MXSD_ACTION_TYPE","START");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        
        try {
            byte[] result = ManagerFactory
                    .getManager()
                    .process(ConsoleCommandBuilder.toContent(channelList), prop);
            if (result != null) {
                NewConvertUtil util = new NewConvertUtil();
                ResultData rd = new ResultData(util.unpack(result));
                CompositeData r = (CompositeData) rd.getResultData().get(0);
                return ResultUtils.byteArray2List(r);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);    
            }
            
        }
        return new ArrayList<String>();
    }
    
    public Map<String, String> getChannelStatus(String location) {
        // A location with no channels from ServiceUtil.getChannelList returns an empty map without
        // contacting the manager.
        if(ServiceUtil.getChannelList(location).size() == 0)
            return new HashMap<String, String>();
        List<String> statusList = null;
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE","RUNNABLE_MANAGER");
        prop.setProperty("MXSD_TARGET_TYPE","CHANNEL");
        prop.setProperty("MXSD_ACTION_TYPE","GET_STATUS");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        
        try {
            byte[] result = ManagerFactory
                    .getManager()
                    .process(location.getBytes("utf8"), prop);
            if (result != null) {
                NewConvertUtil util = new NewConvertUtil();
                ResultData rd = new ResultData(util.unpack(result));
                CompositeData r = (CompositeData) rd.getResultData().get(0);
                statusList = ResultUtils.byteArray2List(r);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        final Map<String, String> map = new HashMap<String, String>();
        // Each entry has the form name=state: "CH1=start" maps CH1 to the running text. With
        // "a=b=c" only "b" is used. An entry with no "=" makes chs[1] throw outside the try, so
        // the exception reaches the caller.
        if(statusList != null && statusList.size() != 0){
            for(final String str : statusList) {
                String[] chs = str.split("=");
                map.put(chs[0], transform(chs[1]));
            }
        }
        return map;
    }
    
    /**
     * Mirrors getChannelStatus with target PROTOCOL, but is still skipped when the location has no
     * channels.
     */
    public Map<String, String> getProtocolStatus(String location) {
        if(ServiceUtil.getChannelList(location).size() == 0)
            return new HashMap<String, String>();
        List<String> statusList = null;
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE","RUNNABLE_MANAGER");
        prop.setProperty("MXSD_TARGET_TYPE","PROTOCOL");
        prop.setProperty("MXSD_ACTION_TYPE","GET_STATUS");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        
        try {
            byte[] result = ManagerFactory
                    .getManager()
                    .process(location.getBytes("utf8"), prop);
            if (result != null) {
                NewConvertUtil util = new NewConvertUtil();
                ResultData rd = new ResultData(util.unpack(result));
                CompositeData r = (CompositeData) rd.getResultData().get(0);
                statusList = ResultUtils.byteArray2List(r);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        final Map<String, String> map = new HashMap<String, String>();
        if(statusList != null && statusList.size() != 0){
            for(final String str : statusList) {
                String[] chs = str.split("=");
                map.put(chs[0], transform(chs[1]));
            }
        }
        return map;
    }
    
    /**
     * @param str IN
     * @return
     */
    private String transform(String str) {
        // A case-insensitive "start" maps to the service.status.running text, and any other state
        // maps to service.status.stop. msgBundle is not declared in this class, so it comes from
        // IRunnableComponent.
        return str.equalsIgnoreCase("start") ? msgBundle.getString("service.status.running"):msgBundle.getString("service.status.stop");
    }

    public static RunnableCompManager getInstance() {
        if(instance == null) {
            instance = new RunnableCompManager();
        }
        return instance;
    }
}
