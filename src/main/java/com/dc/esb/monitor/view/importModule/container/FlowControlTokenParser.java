/*
 * Parses non-local flow-control token assignments from the "basexml" import XML, following the
 * same steps as the local-token parser but filling MultiTokenAssignDataBean. Each token element
 * directly under the root yields a keyword made by comma-joining its tokenDimension values. For
 * "add" it produces a bean with dimension, keyword, total token count and time expressions; for
 * "del" it produces a map of dimension and keyword. Any other command leaves the result list
 * empty.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiTokenAssign.MultiTokenAssignDataBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class FlowControlTokenParser implements IParser {

	public Object parse(ImportDataBean dataBean) throws Exception {
		String cmd = dataBean.getResourceCmd();
		Map<String, byte[]> in = dataBean.getIn();
		List returnObj = new ArrayList();
		SAXReader reader = new SAXReader();
		// 禁止解析外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// If the bean holds no "basexml" entry, bytes is null and the String constructor throws
		// before any parsing.
		byte[] bytes = in.get("basexml");
		String content = new String(bytes, "utf-8");
		// Decoding uses UTF-8 before re-encoding to UTF-8, so non-ASCII content does not
		// depend on the platform default charset.
		Document doc = reader.read(new ByteArrayInputStream(content
				.getBytes("utf-8")));
		Element root = doc.getRootElement();
		// Only token elements that are direct children of the root are processed, in document
		// order, which is also the order of the returned list.
		List<Node> listObj = root.selectNodes("token");
		for (Node node : listObj) {
			// A missing dimension element becomes an empty string, so both the bean and the delete
			// map receive "" rather than null.
			String dimension = node.selectSingleNode("dimension") == null ? ""
					: node.selectSingleNode("dimension").getText();
			StringBuffer sb = new StringBuffer();
			List<Node> tokenDimensions = node
					.selectNodes("tokenDimensions/tokenDimension");
			// Example: three tokenDimension values X, Y, Z build "X,Y,Z"; a single value builds
			// "X" with no trailing comma; no tokenDimension elements build an empty keyword.
			for (int i = 0; i < tokenDimensions.size(); i++) {
				String value = tokenDimensions.get(i).selectSingleNode("value") == null ? ""
						: tokenDimensions.get(i).selectSingleNode("value")
								.getText();
				sb.append(value);
				// 当多个维度请以半角逗号分隔
				if (i != (tokenDimensions.size() - 1)) {
					sb.append(",");
				}
			}

			if ("add".equals(cmd)) {
				// 添加/更新非本地流量控制令牌
				MultiTokenAssignDataBean tokenAssign = new MultiTokenAssignDataBean();
				// The total is passed through as text without any numeric check, so a non-numeric
				// value reaches the bean unchanged.
				String tokenTotalNum = node.selectSingleNode("tokenTotalNum") == null ? ""
						: node.selectSingleNode("tokenTotalNum").getText();
				String timeExp = node.selectSingleNode("timeExp") == null ? ""
						: node.selectSingleNode("timeExp").getText();
				String dayExp = node.selectSingleNode("dayExp") == null ? ""
						: node.selectSingleNode("dayExp").getText();
				String weekExp = node.selectSingleNode("weekExp") == null ? ""
						: node.selectSingleNode("weekExp").getText();
				String monthExp = node.selectSingleNode("monthExp") == null ? ""
						: node.selectSingleNode("monthExp").getText();
				String yearExp = node.selectSingleNode("yearExp") == null ? ""
						: node.selectSingleNode("yearExp").getText();
				tokenAssign.setKeyword(sb.toString());
				tokenAssign.setDimension(dimension);
				tokenAssign.setTokentotalquantity(tokenTotalNum);
				// timeExp fills the multi-date field and dayExp the day field; these setters use
				// lower-case names, unlike the local-token bean's setters.
				tokenAssign.setInmultidate(timeExp);
				tokenAssign.setIndate(dayExp);
				tokenAssign.setInmonth(monthExp);
				tokenAssign.setInweek(weekExp);
				tokenAssign.setInyear(yearExp);
				returnObj.add(tokenAssign);
			} else if ("del".equals(cmd)) {
				// 删除非本地流量控制令牌
				Map<String, String> map = new HashMap<String, String>();
				// The delete map reuses the dimension and joined keyword built above, so it
				// matches what an add from the same XML would set on the bean.
				map.put("dimension", dimension);
				map.put("keyword", sb.toString());
				returnObj.add(map);
			}
		}
		return returnObj;
	}
}
