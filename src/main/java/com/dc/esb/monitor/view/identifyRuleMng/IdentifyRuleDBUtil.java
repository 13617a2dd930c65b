/*
 * Loads, inserts, replaces and deletes identification rules through named DBProcessHelper
 * statements, keyed by entry name, location type and node id. The two loaders turn result rows
 * into IdentifyRuleBean objects, one per distinct name, each holding one PositionedDynamic per
 * row. The writers send one insert per rule and URL-encode the merge string that the loaders
 * decode. They return null on success or a message on failure, and that message is also kept in
 * the static buffer shared by all callers.
 */
package com.dc.esb.monitor.view.identifyRuleMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.component.PositionedData;
import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdentifyRuleDBUtil {
	private static final MyLog log = MyLogHelper.getFactory().getLog(IdentifyRuleDBUtil.class);
	/**
	 * Last error message from add, update or delete; it is static, so it is shared by all calls
	 * and threads, and it is only ever overwritten, never reset.
	 */
	private static String buffer;

	public static List<IdentifyRuleBean> query(String locationType) {
		List<IdentifyRuleBean> list = new ArrayList<IdentifyRuleBean>();
		Map<String, IdentifyRuleBean> myRules = new HashMap<String, IdentifyRuleBean>();
		Map<String, Object> param = new HashMap<String, Object>();
		String sql = "getIndentifyRule";
		// A non-null locationType selects the type-filtered statement; null loads rules of every
		// type for the node.
		if (locationType != null) {
			sql = "getIndentifyRule1";
			param.put("type", locationType);
		}
		try {
			param.put("nodeid", FacesUtils.getCurrentNode());
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, param));

			// Rows are grouped by name through myRules while list keeps first-seen order, and
			// location comes from each group's first row. For example, rows (A,r1), (B,r2), (A,r3)
			// give bean A with rules r1 and r3, then bean B with r2.
			for (Map<String, String> map : result) {
				String n = map.get("name");
				// 判断myRules是否有与n对应对应的IdentifyRuleBean，有则直接添加到此IdentifyRuleBean中
				IdentifyRuleBean psd = myRules.get(n);
				if (psd == null) {
					psd = new IdentifyRuleBean();
					list.add(psd);
					psd.setName(n);
					myRules.put(n, psd);
					psd.setLocation(map.get("type"));
					psd.setRuleList(new ArrayList<PositionedDynamic>());
				}
				List<PositionedDynamic> data = psd.getRuleList();
				PositionedDynamic pd = new PositionedDynamic();
				data.add(pd);
				PositionedData pdata = new PositionedData();
				List<String> foods = new ArrayList<String>();
				pdata.setFOODS(foods);
				pd.setData(pdata);
				pd.setRuleName(map.get("rulename"));

				pd.setSelectedDemo(map.get("ruletype"));
				pd.setMessageStyle(map.get("messagetype"));
				pd.setImpClass(map.get("impclass"));
				pd.setNameSpace(map.get("namespace"));
				pd.setProjectid(map.get("projectid"));
				try {
					// add and update store merge strings URL-encoded; a null column decodes as an
					// empty string, and "%7C" decodes back to "|".
					pd.setMergeRules(URLDecoder.decode(map.get("mergerule")==null?"":map.get("mergerule"),"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				pd.setServiceid(map.get("serviceid"));
				String expression = map.get("expression");
				if (expression != null && expression.length() > 0) {
					// Expressions are stored joined by "&;&", so "a&;&b" yields two FOODS entries,
					// which is the count submitItem checks when it asks for a merge string.
					for (String s : expression.split("&;&")) {
						foods.add(s);
					}
				}
				// 可能为用表，需作分析
				String mapping = map.get("mappingtable");
				List<Param> mapList = pd.getMappingTable().getData();
				if (mapping != null && mapping.length() > 0) {
					for (String s : mapping.split("&;&")) {
						Param p = new Param();
						// Mapping entries look like "key=value", split at the first "="; an entry
						// without "=" becomes an empty name and value pair and is still added.
						String[] temp = s.split("=", 2);
						if (temp.length == 2) {
							p.setName(temp[0]);
							p.setValue(temp[1]);
						} else {
							p.setName("");
							p.setValue("");
						}
						mapList.add(p);
					}
				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error("识别规则配置加载失败", e);
		}
		return list;
	}

	/**
	 * Same loading as query, but it uses the given node id instead of the current node and does
	 * not copy projectid.
	 */
	public static List<IdentifyRuleBean> queryforinvoker(String locationType,String nodeid) {
		List<IdentifyRuleBean> list = new ArrayList<IdentifyRuleBean>();
		Map<String, IdentifyRuleBean> myRules = new HashMap<String, IdentifyRuleBean>();
		Map<String, Object> param = new HashMap<String, Object>();
		String sql = "getIndentifyRule";
		if (locationType != null) {
			sql = "getIndentifyRule1";
			param.put("type", locationType);
		}
		try {

			param.put("nodeid", nodeid);
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, param));

			for (Map<String, String> map : result) {
				String n = map.get("name");
				// 判断myRules是否有与n对应对应的IdentifyRuleBean，有则直接添加到此IdentifyRuleBean中
				IdentifyRuleBean psd = myRules.get(n);
				if (psd == null) {
					psd = new IdentifyRuleBean();
					list.add(psd);
					psd.setName(n);
					myRules.put(n, psd);
					psd.setLocation(map.get("type"));
					psd.setRuleList(new ArrayList<PositionedDynamic>());
				}
				List<PositionedDynamic> data = psd.getRuleList();
				PositionedDynamic pd = new PositionedDynamic();
				data.add(pd);
				PositionedData pdata = new PositionedData();
				List<String> foods = new ArrayList<String>();
				pdata.setFOODS(foods);
				pd.setData(pdata);
				pd.setRuleName(map.get("rulename"));

				pd.setSelectedDemo(map.get("ruletype"));
				pd.setMessageStyle(map.get("messagetype"));
				pd.setImpClass(map.get("impclass"));
				pd.setNameSpace(map.get("namespace"));
				try {
					pd.setMergeRules(URLDecoder.decode(map.get("mergerule")==null?"":map.get("mergerule"),"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				pd.setServiceid(map.get("serviceid"));
				String expression = map.get("expression");
				if (expression != null && expression.length() > 0) {
					for (String s : expression.split("&;&")) {
						foods.add(s);
					}
				}
				// 可能为用表，需作分析
				String mapping = map.get("mappingtable");
				List<Param> mapList = pd.getMappingTable().getData();
				if (mapping != null && mapping.length() > 0) {
					for (String s : mapping.split("&;&")) {
						Param p = new Param();
						// Splitting with limit 2 keeps any later "=" in the value: "a=b=c" gives
						// name a and value b=c.
						String[] temp = s.split("=", 2);
						if (temp.length == 2) {
							p.setName(temp[0]);
							p.setValue(temp[1]);
						} else {
							p.setName("");
							p.setValue("");
						}
						mapList.add(p);
					}
				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error("识别规则配置加载失败", e);
		}
		return list;
	}

	public static List<String> getRuleNameList(String locationType) {
		List<String> list = new ArrayList<String>();
		Map<String, Object> param = new HashMap<String, Object>();
		String sql = "getIndentifyRule";
		if (locationType != null) {
			sql = "getIndentifyRule1";
			param.put("type", locationType);
		}
		param.put("nodeid", FacesUtils.getCurrentNode());
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, param));
			// Adds one name per row, so an entry with several rules appears once per rule.
			for (Map<String, String> map : result) {
				String name = map.get("name");
				list.add(name);
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static String add(IdentifyRuleBean ir) {
		DBProcessHelper helper = new DBProcessHelper();
		String sql = "addIdentifyRules";
		String sql1 = "isExistRule";
		Map<String, Object> eparam = new HashMap<String, Object>();
		eparam.put("name", ir.getName());
		eparam.put("nodeid", FacesUtils.getCurrentNode());

		try {
            // Any existing row for this name on the current node blocks the insert, so add never
            // merges into an existing entry.
            List list =  DBProcessHelper.execute(new DBGhost(sql1, eparam));
			if(list.size()>0) {
				buffer = "规则ID已存在！";
				return buffer;

			} else {
				// All rule inserts are queued on one helper and sent together by submit; an
				// exception anywhere triggers rollback of the helper's work.
				for (PositionedDynamic pd : ir.getRuleList()) {
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("name", pd.getName());
					param.put("type", pd.getType());
					param.put("ruleName", pd.getRuleName());
					param.put("selectedDemo", pd.getSelectedDemo());
					param.put("messageStyle", pd.getMessageStyle());
					param.put("impClass", pd.getImpClass());
					param.put("expressionStr", pd.getExpressionStr());
					param.put("nameSpace", pd.getNameSpace());
					param.put("mappintTableStr", pd.getMappintTableStr());
					// Encoded so the stored text round-trips through the URLDecoder in query, for
					// example "|" becomes "%7C".
					param.put("mergeRules", URLEncoder.encode(pd.getMergeRules(),"UTF-8"));
					param.put("serviceid", pd.getServiceid());
					param.put("nodeid", FacesUtils.getCurrentNode());
					// A null project id is stored as an empty string.
					param.put("projectid",pd.getProjectid()==null?"":pd.getProjectid());
					helper.addBatch(new DBGhost(sql, param));

				}
				helper.submit();
			}

		} catch (Exception ee) {
			try {
				helper.rollback();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
			if (log.isErrorEnabled())
				log.error(ee.getMessage(), ee);
			buffer = "添加识别规则失败";
			return buffer;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}
		// Null signals success; callers tell outcomes apart by null versus a message.
		return null;
	}

	public static String update(IdentifyRuleBean ir) {
		DBProcessHelper helper = new DBProcessHelper();
		String sql = "addIdentifyRules";
		String dsql = "delIdentifyRules";
		try {
			Map<String, Object> dparam = new HashMap<String, Object>();
			dparam.put("name", ir.getName());
			dparam.put("type", ir.getLocation());
			dparam.put("nodeid", FacesUtils.getCurrentNode());
			// The delete of every row for this name, type and node is queued before the inserts on
			// the same helper, so the stored rules end up matching ruleList, including rules
			// removed from it.
			helper.addDynamicBatch(new DBGhost(dsql, dparam));
			for (PositionedDynamic pd : ir.getRuleList()) {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("name", pd.getName());
				param.put("type", pd.getType());
				param.put("ruleName", pd.getRuleName());
				param.put("selectedDemo", pd.getSelectedDemo());
				param.put("messageStyle", pd.getMessageStyle());
				param.put("impClass", pd.getImpClass());
				param.put("expressionStr", pd.getExpressionStr());
				param.put("nameSpace", pd.getNameSpace());
				param.put("mappintTableStr", pd.getMappintTableStr());
				param.put("mergeRules", URLEncoder.encode(pd.getMergeRules(),"UTF-8"));
				param.put("serviceid", pd.getServiceid());
				param.put("nodeid", FacesUtils.getCurrentNode());
				param.put("projectid",pd.getProjectid()==null?"":pd.getProjectid());
				helper.addBatch(new DBGhost(sql, param));
			}
			helper.submit();
		} catch (Exception ee) {
			try {
				helper.rollback();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
			if (log.isErrorEnabled())
				log.error(ee.getMessage(), ee);
			buffer = "更新识别规则失败";
			return buffer;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}
		return null;
	}

	public static String delete(List<IdentifyRuleBean> list) {
		DBProcessHelper helper = new DBProcessHelper();
		String dsql = "delIdentifyRules";
		try {
			for (IdentifyRuleBean ir : list) {
				Map<String, Object> dparam = new HashMap<String, Object>();
				dparam.put("name", ir.getName());
				dparam.put("type", ir.getLocation());
				dparam.put("nodeid", FacesUtils.getCurrentNode());
				helper.addDynamicBatch(new DBGhost(dsql, dparam));
				// Commit runs after each entry, so if a later entry fails, the earlier deletions
				// stay committed and rollback reaches only uncommitted work.
				helper.commit();
			}
		} catch (Exception ee) {
			try {
				helper.rollback();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
			if (log.isErrorEnabled())
				log.error(ee.getMessage(), ee);
			buffer = "删除识别规则失败";
			return buffer;
		} finally {
			// The helper is closed on every path, including the early return after a failure.
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}
		return null;
	}

}
