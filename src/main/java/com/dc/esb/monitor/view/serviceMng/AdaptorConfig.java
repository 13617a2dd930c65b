/*
 * Backs a JSF screen that edits the ordered adapter list of a service node. addAdaptor copies
 * checked entries of srcList into destList and removeAdaptor takes checked ones out, and each of
 * these two actions is reported to the registered AdaptorConfigInterceptor objects. The Ptotocol
 * variants move clones between the two lists instead. curSrvice holds the adapter whose parameters
 * are shown; for newly added adapters these come from BaseServicePool. A separate list of
 * PositionedDynamic rules is edited through curRule and indexName.
 */
package com.dc.esb.monitor.view.serviceMng;

import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adapterType.AdapterTypeManager;
import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.google.gson.annotations.Expose;
import com.icesoft.faces.component.datapaginator.DataPaginator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class AdaptorConfig {
	protected List destList;

	protected List srcList;

	/**
	 * Candidate list kept from construction. adapterTypeChanged restores srcList from it before
	 * each filter, so narrowing by type never loses entries.
	 */
	protected List tempList;

	HashMap<String, BaseServiceBean> pool;

	@Expose
	private String adapterType;

	private DataPaginator dataPaginator;

	private List<Service> requiredAdaptor;

	private List<Param> adapterParam = new ArrayList<Param>();

	private List<AdaptorConfigInterceptor> Interceptors = new ArrayList<AdaptorConfigInterceptor>();
	
	// 规则选择
	private PositionedDynamic curRule;
	
	private List<PositionedDynamic> ruleList;
	
	private String indexName;
	
	// 此标志用来标识是否有“流水号识别”规则
	private boolean hasAdd=false;
	
	// 此标志用来标识是否有“journal”规则
	private boolean hasJournal=false;
	
	private String identifyRuleID = "";
	
	
	/**
	 * @return 如果所选服务节点适配器列表中包含JournalLogService，返回true，否则返回当前标志值。
	 */
	public boolean isHasJournal() {
		// The flag is sticky: a JournalLogService entry in destList sets it to true, but when that
		// entry is absent the method returns whatever value was last stored.
		if (destList!=null){
			for (int i=0;i<destList.size();i++){
			String s=((Service)destList.get(i)).getName();
		    if(s.equals("JournalLogService")){
		    	hasJournal=true;
		    	break;
			}
		  }
		}
		return hasJournal;
	}

	public void setHasJournal(boolean hasJournal) {
		this.hasJournal = hasJournal;
	}
		
	public String getIdentifyRuleID() {
		// Returns "" instead of null while no identify adapter is flagged, so the page gets a
		// string in that case.
		if(!hasAdd &&identifyRuleID==null){
			identifyRuleID="";
		}
		return identifyRuleID;
	}

	
	public void setIdentifyRuleID(String identifyRuleID) {
		this.identifyRuleID = identifyRuleID;
	}
	
	/**
	 * @return 如果所选服务节点适配器列表中包含ServiceIdentify，SystemIdentify，StoreForwardServiceIdentifyService，
	 * 返回true，否则返回当前标志值。
	 */
	public boolean isHasAdd() {
		// Follows the same sticky rule as isHasJournal. This check also accepts
		// StoreForwardServiceIdentifyService, which addAdaptor and removeAdaptor do not flag.
		if (destList!=null){
			for (int i=0;i<destList.size();i++){
			String s=((Service)destList.get(i)).getName();
		    if(s.equals("ServiceIdentify")||s.equals("SystemIdentify")
		    		||s.equals("StoreForwardServiceIdentifyService")){
		    	hasAdd=true;
		    	break;
			}
		  }
		}
		return hasAdd;
	}

	public void setHasAdd(boolean hasAdd) {
		this.hasAdd = hasAdd;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public PositionedDynamic getCurRule() {
		if(curRule == null){
			// getRuleList never returns an empty list, so the first rule exists as the default
			// selection.
			curRule = this.getRuleList().get(0);
		}
		return curRule;
	}

	public void setCurRule(PositionedDynamic curRule) {
		this.curRule = curRule;
	}

	public List<PositionedDynamic> getRuleList() {
		 // A null or empty list is replaced by one holding a rule named "default", which is the
		 // name removeItem refuses to delete.
		 if (ruleList==null || ruleList.size()==0){
			 ruleList = new ArrayList<PositionedDynamic>();
			 PositionedDynamic pd = new PositionedDynamic();
			 pd.setRuleName("default");
			 ruleList.add(pd);
		 }
		return ruleList;
	}
	
	public void addRule(ActionEvent event){
		// Starts a blank rule marked as new. It joins ruleList only when submitItem runs with a
		// non-blank name.
		curRule = new PositionedDynamic();
		curRule.setNewguy(true);
	}
	
	public void submitItem(ActionEvent event){
		
		if(!FacesUtils.isBlank(curRule.getRuleName())){
			// Rules are matched by name: an existing name replaces that rule, and a new name is
			// appended.
			if(!isOld(curRule)){
				ruleList.add(curRule);
			}else{
				updateItem(curRule);
			}
			curRule.setNewguy(false);
		}else{
			Util.showMsg("名称不能为空！");
		}
	}
	
	/**
	 * Replaces the first rule whose name matches pd. The old entry is removed and the replacement
	 * appended, so an updated rule moves to the end of the list. For a "static" rule, only name,
	 * type, rule name, demo choice, service id and mapping table are copied into a fresh
	 * PositionedDynamic; other properties stay as a new instance has them.
	 */
	private void updateItem(PositionedDynamic pd){
		
		String name = pd.getRuleName();
		
		int i = 0;
		for(PositionedDynamic p : ruleList){
			
			if(p.getRuleName().equals(name)){
				p = pd;
				if(p.getSelectedDemo().equals("static")){
					PositionedDynamic pn = new PositionedDynamic();
					pn.setName(p.getName());
					pn.setType(p.getType());
					pn.setRuleName(p.getRuleName());
					pn.setSelectedDemo(p.getSelectedDemo());
					pn.setServiceid(p.getServiceid());
					pn.setMappingTable(p.getMappingTable());
					p = pn;
				}
				ruleList.remove(i);
				ruleList.add(p);
				Util.showInfoMsg("更新完成！");
				break;
			}
			i++;
		}
	}
	
	private boolean isOld(PositionedDynamic pd){
		boolean b = false;
		String name = pd.getRuleName();
		
		for(PositionedDynamic p : ruleList){
			if(p.getRuleName().equals(name)){
				b = true;
				break;
			}
		}
		
		return b;
	}
	
	public String removeItem(){
		if(!FacesUtils.isBlank(indexName)){
			// The "default" rule is protected. Any other matching rule is removed, and the first
			// remaining rule becomes current.
			if("default".equals(indexName)){
				Util.showMsg("默认配置不能删除！");
				return null;
			}
			for(PositionedDynamic p : ruleList){
				if(p.getRuleName().equals(indexName)){
					ruleList.remove(p);
					curRule = ruleList.get(0);
					break;
				}
			}
		}
		return null;
	}
	
	public String editItem(){
		if(!FacesUtils.isBlank(indexName)){
			for(PositionedDynamic p : ruleList){
				if(p.getRuleName().equals(indexName)){
					// Works on a clone, so edits reach ruleList only through submitItem.
					curRule = p.clone();
					break;
				}
			}
		}
		return null;
	}
	
	public void setRuleList(List<PositionedDynamic> ruleList) {
		this.ruleList = ruleList;
	}

	
	
	public AdaptorConfig(List destList, List srcList, List<Service> requiredAdaptor) {
		this.destList = destList;
		this.srcList = srcList;
		this.requiredAdaptor = requiredAdaptor;
		// tempList keeps this original srcList for adapterTypeChanged; setSrcList does not update
		// it.
		tempList = srcList;
	}

	public AdaptorConfig(List destList, List srcList, List<Service> requiredAdaptor, List<Param> adapterParam) {
		this(destList, srcList, requiredAdaptor);
		this.adapterParam = adapterParam;
	}

	public void clearSrcSelected() {
		for (int i = 0; i < srcList.size(); i++) {
			((DataObject) srcList.get(i)).setCheck(false);
		}

	}

	public List<Param> getAdapterParam() {
		return adapterParam;
	}

	public void setAdapterParam(List<Param> adapterParam) {
		this.adapterParam = adapterParam;
	}

	public List getDestList() {
		return destList;
	}

	public void setDestList(List destList) {
		this.destList = destList;
	}

	public List getSrcList() {
		return srcList;
	}

	public void setSrcList(List srcList) {
		this.srcList = srcList;
	}

	public void addAdaptor(ActionEvent e) {

		List newAdapters = new ArrayList();
		// Each checked candidate is copied as a new Service with its adapter type and parameters.
		// ConsumerClientService is never copied and stays checked.
		for (int i = 0; i < srcList.size(); i++) {
			Service s = (Service) srcList.get(i);
			if (s.isCheck()) {
				Service temp = new Service(s.getName());
				if(s.getName().equals("ServiceIdentify")||s.getName().equals("SystemIdentify")){
					this.setHasAdd(true);
				}
				
				//添加JournalLog服务节点的规则选择
				if(s.getName().equals("JournalLogService")){
					this.setHasJournal(true);
					
				}

				// 不加入ConsumerClientService服务节点
				if (!s.getName().equals("ConsumerClientService")) {
					temp.setAdapterType(s.getAdapterType());
					processParams(temp);
					destList.add(temp);
					newAdapters.add(temp);
					s.setCheck(false);
				}
			}

		}
		// Interceptors receive only the services added in this call.
		invokerInterceptors(newAdapters, "add");
	}

	public void processParams(String name) {
		Service svc = getSvcbyName(name);
		curSrvice = svc;
	}

	/**
	 * If destList already holds a service with temp's name, that one becomes current and temp gets
	 * no parameters. Otherwise temp gets a parameter table from the base service of the same name,
	 * and BaseServicePool is reloaded once when that name is missing.
	 */
	public void processParams(Service temp) {

		Service svc = getSvcbyName(temp.getName());
		
		if (svc != null) {
			
			curSrvice = svc;
		} else {
			
			BaseServiceBean baseSvc = BaseServicePool.getInstance().getPool().get(temp.getName());
			if (baseSvc==null){
				BaseServicePool.getInstance();
				BaseServicePool.refreshpool();
				baseSvc = BaseServicePool.getInstance().getPool().get(temp.getName());
			}			
			
			// getData creates an empty list on first use, so a service with no base definition
			// still shows an empty parameter table.
			DataTable params = new DataTable() {
				public List getData() {
					if (data == null) {
						data = new ArrayList();
					}
					return data;
				}
			};
			
			if (baseSvc != null) {
				params.setData(baseSvc.getAllParams());
			}
			temp.setParams(params);
			curSrvice = temp;
		}
	}
	
	private Service getSvcbyName(String name) {
		for (int i = 0; i < destList.size(); i++) {
			Service svc = (Service) destList.get(i);
			if (svc.getName().equals(name)) {
				return svc;
			}
		}

		return null;
	}

	public void removeAdaptor(ActionEvent e) {
		List newAdapters = new ArrayList();
		for (int i = 0; i < destList.size(); i++) {
			DataObject s = (DataObject) destList.get(i);
			// Entries equal to one in requiredAdaptor stay in place even when checked.
			if (s.isCheck() && !requiredAdaptor.contains(s)) {
				
				//在删除流水号识别节点时将hasAdd的值置为false
				if(s.getName().equals("ServiceIdentify")||s.getName().equals("SystemIdentify")){
					this.setHasAdd(false);
				}
				//在删除JournalLog服务节点时将hasJournal的值置为false
				if(s.getName().equals("JournalLogService")){
					this.setHasJournal(false);
					
				}
				// Stepping i back after a removal keeps the element that slid into position i from
				// being skipped.
				newAdapters.add(destList.remove(i));
				i--;
			}
		}		
		invokerInterceptors(newAdapters, "del");	
		// The first remaining adapter becomes current; if none remain, an empty Service does.
		if(destList!=null && destList.size()>0){
			curSrvice = (Service)destList.get(0);
		}else{
			curSrvice = new Service();
		}
	}

	public void addPtotocolAdaptor(ActionEvent e) {
		List<DataObject> selecetd = new ArrayList<DataObject>();
		for (int i = 0; i < srcList.size(); i++) {
			DataObject to = (DataObject) srcList.get(i);
			if (to.isCheck()) {
				// destList gets an unchecked clone, while the originals are collected and removed
				// from srcList after the loop, so the index loop never sees the list shrink.
				DataObject d = to.clone();
				d.setCheck(false);
				selecetd.add(to);
				destList.add(d);
			}
		}
		srcList.removeAll(selecetd);
	}

	public void removePtotocolAdaptor(ActionEvent e) {
		List<DataObject> selecetd = new ArrayList<DataObject>();
		for (int i = 0; i < destList.size(); i++) {
			DataObject to = (DataObject) destList.get(i);
			if (to.isCheck()) {
				selecetd.add(to);
				// The original's check is cleared before it is cloned back into srcList; the
				// originals leave destList only after the loop.
				DataObject s = (DataObject) destList.get(i);
				s.setCheck(false);
				srcList.add(s.clone());
			}

		}
		destList.removeAll(selecetd);
	}

	private void invokerInterceptors(List newAdapters, String action) {
		// Any action other than "add" is delivered as a removal.
		for (AdaptorConfigInterceptor i : Interceptors) {
			if ("add".equals(action)) {
				i.postAddAdapter(newAdapters);
			} else {
				i.postRemoveAdapter(newAdapters);
			}
		}
	}

	public void addInterceptor(AdaptorConfigInterceptor i) {
		Interceptors.add(i);
	}

	public void adaptorMoveUp(ActionEvent e) {
		// Scanning forward, each checked entry swaps with the one before it, so a checked block
		// moves up one place as a unit: [A, B*, C*] becomes [B*, C*, A]. A checked first entry
		// stays where it is.
		for (int i = 1; i < destList.size(); i++) {
			DataObject s = (DataObject) destList.get(i);
			if (s.isCheck()) {
				Object o = destList.set(i - 1, s);
				destList.set(i, o);
			}
		}

	}

	public void adaptorMoveDown(ActionEvent e) {
		// Mirror of adaptorMoveUp that scans backward; a checked last entry stays where it is.
		for (int i = destList.size() - 2; i >= 0; i--) {
			DataObject s = (DataObject) destList.get(i);
			if (s.isCheck()) {
				Object o = destList.set(i + 1, s);
				destList.set(i, o);
			}
		}

	}

	public DataPaginator getDataPaginator() {
		return dataPaginator;
	}

	public void setDataPaginator(DataPaginator dataPaginator) {
		this.dataPaginator = dataPaginator;
	}

	public void adapterTypeChanged(ValueChangeEvent e) {
		// Starting from tempList on every change lets a new type widen the list again. Type
		// matching ignores case, and InAdaptorFlowIdentifyService is always left out.
		srcList = tempList;

		if (Util.isNull(e.getNewValue()) && Util.isNull(e.getOldValue())) {
			return;
		}
		String adapterType = (String) e.getNewValue();
		if (adapterType == null) {
			return;
		}
		List remp = new ArrayList();
		for (int i = 0; i < srcList.size(); i++) {
			Service svc = (Service) srcList.get(i);
			if (adapterType.equalsIgnoreCase(svc.getAdapterType())&&!"InAdaptorFlowIdentifyService".equals(svc.getName())) {
				remp.add(svc);
			}
		}

		srcList = remp;
	}

	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	public List<SelectItem> getAdapterTypeItems() {
		return (new AdapterTypeManager()).getAdapterTypeOptions(true);
	}

	@Expose
	private List<SelectItem> destProtocolItems;

	/**
	 * Rebuilt on every call: an empty first option, then the name of each destList entry. The cast
	 * requires every entry to be a Protocol.
	 */
	public List<SelectItem> getDestProtocolItems() {
		destProtocolItems = new ArrayList<SelectItem>();
		destProtocolItems.add(new SelectItem(""));
		for (Object p : destList) {
			String name = ((Protocol) p).getName();
			SelectItem item = new SelectItem(name);
			destProtocolItems.add(item);
		}
		return destProtocolItems;
	}

	public void setDestProtocolItems(List<SelectItem> destProtocolItems) {
		this.destProtocolItems = destProtocolItems;
	}

	private DataObject curSrvice;

	public void setCurSrvice(DataObject curSrvice) {
		this.curSrvice = curSrvice;
	}

	public DataObject getCurSrvice() {
		// Defaults to the first configured adapter when none has been chosen.
		if (curSrvice == null && destList != null && destList.size() > 0) {
			curSrvice = (Service) destList.get(0);
		}
		return curSrvice;
	}

	private boolean proAdp = false;

	public void setProAdp(boolean proAdp) {
		this.proAdp = proAdp;
	}

	public boolean isProAdp() {
		return proAdp;
	}
	
	private String condition;
	
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	// 将名称包含过滤条件的服务移到列表前部
	public void filter(ActionEvent ev) {
		if(condition==null || "".equals(condition)) {
			return ;
		}
		int cursor = 0;
		// Case-insensitive substring matches move to the front in their original order, and the
		// rest keep theirs. With condition "x" and [a, bx, c, dx], bx goes to index 0 and dx to
		// index 1, giving [bx, dx, a, c]. After remove(i) and add(cursor), the next element to
		// test is back at i+1, so none is skipped.
		for(int i=0; i<srcList.size();i++) {
			DataObject svc = (DataObject)srcList.get(i);
			if(svc.getName().toLowerCase().indexOf(condition.toLowerCase())!=-1) {
				srcList.add(cursor, srcList.remove(i));
				cursor++;
			}
		}
	}
}
