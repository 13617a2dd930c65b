/*
 * Keeps a dom4j monitor-target Document and the MonitorTargetContainer cache in step. addElement
 * parses a UTF-8 JSON array of targets. For each entry it first removes, through delElement, any
 * root child whose name attribute matches, then appends a new alarms element carrying the target's
 * fields and adds the bean to the cache, so sending a name again replaces the earlier target.
 * delElement removes matching elements from both the document and the cache, and save writes the
 * document to a file; until then, changes to the document stay in memory.
 */
package com.dc.esb.monitor.impls.client.monitor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：处理目标维度的增加和删除操作。 负责将json字符串中的内容解析，转换并更新到文档中
 */
public class ElementOperationUtils {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(
            ElementOperationUtils.class);

	/** 成员：静态常量 */
	public static final String ALARMS = "alarms";
	/**
	 * DIMS through LOOP are the JSON keys addElement reads; CHANNEL, CHANNELSYS, SERVICE,
	 * SERVICESYS and LOOP also key the argument map built by
	 * MonitorTargetContainer.getDimensionTarget.
	 */
	public static final String DIMS = "dims";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String TARGET = "target";
	public static final String VALUE = "value";
	public static final String CHANNEL = "channel";
	public static final String CHANNELSYS = "channelSys";
	public static final String SERVICE = "service";
	public static final String SERVICESYS = "serviceSys";
	public static final String LOOP = "loop";
	
	public static final String RTA_CONFIG = "rta-config"; 
	public static final String OPERATION = "MXSD_OPERATION"; 
	public static final String ALARMNAME = "MXSD_ALARMNAME";
	public static final String CONTENT = "content";
	
	/** 成员：存放配置文件的路径 */
	public static String configPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "conf";

	/**
	 * 从目标树状结构Document中删除节点信息 
	 */
	@SuppressWarnings("unchecked")
	public static void delElement(String alarmName, Document doc) {
		// Matches any root child, whatever its element name, whose name attribute equals alarmName
		// exactly; children without a name attribute are skipped.
		MonitorTargetContainer container = MonitorTargetContainer.getInstance();
		Element root = doc.getRootElement(); // 获取根节点
		Iterator<Element> it = root.elements().iterator(); // 遍历整个树
		while (it.hasNext()) { 
			Element el = it.next();
			Attribute attr = el.attribute("name"); // 获取节点attribute name的值
			//判断是否是需要删除的元素
			if(attr!=null && attr.getValue().equals(alarmName)) { 
				// Each match is removed from the document, and its name from the cache; if nothing
				// matches, neither changes.
				root.remove(el);
				//连同缓存一起删除
				container.delTarget(attr.getValue()); 
				if(log.isDebugEnabled()) {
					log.debug("删除监控维度" + alarmName + "成功");
				}
			}
		}
	} 
	
	/*
	 * 向文档中添加元素
	 */ 
	public static void addElement(byte[] content, Document doc) { 
		String jsonStr = null;
		try {
			try {
				// Decoding is fixed to UTF-8. Malformed JSON or a missing key throws
				// JSONException, which is printed and ends the loop, so entries before the failing
				// one stay applied while later ones are skipped.
				jsonStr = new String(content, "utf-8");
				JSONArray json = new JSONArray(jsonStr);
				int len = json.length();
				for (int index=0; index<len; index++) {
					// Each array element must be a JSONObject; any other type fails the cast with
					// a ClassCastException, which is not caught here.
					JSONObject obj = (JSONObject) json.get(index);
					// getString and getJSONObject throw JSONException when a key is missing, so
					// name, content and its type, target, value and every dims field are all
					// required.
					String name = obj.getString(NAME);
					JSONObject contentObj = obj.getJSONObject(CONTENT);
					String type = contentObj.getString(TYPE);
					String target = contentObj.getString(TARGET);
					String value = contentObj.getString(VALUE);
					MonitorTargetBean bean = new MonitorTargetBean();
					bean.setType(type);
					bean.setValue(value);
					bean.setTarget(target);
					bean.setName(name);
					// Removing any old element with this name before appending makes a repeated
					// name replace the earlier target in both the document and the cache instead
					// of duplicating it.
					delElement(name, doc);
					JSONObject jsonDims = contentObj.getJSONObject(DIMS);
					MonitorDimsBean dims = new MonitorDimsBean();
					String channel = jsonDims.getString(CHANNEL);
					String channelSys = jsonDims.getString(CHANNELSYS);
					String service = jsonDims.getString(SERVICE);
					String serviceSys = jsonDims.getString(SERVICESYS);
					String loop = jsonDims.getString(LOOP);
					dims.setLoop((loop == null) ? "" : loop);
					dims.setChannel((channel == null) ? "" : channel);
					dims.setChannelSys((channelSys == null) ? "" : channelSys);
					dims.setService((service == null) ? "" : service);
					dims.setServiceSys((serviceSys == null) ? "" : serviceSys);
					
					bean.setDims(dims);
					// The element and the cache entry are built from the same bean, so both hold
					// the same values.
					appendElement(bean, doc);
					MonitorTargetContainer container = MonitorTargetContainer.getInstance();
					container.addTarget(bean);
					if(log.isDebugEnabled()) {
						log.debug("添加监控维度成功");
					}
				}
			} catch (JSONException e) {
                e.printStackTrace();
            } 
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
	}

	/** 功能：在树上更新 */
	private static void appendElement(MonitorTargetBean bean, Document doc) {
		Element rootElement = doc.getRootElement();// 获取根节点
		// New elements always go last under the root, so a replaced target moves to the end of the
		// document order.
		Element el = rootElement.addElement("alarms");
		el.addAttribute("name", bean.getName());
		el.addAttribute("type", bean.getType());
		el.addAttribute("target", bean.getTarget());
		el.addAttribute("value", bean.getValue());
		MonitorDimsBean dims = bean.getDims();
		el.addAttribute("channel", dims.getChannel());
		el.addAttribute("channelSys", dims.getChannelSys());
		el.addAttribute("service", dims.getService());
		el.addAttribute("serviceSys", dims.getServiceSys());
		el.addAttribute("loop", dims.getLoop());
	}

	/** 功能：向文件中写入数据 */
	public static void save(Document document, String filePath)
			throws IOException {
		// Pretty printing adds indentation and line breaks, and the UTF-8 output matches the
		// decoding used by addElement.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		// A FileOutputStream opened without append replaces whatever filePath already held.
		XMLWriter writer = new XMLWriter(new FileOutputStream(filePath), format);
		writer.write(document);
		writer.close();
	}

}
