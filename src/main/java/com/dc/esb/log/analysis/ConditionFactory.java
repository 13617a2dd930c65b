/*
 * Builds the condition beans for a log query. Each IConditionBean pairs a column name with a list
 * of IConditions, and each IConditions holds an operator string and a value list. getConditionList
 * reads the query map and calls the get...Bean builders in turn. Each builder fills one of the
 * factory's condition fields through its set... method, then wraps that object in a new bean. The
 * get...Condition accessors return those same field objects.
 */
package com.dc.esb.log.analysis;

import com.dc.esb.log.db.impls.database.IConditionBean;
import com.dc.esb.log.db.impls.database.IConditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 查询条件生产类；
 *  Comparison Query Operators
 *   $gte:greater than or equal to
 *   $lte:less than or equal to
 *   $ne:not equal to
 *   $search:pattern for keywords search
 *   
 */
public class ConditionFactory {
	
	/**
	 * Lower bound of the time range; setStartTimeCondition gives it $gte, and getTimeConditionBean
	 * places it ahead of endTimeCondition.
	 */
	private IConditions startTimeCondition;
	
	private IConditions endTimeCondition;
	
	private IConditions keywordCondition;
	
	private IConditions flowNoCondition;
	
	/**
	 * Used for the in/out keyword columns; its operator is always set to null.
	 */
	private IConditions originalCondition;
	
	private IConditions dataCondition;
	
	/**
	 * Each condition object is created once and reused, except that getFlowNoConditionBean creates
	 * a new flow-number condition per call. Every other get...Bean call overwrites the shared
	 * object's operator and values, so beans returned earlier change as well. One factory
	 * should serve one query on one thread.
	 */
	public ConditionFactory() {
		startTimeCondition = new IConditions();
		endTimeCondition = new IConditions();
		keywordCondition = new IConditions();
		flowNoCondition = new IConditions();
		originalCondition = new IConditions();
		dataCondition = new IConditions();
	}
	
	public void setOriginalConditions(List<Object> valueList) {
		
		this.originalCondition.setExp(null);
		this.originalCondition.setValues(valueList);
	}
	
	public void setKeywordCondition(List<Object> valueList) {
		this.keywordCondition.setExp("$search");
		this.keywordCondition.setValues(valueList);
	}

	//startTime
	public void setStartTimeCondition(List<Object> valueList) {
		this.startTimeCondition.setExp("$gte");
		this.startTimeCondition.setValues(valueList);
	}
	
	public IConditions getStartTimeCondition() {
		return this.startTimeCondition;
	}
	
	//endTime
	public void setEndTimeCondition(List<Object> valueList) {
		this.endTimeCondition.setExp("$lte");
		this.endTimeCondition.setValues(valueList);
	}
	
	public IConditions getEndTimeCondition() {
		return this.endTimeCondition;
	}
	
	/**
	 * Unlike the other setters, this one takes the operator from the caller; getConditionList
	 * passes null for the bean holding the given flow number and "$ne" for the second bean.
	 */
	public void setFlowNoCondition(List<Object> valueList, String exp) {
		this.flowNoCondition.setExp(exp);
		this.flowNoCondition.setValues(valueList);
	}
	
	public IConditions getFlowNoCondtion() {
		return this.flowNoCondition;
	}
	
	public void setDataCondition(List<Object> vlaueList) {
		this.dataCondition.setExp("$search");
		this.dataCondition.setValues(vlaueList);
	}
	
	public IConditions getDataCondition() {
		return this.dataCondition;
	}
	
	/**
	 * Searches column "msg" with $search for the single keyword; for example, "timeout" gives
	 * condis [{$search, [timeout]}].
	 */
	public IConditionBean getKeywordConditionBean(String keyword) {
		List<Object> vList = new ArrayList<Object>();
		vList.add(keyword);
		this.setKeywordCondition(vList);
		IConditionBean keywordConditionBean = new IConditionBean();
		List<IConditions> conditionList = new ArrayList<IConditions>();
		keywordConditionBean.setColname("msg");
		conditionList.add(this.keywordCondition);
		keywordConditionBean.setCondis(conditionList);
		return keywordConditionBean;
	}
	
	public IConditionBean getTimeConditionBean(String startTimeString, String endTimeString, String type, String container) {
		IConditionBean timeConditionBean = new IConditionBean();
		
		// The type comparison ignores case and throws NullPointerException on a null type; any
		// type other than "platform" uses the container's time_begin column, for example
		// "in.time_begin".
		if (type.equalsIgnoreCase("platform")) {
			timeConditionBean.setColname("time");
		} else {
			timeConditionBean.setColname(container + ".time_begin");
		}
		// Both strings must match this pattern, for example "2000-12-12 12:12:12"; a new formatter
		// is made per call, so threads never share one.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date startTime = null;
		Date endTime = null;
		
		// On a parse failure only a message is printed. The failed date and any date after it stay
		// null, so a bad start string leaves both bounds null in the returned bean.
		try {
			startTime = sdf.parse(startTimeString);
			endTime = sdf.parse(endTimeString);
		} catch (ParseException e) {
			System.out.println("查询条件日期转换异常！");
		}
		
		List<Object> svList = new ArrayList<Object>();
		List<Object> evList = new ArrayList<Object>();
		// A null date from a failed parse is still added, so each bound list always holds exactly
		// one element.
		svList.add(startTime);
		this.setStartTimeCondition(svList);
		evList.add(endTime);
		this.setEndTimeCondition(evList);
		List<IConditions> conditionList = new ArrayList<IConditions>();
		conditionList.add(this.startTimeCondition);
		conditionList.add(this.endTimeCondition);
		timeConditionBean.setCondis(conditionList);
		
		return timeConditionBean;
	}
	
