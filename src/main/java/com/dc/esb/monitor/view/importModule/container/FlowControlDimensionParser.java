/*
 * Reads flow-control dimension entries from the "basexml" XML of an import bean. Each dimension
 * element directly under the root becomes either an add/update bean holding name, level, type and
 * use flag, or a delete map holding just the name, chosen by the resource command. Commands other
 * than "add" and "del" produce an empty list.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlDataBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class FlowControlDimensionParser implements IParser {

	public Object parse(ImportDataBean dataBean) throws Exception {
		String cmd = dataBean.getResourceCmd();
		Map<String, byte[]> in = dataBean.getIn();
		List returnObj = new ArrayList();
		SAXReader reader = new SAXReader();
		// 禁止解析外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Loading of external DTDs is also switched off, so a DOCTYPE reference is not fetched
		// while reading.
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A missing "basexml" entry yields null bytes, and the String constructor below then
		// throws.
		byte[] bytes = in.get("basexml");
		// The bytes are decoded as UTF-8 and then encoded again as UTF-8 for the reader.
		String content = new String(bytes, "utf-8");
		Document doc = reader.read(new ByteArrayInputStream(content
				.getBytes("utf-8")));
		Element root = doc.getRootElement();
		// Only direct children of the root named dimension are selected; any other elements are
		// ignored.
		List<Node> listObj = root.selectNodes("dimension");
		for (Node node : listObj) {
			// A missing child element is read as an empty string rather than null, and the same
			// pattern applies to level, type and isuse.
			String name = node.selectSingleNode("name") == null ? "" : node
					.selectSingleNode("name").getText();
			if ("add".equals(cmd)) {
				// 添加/更新流量控制维度
				MultiFlowCtrlDataBean multiFlowCtrl = new MultiFlowCtrlDataBean();
				String level = node.selectSingleNode("level") == null ? ""
						: node.selectSingleNode("level").getText();
				String type = node.selectSingleNode("type") == null ? "" : node
						.selectSingleNode("type").getText();
				String isuse = node.selectSingleNode("isuse") == null ? ""
						: node.selectSingleNode("isuse").getText();
				multiFlowCtrl.setDimension(name);
				multiFlowCtrl.setPriority(level);
				multiFlowCtrl.setType(type);
				multiFlowCtrl.setUsed(isuse);
				returnObj.add((Object) multiFlowCtrl);
			} else if ("del".equals(cmd)) {
				// 删除流量控制维度
				Map<String, String> map = new HashMap<String, String>();
				// A delete entry carries only the dimension name, so the other child elements are
				// not read for "del".
				map.put("dimension", name);
				returnObj.add((Object) map);
			}
		}
		return (Object) returnObj;
	}
}
