/*
 * Handles an admin message carrying per-loop states and session counts. autoRun parses the JSON
 * body and picks the state of the entry whose loop matches this node's cluster.identify. It
 * switches the shared RIStatus on for state 0 and off for state 1. While scanning, it writes each
 * entry's nodeSessionCount as a small rules XML file to the router session count file, which is
 * then reloaded. invoke sends "in" or "out" according to node type through the inherited invoker.
 */
package com.dc.esb.container.invoker;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.impls.esb.router.RouterSessionCountManager;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyRIStatusInvoker extends AbstractAutoRunInvoker implements ICompInvoker {

    public byte[] autoRun(byte[] body, Properties headers) {
        int _status = getRIStatus(body,headers);
        RIStatus instance = RIStatus.getInstance();
        // Any other value, including -1 for a parse failure, leaves the status as it is.
        switch (_status) {
            case 0:
                if (!instance.isON()) {
                    instance.turnOn();
                }
                break;
            case 1:
                if (instance.isON()) {
                    instance.turnOff();
                }
                break;
        }
        return ICompInvoker.SUCCESS;
    }

    private int getRIStatus(byte[] body, Properties headers) {
        String clusterIdentify = ESBConfig.getConfig().getProperty("cluster.identify");
        // Stays 0 when no entry matches this node, so RI is turned on.
        int _RIStatus = 0;
        try {
            JSONObject map = new JSONObject(new String(body,"utf-8"));
            if (map != null)
                if (map.has("stateArray")) {
                    JSONArray list = map.getJSONArray("stateArray");
                    if (list != null && list.length() > 0) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject childMap = list.getJSONObject(i);
                            if (childMap != null) {
                                String loop = childMap.getString("loop");
                                // Loop names are compared ignoring case. If several entries match,
                                // the last one wins.
                                if (clusterIdentify.equalsIgnoreCase(loop)) {
                                    String state = childMap.getString("state");
                                    if (state != null) {
                                        _RIStatus = Integer.parseInt(state);
                                    }
                                }
                                // Every entry rewrites the same file, so after the loop it holds
                                // the last entry's count. For example, counts 5 then 8 leave
                                // <rules><all>8</all></rules>.
                                int sessioncount =childMap.getInt("nodeSessionCount");
                              //把sessioncount写到文件中
                                Element root = DocumentHelper.createElement("rules");
                                Document document = DocumentHelper.createDocument(root);
                                Element allEle = root.addElement("all");
                                allEle.addText(String.valueOf(sessioncount));
                                File file =new File(RouterSessionCountManager.filePath);
                                if(!file.exists()){
                                	file.createNewFile();
                                }
                                // Opening the stream truncates the file, so each write replaces
                                // the previous content.
                                FileOutputStream out = new FileOutputStream(file);
                                OutputStreamWriter writer=new OutputStreamWriter(out);
                                FormatXmlUtils.format(document,writer);
                                writer.close();
                                out.close();
                                //写完之后重新封装数据
                                RouterSessionCountManager.getManager().reload();
                            }
                        }
                    }
                }
        } catch (IOException e) {
			// An I/O failure keeps the state parsed so far rather than returning -1.
			log.error("sessionCount写文件失败", e);
		} catch (Exception e) {
            log.error("RI状态解析失败", e);
            // Tells autoRun that parsing failed, and autoRun then changes nothing.
            _RIStatus = -1;
        }
        return _RIStatus;
    }

    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        log.debug("自动加载RI标志");
      //如果是ESB容器节点，则需要在body中根据此ESB容器的节点类型传递in 或者 out
        int nodeType = ESBConfig.getConfig().getNodeType();
		byte[] msg = null;
        // Any other node type sends a null body.
        switch(nodeType){
            case ContainerConstants.ESB_IN_NODE:
                msg = "in".getBytes();
                break;
            case ContainerConstants.ESB_OUT_NODE:
                msg = "out".getBytes();
                break;
        }
        return super.invoke(msg,null);
    }
}
