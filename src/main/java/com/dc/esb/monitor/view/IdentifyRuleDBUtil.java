/*
 * Loads, adds, replaces and deletes message identify rules through named statements run by
 * DBProcessHelper. query groups database rows by rule name into IdentifyRuleBean objects, each
 * holding one PositionedDynamic per row, and splits the packed expression and mapping-table
 * columns back into lists. add, update and delete return null on success or a failure message,
 * which they also store in the static buffer field. Merge rules are URL-encoded with UTF-8 when
 * written and decoded when read, so the two sides must stay in step.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.component.PositionedData;
import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleBean;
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
	 * Last message returned by add, update or delete; as a static field it holds whichever call
	 * set it most recently.
	 */
	private static String buffer;
	
	/**
	 * A null locationType selects getIndentifyRule with no parameters; otherwise getIndentifyRule1
	 * filters by type. On DBException the error is logged and whatever list has been built so far
	 * is returned.
	 */
	public static List<IdentifyRuleBean> query(String locationType){
		List<IdentifyRuleBean> list = new ArrayList<IdentifyRuleBean>();
		Map<String,IdentifyRuleBean> myRules = new HashMap<String,IdentifyRuleBean>();
		Map<String, Object> param = new HashMap<String, Object>();
		String sql = "getIndentifyRule";
		if(locationType != null){
			sql = "getIndentifyRule1";
			param.put("type", locationType);
		}
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String, String> map : result){
				String n = map.get("name");
				// Rows sharing a name merge into one bean: the map finds it while the list keeps
				// first-seen order, so rows A, B, A give two beans, with A holding two rules. The
				// bean's location comes from the first row of that name.
				IdentifyRuleBean psd = myRules.get(n);
				if(psd == null){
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
					// A null mergerule column is decoded as an empty string.
					pd.setMergeRules(URLDecoder.decode(map.get("mergerule")==null?"":map.get("mergerule"), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				pd.setServiceid(map.get("serviceid"));
				String expression = map.get("expression");
				if(expression != null && expression.length() > 0){
					// Expressions are packed with the separator &;&, so "x&;&y" yields two entries
					// in the FOODS list.
					for(String s : expression.split("&;&")){
						foods.add(s);
					}
				}
				String mapping = map.get("mappingtable");
				List<Param> mapList = pd.getMappingTable().getData();
				if(mapping != null && mapping.length() > 0){
					for(String s : mapping.split("&;&")){
						Param p = new Param();
						// Each entry splits at its first '=', so "k=a=b" gives name k and value
						// a=b. An entry without '=' makes index 1 throw
						// ArrayIndexOutOfBoundsException, which the DBException handler does not
						// catch.
						p.setName(s.split("=", 2)[0]);
						p.setValue(s.split("=", 2)[1]);
						mapList.add(p);
					}
				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error("识别规则配置加载失败", e);
			}
		}
		return list;
	}
	
	/**
	 * Returns one name per result row, unlike query, so a rule stored in three rows appears three
	 * times. Errors are printed and the names read so far are returned.
	 */
	public static List<String> getRuleNameList(String locationType){
		List<String> list = new ArrayList<String>();
		Map<String, Object> param = new HashMap<String, Object>();
		String sql = "getIndentifyRule";
		if(locationType != null){
			sql = "getIndentifyRule1";
			param.put("type", locationType);
		}
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String, String> map : result){
				String name = map.get("name");
				list.add(name);
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static String add(IdentifyRuleBean ir){
		DBProcessHelper helper = new DBProcessHelper();
		String sql = "addIdentifyRules"; 
		String sql1 = "isExistRule";
		Map<String, Object> eparam = new HashMap<String, Object>();
		eparam.put("name", ir.getName());
		try {
			// Existence is checked by the bean's name before anything is written. Any row found
			// aborts with a message, and the finally block still closes the helper.
			List list = DBProcessHelper.execute(new DBGhost(sql1, eparam));
			if(list.size() > 0){
				buffer="规则ID已存在！";
				return buffer;
			}
			
			// Each row takes its name and type from the PositionedDynamic, not from ir, so those
			// must already be filled in.
			for(PositionedDynamic pd : ir.getRuleList()){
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
				// URLEncoder.encode throws NullPointerException for null merge rules, which lands
				// in the catch below as a failed add.
				param.put("mergeRules", URLEncoder.encode(pd.getMergeRules(),"UTF-8"));
				param.put("serviceid", pd.getServiceid());
				helper.addBatch(new DBGhost(sql, param));
			}
			helper.submit();
		} catch (Exception ee) {
			// Any exception rolls back the batch; a rollback failure is only logged, so the
			// failure message is still returned.
			try {
				helper.rollback();
			} catch (DBException e) {
				if(log.isErrorEnabled())
					log.error(e, e);
			}
			if(log.isErrorEnabled())
				log.error(ee.getMessage(), ee);
			buffer = "添加识别规则失败";
			return buffer;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled())
					log.error(e, e);
			}
		}
		// null signals success to the caller.
		return null;
	}
	
	/**
	 * The old rows are deleted and the new rows inserted in one transaction, so a failed insert
	 * rolls back the delete as well.
	 */
	public static String update(IdentifyRuleBean ir){
		DBProcessHelper helper = new DBProcessHelper();
		String sql = "addIdentifyRules"; 
		String dsql = "delIdentifyRules";
		try {
			Map<String, Object> dparam = new HashMap<String, Object>();
			dparam.put("name", ir.getName());
			dparam.put("type", ir.getLocation());
			// The delete is keyed by the bean's name and location; no nodeid is passed here,
			// unlike in delete.
			helper.addDynamicBatch(new DBGhost(dsql, dparam));
			for(PositionedDynamic pd : ir.getRuleList()){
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
				helper.addBatch(new DBGhost(sql, param));
			}
			helper.submit();
		} catch (Exception ee) {
			try {
				helper.rollback();
			} catch (DBException e) {
				if(log.isErrorEnabled())
					log.error(e, e);
			}
			if(log.isErrorEnabled())
				log.error(ee.getMessage(), ee);
			buffer = "更新识别规则失败";
			return buffer;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled())
					log.error(e, e);
			}
		}
		return null;
	}
	
	public static String delete(List<IdentifyRuleBean> list){
		DBProcessHelper helper = new DBProcessHelper();
		String dsql = "delIdentifyRules";
		try {
			for(IdentifyRuleBean ir : list){
				Map<String, Object> dparam = new HashMap<String, Object>();
				dparam.put("name", ir.getName());
				dparam.put("type", ir.getLocation());
				// The current node id from FacesUtils joins name and type as a delete parameter.
				dparam.put("nodeid", FacesUtils.getCurrentNode());
				helper.addDynamicBatch(new DBGhost(dsql, dparam));
				// commit is called after each bean's batch, not once at the end as submit is in
				// add and update.
				helper.commit();
			}
		} catch (Exception ee) {
			try {
				helper.rollback();
			} catch (DBException e) {
				if(log.isErrorEnabled())
					log.error(e, e);
			}
			if(log.isErrorEnabled())
				log.error(ee.getMessage(), ee);
			buffer = "删除识别规则失败";
			return buffer;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled())
					log.error(e, e);
			}
		}
		return null;
	}
}
