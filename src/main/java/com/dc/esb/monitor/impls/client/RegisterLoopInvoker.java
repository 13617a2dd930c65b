/*
 * Applies console-sent configuration to this node. The JSON body is decoded into key/value pairs
 * and written into the ESB configuration, then persisted together with a monitoring flag and, in
 * product mode, a management flag. After persisting, the cluster identifier is handed to the
 * flow-number generator. Any decoding or update failure returns FAILED; otherwise the call
 * succeeds for every node type.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.launcher.ContainerLauncherMode;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.UniqueFlowNoGetter;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dc.esb.dualasyn.admin.AdminException;
import com.dc.esb.monitor.model.PropertiesModel;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class RegisterLoopInvoker implements ICompInvoker {
	
	private CircleLinked<BlockingQueueAgent<InnerMessage>> attchMQ;

    private static final MyLog log = MyLogHelper.getFactory().getLog(RegisterLoopInvoker.class);
    private static final String rootPath = System.getProperty("com.dc.esb.deploy_path") + File.separatorChar + "configs"
            + File.separatorChar + "common_conf";

    @Override
    public byte[] invoke(byte[] body, Properties props) throws AdminServiceException {
        // The check only logs. A null or empty body then fails inside the try below and returns
        // FAILED.
        if (body == null || body.length == 0) {
            if (log.isErrorEnabled()) {
                log.error("body内容为空", new AdminException("body内容为空"));
            }
        }
        ESBConfig config = ESBConfig.getConfig();
        int nodeType = config.getNodeType();
        try {
            String jsonBody = new String(body, "utf-8");
            PropertiesModel model = new Gson().fromJson(jsonBody, PropertiesModel.class);
            List<PropertiesModel.KeyValue> list = model.getKeyValue();
            for (PropertiesModel.KeyValue entry : list) {
                config.setPoperValue(entry.getKey(), entry.getValue());
            }
            // Set after the received pairs, so these values override any same keys sent by the
            // console.
            config.setPoperValue("monitor.strategy", "true");
            if (this.isProductMode()) {
                config.setPoperValue("esb.management", "true");
            }
            // A failure while saving also lands in the catch below and returns FAILED.
            config.updateConfigWithComment();
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("json解析出错", e);
            }
            return ICompInvoker.FAILED;
        }
        // Read back from the config after the update, so a cluster.identify sent in the body takes
        // effect.
        UniqueFlowNoGetter.setCluster(ESBConfig.getConfig().getProperty("cluster.identify"));
        // The three branches differ only in their debug message; types 1 and 4 are distinguished
        // from every other type only for logging.
        if (nodeType == 1) {
            if (log.isDebugEnabled()) {
                log.debug("in添加路成功");
            }
            return ICompInvoker.SUCCESS;
        } else if (nodeType == 4) {
            if (log.isDebugEnabled()) {
                log.debug("router添加路成功");
            }
            return ICompInvoker.SUCCESS;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("out添加路成功");
            }
            return ICompInvoker.SUCCESS;
        }
    }
    
    /**
     * Enqueues a single file name with no extra properties on the next attachment queue; a failure
     * to enqueue is logged and returns false.
     */
    private boolean notifyInContainer(String fileName) {
		this.attchMQ = SharedQueueManager.getInstance().getAttachmentMQ();
		InnerMessage innerMessageReq = new InnerMessage(null, fileName, null, null);
		BlockingQueueAgent<InnerMessage> queue = this.attchMQ.next();
		try {
			queue.getQueue().add(innerMessageReq);
			return true;
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("通知in容器失败", e);
			}
			return false;
		}
	}
    
    private boolean isProductMode() {
        return ContainerLauncherMode.getInstance().isProductMode();
    }
}
