/*
 * Holds one message-recognition rule for a JSF page: a list of expression items kept in a
 * PositionedData, a table of name/value Param rows, and settings such as message style,
 * implementation class and namespace. Both lists can be flattened to and rebuilt from strings
 * joined by MEREGCHAR, so the page can hold them as plain text. Listener methods add and remove
 * items or rows in place. Gson's Expose and SerializedName marks choose which fields are written,
 * and under which keys.
 */
package com.dc.esb.monitor.view.component;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class PositionedDynamic extends DataObject implements Cloneable {

	private String toAdd;
    private String toRemove;
    @Expose
    @SerializedName(value="xpath")
	private PositionedData data;
	@Expose
	private String messageStyle = "xml";
	@Expose
	private String mergeRules = "";
	private List<String> expression = new ArrayList<String>();
	private DataTable mappingTable;
	@Expose
	private String ruleName;// 静态规则名
	/**
	 * Not read by isDefaultRule, which works from ruleName alone.
	 */
	private boolean defaultRule = false;
	@Expose
	private String impClass = "";
	@Expose
	private String nameSpace = "";
	private String name = "";
	private String type = "";
	public String expressionStr = "";
	public String mappintTableStr = "";
	@Expose
	private String serviceid = "";
	/**
	 * Three characters long, and the string getters trim exactly three characters to drop the
	 * trailing separator. It holds no regex metacharacters, so split treats it literally.
	 */
	public static final String  MEREGCHAR="&;&"; 
	/**
	 * Prefers the mapping table's rows and falls back to the field only when there is no table or
	 * its data is null.
	 */
	public List<Param> getExpressionMapping() {
		if(null!=mappingTable&&null!=mappingTable.getData()){
			 return mappingTable.getData();
		}else{
			return expressionMapping;
		}
	}
	public List<Param>  getExpressionMapping1() {
		 
			return expressionMapping;
		 
	}
	/**
	 * When the table already has rows, those rows replace the argument in the field. Otherwise the
	 * argument's elements are copied into a new list, and that list becomes the table's data.
	 */
	public void setExpressionMapping(List<Param> expressionMapping) {
		this.expressionMapping = expressionMapping;
		if(null!=mappingTable&&null!=mappingTable.getData()&&!mappingTable.getData().isEmpty()){
			this.expressionMapping = mappingTable.getData();
		}else{
			List<Param> list = new ArrayList<Param>();
			if(null==mappingTable){
				mappingTable= new DataTable();
			}
			list.addAll(expressionMapping);
			mappingTable.setData(list);
		}
	} 
	@Expose
	@SerializedName(value="expressionMapping")
	private List<Param> expressionMapping;
	private List<Param> serviceMapping;
	
	/**
	 * Starts with an empty item list and a mapping table whose getData creates its list on first
	 * use, so callers can add rows without a null check.
	 */
	public PositionedDynamic() {
		data = new PositionedData();
		data.setFOODS(new ArrayList<String>());
		mappingTable =new DataTable(){
			@Override
			public List getData() {
				if(this.data==null){
					this.data=new ArrayList<Object>();
				}
				return this.data;
			}			
		};
	}
	
	public String getServiceid() {
		return serviceid;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	/**
	 * Example: rows a=1 and b=2 build "a=1&;&b=2&;&", and removing the last three characters gives
	 * "a=1&;&b=2". With no rows the result is "".
	 */
	public String getMappintTableStr() { 
			StringBuffer  exp= new StringBuffer();
			if(null!=mappingTable&&null!=mappingTable.getData()){
				for(int i=0;i<mappingTable.getData().size();i++){
					Param p  = (Param) mappingTable.getData().get(i);
					exp.append(p.getName()+"="+p.getValue());
					exp.append(MEREGCHAR);
				}
			}
			if(exp.toString().contains(MEREGCHAR)){
				return exp.toString().substring(0,exp.toString().length()-3);
			}else{
				return exp.toString();
			}
	}
	
	/**
	 * Reverses getMappintTableStr into a fresh list set on the table. Each piece must contain "=",
	 * and only the text between the first and second "=" becomes the value, so "k=x=y" gives value
	 * "x". A null or empty input leaves the table untouched.
	 */
	public void str2MappingTable(String mappingStr) {
		if (null != mappingStr && mappingStr.length() > 0) {
			List data = new ArrayList();
			getMappingTable().setData(data);
			for (String s : mappingStr.split(MEREGCHAR)) {
				Param p = new Param();
				p.setName(s.split("=")[0]);
				p.setValue(s.split("=")[1]);
			    data.add(p);
			}
		}
	}
	
	/**
	 * Joins the available items with MEREGCHAR, so items "a" and "b" give "a&;&b".
	 */
	public String getExpressionStr() { 
		StringBuffer  exp= new StringBuffer();
		if(null!=data){
			for(String food :data.getAvailableFoods()){
				exp.append(food);
				exp.append(MEREGCHAR);  
			}
		}
		if(exp.toString().contains(MEREGCHAR)){
			return exp.toString().substring(0,exp.toString().length()-3);
		}else{
			return exp.toString();
		}
	}
	
	/**
	 * Replaces the item list with the pieces of expr. A null or empty input keeps the current
	 * items.
	 */
	public void str2Expression(String expr) {
		if (null != expr && expr.length() > 0) {
			List list = new ArrayList();
			for (String s : expr.split(MEREGCHAR)) {
				list.add(s);
			}
			data.setFOODS(list);
		}
	}

	public void setExpressionStr(String expressionStr) {
		this.expressionStr = expressionStr;
	}
 
	public void setMappintTableStr(String mappintTableStr) { 
		this.mappintTableStr = mappintTableStr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getImpClass() {
		return impClass;
	}

	public void setImpClass(String impClass) {
		this.impClass = impClass;
	}

	/**
	 * True only when ruleName is exactly "default".
	 */
	public boolean isDefaultRule() {
		return "default".equals(ruleName);
	}

	public void setDefaultRule(boolean defaultRule) {
		this.defaultRule = defaultRule;
	}

	public PositionedData getData() {
		return data;
	}

	public void setData(PositionedData data) {
		this.data = data;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	/**
	 * Treats a null style, for example after deserialization, as "xml".
	 */
	public String getMessageStyle() {
		return messageStyle == null ? "xml" : messageStyle;
	}

	public void setMessageStyle(String messageStyle) {
		this.messageStyle = messageStyle;
	}

	/**
	 * Both "xml" and "sdo" count as XML here.
	 */
	public boolean isXml() {
		return getMessageStyle().equals("xml") || getMessageStyle().equals("sdo");
	}

	public boolean isFix() {
		return getMessageStyle().equals("fix");
	}

	public boolean isSoap() {
		return getMessageStyle().equals("soap") || getMessageStyle().equals("soapxml");
	}

	/**
	 * Old settings are cleared before the new style is stored, because items that were valid for
	 * one style do not suit another. A null new value falls back to "xml".
	 */
	public void messageStyleChanged(ValueChangeEvent e) {
		String newValue = String.valueOf(e.getNewValue() == null ? "xml" : e.getNewValue());
		clearOldParams();
		setMessageStyle(newValue);
	}

	/**
	 * Leaves the mapping table and rule name as they are. Only the style-specific fields and the
	 * item list are reset.
	 */
	private void clearOldParams() {
		impClass = "";
		nameSpace = "";

		mergeRules = "";
		data = new PositionedData();
		data.setFOODS(new ArrayList<String>());
	}

	public String getMergeRules() {
		return mergeRules;
	}

	public void setMergeRules(String mergeRules) {
		this.mergeRules = mergeRules;
	}

	public List<String> getExpression() {
		return expression;
	}

	public void setSelectedDescription(String selectedDescription) {
		this.selectedDescription = selectedDescription;
	}

	public void setExpression(List<String> expression) {
		this.expression = expression;
	}

	/**
	 * Recreates a lazily filled table if setMappingTable(null) cleared it, so this getter does not
	 * return null.
	 */
	public DataTable getMappingTable() {
		if(this.mappingTable==null){
			this.mappingTable=new DataTable(){
				@Override
				public List<Param> getData() {
					if(this.data==null){
						this.data=new ArrayList<Param>();
					}
					return (List<Param>) this.data;
				}
			};
		}
		return this.mappingTable;
	}

	public void setMappingTable(DataTable mappingTable) {
		this.mappingTable = mappingTable;
	}


	public String getToAdd() {
		return toAdd;
	}

	public String getToRemove() {
		return toRemove;
	}

	public void setToAdd(String toAdd) {
		this.toAdd = toAdd;
	}

	public void setToRemove(String toRemove) {
		this.toRemove = toRemove;
	}

	public void setServiceMapping(List<Param> serviceMapping) {
		this.serviceMapping = serviceMapping;
	}

	public List<Param> getServiceMapping() {
		return serviceMapping;
	}

	// 控制默认显示规则
	private SelectItem[] availableDemos = { new SelectItem("dynamic", "动态识别"),
			new SelectItem("static", "静态识别"), };
	/**
	 * Written to JSON as "type". Its initializer reads availableDemos, which must stay declared
	 * above it for instance initialization order.
	 */
	@Expose
	@SerializedName(value="type")
	private String selectedDemo = availableDemos[0].getValue().toString();

	public SelectItem[] getAvailableDemos() {
		return availableDemos;
	}

	public String getSelectedDemo() {
		return selectedDemo;
	}

	/**
	 * Declared after availableDemos for the same initialization-order reason.
	 */
	private String selectedDescription = availableDemos[0].getLabel();

	public String getSelectedDescription() {
		return selectedDescription;
	}

	/**
	 * Looks up the label of the matching option. A value that matches no option is used as its own
	 * description.
	 */
	public void setSelectedDemo(String selectedDemo) {
		this.selectedDemo = selectedDemo;

		for (SelectItem si : availableDemos) {
			if (si.getValue().equals(selectedDemo)) {
				selectedDescription = si.getLabel();
				return;
			}
		}

		this.selectedDescription = selectedDemo;
	}

	/**
	 * Rows are added at the end until there are five. After that, each new row goes in at index 4:
	 * with 7 rows the new one becomes the fifth and pushes the others down.
	 */
	public void addParam(ActionEvent e) {
		DataTable table = getMappingTable();
        int size = table.getData().size();
        int maxRows = 5;
        int addPosition = size < maxRows ? size : maxRows - 1;
        table.getData().add(addPosition, new Param());
	}

	/**
	 * Decrementing i after a removal makes the loop re-check the row that shifted into slot i, so
	 * adjacent checked rows are all removed.
	 */
	public void deleteParam(ActionEvent e) {
		DataTable table = getMappingTable();
		List<Param> ps = table.getData();
		for (int i = 0; i < ps.size(); i++) {
			Param p = ps.get(i);
			if (p.isCheck()) {
				ps.remove(i);
				i--;
			}
		}
	}

	/**
	 * For the "fix" style an item must be two positive integers without leading zeros joined by
	 * "~": "3~10" passes and "0~5" fails. Other styles only reject commas. A rejected value stays
	 * in toAdd, so the user can correct it.
	 */
	public void addItem(ActionEvent event) {
		if (toAdd != null && !"".equals(toAdd)) {
			// 检查FoodItem的格式是否符合要求
			if (this.isFix()) {
				if (!toAdd.matches("^[1-9]\\d*\\~[1-9]\\d*")) {
		        	Util.showMsg("格式错误！");
					return;
				}
			} else {
				if (toAdd.contains(",")) {
					Util.showMsg("非法字符[ , ]！");
					return;
				}
			}
			// 添加foodItem
			getData().addFood(toAdd);
			// 清空toAdd
			toAdd = null;
		}
	}

	/**
	 * toRemove holds the index of the item to drop. Returning null keeps JSF on the same page.
	 */
	public String removeItem() {
		if (!FacesUtils.isBlank(toRemove)) {
			data.removeFood(Integer.parseInt(toRemove));
		}
		return null;
	}

	public void restoreDefault(ActionEvent event) {
	}
	
	/**
	 * The copy gets the same data and mapping table objects, not copies of them, so later edits
	 * through either object show up in both.
	 */
	public PositionedDynamic clone(){
		PositionedDynamic pd = new PositionedDynamic();
		pd.setName(name);
		pd.setType(type);
		pd.setRuleName(ruleName);
		pd.setSelectedDemo(this.selectedDemo);
		pd.setMessageStyle(messageStyle);
		pd.setImpClass(impClass);
		pd.setMergeRules(mergeRules);
		pd.setNameSpace(nameSpace);
		pd.setData(data);
		pd.setMappingTable(mappingTable);
		pd.setServiceid(serviceid);
		return pd;
	}
	
	/**
	 * Turns null strings into "", for example after deserialization, so later string use does not
	 * hit null.
	 */
	public void fresh(){
		if(mergeRules==null){
			mergeRules="";
		}
		if(impClass==null){
			impClass="";
		}
		if(nameSpace==null){
			nameSpace="";
		}
		if(expressionStr==null){
			expressionStr="";
		}
		if(mappintTableStr==null){
			mappintTableStr="";
		}
		if(serviceid==null){
			serviceid="";
		}
	}
}
