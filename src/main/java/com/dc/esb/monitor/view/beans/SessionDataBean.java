/*
 * Managed-bean state for the monitor UI: it holds the chosen default in, out and kernel node
 * names, select-item lists for nodes, groups and routes, and a set of rerender targets. Default
 * nodes are resolved by matching the three names against the node list of the nodeMngBean managed
 * bean. Each matched Node gets a default type label, the names are stored in the GlobalParam
 * singleton, and they are persisted as three cookies. getDefaultNodes fills the table lazily,
 * first from request cookies and then from GlobalParam. Node select lists are cached until
 * resetSiNodes clears them.
 */
package com.dc.esb.monitor.view.beans;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.GroupSvc;
import com.dc.esb.monitor.view.CommonDataAdpt;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Node;
import com.dc.esb.monitor.view.configMng.nodeMng.NodeMngBean;
import com.dc.esb.monitor.view.groupMng.DataSelect;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.routeInMng.MailBox;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class SessionDataBean {

	private static final String NODE_IN="nodeIn";
	
	private static final String NODE_KERNEL="nodeKernel";
	
	private static final String NODE_OUT="nodeOut";
	public static final String BEANID="sessionDataBean";
	
	/**
	 * Fetches the instance registered under BEANID through FacesUtils rather than constructing
	 * one.
	 */
	public static SessionDataBean getSessionDataBean() {
		return (SessionDataBean) FacesUtils.getManagedBean(SessionDataBean.BEANID);
	}
	
	private DataTable routeTable;
	
	private String nodeIn;
	private String nodeOut;
	private String nodeKernel;
	
	/**
	 * Collections.synchronizedSet guards single adds and removes, but iterating the returned set
	 * still needs a lock on the set itself.
	 */
	private Set<Rerender> rerenderList=Collections.synchronizedSet(new HashSet<Rerender>());
    
	/**
	 * getData returns the raw data field without loading anything, so null means no defaults have
	 * been resolved yet; getDefaultNodes relies on that to trigger lazy loading.
	 */
	protected DataTable defaultNodes=new DataTable(){
		
		@Override
		public List getData() {
			return data;
		}
	};
	

	private List<Group>groupList;
	
	
	
	
	/**
	 * Refetches from commonDataAdpt on every call and overwrites the field, so a value passed to
	 * setGroupList is replaced on the next read.
	 */
	public List<Group> getGroupList() {
		
		groupList = commonDataAdpt.getGroupList();
		return groupList;
	}
	
	/**
	 * Linear scan returning the first group whose name equals the argument, or null when none
	 * matches.
	 */
	public Group getGroupByName(String name){
		List<Group> list=getGroupList();
		for(int i=0;i<list.size();i++){
			Group d=list.get(i);
			if(d.getName().equals(name))
				return d;
		}
		return null;
	}
	
	public void setGroupList(List<Group> groupList) {
		this.groupList = groupList;
	}

	private List<SelectItem> groupSelectItems;
	
	/**
	 * Rebuilt from a fresh group list on each call, so it always carries the leading blank item
	 * added by buildSelectItems.
	 */
	public List<SelectItem> getGroupSelectItems() {
		groupSelectItems=buildSelectItems(getGroupList());
		return groupSelectItems;
	}

	public void setGroupSelectItems(List<SelectItem> groupSelectItems) {
		this.groupSelectItems = groupSelectItems;
	}

	private GroupSvc groupSvc=new GroupSvc();
	
	public void addGroup(Group g){
		
	}
	
	public void deleteGroups(List deleteList){
		
	}
	
	public void setRouteTable(DataTable routeTable) {
		this.routeTable = routeTable;
	}

	

	public String getNodeIn() {
		return nodeIn;
	}

	public void setNodeIn(String nodeIn) {
		this.nodeIn = nodeIn;
	}

	public String getNodeOut() {
		return nodeOut;
	}

	public void setNodeOut(String nodeOut) {
		this.nodeOut = nodeOut;
	}

	public String getNodeKernel() {
		return nodeKernel;
	}

	public void setNodeKernel(String nodeKernel) {
		this.nodeKernel = nodeKernel;
	}

	/**
	 * Clears the cached node select lists so the next getSiNode* call reloads them from the common
	 * data adapter.
	 */
	public void resetSiNodes(){
		siNodeIn=null;
		siNodeOut=null;
		siNodeKernel=null;
	}
	private List<SelectItem> siNodeIn;
	private List<SelectItem> siNodeOut ;
	private List<SelectItem> siNodeKernel;

	public List<SelectItem> getSiNodeIn() {

		if (siNodeIn == null) {
			siNodeIn = Util.getCommonDataAdpt().getSiNodeIn();
		}
		return siNodeIn;
	}

	
	
	/**
	 * Every element must be a DataObject; each name becomes both value and label. Example: objects
	 * named A and B give three items: blank, A, B, with the blank first so a select can show no
	 * choice.
	 */
	public static List<SelectItem> buildSelectItems(List list) {

		List<SelectItem> sis = new ArrayList<SelectItem>(list.size() + 1);
		sis.add(new SelectItem("", ""));
		for (int i = 0; i < list.size(); i++) {
			DataObject d = (DataObject) list.get(i);
			sis.add(new SelectItem(d.getName(), d.getName()));
		}
		return sis;
	}
	
	/**
	 * Unlike buildSelectItems there is no blank entry, and null or empty input yields null rather
	 * than an empty list; ["x"] gives one item with value and label x.
	 */
	public static List<SelectItem> buildSelectItemsByStringList(List<String> list) {

		if(list==null||list.size()==0)
			return null;
		List<SelectItem> sis = new ArrayList<SelectItem>(list.size());
		for (int i = 0; i < list.size(); i++) {
			sis.add(new SelectItem(list.get(i),list.get(i)));
		}
		return sis;
	}

	public List<SelectItem> getSiNodeOut()  {

		if (siNodeOut == null) {
			siNodeOut = Util.getCommonDataAdpt().getSiNodeOut();
		}
		return siNodeOut;
	}
	
	public List<SelectItem> getSiNodeKernel()  {

		if (siNodeKernel == null) {
			siNodeKernel = Util.getCommonDataAdpt().getSiNodeKernel();
		}
		return siNodeKernel;
	}

	/**
	 * True only when all three adapter lists are null; since a null result is not cached, each
	 * call asks the adapter again.
	 */
	public boolean isFirstInstall(){
		return getSiNodeOut()==null&&getSiNodeIn()==null&&getSiNodeKernel()==null;
	}
	/**
	 * If any of the three names is missing, first tries to restore them from cookies, then reports
	 * whether the default table, which getDefaultNodes may itself load, holds at least one node.
	 */
	public boolean isSetdefaultNodes(){
		if(Util.isNull(nodeIn)||Util.isNull(nodeOut)||Util.isNull(nodeKernel))
			loadCookie();
		List dnodes=getDefaultNodes().getData();
		return dnodes!=null&&dnodes.size()>0;
		
	}
	
	/**
	 * Validates the currently bound names against the node list and, on success, writes the
	 * cookies.
	 */
	public boolean saveDefaultNode(){
		if(updateDefaultNodes(nodeIn,nodeOut,nodeKernel))
		{
			setCookie();
			return true;
		}
		return false ;
	}
	
	/**
	 * The request cookie map is keyed by cookie name with Cookie objects as values; a missing
	 * cookie leaves its name null, which makes updateDefaultNodes return false.
	 */
	public boolean loadCookie(){
		Map<String, Object> m = FacesContext.getCurrentInstance().
				getExternalContext().getRequestCookieMap();
		Iterator<String> i = m.keySet().iterator();
		String cookieNodeIn=null;
		String cookieNodeOut=null;
		String cookieNodeKernel=null;
		while (i.hasNext()) {
		
			String n = i.next();
			
			
			Cookie o = (Cookie) m.get(n);
			
			if(NODE_IN.equals(n))
				cookieNodeIn=o.getValue();
			else if(NODE_OUT.equals(n))
				cookieNodeOut=o.getValue();
			else if(NODE_KERNEL.equals(n))
				cookieNodeKernel=o.getValue();

			
		}
		return updateDefaultNodes(cookieNodeIn,cookieNodeOut,cookieNodeKernel);
		
	}
	
	/**
	 * Only the NODE_IN cookie is expired (max age 0) on the application path; the out and kernel
	 * cookies remain, but loadCookie needs all three names, so the defaults are not restored from
	 * them.
	 */
	public void clearDefaultNodes(){
		nodeIn = null;
		nodeOut = null;
		nodeKernel = null;
		GlobalParam.getInstance().setCurInLoc(nodeIn);
		GlobalParam.getInstance().setCurOutLoc(nodeOut);
		GlobalParam.getInstance().setCurKernelLoc(nodeKernel);
		if (defaultNodes.getData() != null)
			for (Object o : defaultNodes.getData()) {
				Node n = ((Node) o);
				n.setStrType(null);
			}
		defaultNodes.setData(null);
		Cookie c = new Cookie(NODE_IN, nodeIn);
		c.setMaxAge(0);
		c.setPath(getAppName());
		FacesUtils.getServletResponse().addCookie(c);
	} 
	/**
	 * 2592000 is 30 × 24 × 3600, that is 30 days.
	 */
	private static final int COOKIE_AGE=2592000;//cookie的存活时间，秒，默认为一个月
	/**
	 * Besides adding each cookie to the response, it puts it into the request cookie map that
	 * loadCookie reads, so later lookups in the same request find the new values.
	 */
	private void setCookie(){

		HttpServletResponse response = FacesUtils
				.getServletResponse();
		String appname = getAppName();
		
		Map<String, Object> m = FacesContext.getCurrentInstance()
				.getExternalContext().getRequestCookieMap();
		
		Cookie c = new Cookie(NODE_IN, nodeIn);
		c.setMaxAge(COOKIE_AGE);
		c.setPath(appname);
		response.addCookie(c);
		m.put(NODE_IN, c);
		
		
		c = new Cookie(NODE_OUT, nodeOut);
		c.setMaxAge(COOKIE_AGE);
		c.setPath(appname);
		response.addCookie(c);
		m.put(NODE_OUT, c);
		
		c = new Cookie(NODE_KERNEL, nodeKernel);
		c.setMaxAge(COOKIE_AGE);
		c.setPath(appname);
		response.addCookie(c);
		m.put(NODE_KERNEL, c);

	}
	
	public String getAppName() {
		StringBuffer s = FacesUtils.getServletRequest()
				.getRequestURL();
		int i = s.indexOf("/", s.indexOf("//") + 2);
		int   end  =   s.indexOf("/",   i+1);
		if (i >= 0&&end>i)
			return s.substring(i, end+1);
		
		return null;
	}
	
	/**
	 * r sums the flags and reaches 7 only when each of the three names matched one node of a
	 * suitable type. A node filling two roles gets the summed value, for example 6 for out plus
	 * kernel. Two in-nodes with the same name push r to 8, and the update fails.
	 */
	private boolean updateDefaultNodes(String nodeInName,String nodeOutName,String nodeKernelName){
		if(!Util.isNull(nodeInName)&&!Util.isNull(nodeOutName)&&!Util.isNull(nodeKernelName)){
			NodeMngBean nb=(NodeMngBean)FacesUtils.getManagedBean("nodeMngBean");
			List list = nb.getDataList().getData();
			if(nb!=null&&list.size()>=1){
				// bit flags: 1 = in node, 2 = out node, 4 = kernel node
				Map<Node,Integer> mm=new HashMap<Node,Integer>(3);
				int r=0;
				
				for(Object o:list){
					Node n=(Node)o;
					if(n.getName().equals(nodeInName)&&Node.isInNode(n.getType())){
						r=r+1;
						mm.put(n,1+getNCode(mm,n));
					}
					if(n.getName().equals(nodeOutName)&&Node.isOutNode(n.getType())){
						mm.put(n,2+getNCode(mm,n));
						r=r+2;
					}
					if(n.getName().equals(nodeKernelName)&&Node.isKernalNode(n.getType())){
						mm.put(n,4+getNCode(mm,n));
						r=r+4;
					}	
				}
				// Labels on the previous defaults are cleared first so only the newly matched
				// nodes carry a default label; then the names go to the fields, GlobalParam and
				// cookies.
				if(r==7){
					if (defaultNodes.getData() != null)
						for (Object o : defaultNodes.getData()) {
							Node n = ((Node) o);
							n.setStrType(null);
						}
					List<Node> dfn=new ArrayList<Node>(3);
					for(Node n:mm.keySet()){
						// Label is the fixed prefix followed by Node.convertType2String of the
						// summed flag value as a string.
						n.setStrType("默认"+Node.convertType2String(mm.get(n).toString()));
						dfn.add(n);
					}
					nodeIn = nodeInName;
					nodeOut = nodeOutName;
					nodeKernel = nodeKernelName;
					GlobalParam.getInstance().setCurInLoc(nodeIn);
					GlobalParam.getInstance().setCurOutLoc(nodeOut);
					GlobalParam.getInstance().setCurKernelLoc(nodeKernel);
					setCookie();
					defaultNodes.setData(dfn);	
					
					return true;					
				}
				
			}
		}
		return false;
		
	}
	
/**
 * Takes the node list from the caller and also accepts r == 0: when no name matches, it still
 * stores the names in the fields, GlobalParam and cookies, and sets an empty table.
 */
private boolean updateDefaultNodes(String nodeInName,String nodeOutName,String nodeKernelName,List list){
		if(!Util.isNull(nodeInName)&&!Util.isNull(nodeOutName)&&!Util.isNull(nodeKernelName)){
			NodeMngBean nb=(NodeMngBean)FacesUtils.getManagedBean("nodeMngBean");
			if(nb!=null&&list.size()>=1){
				Map<Node,Integer> mm=new HashMap<Node,Integer>(3);
				int r=0;
				
				for(Object o:list){
					Node n=(Node)o;
					if(n.getName().equals(nodeInName)&&Node.isInNode(n.getType())){
						r=r+1;
						mm.put(n,1+getNCode(mm,n));
					}
					if(n.getName().equals(nodeOutName)&&Node.isOutNode(n.getType())){
						mm.put(n,2+getNCode(mm,n));
						r=r+2;
					}
					if(n.getName().equals(nodeKernelName)&&Node.isKernalNode(n.getType())){
						mm.put(n,4+getNCode(mm,n));
						r=r+4;
					}	
				}
				if(r==7||r==0){
					if (defaultNodes.getData() != null)
						for (Object o : defaultNodes.getData()) {
							Node n = ((Node) o);
							n.setStrType(null);
						}
					List<Node> dfn=new ArrayList<Node>(3);
					for(Node n:mm.keySet()){
						n.setStrType("默认"+Node.convertType2String(mm.get(n).toString()));
						dfn.add(n);
					}
					nodeIn = nodeInName;
					nodeOut = nodeOutName;
					nodeKernel = nodeKernelName;
					GlobalParam.getInstance().setCurInLoc(nodeIn);
					GlobalParam.getInstance().setCurOutLoc(nodeOut);
					GlobalParam.getInstance().setCurKernelLoc(nodeKernel);
					setCookie();
					defaultNodes.setData(dfn);	
					
					return true;					
				}
				
			}
		}
		return false;
		
	}

	/**
	 * Returns the flags already recorded for the node, or 0, so a node matching several roles
	 * accumulates them, for example 1 and then +4 gives 5.
	 */
	private static int getNCode(Map<Node,Integer> mm,Node n){
		Integer i=mm.get(n);
		return i==null?0:i.intValue();
	}
	
	/**
	 * Set once at construction; the group and route getters use this reference, while the
	 * getSiNode* methods call Util.getCommonDataAdpt() each time.
	 */
	private CommonDataAdpt commonDataAdpt=Util.getCommonDataAdpt();
	
	
	private DataSelect routeInSelect;

	/**
	 * Built once from the adapter's route-in data; no method here resets it, so it stays cached
	 * for the bean's lifetime.
	 */
	public DataSelect getRouteInSelect() {
		if (routeInSelect == null) {
			routeInSelect = new DataSelect((List) MyPAddress
					.importPAddressList(commonDataAdpt.getRouteIn()));
		}
		return routeInSelect;
	}

	private DataSelect routeOutSelect;

	public DataSelect getRouteOutSelect() {
		if (routeOutSelect == null) {
			routeOutSelect = new DataSelect((List) MailBox
					.importPAddressList(commonDataAdpt.getRouteOut()));
		}
		return routeOutSelect;
	}
	
	private String nodeMngTips;
	public String getNodeMngTips(){
		
		// isSetdefaultNodes may read cookies and load the default table before the message key is
		// chosen.
		if(isSetdefaultNodes())
			return MessageBundleLoader.getMessage("node.intro");
		else
			return MessageBundleLoader.getMessage("node.selectnode.tip");
	}
	public DataTable getDefaultNodes()  {

		
		// Cookies are consulted only while the table is null; if they don't resolve all three
		// nodes, the names held in GlobalParam are tried. When neither source succeeds, data stays
		// null and the next call retries.
		if (defaultNodes.getData() == null&&!loadCookie()) {
			
			
			if(defaultNodes.getData() == null||defaultNodes.getData().size()!=3)
				loadFromCurrent();
		}
		
		return defaultNodes;
	}
	
	/**
	 * Same as loadFromCurrent but matches against the supplied list through the variant that also
	 * accepts no matches.
	 */
	private void loadFromCurrentForNode(List l)  {
		
		GlobalParam instance= GlobalParam.getInstance();
		String nodeInName=instance.getCurInLoc();
		String nodeOutName=instance.getCurOutLoc();
		String nodeKernelName=instance.getCurKernelLoc();
		updateDefaultNodes(nodeInName,nodeOutName,nodeKernelName,l);

	}
	
	private void loadFromCurrent()  {
		
		GlobalParam instance= GlobalParam.getInstance();
		String nodeInName=instance.getCurInLoc();
		String nodeOutName=instance.getCurOutLoc();
		String nodeKernelName=instance.getCurKernelLoc();
		updateDefaultNodes(nodeInName,nodeOutName,nodeKernelName);

	}

	public Set<Rerender> getRerenderList() {
		return rerenderList;
	}

	/**
	 * Unlike updateDefaultNodes, nodes are matched by name only without a type check,
	 * GlobalParam.setRelationship is called after the names are stored, and no cookies are
	 * written.
	 */
	private boolean saveRelation(String nodeInName,String nodeOutName,String nodeKernelName){
		if(!Util.isNull(nodeInName)
				&&!Util.isNull(nodeOutName)
				&&!Util.isNull(nodeKernelName)){
			NodeMngBean nb=(NodeMngBean)FacesUtils.getManagedBean("nodeMngBean");
			List list=nb.getDataList().getData();
			if(nb!=null&&list.size()>=1){
				Map<Node,Integer> mm=new HashMap<Node,Integer>(3);
				int r=0;
				
				for(Object o:list){
					Node n=(Node)o;
					if(n.getName().equals(nodeInName)){
						r=r+1;
						mm.put(n,1+getNCode(mm,n));
					}
					if(n.getName().equals(nodeOutName)){
						mm.put(n,2+getNCode(mm,n));
						r=r+2;
					}
					if(n.getName().equals(nodeKernelName)){
						mm.put(n,4+getNCode(mm,n));
						r=r+4;
					}	
				}
				if(r==7){
					if (defaultNodes.getData() != null)
						for (Object o : defaultNodes.getData()) {
							Node n = ((Node) o);
							n.setStrType(null);
						}
					List<Node> dfn=new ArrayList<Node>(3);
					for(Node n:mm.keySet()){
						n.setStrType("默认"+Node.convertType2String(mm.get(n).toString()));
						dfn.add(n);
					}
					nodeIn = nodeInName;
					nodeOut = nodeOutName;
					nodeKernel = nodeKernelName;
					GlobalParam.getInstance().setCurInLoc(nodeIn);
					GlobalParam.getInstance().setCurOutLoc(nodeOut);
					GlobalParam.getInstance().setCurKernelLoc(nodeKernel);
					GlobalParam.getInstance().setRelationship();
					defaultNodes.setData(dfn);	
					
					return true;					
				}
				
			}
		}
		return false;		
	}
	public boolean saveRelation(){
		return saveRelation(nodeIn, nodeOut, nodeKernel);
	}
	/**
	 * Action-listener form that writes the cookies only when the relation was saved.
	 */
	public boolean saveRelation(ActionEvent e){
		
		if (saveRelation()) {
			setCookie();
			return true;
		}
		return false;
	}
}