	public IConditionBean getFlowNoConditionBean(String flowNo, String exp) {
		IConditionBean flowNoConditionBean = new IConditionBean();
		List<Object> vList = new ArrayList<Object>();
		vList.add(flowNo);
		// The field is replaced, so getFlowNoCondtion afterwards returns only the condition from
		// the most recent call.
		this.flowNoCondition = new IConditions();
		this.setFlowNoCondition(vList, exp);
		List<IConditions> conditionList = new ArrayList<IConditions>();
		conditionList.add(this.flowNoCondition);
		flowNoConditionBean.setColname("UniqueFlowNo");
		flowNoConditionBean.setCondis(conditionList);
		return flowNoConditionBean;
	}
	
	/**
	 * Unlike the other builders, this one sets no column name on the bean; it carries only a
	 * $search on the data value.
	 */
	public IConditionBean getDataConditionBean(String data) {
		IConditionBean dataConditionBean = new IConditionBean();
		List<Object> vList = new ArrayList<Object>();
		vList.add(data);
		this.setDataCondition(vList);
		List<IConditions> conditionList = new ArrayList<IConditions>();
		conditionList.add(this.dataCondition);
		dataConditionBean.setCondis(conditionList);
		return dataConditionBean;
	}
	
	/**
	 * The column is container + ".keywords.key", for example "out.keywords.key"; the value goes in
	 * as given, with a null operator.
	 */
	public IConditionBean getOriginalDataConditionBean(String original, String container) {
		IConditionBean dataConditionBean = new IConditionBean();
		List<Object> vList = new ArrayList<Object>();
		vList.add(original);
		this.setOriginalConditions(vList);
		List<IConditions> conditionList = new ArrayList<IConditions>();
		conditionList.add(this.originalCondition);
		dataConditionBean.setColname(container + ".keywords.key");
		dataConditionBean.setCondis(conditionList);
		return dataConditionBean;
	}
	
	/**
	 * Beans are added in a fixed order: time range, keywords, flow-number match, flow-number $ne,
	 * then data and in/out keyword beans. The time range is skipped for "business" or when either
	 * bound is missing. Each flow bean keeps its own condition object and expression.
	 */
	public List<IConditionBean> getConditionList(Map<String, String> condition, String type) {
		List<IConditionBean> conditionBeanList = new ArrayList<IConditionBean>();
		// The time range applies to every type except "business" (case ignored); a null type or a
		// null map throws NullPointerException.
		if (!(type.equalsIgnoreCase("business"))) {
			if ((null != condition.get("startTime")) && (null != condition.get("endTime"))) {
				IConditionBean timeBean = getTimeConditionBean(condition.get("startTime"), condition.get("endTime"), type, null);
				conditionBeanList.add(timeBean);
			}
		}
		
		if (null != condition.get("keywords")) {
			IConditionBean keywordBean = getKeywordConditionBean(condition.get("keywords"));
			conditionBeanList.add(keywordBean);
		}
		
		if (null != condition.get("UniqueFlowNo")) {
			IConditionBean flowNoBean = getFlowNoConditionBean(condition.get("UniqueFlowNo"), null);
			conditionBeanList.add(flowNoBean);
		}
		
		// Always added with a null value, so records without a flow number are left out.
		IConditionBean flowNoBean = getFlowNoConditionBean(null, "$ne");
		conditionBeanList.add(flowNoBean);
		
		// Three beans follow: a $search for the given text on the unnamed data bean, then the
		// literal string "originalData" as the key in the in and out keyword columns.
		if (null != condition.get("originalData")) {
			IConditionBean inOriginalDataBean = getDataConditionBean(condition.get("originalData"));
			conditionBeanList.add(inOriginalDataBean);
			IConditionBean inOriginalBean = getOriginalDataConditionBean("originalData", "in");
			conditionBeanList.add(inOriginalBean);
			IConditionBean outOriginalBean = getOriginalDataConditionBean("originalData", "out");
			conditionBeanList.add(outOriginalBean);
		}
		
		return conditionBeanList;
	}
	
	/**
	 * Demonstration run: with type "business" the time range is skipped, so the list holds five
	 * beans (flow match, flow $ne, data, in, out), and the result is discarded.
	 */
	public static void main(String[] args) {
		ConditionFactory cf = new ConditionFactory();
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put("UniqueFlowNo", "test-001-loop");
		conditions.put("originalData", "od");
		conditions.put("startTime", "2000-12-12 12:12:12");
		conditions.put("endTime", "2015-12-15 15:15:15");
		cf.getConditionList(conditions, "business");
	}
}
