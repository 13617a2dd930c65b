/*
 * Backs the pages for managing pass-through service routes: a list page, an add/edit page and an
 * address view page under one path. The list lazily loads rows from PTServiceSvc, all rows by
 * default or filtered by queryObject after query. Edit, delete and getObjectById work on the rows
 * currently loaded. While editing, curObject is a PTService whose channel and service locations
 * drive the channel and service option lists. Changing a location rebuilds the list and drops the
 * cached select, the address selects write the chosen IDs into curObject, and save validates
 * before adding or updating.
 */
package com.dc.esb.monitor.view.routeTabMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.PTService;
import com.dc.esb.monitor.impls.service.PTServiceSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.exceptionprocess.KeyValuePare;
import com.dc.esb.monitor.view.exceptionprocess.comps.SimpleDataSelect;
import com.dc.esb.monitor.view.groupMng.DataSelect;
import com.dc.esb.monitor.view.routeInMng.MailBox;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class PTServiceMngBean extends Pages {
	private static final MyLog log = MyLogHelper.getFactory().getLog(PTServiceMngBean.class);
	
	public static final String BEANID="ptServiceMngBean";
	public static final String NODEID="ptServiceMng";
	
	/**
	 * Highlight effect with a fixed colour; changeCHLocation marks it fired after the channel list
	 * is rebuilt.
	 */
	protected Effect valueChangeEffect = new Highlight("#fda505");
	/**
	 * Both option lists are cleared and refilled in place rather than replaced, so a
	 * SimpleDataSelect still holding the old reference sees the new items.
	 */
	private ArrayList<KeyValuePare> currentChannels;
	private ArrayList<KeyValuePare> currentServices;
	
	private MyPAddress editablePaddress; 
	
	private PTService queryObject;   //用于数据列表的查询过滤
	
	private SimpleDataSelect chDataSelect;
	private SimpleDataSelect svcDataSelect;
	
	private DataSelect queueInList;
	private DataSelect queueOutList;
	
    /**
     * pagesPath must be set before the Page objects are built, because their paths are derived
     * from it; the bean then registers itself in Util.map_node_bean under NODEID.
     */
    public PTServiceMngBean(){
    	pagesPath="/esb/esbconsole/route/ptservices";
        firstPage=new Page(pagesPath+"/first.jspx");
        addPage=new Page(pagesPath+"/new.jspx");
        toFirstPage();
        setAddPage(addPage);
        Util.map_node_bean.put(NODEID, BEANID);
    }
    @Override
    public void toFirstPage(String nodeid){
        init();
        curPage=firstPage;
        setDataList(null);
        queryObject = new PTService();
        chDataSelect=null;
        queueInList=null;
        queueOutList=null;
        svcDataSelect=null;
    }
    /**
     * 表态转到添加页
     * @param event
     */
    @Override
    public void toAddPage(ActionEvent event){
    	// newguy true sends save down the addPTService branch; the session count starts at 1 for a
    	// new route.
    	curObject = new PTService();
    	curObject.setNewguy(true);
    	((PTService)curObject).setSessionCount(1);
    	curPage=addPage;
    	toPage(addPage);
    }
    /**
     * 根据查询对象中的条件，刷新数据列表
     * @param event
     */
	public void query(ActionEvent event){
        // With a null query object the current table is left unchanged.
        if(getQueryObject()!=null){
        	// The query runs on the first getData call and the rows are then kept, so the filter
        	// is read once, when the table first asks for rows.
        	dataList=new DataTable() {
	            public List getData() {
	            	if(data==null){
	            		PTServiceSvc svc=new PTServiceSvc();
	            		data=svc.query(getQueryObject(), true);
	            	}
					return data;
	            }
	        };
        }
	}
    /**
     * 根据jsp中传递过来的参数objectId，获取curObject对象
     */
    @Override
    public DataObject getObjectById(String id){
        // Linear scan of the rows already loaded, comparing the request id with getId; it may
        // trigger the lazy load and returns null when no row matches. id must not be null since
        // equals is called on it.
        List svcs=dataList.getData();
        for(int i=0;i<svcs.size();i++){
            DataObject s=(DataObject)svcs.get(i);
            if(id.equals(s.getId()))
                return s;
        }
        return null;
    }
    /**
     * 表态转到编辑页
     * @param event
     */
    @Override
    public void toEditPage(ActionEvent event){
        // The listed row object itself becomes curObject, so edits change that row; newguy false
        // sends save to update.
        curObject =getObjectById(FacesUtils.getRequestParameter("objectId")); 
        curObject.setNewguy(false);
        toPage(getAddPage());
    }
    /**
     * 获取并转向地址对象查看界面
     * @param event
     */
	public void toAddressPage(ActionEvent event){
		String id=FacesUtils.getRequestParameter("addressid");
		// The address id comes from the request parameter addressid and is loaded through
		// DBProcessHelper before the address page is shown.
		setEditablePaddress(new MyPAddress(DBProcessHelper.getAddrByID(id)));
		curPage=new Page(pagesPath+"/paddress.jspx");
    	toPage(curPage);
	}
	/**
	 * 获取接出容器列表
	 * @return
	 */
	public List<SelectItem> getProviderLocs(){
		List<SelectItem> list=new ArrayList<SelectItem>();
		List<String> locList=LocationUtil.getLocationList(2);
		// The "NULL" value is a placeholder entry, and valid rejects it with a case-insensitive
		// compare.
		list.add(new SelectItem("NULL","请选择接出容器"));
		for(String itemL:locList){
			list.add(new SelectItem(itemL,itemL));
		}
		return list;
	}
	/**
	 * 获取接入容器列表
	 * @return
	 */
	public List<SelectItem> getConsumerLocs(){
		List<SelectItem> list=new ArrayList<SelectItem>();
		List<String> locList=LocationUtil.getLocationList(1);
		list.add(new SelectItem("NULL","请选择接入容器"));
		for(String itemL:locList){
			list.add(new SelectItem(itemL,itemL));
		}
		return list;
	}
	/**
	 * 消费者、接出容器变化时，服务列有值变化，消费者的其它信息也要相应的变化
	 * @param event
	 */
    public void changeSvcLocation(ValueChangeEvent event){
    	if(curObject==null){
			return;
		}
    	PTService service=(PTService)curObject;
    	// A null or "NULL" location skips the refill, so the list keeps whatever it held before.
    	if(service.getServiceLocation()!=null && !service.getServiceLocation().equalsIgnoreCase("NULL")){
    		if(currentServices==null){
        		currentServices=new ArrayList<KeyValuePare>();
        	}else{
        		currentServices.clear();
        	}
	    	List<String> map=ServiceUtil.getSvcListByLocation(service.getServiceLocation()); 
	    	for(String name:map){
	    		currentServices.add(new KeyValuePare(name,name));
	    	}
    	}
    	/*
    	 * svcDataSelect==null不起作用，每次都重新执行getCurrentServices,所以只能人为在操作列表的
    	 * 组件发生变化时，将svcDataSelect置空，再调getServices时就会自动从当前操作列表的内容
    	 * 取数据
    	 */
    	if(svcDataSelect!=null){
    		svcDataSelect=null;
    	}
    }
    /**
     * 覆盖父类方法，获取数据列表
     */
    @Override
    public DataTable getDataList(){
    	// Only creates the table when none exists; it loads every row unfiltered, and query
    	// replaces it with a filtered table.
    	if(dataList==null){
    		dataList=new DataTable() {
    			@Override
                public List getData(){
    				if(data==null){
	    				data=new PTServiceSvc().query(null,false);
	    	        }
    				return data;
                }
            };
    	}
    	return dataList;
    }
    /**
     * 选中接入容器时，取该容器的渠道列表
     * 同时将事件效果置为真
     * @param event
     */
    public void changeCHLocation(ValueChangeEvent event){
    	if(curObject==null){
			return;
		}
    	PTService service=(PTService)curObject;
    	// Same refill rule as changeSvcLocation. Each channel map key is used as both value and
    	// label, in the map's iteration order.
    	if(service.getChannelLocation()!=null && !service.getChannelLocation().equalsIgnoreCase("NULL")){
	    	if(currentChannels==null){
	    		currentChannels=new ArrayList<KeyValuePare>();
	    	}else{
	    		currentChannels.clear();
	    	}
	    	Map<String, ChannelBean> map=ChannelUtil.getChannelList(service.getChannelLocation()); 
	    	if(map!=null && !map.isEmpty()){
	    		Iterator<String> names = map.keySet().iterator();
	    		while(names.hasNext()){
	    			String name=names.next();
	    			currentChannels.add(new KeyValuePare(name,name));
	    		}
	    	} 
    	}
    	if(chDataSelect!=null){
    		chDataSelect=null;
    	}    
    	valueChangeEffect.setFired(true);
    }
    /**
     * 删除方法
     * @param event
     */
	 public void delete(ActionEvent event){
		  // Only rows already loaded are considered; a row is deleted when its check flag is set.
		  if(dataList==null || dataList.getData().size()==0){
            return;
		  }
		  List<PTService> list=new ArrayList<PTService>();
		  for(Object item : dataList.getData()){
            if(((PTService)item).isCheck()){
                list.add((PTService)item);
            }
		  }
		  // The list is never null here, so only the empty case triggers the "nothing selected"
		  // message.
		  if(list==null || list.size()<1){
	          Util.showMsg("未选中任何配置");
	          return;
		  }
		  // Each route is deleted on its own, with one message per item, and a failure does not
		  // stop the rest. The reset afterwards reloads the list.
		  for(PTService item : list){
		  	  PTServiceSvc svc=new PTServiceSvc();
              if(svc.delPTService(item)){
            	  Util.showInfoMsg("删除穿透服务路由成功:"+item.toString());
              }else{
            	  Util.showMsg("删除穿透服务路由失败:"+svc.getMessage());
              }
		  }
		  toFirstPage(null);
	  }
	 /**
	  * 获取渠道列表
	  * @return
	  */
	 public ArrayList<KeyValuePare> getCurrentChannels(){
    	// Rebuilt on every call, not cached. Unlike changeCHLocation it does not skip a "NULL"
    	// location. The first item maps the location itself to a default-channel label. Example:
    	// location L1 with channels A and B gives (L1, default), (A, A), (B, B), with A and B in
    	// map order. It returns null if curObject was never set.
    	if(curObject!=null){
    		PTService service=(PTService)curObject;
	    	if(service.getChannelLocation()!=null){
		    	if(currentChannels==null){
		    		currentChannels=new ArrayList<KeyValuePare>();
		    	}else{
		    		currentChannels.clear();
		    	}
		    	currentChannels.add(new KeyValuePare(((PTService)curObject).getChannelLocation(),"默认渠道"));
		    	Map<String, ChannelBean> map=ChannelUtil.getChannelList(service.getChannelLocation()); 
		    	if(map!=null && !map.isEmpty()){
		    		Iterator<String> names = map.keySet().iterator();
		    		while(names.hasNext()){
		    			String name=names.next();
		    			currentChannels.add(new KeyValuePare(name,name));
		    		}
		    	} 
	    	}
    	}
    	return currentChannels;
    }
	 /**
	  * 获取服务列表
	  * @return
	  */
	public ArrayList<KeyValuePare> getCurrentServices(){
    	// Rebuilt on every call from ServiceUtil for the current service location; it returns the
    	// previous list, or null, when curObject or the location is null.
    	if(curObject!=null){
    		PTService service=(PTService)curObject;
	    	if(service.getServiceLocation()!=null){
		    	if(currentServices==null){
		    		currentServices=new ArrayList<KeyValuePare>();
		    	}else{
		    		currentServices.clear();
		    	}
		    	List<String> map=ServiceUtil.getSvcListByLocation(service.getServiceLocation()); 
		    	for(String name:map){
		    		currentServices.add(new KeyValuePare(name,name));
		    	} 
	    	}
    	}
    	return currentServices;
    }
	
	/**
	 * 获取渠道选择列表
	 * @return
	 */
	public SimpleDataSelect getChannels(){
		// The cached select is reused until it is nulled by a location change or reset, or until
		// its dictionary is null. An empty or null item list yields an empty select.
		if(chDataSelect==null || chDataSelect.getDictionary()==null){
			ArrayList<KeyValuePare> items=getCurrentChannels();
			if(items!=null && items.size()>0){
				chDataSelect=new SimpleDataSelect(items);
			}else{
				chDataSelect=new SimpleDataSelect();
			}
		}
		return chDataSelect;
	}
	
	public DataSelect getQueueOutList(){
		if(queueOutList==null){
			// Built once from the route-out addresses and reused until toFirstPage clears it; the
			// raw List cast adapts the imported list to DataSelect's constructor.
			queueOutList=new DataSelectOut((List)MailBox.importPAddressList(Util.getCommonDataAdpt().getRouteOut()));
		}
		return queueOutList;
	}
	
	public DataSelect getQueueInList(){
		if(queueInList==null){
			// Same as getQueueOutList, but for route-in addresses imported through MyPAddress.
			queueInList=new DataSelectIn((List)MyPAddress.importPAddressList(Util.getCommonDataAdpt().getRouteIn()));
		}
		return queueInList;
	}
	
	/**
	 * After the superclass handles the change, the selected address ID, or null when nothing is
	 * selected, is copied into curObject's outAddressId. curObject must already be a PTService.
	 */
	public class DataSelectOut extends DataSelect{
		public DataSelectOut(List<DataObject> dataList){
			super(dataList);
		}
		@Override
		public void selectInputValueChanged(ValueChangeEvent event) {
			super.selectInputValueChanged(event);
			if(selectedObject==null){
				((PTService)PTServiceMngBean.this.curObject).setOutAddressId(null);
			}else{
				((PTService)PTServiceMngBean.this.curObject).setOutAddressId(selectedObject.getID());
			}
		}
	}
	/**
	 * Mirror of DataSelectOut that fills curObject's inAddressId instead.
	 */
	public class DataSelectIn extends DataSelect{
		public DataSelectIn(List<DataObject> dataList){
			super(dataList);
		}
		@Override
		public void selectInputValueChanged(ValueChangeEvent event) {
			super.selectInputValueChanged(event);
			if(selectedObject==null){
				((PTService)PTServiceMngBean.this.curObject).setInAddressId(null);
			}else{
				((PTService)PTServiceMngBean.this.curObject).setInAddressId(selectedObject.getID());
			}
		}
	}
	
	
	/**
	 * 获取服务选择列表
	 * @return
	 */
	public SimpleDataSelect getServices(){
		
		// Same caching rule as getChannels; changeSvcLocation nulls svcDataSelect so the next call
		// reads the refreshed service list.
		if(svcDataSelect==null || svcDataSelect.getDictionary()==null){
			ArrayList<KeyValuePare> items=getCurrentServices();
			if(items!=null && items.size()>0){
				svcDataSelect=new SimpleDataSelect(items);
			}else{
				svcDataSelect=new SimpleDataSelect();
			}
		}
		return svcDataSelect;
	}
	/**
     * 保存已经编辑好的配置
     */
    @Override
    public void save(ActionEvent event){
        // valid returns the first failing rule's message or null. On success previousPage leaves
        // the edit page; on failure the page stays so the user can correct the input.
        String msg=valid((PTService)curObject);
        if(msg==null){        	
        	PTServiceSvc svc=new PTServiceSvc();
        	PTService service=(PTService)curObject;
        	if(service.isNewguy()){
        		if(svc.addPTService((PTService)curObject)){
                    Util.showInfoMsg("穿透服务保存成功");
                    previousPage(null);
                }else{
                	Util.showMsg("穿透服务保存失败:"+svc.getMessage());
                }
        	}else{
        		
        		
        		if(svc.update((PTService)curObject)){
                    Util.showInfoMsg("穿透服务保存成功");
                    previousPage(null);
                }else{
                	Util.showMsg("穿透服务保存失败:"+svc.getMessage());
                }
        	}
        }else{
            Util.showMsg(msg);
        }
    }
    /**
     * 校验属性
     * @param curObject
     * @return 为空通过，否则失败，提示失败原因
     */
    private String valid(PTService curObject) {
    	// Checks run in a fixed order and the first failure is returned. Both locations must be
    	// non-null because equalsIgnoreCase is called on them directly. The address IDs are
    	// compared case-insensitively, so A1 and a1 count as the same address.
    	String msg=null;
    	//验证接入容器
    	if(curObject.getChannelLocation().equalsIgnoreCase("NULL")){
    		msg="无效的接入容器";
    		return msg;
    	}
    	//验证渠道号
    	if(null==curObject.getChannelId()||"".equalsIgnoreCase(curObject.getChannelId())||curObject.getChannelId().equalsIgnoreCase("NULL")){
    		msg = "无效的渠道名称";
    		return msg;
    	}
    	
    	//验证接出容器
		if(curObject.getServiceLocation().equalsIgnoreCase("NULL")){
    		msg="无效的接出容器";
    		return msg;
    	}
    	//验证服务号
    	if(null==curObject.getServiceId()||"".equalsIgnoreCase(curObject.getServiceId())||curObject.getServiceId().equalsIgnoreCase("NULL")){
    		msg = "无效的业务服务名称";
    		return msg;
    	}
    	
    	//验证接入地址
    	if(null == curObject.getInAddressId()){
    			msg="服务接入地址不能为空";
        		return msg;
    	}
    	
    	//验证接出地址
    	if(null == curObject.getOutAddressId()){
    			msg="服务接出地址不能为空";
        		return msg;
    	}
    	
    	//验证接入地址与接出地址不能相同
    	if(curObject.getInAddressId().equalsIgnoreCase(curObject.getOutAddressId())){
    		msg="服务接入地址与服务接出地址不能相同";
    		return msg;
    	}
    
		return msg;
	}
    
    /**
     * True when ServiceUtil finds a service with this ID at the given location.
     */
    private boolean hasRouter(String serviceId,String serviceLoc){
    	boolean hasRouter=false;
    	
    	/**
    	 * 通过接口获取服务
    	 * 
    	 */
    	if(ServiceUtil.getServiceByID(serviceId, serviceLoc)!=null){
    		hasRouter=true;
    	}
    	return hasRouter;
    }
    public void setEditablePaddress(MyPAddress editablePaddress) {
		this.editablePaddress = editablePaddress;
	}
	public MyPAddress getEditablePaddress() {
		return editablePaddress;
	}
    @Override
    public void previousPage(ActionEvent e){
        // Runs the superclass navigation and then toFirstPage(); save calls this after a
        // successful add or update.
        super.previousPage(e);
        toFirstPage();
    }
	public void setQueryObject(PTService queryObject) {
		this.queryObject = queryObject;
	}
	public PTService getQueryObject() {
		return queryObject;
	}
    
}
