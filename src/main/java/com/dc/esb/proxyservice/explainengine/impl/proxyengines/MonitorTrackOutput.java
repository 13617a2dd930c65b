/*
 * Formats a track node with a new TrackFormatter on each call and pushes the text to the
 * monitoring client as UTF-8 bytes, first logging it when debug is on.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitorApp.client.EsbToMonitorProxyTrackClient;
import com.dc.esb.proxyservice.explainengine.interfaces.ITrackFormatter;

import java.io.UnsupportedEncodingException;

public class MonitorTrackOutput implements IProxyTrackOutput {
    private static MyLog logger = MyLogHelper.getFactory().getLog(MonitorTrackOutput.class);

    @Override
    public void output(TrackNode node) {
        ITrackFormatter formatter = new TrackFormatter();
        String formatmsg = formatter.format(node);
        if(logger.isDebugEnabled()){
            logger.debug("向监控推送组合服务调用链信息：" + formatmsg);
        }
        try {
            EsbToMonitorProxyTrackClient.getInstance().pushProxyMessage(formatmsg.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
