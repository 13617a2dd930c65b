/*
 * Rebuilds the client service list from the global node records. It first rewrites
 * conf/autobak/mxsd_client.xml under the install root as an empty client document. Then, for every
 * loop of every node, it creates a mailbox address on AdminService.in and AdminService.out and
 * adds it to the ClientConfig services under the address's service name. Finally it saves those
 * services on a background thread. A failure in one step is printed and does not stop the later
 * steps.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.monitor.impls.client.ClientConfigSaver;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.interfaces.esb.client.IClientConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ConsoleLoadLoop extends AbstractPreLoader{

	@Override
	public void preload() throws ConfigException {
		GlobalNodeSvc nodesvc = new GlobalNodeSvc();
		List<GlobalNodeModel> nodeList = nodesvc.getAllNodeInfo();
		//记载前删除建立所有的client信息(文件)
		
		try {
			// If clearing the file fails, the error is printed and the loops are still loaded.
			clearFile();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		for (GlobalNodeModel gloNode : nodeList) {
			List<LoopModel> loopList = gloNode.getLoops();
			ServiceAddress address = null;
			for (LoopModel bean : loopList) {
				address = nodesvc.createMailBox(bean, bean.getLoopId(), "AdminService.in",
						"AdminService.out", false);
				try {
					IClientConfig config = ClientConfig.getInstance();
					String serviceName = address.getServiceName();
					// A failure for one loop, such as a null address, is printed, and the next
					// loop is still processed.
					config.getServices().addService(serviceName, address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		//增加了loop之后更新文件
		try {
			new Thread(new ClientConfigSaver(ClientConfig.getInstance().getServices())).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//每次加载清除client配置文件
	private void clearFile() throws IOException{
		String instroot = ESBConfig.getConfig().getInstallRoot();
		File flocal = new File(instroot + File.separator + "conf" + File.separator + "autobak");
		File flocal1 = new File(instroot + File.separator + "conf" + File.separator + "autobak","mxsd_client.xml");
		if (!flocal.exists())
			flocal.mkdirs();
        if(!flocal1.exists())
        	flocal1.createNewFile();
        FileOutputStream out = null;
		XMLWriter writer = null;
		try {
			Document doc = DocumentHelper.createDocument();
			doc.addElement("client");
			out = new FileOutputStream(flocal1);
			writer = new XMLWriter(out, new OutputFormat("\t", true));
			writer.write(doc);
		} finally {
			// the writer is closed first so its buffered output reaches the file
			if (writer != null)
				writer.close();
			if (out != null)
				out.close();
		}
	}
}
