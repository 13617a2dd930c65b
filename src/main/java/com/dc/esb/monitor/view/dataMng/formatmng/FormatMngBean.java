/*
 * Manages format mappings (Format objects) for a console screen. The list comes from a
 * FormatMngAdaptor set through setAdaptor, and the DataTable built by getDataList reloads it
 * through getObjList whenever its data is null. Setting the data to null is therefore how each
 * change refreshes the view, and the PropertyChangeListener registered under BEANID does the same
 * when DataChangeManager fires that key, as delete does. toAddPage loads a selected mapping and
 * its template into curObject, and save checks it and stores it through TransformerSvc. Action
 * methods return navigation outcomes, with "" keeping the current page.
 */
package com.dc.esb.monitor.view.dataMng.formatmng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.service.TransformerSvc;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.FormatMngAdaptor;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

public class FormatMngBean implements ICommonAction
{
    public static final String BEANID = "formatMngBean";
    public static final String NODEID = "formatMng";
    public static final MyLog log = MyLogHelper.getFactory().getLog(FormatMngBean.class);

    /**
     * Outcomes returned by the action methods; INFO_PAGE and ADD_PAGE hold the same value.
     */
    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "addPage";
    public static final String ADD_PAGE = "addPage";

    private FormatMngAdaptor adaptor;
    private DataTable dataList;
    protected DataObject curObject;
    private DataObject queryObj;

    public DataObject getCurObject()
    {
        if (curObject == null)
        {
            curObject = newObject();
        }
        return curObject;
    }

    public void setCurObject(DataObject curObject)
    {
        this.curObject = curObject;
    }

    public DataObject getQueryObj()
    {
        if (queryObj == null)
        {
            queryObj = newObject();
        }
        return queryObj;
    }

    public void setQueryObj(DataObject queryObj)
    {
        this.queryObj = queryObj;
    }

    /**
     * 从信息浏览页面跳到服务列表页的时候，需要刷新服务列表
     *
     * @return
     */
    public String back()
    {
        // Nulling the data makes the next getData read the list again from the adaptor.
        getDataList().setData(null);
        return LIST_PAGE;
    }

