/*
 * Maps a request's flowname to a system id loaded from systemIdentify.xml under the install root,
 * and writes that id as both logicSystem and realSystem. start parses the file, then points the
 * refresh trigger at it and registers with RefresherMonitor; refresh parses the file again.
 * parseConfig builds a fresh map and swaps the volatile reference only at the end, so invoke never
 * sees a half-built map. stop clears the current map and unregisters, so any later lookup fails
 * with error ESB-E-000046.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.esb.container.util.file.AbstractFileRefresher;
import com.dc.esb.container.util.file.FileRefreshTrigger;
import com.dc.esb.container.util.file.RefresherMonitor;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 *	系统识别Service， 根据服务id识别交易来源
 */
public class SystemIdentifyService extends AbstractFileRefresher implements
		IBaseService {

	private AtomicBoolean started = new AtomicBoolean(false);
	
	private final MyLog log = MyLogHelper.getFactory().getLog(SystemIdentifyService.class);

	/**
	 * This map is read in invoke; a reload builds a new map and replaces this reference only
	 * once parsing has finished.
	 */
	private volatile Map<String,String> map = new HashMap<String,String>();
	
	private String filename = "systemIdentify.xml";
	
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		 		TimeUtil tu = null;
			String flowname = context.getDelocalizedValue("flowname");

				if(log.isInfoEnabled()){
					log.info("开始系统识别, 服务id为 <"+flowname+">");
					tu = new TimeUtil();
					tu.startRec();
				}
						
				// A flowname that is not configured, or is mapped to a blank id, records error
				// ESB-E-000046 without throwing. A null flowname finds no entry, because parsed
				// keys are never null.
				String sysid = map.get(flowname);
				if (sysid == null || sysid.trim().length() == 0) {
					String message = "无法找到服务<" + flowname + ">对应的系统id，系统识别失败";
					AdaptorHelper.setError(context, "ESB-E-000046", message);
					log.error(message);
				} else {
					context.setDelocalizedValue("logicSystem", sysid);
					context.setDelocalizedValue("realSystem", sysid);
					if (log.isDebugEnabled()) {
						log.debug("系统识别成功, 系统id为 <" + sysid + ">");
					}
				}

			if(log.isInfoEnabled()) {
				log.info("");
				tu.endRec();
				log.info(tu.output("系统识别 "));
			}
		return data;
	}

	public boolean isStarted() {
		return started.get();
	}

	public void start() throws ServiceMaintainException {
		// Parsing runs before the flag is set, so a malformed file makes start throw and leaves
		// the service not started and unregistered.
		this.parseConfig();
        
		this.started.set(true);
		
		StringBuilder sb = new StringBuilder();
		// Builds the same path that parseConfig reads, so the trigger watches the very file that
		// gets parsed.
		sb.append(ESBConfig.getConfig().getInstallRoot()).append("/").append(filename);
		String fpath = sb.toString();
		((FileRefreshTrigger)this.getRefreshTrigger()).setFile(new File(fpath));
		RefresherMonitor.getInstance().register(this);
	}
	
	private void parseConfig() throws ServiceMaintainException {
		SAXReader reader = new SAXReader();
		FileInputStream fis = null;
		Map<String,String> newMap = new HashMap<String,String>();
		StringBuilder sb = new StringBuilder();
		sb.append(ESBConfig.getConfig().getInstallRoot()).append("/").append(filename);
		String fpath = sb.toString();
		try {
			fis = new FileInputStream(fpath);
			Document doc = reader.read(fis);
			// Expects /systems/system elements, each with an id attribute and service children
			// whose text is a service id. A system without an id attribute makes the getText call
			// fail, and the generic catch turns that into ServiceMaintainException.
			List<Node> list = doc.selectNodes("/systems/system");
			if(list != null && list.size() > 0) {
				for(Node n : list) {
					String systemid = n.selectSingleNode("@id").getText().trim();
					List<Node> list2 = n.selectNodes("service");
					if(list2 != null && list2.size() > 0) {
						for(Node n2 : list2) {
							String serviceid = n2.getText().trim();
							if(log.isInfoEnabled()){
								log.info("加载系统识别配置信息 [" + 
										"Serviceid=" + serviceid + ", " +
										"Systemid=" + systemid + "]");
							}
							
							// When a service id appears more than once, the system id from its
							// last occurrence in document order wins.
							newMap.put(serviceid, systemid);
						}
					}
				}
			} else {
				if(log.isInfoEnabled()){
					log.info("没有配置任何系统识别");
				}
			}
		} catch (FileNotFoundException fne) {
			if(log.isWarnEnabled()){
				log.warn("找不到配置文件: " + fpath + ", 没有加载任何系统识别配置");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceMaintainException("启动系统识别服务失败");
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		// A single reference assignment to the volatile field publishes the finished map to
		// threads calling invoke.
		map = newMap;
	}

	public void stop() throws ServiceMaintainException {
		this.map.clear();
		this.started.set(false);
		RefresherMonitor.getInstance().delete(this);
	}

	public void refresh() {
		try {
			// The map is replaced only after parsing succeeds, so if parsing fails the previous
			// entries stay in use.
			this.parseConfig();
		} catch (ServiceMaintainException e) {
			e.printStackTrace();
			log.error("重新加载系统识别配置失败, 继续使用原有配置");
		}
	}
	
}
