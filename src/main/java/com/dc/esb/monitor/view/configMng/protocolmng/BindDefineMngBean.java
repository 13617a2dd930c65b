/*
 * A backing bean for managing binding type definitions, which are kept in the ProtocolManager
 * singleton. It lists the definitions in dataList, edits one in curObject, and holds that object's
 * extra parameters in otherParamters, which is parsed from the object's vmpath. Saving turns the
 * parameters back into vmpath, updates the manager, fires a change event and queues an ActionBean
 * for each affected container location before notifying the containers. The change listener clears
 * both tables so they are rebuilt later. curObject must be set, for example by toAddPage, before
 * otherParamters is first read, because that table's init reads curObject's vmpath.
 */
package com.dc.esb.monitor.view.configMng.protocolmng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.ActionBean;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.beans.ResultDetail;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;

public class BindDefineMngBean implements ICommonAction {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
	        BindDefineMngBean.class);
	
	/**
	 * Key used both to register pcl with DataChangeManager and as the value mapped from NODEID in
	 * Util.map_node_bean; addNew and delete fire changes under the same literal.
	 */
	public static final String BEANID = "bindDefineMngBean";
	
    public static final String NODEID = "bindDefineMngNode";

    public static final String LIST_PAGE = "listPage";

    public static final String INFO_PAGE = "infoPage";

    protected DataTable dataList;

    protected DataTable otherParamters;
    
    protected BindingDefine curObject;
    
    private BindingDefine queryObj;
    
    /**
     * Runs on any change fired under BEANID, including this bean's own saves and deletes: the list
     * data is set to null and the parameter table is dropped, so getOtherParamters builds a new
     * one from curObject on its next call.
     */
    private PropertyChangeListener pcl = new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent evt) {
            getDataList().setData(null);
            otherParamters = null;
        }
    };
    
    public BindDefineMngBean() {
        // Records in a shared static map that NODEID is served by this bean, before the listener
        // is registered.
        Util.map_node_bean.put(NODEID, BEANID);
        initialize();
    }

    public void initialize() {
        DataChangeManager.addPropertyChangeListener(BEANID, pcl);
    }
    
    public void removeListeners() {
        DataChangeManager.removePropertyChangeListener(BEANID, pcl);
    }
	
    /**
     * Without an objectId request parameter a fresh object is created (newguy true, containerType
     * 1). Otherwise the row is looked up in dataList, which getDataList must already have built,
     * and is marked as not new, so addNew skips its duplicate-name check.
     */
    public String toAddPage() {
        String objId = FacesUtils.getRequestParameter("objectId");
        if(Util.isNull(objId)) {
            curObject = (BindingDefine) newObject();
        } else {
            curObject = (BindingDefine) dataList.getObjectById(objId);
            curObject.setNewguy(false);
        }
        return INFO_PAGE;
    }
	
    /**
     * Navigation result: LIST_PAGE only when addNew succeeds; a validation message, a false return
     * or an exception all return "" so the page stays open.
     */
    public String save() {
    	boolean success = false;
    	try {
    		if(validate()!=null) {
    			return "";
    		}
    	    success = addNew();
    	} catch (Exception e ) {
    		Util.logAndshowUiErrMessage(e);
    	}
        
        if(success) {
            return LIST_PAGE;
        }
        return "";
    }
    
    /**
     * 判断不能为空参数是否填写
     * 判断是否有重复的参数名
     * @param params
     * @return
     */
    public String validateParamList(List params) {
        // The rows are checked in order and the first problem wins, numbered from 1. For example,
        // an empty name in the second row returns the message for row 2. Duplicates are found with
        // list.contains, so they depend on Param's equals.
        Param p;
        ArrayList<Param> list = new ArrayList<Param>(params.size());
        for(int i=0; i<params.size(); i++) {
            p = (Param) params.get(i);
            p.trim();
            if(Util.isNull(p.getName())) {
                return "第" + (i+1) + "行，参数名称必填";
            }
            
            if(list.contains(p)) {
                return "第" + (i+1) + "行，同名参数已存在";
            } else {
                 list.add(p);
            }
        }
        
        return null;
    }
    
    /**
     * The parameter table is checked first, and only when it passes is curObject.validate
     * consulted. A non-null result from that call is treated as a field name and shown wrapped as
     * "[name]不能为空". Null means both checks passed.
     */
    public String validate() {
    	String s = null;
    	if (otherParamters != null && otherParamters.getData()!= null) {
    		s = validateParamList(otherParamters.getData());
    	}

    	if(s!=null) {
    		Util.showUiMessage(s);
    		return s;
    	}
    	
    	s = curObject.validate();
    	if(s!=null) {
    		Util.showUiMessage("[" + s + "]不能为空");
    	}
    	return s;
    }
    
    public String back(){
        otherParamters = null;
        return LIST_PAGE;
    }
    
    /**
     * Created lazily. The anonymous init loads a fresh list from getAll each time DataTable runs
     * it.
     */
    public DataTable getDataList() {
        if(dataList==null) {
            dataList = new DataTable(){
                protected void init() {
                    super.init();
                    super.data = getAll();
                }
            };
        }
        return dataList;
    }

    /**
     * An empty vmpath gives an empty, editable list; otherwise the manager parses vmpath into
     * Param rows. curObject must be non-null here.
     */
    public DataTable getOtherParamters() {
    	if(otherParamters==null) {
    		otherParamters = new DataTable() {
                protected void init() {
                    super.init();
                    if (Util.isNull(curObject.getVmpath())) {
                        super.data = new ArrayList<Param>();
                    } else {
                        super.data = ProtocolManager.getInstance().parseBindDefine(curObject.getVmpath());
                    }
                }

            };
    	}
        
        return otherParamters;
    }
    
    public void addParam(ActionEvent e) {
        int dataSize = otherParamters.getData().size();
        int pageSize = otherParamters.getPageSize();
        // The new row goes at the end if the data fits in one page, otherwise at the last slot of
        // the first page. With pageSize 10: 4 rows insert at index 4, and 25 rows insert at index
        // 9.
        int addPosition = ((dataSize < pageSize) ? (dataSize) : (pageSize-1));
        otherParamters.getData().add(addPosition,new Param());
    }
    
    public void deleteParam(ActionEvent e) {
        List<Param> ps = otherParamters.getData();
        String msg = "";
        for(int i=0; i< ps.size(); i++){
            Param p = ps.get(i);
            if(p.isCheck()) {
                ps.remove(i);
                // Step back after a removal so that the element shifted into index i is also
                // checked.
                i--;
            }
            
        }
        if(msg.length()!=0) {
            Util.showUiMsg(msg,e);
        }
    }
    
    public boolean addNew() {
    	ProtocolManager manager = ProtocolManager.getInstance();
    	// The duplicate-name check applies only to new objects: a type name already in the
    	// manager's map is rejected for an add but allowed for an update.
    	if(manager.getBindTypeDefine().get(curObject.getTypeName())!=null && curObject.isNewguy()) {
    		Util.showMsg("[" + curObject.getTypeName() + "]已存在");
    		return false;
    	}
    	String msg = validate();
    	if(msg != null) {
    		Util.showMsg("[" + msg + "]不能为空");
    		return false;
    	}

    	try {
            // The edited parameter rows are serialized back into vmpath before the manager stores
            // the definition.
            curObject.setVmpath(manager.reverseBindDefine(getOtherParamters().getData()));
    		if(manager.updateBindTypeDefine(curObject)) {
    			if(this.curObject.isNewguy()) {
    				Util.showInfoMsg("添加新协议类型完成:" + curObject);
    			} else {
    				Util.showInfoMsg("更新协议类型完成:" + curObject);
    			}
    			// Fires the change under the bean id, so pcl clears the list and the parameter
    			// table.
    			DataChangeManager.firePropertyChange("bindDefineMngBean");
    			
    			// One ActionBean is queued for the locations selected by containerType, and
    			// doNotifyContainer then sends it. Each success and each failure message from the
    			// return detail is shown separately.
    			ActionBean bean = new ActionBean();
					bean.setActionType("update_define");
					bean.setCommand("UPDATE_BINGDING");
					ArrayList<String> locationList = new ArrayList<String>();
					locationList = getLocations(curObject.getContainerType());
					bean.setLocationList(locationList);
					bean.setSource(curObject);
					manager.pushItem(bean);
					manager.doNotifyContainer();
					ResultDetail retDetail = manager.getReturnDetail();
					List<String> successMsgs = retDetail.getSuccessMsg();
					for(String st : successMsgs){
						Util.showInfoMsg("更新容器成功:[" + st + "]");
					}
					if(retDetail.isFailure()){
						List<String> failureMsgs = retDetail.getFailureMsg();
						for(String st : failureMsgs){
							Util.showMsg("更新容器失败:[" + st + "]," + "请检查容器配置后重新保存!");
						}
                    }
        			dataList.setData(getAll());
    			
    			return true;
    		}
    	} catch (Exception e) {
    		if(log.isErrorEnabled())
    		log.error(e, e);
    		Util.showMsg(e.getMessage());
    	}
    	// Reached after a failed update or an exception; the list is still reloaded from the
    	// manager.
    	dataList.setData(getAll());
    	return false;
    }
    
	// containerType is a bit mask: bit 1 and bit 2 each select a location list
	private ArrayList<String> getLocations(int containerType) {
		ArrayList<String> list = new ArrayList<String>();
		// Example: containerType 3 adds all of list 1, then each entry of list 2 not already
		// present; containerType 0 returns an empty list.
		if ((containerType & 1) == 1) {
			list.addAll(LocationUtil.getLocationList(1));
		}
		if ((containerType & 2) == 2) {
			List<String> locations = LocationUtil.getLocationList(2);
			if (locations != null && locations.size() > 0) {
				for (String location : locations) {
					if (list.contains(location)) {
						continue;
					}
					list.add(location);
				}
			}
		}
		return list;
	}
    
    /**
     * Linear search over the current list data by getID. It throws instead of returning null when
     * no row matches.
     */
    public DataObject _getObjectById(String id) throws Exception {
        List<DataObject> list = getDataList().getData();
        for(DataObject dao : list) {
            if(dao.getID().equals(id)) {
                return dao;
            }
        }
        throw new Exception("找不到Object[id=" + id + "]");
    }
    /**
     * 删除选中的对象
     */
    public void delete(ActionEvent ev){
        // Deletes the selected rows in order and stops at the first one the manager refuses;
        // earlier deletions stay. Each deleted row queues its own delete_define ActionBean.
        // doNotifyContainer is called once for the whole batch, and only if something was queued.
        List selected = dataList.getSelectedItem();
        boolean deletedata = false;
        BindingDefine g = null;
        try {
            ProtocolManager manager = ProtocolManager.getInstance();
            int count = 0;
            for (int i = 0; i < selected.size(); i++) {
				g = (BindingDefine) selected.get(i);
				boolean deleted = manager.deleteBindTypeDefine(g);
				if (!deleted) {
					Util.showMsg("删除第" + (i + 1) + "个出现错误：" + deleted);
					break;
				}
				deletedata = true;

				ActionBean bean = new ActionBean();
				bean.setActionType("delete_define");
				bean.setCommand("UPDATE_BINGDING");
				ArrayList<String> locationList = new ArrayList<String>();
				locationList = getLocations(g.getContainerType());
				bean.setLocationList(locationList);
				bean.setSource(g);
				manager.pushItem(bean);
				count++;
			}
			if(deletedata){
				DataChangeManager.firePropertyChange("bindDefineMngBean");				
			}
			dataList.setData(getAll());
			if(count > 0){
				manager.doNotifyContainer();
			}
			Util.showInfoMsg("删除成功!");
        } catch (Exception e) {
            log.error(e);
            // Any exception is reported as the type still being used by a protocol, naming the row
            // being processed.
            Util.showMsg("请先删除使用[" + g.getName() + "]类型的协议");
        }
        
    }
    
    /**
     * 返回所有绑定类型定义
     * 
     * @return
     */
    private List getAll() {
        // Marks the manager dirty before reading its binding type map. The list order follows the
        // map's key iteration, and an empty or null map gives an empty list.
        ProtocolManager.getInstance().setDirty(true);
        Map<String, BindingDefine> map = ProtocolManager.getInstance().getBindTypeDefine();
        List<BindingDefine> list = new ArrayList<BindingDefine>();
        if (map != null && map.size() > 0) {
            Iterator<String> keys = map.keySet().iterator();
            while (keys.hasNext()) {
                list.add(map.get(keys.next()));
            }
        }
        return list;
    }
    
    /**
     * 查询对象
     */
    public void query(ActionEvent event){
        // Filters by case-insensitive prefix of the type name. Typing "ht" keeps
        // "HTTPServiceConnector". The result replaces the table data only; the manager is not
        // changed.
        if(queryObj==null) {
            return;
        }
        
        String typeName = queryObj.getTypeName();
        
        List<BindingDefine> list = this.getAll();
        
        if(list==null) {
            return;
        }
        List<DataObject> destObject = new ArrayList<DataObject>();
        for(BindingDefine obj : list) {
            if(obj.getTypeName().toLowerCase().startsWith(typeName.toLowerCase())){
                destObject.add(obj);
            }
        }
        
        this.getDataList().setData(destObject);
    }
    

    public DataObject newObject() {
        BindingDefine define = new BindingDefine();
        define.setNewguy(true);
        // A containerType of 1 selects only location list 1 in getLocations and marks the type as
        // server side in CommonProtocolConfigFactory.
        define.setContainerType(1);
        return define;
    }

	public BindingDefine getQueryObj() {
		// Created lazily so that form bindings always have a target object.
		if(queryObj==null) {
            queryObj = new BindingDefine();
        }
        return queryObj;
	}

	public void setQueryObj(BindingDefine queryObj) {
		this.queryObj = queryObj;
	}
	
    public BindingDefine getCurObject() {
        if(curObject==null) {
            curObject = (BindingDefine) newObject();
        }
        return curObject;
    }

    public void setCurObject(BindingDefine curObject) {
        this.curObject = curObject;
    }
    public void confirmDelete(ActionEvent ev) {
		// This bean is passed to ConfirmBean as its executor only when at least one row is
		// selected; otherwise a prompt is shown.
		if (dataList.getSelectedItem().size() > 0) {
			ConfirmBean.setExecutor(this);
		} else {
			Util.showMsg("请选中要删除的记录");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();		
		// Unregisters pcl from DataChangeManager when the bean is finalized.
		this.removeListeners();
	}
}
