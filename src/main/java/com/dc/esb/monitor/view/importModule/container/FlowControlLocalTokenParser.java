/*
 * Reads local flow-control token entries from the "basexml" import XML. For each token element
 * under the root, it joins the values of its tokenDimensions/tokenDimension children into a
 * comma-separated keyword. Then, by the resource command, it builds either a full local token bean
 * for "add" or a dimension-plus-keyword map for "del". Any other command yields an empty list, and
 * missing child elements are read as empty strings.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiLocalFlowCtrl.MultiLocalFlowCtrlBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class FlowControlLocalTokenParser implements IParser {

	public Object parse(ImportDataBean dataBean) throws Exception {
		String cmd = dataBean.getResourceCmd();
		Map<String,byte[]> in  = dataBean.getIn();
		List returnObj = new ArrayList();
		SAXReader reader = new SAXReader();
		// 禁止解析外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A missing "basexml" entry gives null bytes, so the String constructor below throws.
		byte[] bytes = in.get("basexml");
		String content = new String(bytes, "utf-8");
		Document doc = reader.read(new ByteArrayInputStream(content.getBytes("utf-8"))); 
		Element root = doc.getRootElement();
		List<Node> listObj = root.selectNodes("token");
		for(Node node:listObj){

			String dimension = node.selectSingleNode("dimension")==null?"":node.selectSingleNode("dimension").getText();  
			StringBuffer sb = new StringBuffer();
			// The path is relative to the current token node, so only its own nested
			// tokenDimension elements count, taken in document order.
			List<Node> tokenDimensions = node.selectNodes("tokenDimensions/tokenDimension");
			for(int i=0;i<tokenDimensions.size();i++){
				String value = tokenDimensions.get(i).selectSingleNode("value")==null?"":tokenDimensions.get(i).selectSingleNode("value").getText();  
				sb.append(value);
				// No comma follows the last value: A, B, C give "A,B,C"; one value gives "A"; no
				// tokenDimension elements give "". A tokenDimension without a value element still
				// leaves an empty slot, so A, (none), C gives "A,,C".
				if(i!=(tokenDimensions.size()-1)){
					sb.append(",");
				}
			}

			if("add".equals(cmd)){
				//添加/更新本地流量控制令牌
				MultiLocalFlowCtrlBean localFlowCtrl = new MultiLocalFlowCtrlBean();
				// Token count and time expressions are kept as raw text; nothing here checks that
				// tokenTotalNum is numeric.
				String tokenTotalNum = node.selectSingleNode("tokenTotalNum")==null?"":node.selectSingleNode("tokenTotalNum").getText();  
				String timeExp = node.selectSingleNode("timeExp")==null?"":node.selectSingleNode("timeExp").getText(); 
				String dayExp = node.selectSingleNode("dayExp")==null?"":node.selectSingleNode("dayExp").getText(); 
				String weekExp = node.selectSingleNode("weekExp")==null?"":node.selectSingleNode("weekExp").getText(); 
				String monthExp = node.selectSingleNode("monthExp")==null?"":node.selectSingleNode("monthExp").getText(); 
				String yearExp = node.selectSingleNode("yearExp")==null?"":node.selectSingleNode("yearExp").getText(); 
				localFlowCtrl.setKeyword(sb.toString());
				localFlowCtrl.setDimension(dimension);
				localFlowCtrl.setTokenTotalQuantity(tokenTotalNum);
				// The timeExp text goes to the multi-date field, while day, month, week and year
				// expressions go to their matching in-fields.
				localFlowCtrl.setInMultiDate(timeExp);
				localFlowCtrl.setInDate(dayExp);
				localFlowCtrl.setInMonth(monthExp);
				localFlowCtrl.setInWeek(weekExp);
				localFlowCtrl.setInYear(yearExp);
				returnObj.add(localFlowCtrl);
			}else if("del".equals(cmd)){
				//删除本地流量控制令牌
				Map<String, String> map = new HashMap<String,String>();
				map.put("dimension", dimension);
				// The keyword is joined exactly as for "add", so a delete map carries the same
				// dimension and keyword pair that an add from the same XML would put on the bean.
				map.put("keyword", sb.toString());
				returnObj.add(map);
			}	
		}
		return returnObj;
	}
}
