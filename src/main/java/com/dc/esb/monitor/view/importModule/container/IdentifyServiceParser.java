/*
 * Imports inbound identify rules from the basexml entry of an ImportDataBean and merges them with
 * the rules already stored for the project. Each channel element becomes a PositionedDynamic. Its
 * ruleId is looked up through IdentifyRuleResource, and the JSON rows returned decide whether the
 * rule set is new, has a same-named rule replaced, or has that rule deleted. The result list holds
 * pairs of a Boolean flag followed by a rule bean or a name-and-location map. Both delete paths
 * return after the first channel.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.component.PositionedData;
import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleBean;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.rest.model.RealChannelModel;
import com.dc.esb.rest.resource.IdentifyRuleResource;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class IdentifyServiceParser implements IParser {
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
	public Object parse(ImportDataBean dataBean) throws Exception {
		String cmd = dataBean.getResourceCmd();
		Map<String, byte[]> in = dataBean.getIn();
		boolean isAdd=true;
		RealChannelModel service = new RealChannelModel();
		List returnObj = new ArrayList();
		SAXReader reader = new SAXReader();
		// imported content is untrusted: do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Throws NullPointerException if the entry is missing; decoding uses UTF-8 before
		// re-encoding as UTF-8.
		byte[] bytes = in.get("basexml");
		String content = new String(bytes, "utf-8");
		Document doc = reader
				.read(new ByteArrayInputStream(content.getBytes("utf-8")));
		Element root = doc.getRootElement();
		List<Node> listObj = root.selectNodes("channel");
		
		for (Node n : listObj) {
			// Reset for each channel; only the add-with-existing-rules path turns it false,
			// marking that an existing rule set was merged.
			isAdd=true;
			IdentifyRuleBean ir = new IdentifyRuleBean();
			String ruleId = n.selectSingleNode("ruleId")==null?"":n.selectSingleNode("ruleId").getText();
			String ruleName = n.selectSingleNode("ruleName")==null?"":n.selectSingleNode("ruleName").getText();
			
			IdentifyRuleResource resource = new IdentifyRuleResource();
			// The query uses the same IN location that is set on the new bean, and Gson turns its
			// rows array into IdentifyRuleBean objects; only the first row is used later.
			String queryMsg = resource.getRules(ruleId, "IN", null,dataBean.getProjectid());
			JSONObject js=JSONObject.fromObject(queryMsg);
			String x=js.get("rows").toString();
			 Gson gson = new Gson();    
			 List<IdentifyRuleBean> l = gson.fromJson(x, new TypeToken<List<IdentifyRuleBean>>() {}.getType());
			
			// Deleting a rule set that does not exist returns at once with true and a map of the
			// ruleId and IN, so later channel elements are not processed.
			if(l.size()==0&&"del".equals(cmd)){
				Map<String,String> map=new HashMap<String,String>();
				map.put("name", ruleId);
				map.put("location", "IN");
				returnObj.add(isAdd);
				returnObj.add(map);
				return returnObj;
			}
			
			ir.setName(ruleId);
			ir.setLocation("IN");
			List<PositionedDynamic>listPd=new ArrayList<PositionedDynamic>();
			PositionedDynamic pd = new PositionedDynamic();
			String ruleType = n.selectSingleNode("ruleType")==null?"":n.selectSingleNode("ruleType").getText();
			String msgType = n.selectSingleNode("msgType")==null?"":n.selectSingleNode("msgType").getText();
			String connChar = n.selectSingleNode("connChar")==null?"":n.selectSingleNode("connChar").getText();
			String nameSpace = n.selectSingleNode("nameSpace")==null?"":n.selectSingleNode("nameSpace").getText();
			String serviceid = n.selectSingleNode("serviceid")==null?"":n.selectSingleNode("serviceid").getText();
			String implClass = n.selectSingleNode("implClass")==null?"":n.selectSingleNode("implClass").getText();
			
			// The xpath texts are kept in order and used twice: as the expression and as the
			// data's FOODS list.
			List<Node> xpaths = n.selectNodes("xpaths/xpath");
			List<String>listXpaths = new ArrayList<String>();
			for(Node path:xpaths){
				String p = path.getText();
				listXpaths.add(p);
			}
			pd.setImpClass(implClass);
			pd.setRuleName(ruleName);
			pd.setType(ruleType);
			pd.setMessageStyle(msgType);
			pd.setMergeRules(connChar);
			pd.setServiceid(serviceid);
			pd.setNameSpace(nameSpace);
			pd.setSelectedDemo(ruleType);
			pd.setExpression(listXpaths);
			pd.setProjectid(dataBean.getProjectid());
			
			PositionedData pp = new PositionedData();
			pp.setFOODS(listXpaths);
			pd.setData(pp);
			
			List<Param> listParam= new ArrayList<Param>();
			List<Node> expresses = n.selectNodes("expresses/express");
			// Each express element becomes a Param whose name is the exp text and whose value is
			// its serviceid; the same list serves as both the service mapping and the mapping
			// table data.
			for(Node express : expresses){
				Param p = new Param();	
				String exp = express.selectSingleNode("exp")==null?"":express.selectSingleNode("exp").getText();
				p.setName(exp);
				String expServiceid = express.selectSingleNode("serviceid")==null?"":express.selectSingleNode("serviceid").getText();
				p.setValue(expServiceid);
				listParam.add(p);
			}
			pd.setServiceMapping(listParam);
			pd.getMappingTable().setData(listParam);
			listPd.add(pd);
			if(l.size()!=0){
				if("add".equals(cmd)){
					isAdd=false;
					List<PositionedDynamic> tempList = new ArrayList<PositionedDynamic>();
					// Existing rules are appended after the imported one, skipping any rule with
					// the same ruleName, so the import replaces it: for existing A, B, C and an
					// imported B the list becomes new B, A, C. Each kept rule has its data and
					// mapping table rebuilt from its FOODS and its expression mapping.
					for(PositionedDynamic p: l.get(0).getRuleList()){
						if(p.getRuleName().equals(ruleName)){
								continue;
							}
							PositionedData pps = new PositionedData();
							pps.setFOODS(p.getData().getFOODS());
							p.setData(pps);
							DataTable d = new DataTable();
							p.setMappingTable(null);
							d.setData(p.getExpressionMapping());
							p.setMappingTable(d);
							p.setServiceMapping(p.getExpressionMapping());
							tempList.add(p);
						}
					listPd.addAll(tempList);
				}else if("del".equals(cmd)){
					List<PositionedDynamic> tempList = new ArrayList<PositionedDynamic>();
					// Uses the same filtering but without the imported rule: the stored bean loses
					// the rule whose name matches the channel's ruleName and is returned with
					// true, ending the loop after this channel.
					for(PositionedDynamic p: l.get(0).getRuleList()){
						if(p.getRuleName().equals(ruleName)){
								continue;
						}
						PositionedData pps = new PositionedData();
						pps.setFOODS(p.getData().getFOODS());
						p.setData(pps);
						DataTable d = new DataTable();
						d.setData(p.getExpressionMapping());
						p.setMappingTable(d);
						p.setServiceMapping(p.getExpressionMapping());
						tempList.add(p);
					}
					returnObj.add(isAdd);
					l.get(0).setRuleList(tempList);
					returnObj.add(l.get(0));
					return returnObj;
				}
				
			}
			// For a new rule set only the imported rule is stored; after a merge, listPd also
			// holds the kept existing rules. Each channel that reaches this point adds two entries
			// to the result.
			ir.setRuleList(listPd);
			returnObj.add(isAdd);
			returnObj.add(ir);
		}
		return returnObj;
	}
}
