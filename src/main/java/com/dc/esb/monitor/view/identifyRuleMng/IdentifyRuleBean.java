/*
 * Holds the identification rules of one named entry and the rule being edited, and serves the JSF
 * actions of the rule editing page. addRule or editItem sets curRule. submitItem validates it,
 * then appends it or replaces the entry with the same rule name. removeItem drops the entry named
 * by indexName. Rule names act as keys throughout.
 */
package com.dc.esb.monitor.view.identifyRuleMng;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.component.PositionedData;
import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class IdentifyRuleBean extends DataObject {
    @Expose
	private List<PositionedDynamic> ruleList;

	public PositionedDynamic curRule;

	private String indexName;

	private String serviceLable = "服务ID";

	/**
	 * @return the indexName
	 */
	public String getIndexName() {
		return indexName;
	}

	/**
	 * @param indexName
	 *            the indexName to set
	 */
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * @return the ruleList
	 */
	public List<PositionedDynamic> getRuleList() {
		return ruleList;
	}

	/**
	 * @param ruleList
	 *            the ruleList to set
	 */
	public void setRuleList(List<PositionedDynamic> ruleList) {
		this.ruleList = ruleList;
	}

	/**
	 * @return the curRule
	 */
	public PositionedDynamic getCurRule() {
		// Lazily picks the first rule; for a null or empty list, a new rule named "default"
		// becomes the list's only element.
		if (curRule == null) {
			if (ruleList != null && ruleList.size() > 0) {
				curRule = ruleList.get(0);
			} else {
				PositionedDynamic p = new PositionedDynamic();
				ruleList = new ArrayList<PositionedDynamic>();
				p.setRuleName("default");
				ruleList.add(p);
				curRule = p;
			}
		}
		return curRule;
	}

	/**
	 * @param curRule
	 *            the curRule to set
	 */
	public void setCurRule(PositionedDynamic curRule) {
		this.curRule = curRule;
	}

	public void addRule(ActionEvent event) {
		// Takes name and type from the inherited name and location fields; newguy makes submitItem
		// reject a rule name already in use.
		curRule = new PositionedDynamic();
		curRule.setName(name);
		curRule.setType(location);
		curRule.setNewguy(true);
	}

	public void submitItem(ActionEvent event) {
		if (!FacesUtils.isBlank(curRule.getRuleName())) {
			// Two or more expressions need a non-blank merge string to join them.
			if (curRule.getData()!=null&&curRule.getData().getFOODS()!=null&&
					curRule.getData().getFOODS().size()>1&&
					(curRule.getMergeRules()==null||curRule.getMergeRules().trim().length()==0)){
				Util.showMsg("拼接字符不能为空！");
				return;
			}
			if (curRule.isSoap()){//如果是soap服务的配置
				//进行校验命名空间
				if (curRule.getNameSpace().length()>0){
					// Exactly one key=value pair passes: "ns=urn:x" has two parts, while "ns",
					// "a=b=c" and "ns=" (its trailing empty part is dropped by split) fail.
					if (curRule.getNameSpace().split("=").length!=2){
						Util.showMsg("命名空间格式错误！");
						return;
					}
				}
			}
			// Non-static rules need at least one expression and one mapping row; static rules need
			// only a service id, reported as system id unless location is IN.
			if (!curRule.getSelectedDemo().equals("static")) {
				// 判空，中间数据和表达式数据和表达式个数都不能为空
				PositionedData pd = curRule.getData();
				if ((pd != null) && (pd.getFOODS() != null)
						&& (pd.getFOODS().size() > 0)) {

				} else {
					if (curRule.isFix()) {
						Util.showMsg("FIX 报文的index属性不能为空！");
					} else {
						Util.showMsg("XPath属性不能为空！");
					}
					return;
				}

				List data = curRule.getMappingTable().getData();
				if (data.size() == 0){
					if (location != null && location.equals("IN")) {
						Util.showMsg("服务id不能为空！");
					} else {
						Util.showMsg("系统id不能为空！");
					}

					return;
				}
			}else{
				if (FacesUtils.isBlank(curRule.getServiceid())){
					if (location != null && location.equals("IN")) {
						Util.showMsg("服务id不能为空！");
					} else {
						Util.showMsg("系统id不能为空！");
					}
					return;
				}
			}
			// An unknown rule name is appended; a known one replaces the existing entry unless the
			// rule came from addRule.
			if (!isOld(curRule)) {
				ruleList.add(curRule);
			} else {
				// 更新规则
				if (curRule.isNewguy()) {
					Util.showMsg("名称为：" + curRule.getRuleName() + " 的规则已存在！");
					return;
				}
				updateItem(curRule);
			}
			// A stored rule counts as existing, so the next submit updates it instead of reporting
			// a duplicate.
			curRule.setNewguy(false);
		} else {
			Util.showMsg("名称不能为空！");
		}
	}

	private boolean isOld(PositionedDynamic pd) {
		boolean b = false;
		String name = pd.getRuleName();
		for (PositionedDynamic p : ruleList) {
			if (p.getRuleName().equals(name)) {
				b = true;
				break;
			}
		}
		return b;
	}

	public String editItem() {
		if (!FacesUtils.isBlank(indexName)) {
			for (PositionedDynamic p : ruleList) {
				if (p.getRuleName().equals(indexName)) {
					// Works on p.clone() instead of the list entry itself; returning null keeps
					// JSF on the same view.
					curRule = p.clone();
					break;
				}
			}
		}
		return null;
	}

	private void updateItem(PositionedDynamic pd) {
		String name = pd.getRuleName();
		int i = 0;
		for (PositionedDynamic p : ruleList) {

			if (!p.getRuleName().equals(name)) {
				i++;
				continue;
			}
			// Static rules keep only name, type, rule name, selectedDemo, service id and mapping
			// table.
			p = pd;
			// 若为静态识别则去除非可修改的属性，不更新页面
			if (p.getSelectedDemo().equals("static")) {
				PositionedDynamic pn = new PositionedDynamic();
				pn.setName(p.getName());
				pn.setType(p.getType());
				pn.setRuleName(p.getRuleName());
				pn.setSelectedDemo(p.getSelectedDemo());
				pn.setServiceid(p.getServiceid());
				pn.setMappingTable(p.getMappingTable());
				p = pn;
			}
			// Removing at i and then appending moves the updated rule to the end of the list.
			ruleList.remove(i);
			ruleList.add(p);
			Util.showInfoMsg(name + " 已经更新进规则列表！");
			break;

		}
	}

	public String removeItem() {
		if (!FacesUtils.isBlank(indexName)) {
			if ("default".equals(indexName)){
				Util.showMsg("默认配置不能删除！");
				return null;
			}
			for (PositionedDynamic p : ruleList) {
				// The break right after remove stops the loop before the iterator advances again;
				// the first remaining rule, or a blank one, becomes current.
				if (p.getRuleName().equals(indexName)) {
					ruleList.remove(p);
					curRule = ruleList.size() != 0 ? ruleList.get(0)
							: new PositionedDynamic();
					break;
				}
			}
		}

		return null;
	}

	public void setServiceLable(String serviceLable) {
		this.serviceLable = serviceLable;
	}

	public String getServiceLable() {

		// Recomputed from location on every read, overriding any value set through
		// setServiceLable.
		if ("OUT".equals(location)) {
			serviceLable = "系统ID";
		} else {
			serviceLable = "服务ID";
		}
		return serviceLable;
	}

}
