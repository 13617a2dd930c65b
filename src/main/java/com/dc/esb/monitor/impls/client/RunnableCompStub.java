/*
 * Starts, stops and reports on channels and protocol configurations for a management request,
 * choosing the target by MXSD_TARGET_TYPE and the operation by MXSD_ACTION_TYPE. START and STOP
 * read a comma-separated list of names from the UTF-8 body and act on each name independently, so
 * one failure does not stop the rest. Names that fail are collected in the result list, but the
 * result type is set to SUCCESS in every case, so callers must inspect the list. GET_STATUS
 * instead lists every known item as name=state.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.channelcontrol.Channel;
import com.dc.esb.container.channelcontrol.ChannelControler;
import com.dc.esb.container.channelcontrol.config.ChannelConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.util.ResultUtils;
import com.dc.esb.monitor.interfaces.IRunnableComponent;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RunnableCompStub implements ICompInvoker, IRunnableComponent {
    private static final MyLog log = MyLogHelper.getFactory().getLog(RunnableCompStub.class);

    @Override
    public byte[] invoke(byte[] arg0, Properties arg1) throws AdminServiceException {
        String subType = arg1.getProperty("MXSD_TARGET_TYPE");
        String actionType = arg1.getProperty("MXSD_ACTION_TYPE");
        if ("CHANNEL".equalsIgnoreCase(subType)) {
            return dispatch2Channel(arg0, arg1, subType, actionType);
        } else if ("PROTOCOL".equalsIgnoreCase(subType)) {
            return dispatch2Protocol(arg0, arg1, subType, actionType);
        }
        return null;
    }

    /**
     * Each protocol call runs in its own try, so an exception for one name only adds that name to
     * the failed list. Example: body "a,b" with b failing returns SUCCESS and the list ["b"].
     */
    private byte[] dispatch2Protocol(byte[] arg0, Properties arg1, String subType, String actionType) {
        ResultData rd = new ResultData();
        List<String> retList = new ArrayList<String>();
        ProtocolConfigManager sm = ProtocolConfigManager.getInstance();
        if ("STOP".equalsIgnoreCase(actionType)) {
            try {
                // Splitting an empty body yields one empty name, which is then passed on like any
                // other name; the same holds for START and for channels.
                String[] list = new String(arg0, "utf8").split(",");
                int size = list.length;
                for (int i = 0; i < size; i++) {
                    try {
                        sm.stopConfig(list[i]);
                    } catch (Exception e) {
                        retList.add(list[i]);
                        if (log.isWarnEnabled())
                            log.warn("Stop Protocol failed:[" + list[i] + "]");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled())
                    log.error(e, e);
            }
        } else if ("START".equalsIgnoreCase(actionType)) {
            try {
                String[] list = new String(arg0, "utf8").split(",");
                int size = list.length;
                for (int i = 0; i < size; i++) {
                    try {
                        sm.startConfig(list[i]);
                    } catch (Exception e) {
                        retList.add(list[i]);
                        if (log.isWarnEnabled())
                            log.warn("Start Protocol failed:[" + list[i] + "]");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled())
                    log.error(e, e);
            }
        } else if ("GET_STATUS".equalsIgnoreCase(actionType)) {
            // Status entries use the id without its .xml suffix; for example, a started "http.xml"
            // is reported as "http=start".
            List<String> chList = sm.getAllConfigsid();
            if (chList != null && chList.size() > 0) {
                for (String ch : chList) {
                    String name = getName(ch);
                    retList.add(name + "=" + (sm.isStarted(ch) ? "start" : "stop"));
                }
            }
        }
        rd.setResultType("SUCCESS");
        return ResultUtils.list2Bytearray(rd, retList).toByteArray();
    }
    
    
    /**
     * The suffix test ignores case, so "A.XML" becomes "A", and the endsWith check guarantees that
     * lastIndexOf finds a dot. Null and other names are returned unchanged.
     */
    private String getName(String ch) {
    	if(ch!=null && ch.toLowerCase().endsWith(".xml")) {
    		return ch.substring(0,ch.lastIndexOf(".")) ;
    	}
    	
		return ch;
	}

	/**
	 * Unlike the protocol branch, a channel failure is signalled by a false return rather than an
	 * exception, and successes are logged at info level.
	 */
	private byte[] dispatch2Channel(byte[] arg0, Properties arg1, String subType, String actionType) {
        ResultData rd = new ResultData();
        List<String> retList = new ArrayList<String>();
        if ("STOP".equalsIgnoreCase(actionType)) {
            try {
                String[] list = new String(arg0, "utf8").split(",");
                int size = list.length;
                for (int i = 0; i < size; i++) {
                    if (ChannelControler.instance.stopChannel(list[i])) {
                        if (log.isInfoEnabled())
                            log.info("Stop Channel completed:[" + list[i] + "]");
                    } else {
                        retList.add(list[i]);
                        if (log.isWarnEnabled())
                            log.warn("Stop Channel failed:[" + list[i] + "]");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled())
                    log.error(e, e);
            }
        } else if ("START".equalsIgnoreCase(actionType)) {
            try {
                String[] list = new String(arg0, "utf8").split(",");
                int size = list.length;
                for (int i = 0; i < size; i++) {
                    if (ChannelControler.instance.startChannel(list[i])) {
                        if (log.isInfoEnabled())
                            log.info("Start Channel completed:[" + list[i] + "]");
                    } else {
                        retList.add(list[i]);
                        if (log.isWarnEnabled())
                            log.warn("Start Channel failed:[" + list[i] + "]");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled())
                    log.error(e, e);
            }
        } else if ("GET_STATUS".equalsIgnoreCase(actionType)) {
            // Channel state is reported exactly as getChannelState returns it, keyed by channel
            // name.
            List<Channel> chList = ChannelConfig.getInstance().getChannels();
            if (chList != null && chList.size() > 0) {
                for (Channel ch : chList) {
                    retList.add(ch.getChannelName() + "=" + ChannelControler.instance.getChannelState(ch.getChannelName()));
                }
            }
        }
        rd.setResultType("SUCCESS");
        return ResultUtils.list2Bytearray(rd, retList).toByteArray();
    }
}