    private PropertyChangeListener pcl = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Any change fired for BEANID empties the cached list, so the next read reloads it.
            getDataList().setData(null);
        }
    };

    public void initialize()
    {
        DataChangeManager.addPropertyChangeListener(BEANID, pcl);
    }

    public void removeListeners()
    {
        DataChangeManager.removePropertyChangeListener(BEANID, pcl);
    }

    public FormatMngBean()
    {
        // Registers this bean's id under its tree node and subscribes pcl before any action runs.
        Util.map_node_bean.put(NODEID, BEANID);
        initialize();
    }
    
    public String toAddPage()
    {
        // An empty objectId means a new entry; otherwise it names a row of the current table, and
        // getObjectByName looks that row up.
        String objId = FacesUtils.getRequestParameter("objectId");
        if (Util.isNull(objId))
        {
            curObject = newObject();
            return ADD_PAGE;//去新增页面
        }
        else
        {
            curObject = dataList.getObjectByName(objId);
        }
        Format temp = (Format) curObject;
        TransformerSvc svc = new TransformerSvc();
        // The mapping is read by service id and target id, but the template by service id alone.
        String mappingData = svc.getMapping(temp.getServiceId(), temp.getTargetId());
        temp.setMappingData(mappingData);
        String template = svc.getMappingTemplate(temp.getServiceId());
        temp.setTemplate(template);
        return ADD_PAGE;
    }

    public String save()
    {
        boolean success = false;
        try
        {
            // A non-null validate result returns "" and keeps the current page without saving.
            if (curObject.validate() != null)
            {
                return "";
            }
            // Uniqueness is checked only for new entries; an existing one goes straight to addNew,
            // which uses updateTransformer in both cases.
            if (curObject.isNewguy())// 新增数据
            {
                String msg = null;
                if ((msg = checkValidate()) != null)
                {
                    Util.showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);
                    return "";
                }
            }
            success = addNew();
        }
        catch (Exception e)
        {
            // Any exception leaves success false, so the page stays and the list is not refreshed.
            Util.logAndshowUiErrMessage(e);
        }
        if (success)
        {
            getDataList().setData(null);
            return LIST_PAGE;
        }
        return "";
    }

    public boolean addNew()
    {
        TransformerSvc svc = new TransformerSvc();
        // The same updateTransformer call handles new and edited formats; on false the service's
        // own message is shown.
        boolean s = svc.updateTransformer((Format) curObject);
        if (s)
        {
            Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
            return true;
        }
        Util.showUiMessage(svc.getMessage());
        return false;
    }

    public boolean update()
    {
        return false;
    }

    protected List getObjList()
    {
        // Requires setAdaptor to have been called first.
        return adaptor.retreive();
    }

    public DataTable getDataList()
    {
        if (dataList == null)
        {
            dataList = new DataTable()
            {
                public List getData()
                {
                    if (data == null)
                    {
                        data = getObjList();
                    }
                    return data;
                }
            };
        }
        return dataList;
    }

    /**
     * 删除
     *
     * @param ev
     */
    public void delete(ActionEvent ev)
    {
        List svcs = dataList.getData();
        boolean deletedata = false;
        try
        {
            // Rows are deleted one by one through the adaptor. The first error stops the loop and
            // reports its 1-based position, so a failure on the third row shows 第3个, while rows
            // deleted before it stay deleted.
            for (int i = 0; i < svcs.size(); i++)
            {
                Format g = (Format) svcs.get(i);
                if (g.isCheck())
                {
                    String s = adaptor.delete(g);
                    if (s != null)
                    {
                        Util.showMsg("删除第" + (i + 1) + "个出现错误：" + s);
                        break;
                    }
                    deletedata = true;
                }
            }
        }
        catch (Exception e)
        {
            Util.showUiMessage(e.getMessage());
            log.error(e);
        }
        if (deletedata)
        {
            getDataList().setData(null);
            // Only when at least one row went away is the list cleared and a change fired under
            // BEANID, the key pcl listens on.
            DataChangeManager.firePropertyChange(BEANID);
        }
    }

    public void query(ActionEvent ev)
    {
        // Each query reads the full list from the adaptor again and then filters it in memory.
        List list = getObjList();
        String nm = queryObj.getName();
        // An empty name, or nothing to filter, shows the full list unchanged.
        if (Util.isNull(nm) || list == null || list.size() <= 0)
        {
            getDataList().setData(list);
            return;
        }
        List os = new ArrayList();
        nm = nm.toLowerCase();
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Object object = it.next();
            // Case-insensitive prefix match: "acc" keeps "ACCOUNT_IN" but not "myAcc".
            if (((DataObject) object).getName().toLowerCase().startsWith(nm))
            {
                os.add(object);
            }
        }

        getDataList().setData(os);
    }

    public void setAdaptor(FormatMngAdaptor adaptor)
    {
        this.adaptor = adaptor;
    }

    public DataObject newObject()
    {
        DataObject temp = new Format();
        temp.setNewguy(true);
        return temp;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Unsubscribes the listener that the constructor registered.
        removeListeners();
    }

    public void confirmDelete(ActionEvent ev)
    {
        if (dataList.getSelectedItem().size() > 0)
        {
            // With rows selected, this bean is handed to ConfirmBean as the executor instead of
            // deleting here.
            ConfirmBean.setExecutor(this);
        }
        else
        {
            Util.showMsg("请选中要删除的记录");
        }
    }

    /**
     * 验证服务名是否唯一
     * @return
     */
    public String checkValidate()
    {
        Format format = (Format) curObject;
        // Type "in" is checked against the current inbound location, "out" against the outbound
        // one, and "in_out" against both, inbound first, so the inbound message wins when both
        // clash. Any other type passes, and null means no clash.
        if (format.getType().equalsIgnoreCase("in")
            || format.getType().equalsIgnoreCase("in_out"))
        {
            if (ServiceUtil.hasExists(format.getServiceId(), GlobalParam.getInstance().getCurInLoc()))
            {
                return "当前接入容器已存在同名服务";
            }
        }
        if ((format.getType().equalsIgnoreCase("out") || format.getType()
            .equalsIgnoreCase("in_out")))
        {
            if (ServiceUtil.hasExists(format.getServiceId(), GlobalParam.getInstance().getCurOutLoc()))
            {
                return "当前接出容器已存在同名服务";
            }
        }
        return null;
    }
}
