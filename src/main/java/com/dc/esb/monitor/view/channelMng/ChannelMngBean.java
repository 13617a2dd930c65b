/*
 * Backs the channel management screens: it lists channels, edits one channel, and starts, stops
 * and deletes the channels the user has selected. The channel table, the current object, the query
 * object and the edit page are all created on first access and kept on the bean. toAddPage sets
 * curObject before it builds a new AddPage, because the AddPage constructor loads the channel's
 * stored settings into whatever object is current. save runs validate and then addNew or update,
 * copying the adapters and parameters held in the AddPage onto the channel. Every add, update or
 * full delete fires CHANNEL_CFG_CHANGE, and the listener registered in initialize reloads the
 * channel list.
 */
package com.dc.esb.monitor.view.channelMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.RunnableCompManager;
import com.dc.esb.monitor.impls.service.ServiceStatusMng;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.BundlesFactory;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.VarResourceBundle;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateManager;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.configMng.protocolmng.ProtocolMngBean;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfigInterceptor;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.icesoft.faces.component.ext.RowSelectorEvent;
import com.icesoft.faces.component.paneltabset.TabChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

/**
 * <p>
 * Title: 渠道管理的backingBean类
 * </p>
 * 这个类提供了管理渠道管理界面的几种行为
 */
public class ChannelMngBean implements ICommonAction {
    // 日志记录器
    public final static MyLog log = MyLogHelper.getFactory().getLog(ChannelMngBean.class);

    // 托管Bean的名称
    final public static String BEANID = "channelMngBean";
    final public static String NODEID = "channelMngNode";
    // 页面导航结果
    final public static String LIST_PAGE = "listPage";
    /**
     * Navigation outcomes: toAddPage returns INFO_PAGE to open the edit page, while a successful
     * save and back return LIST_PAGE.
     */
    final public static String INFO_PAGE = "infoPage";
    // 渠道发生变更时触发
    private static final String CHANNEL_CFG_CHANGE = "CHANNEL_CFG_CHANGE";
    // 资源文本
    private VarResourceBundle bundle = BundlesFactory.getInstance().getMsgBundle();
    // 当前上下文。
    private FacesContext context = FacesContext.getCurrentInstance();
    // 渠道列表
    private DataTable dataList;
    // 当前渠道
    private DataObject curObject;
    // 查询对象
    private DataObject queryObj;
    // 添加渠道的页面
    private Page addPage;
    // 协议适配器
    private AdaptorConfig protocolAdaptor;

    /**
     * Set default value first time
     *
     * @return Page
     */
    public Page getAddPage() {
        // The AddPage constructor initializes curObject from its stored channel settings, so the
        // page reflects whichever object is current when it is first requested; toAddPage later
        // replaces it after changing curObject.
        if (addPage == null) {
            addPage = new AddPage("");
        }
        return addPage;
    }

    /**
     * 当前对象管理
     *
     * @return DataObject
     */
    public DataObject getCurObject() {
        // Created on first access as a new channel, so the edit page always has an object to bind
        // to.
        if (curObject == null) {
            curObject = newObject();
        }
        return curObject;
    }

    /**
     * 设置当前对象
     *
     * @param curObject DataObject
     */
    public void setCurObject(DataObject curObject) {
        this.curObject = curObject;
    }

    /**
     * 查询对象管理
     *
     * @return DataObject
     */
    public DataObject getQueryObj() {
        if (queryObj == null) {
            queryObj = newObject();
        }
        return queryObj;
    }

    /**
     * 设置查询对象
     *
     * @param queryObj DataObject
     */
    public void setQueryObj(DataObject queryObj) {
        this.queryObj = queryObj;
    }

    /**
     * Marks the Channel as new, so save sends it to addNew instead of update and validate requires
     * a name. It also drops the cached protocolAdaptor, so getProtocolAdaptor rebuilds it for this
     * object.
     */
    public DataObject newObject() {
        Channel channel = new Channel();
        protocolAdaptor = null;
        channel.setNewguy(true);// don't forget this;!!;
        return channel;
    }

    /**
     * Replaces the table rows with the channels matched by the name typed into the query object;
     * the filtering itself is done by the common data adapter.
     */
    public void query(ActionEvent e) {
        dataList.getData().clear();
        String nm = getQueryObj().getName();
        List list = getAll(nm);
        dataList.setData(list);
    }

    /**
     * validate returns null when the input is valid, or else a message it has already queued for
     * display. Any message, a failed add or update, or an exception gives the empty outcome, so
     * the user stays on the edit page. Only a successful save returns LIST_PAGE.
     */
    public String save() {
        boolean success = false;
        try {
            String msg = validate();
            if (msg != null) {
                return "";
            }
            if (curObject.isNewguy()) {
                success = addNew();
            } else {
                success = update();
            }

        } catch (Exception e) {
            Util.logAndshowUiErrMessage(e);

        }
        if (success) {
            return LIST_PAGE;
        }
        return "";
    }

    public String toAddPage() {
        // A blank objectId means "add"; otherwise the id is used as a channel name and looked up
        // in the current table data.
        String objId = FacesUtils.getRequestParameter("objectId");

        if (Util.isNull(objId)) {
            curObject = newObject();
        } else {
            curObject = dataList.getObjectByName(objId);
        }
        // curObject must be set before AddPage is constructed, since the constructor initializes
        // that object; the protocol adaptor is cleared so it is rebuilt for the new current
        // object.
        protocolAdaptor = null;
        addPage = new AddPage("");

        return INFO_PAGE;
    }

    /**
     * Protocols come from the protocol adaptor, while adapters and parameters are copied from the
     * AddPage's adapter config onto the channel before it is stored. addChannel returns null on
     * success or an error text. This requires addPage to be an AddPage instance.
     */
    public boolean addNew() {
        List<Protocol> chProtocols = getProtocolAdaptor().getDestList();
        String error = null;
        ((Channel) curObject).setAdaptor(((AddPage) addPage).getOutAdaptorConfig().getDestList());
        ((Channel)
                curObject).setAdapterParam(((AddPage) addPage).getOutAdaptorConfig().getAdapterParam());
        error = Util.getCommonDataAdpt().addChannel((Channel) curObject, chProtocols);
        if (error == null) {
            // success
            DataChangeManager.firePropertyChange(CHANNEL_CFG_CHANGE);
            Util.showOperMessage(curObject.getName(), "渠道", OperateType.ADDSUCCESS, "");

            dataList.setData(getAll());

            return true;
        } else {
            // The change event fires on failure as well, so listeners reload the list in both
            // cases.
            DataChangeManager.firePropertyChange(CHANNEL_CFG_CHANGE);
            // fail;
            Util.showOperMessage(curObject.getName(), "渠道", OperateType.ADDFAIL, error);
            return false;
        }

    }

    /**
     * Mirrors addNew but stores through updateChannel. On success the table is reloaded before the
     * message is shown.
     */
    public boolean update() {
        List<Protocol> chProtocols = getProtocolAdaptor().getDestList();
        String error = null;
        ((Channel) curObject).setAdaptor(((AddPage) addPage).getOutAdaptorConfig().getDestList());
        ((Channel)
                curObject).setAdapterParam(((AddPage) addPage).getOutAdaptorConfig().getAdapterParam());
        error = Util.getCommonDataAdpt().updateChannel((Channel) curObject, chProtocols);
        if (error == null) {
            // success
            DataChangeManager.firePropertyChange(CHANNEL_CFG_CHANGE);
            dataList.setData(getAll());
            Util.showOperMessage(curObject.getName(), "渠道", OperateType.UPDATESUCCESS, "");
            return true;
        } else {
            DataChangeManager.firePropertyChange(CHANNEL_CFG_CHANGE);
            // fail;
            Util.showOperMessage(curObject.getName(), "渠道", OperateType.UPDATEFAIL, error);
            return false;
        }
    }

    public List getAll() {
        return Util.getCommonDataAdpt().getChannelList();
    }

    public List getAll(String channelName) {
        return Util.getCommonDataAdpt().getChannelList(channelName);
    }

    /**
     * 卸载渠道之前将渠道的状态调用生效接口判断渠道是否被停止
     *
     * @param ev ActionEvent
     * @return boolean
     */
    public boolean preDelete(ActionEvent ev) {
        // Checks every selected channel against its status at the current location. The loop
        // continues after the first running channel, so each running channel gets its own message.
        // It returns true only when none is running. An empty selection or any exception returns
        // false.
        try {
            List<DataObject> channelList = dataList.getSelectedItem();
            if (channelList.size() == 0) {
                Util.showUiMessage("未选择任何渠道");
                return false;
            }
            boolean flag = true;
            for (DataObject ch : channelList) {
                ch = (Channel) ch;
                if (!hasStopped(((Channel) ch).getName(),
                        GlobalParam.getInstance().getCurInLoc())) {
                    if (flag) {
                        flag = false;
                    }
                    Util.showUiMessage("删除渠道失败：渠道" + ((Channel) ch).getName() + "正在运行,请先停止渠道");
                }
            }
            return flag ? true : false;
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            return false;
        }
    }

    @Override
    public void delete(ActionEvent event) {
        String name = "";
        try {
            List<DataObject> channelList = dataList.getSelectedItem();
            for (DataObject ch : channelList) {
                Channel c = (Channel) ch;
                // get name;
                name += "," + c.getName();
                String s = Util.getCommonDataAdpt().deleteChannel(c);
                // Deletion stops at the first failure. Channels deleted before it stay deleted,
                // and the change event is not fired on this path.
                if (s != null) {
                    // fail;
                    Util.showOperMessage(name.substring(1), "渠道", OperateType.DELETEFAIL, s);
                    log.error("删除渠道失败：" + s);
                    return;
                }
                // 重新加载渠道列表
                dataList.setData(Util.getCommonDataAdpt().getChannelList());
            }
            DataChangeManager.firePropertyChange(CHANNEL_CFG_CHANGE);
            Util.showOperMessage(name.substring(1), "渠道", OperateType.DELETESUCCESS, "");
            log.error("删除渠道成功");
        } catch (Exception e) {
            Util.showOperMessage(name.substring(1), "渠道", OperateType.DELETEFAIL, e.getMessage());
            log.error("remove Channel:", e);
        }

    }

    /**
     * Registers this bean, which is an ICommonAction, with the confirmation prompt only when
     * preDelete has found no running channel.
     */
    public void confirmDelete(ActionEvent event) {
        // 在卸载渠道之前执行校验
        if (preDelete(event)) {
            //对话框弹出时需要渲染
            ConfirmBean.setExecutor(this, "请确认是否卸载渠道!");
        }
    }

    /**
     * 判断渠道是否已经停止
     *
     * @param chId String
     * @param curInLoc String
     * @return boolean
     */
    private boolean hasStopped(String chId, String curInLoc) {
        // Compares the status text, ignoring case, with the localized "running" label; any other
        // status counts as stopped.
        if (ServiceStatusMng.getInstance().getChStatusDirect(chId,
                curInLoc).equalsIgnoreCase(bundle.getString("service.status.running"))) {
            return false;
        }
        return true;
    }

    // getter and setter for local object
    public DataTable getDataList() {
        if (null == dataList) {
            // Anonymous table whose init drops the cached protocol adaptor and loads every
            // channel.
            dataList = new DataTable() {
                protected void init() {
                    super.init();
                    ChannelMngBean.this.protocolAdaptor = null;
                    data = ChannelMngBean.this.getAll();
                }
            };
        }
        return dataList;
    }

    /**
     * 添加渠道页面的内部类
     */
    public class AddPage extends Page implements Rerender {
        /**
         * Adapter configuration for the channel's template in the IN direction; it supplies the
         * adapter list and the parameters that addNew and update copy onto the channel.
         */
        protected AdaptorConfig outAdaptorConfig;
        protected AdaptorConfig protocolAdaptor;

        public AddPage(String pagePath) {
            // Loads the stored channel bean matching the current object's id and location into
            // that object.
            super(pagePath);
            Channel channel = (Channel) curObject;
            ((Channel) curObject).initByChannelBean(
                    ChannelUtil.getChannelBeanByID(channel.getId(), channel.getLocation()));
        }

        protected int focusIndx = 2;
        protected DataTable routeTable;
        protected String adapterName = null;

        public String getAdapterName() {
            return adapterName;
        }

        public void setAdapterName(String adapterName) {
            this.adapterName = adapterName;
        }

        private DataTable paramList;

        /**
         * The table data is the channel's own parameter list, so addParam, deleteParam and the
         * interceptor edit the channel directly.
         */
        public DataTable getParamList() {
            if (null == paramList) {
                paramList = new DataTable() {
                    protected void init() {
                        super.init();
                        data = ((Channel) getCurObject()).getAdapterParam();
                    }
                };
            }
            return paramList;
        }

        /**
         * "common" is always offered first. Adapters named like the current channel, adapters of
         * type PROTOCOL and repeated names are skipped, so each name appears once.
         */
        public List<SelectItem> getAdapters() {

            List<SelectItem> adapters = new ArrayList<SelectItem>();
            adapters.add(new SelectItem("common", "common"));
            List ada = getOutAdaptorConfig().getDestList();
            if (ada == null) {
                return adapters;
            }

            Service s;
            List<String> allAdapter = new ArrayList<String>();
            for (Object o : ada) {
                s = (Service) o;
                if (s.getName().equals(getCurObject().getName())) {
                    continue;
                }
                // 排除当前渠道，若为PROTOCOL类型的不需要添加
                if ("PROTOCOL".equals(s.getAdapterType())
                        || allAdapter.contains(s.getName())) {
                    continue;
                }
                allAdapter.add(s.getName());
                adapters.add(new SelectItem(s.getName(), s.getName()));
            }
            return adapters;
        }

        public void addParam(ActionEvent e) {
            Channel channel = (Channel) getCurObject();
            int size = channel.getAdapterParam().size();
            int pageSize = getParamList().getPageSize();
            // Inserts at the end while the list is shorter than a page, else at index pageSize-1
            // so the new row shows on the first page. With pageSize 10: size 3 inserts at 3, size
            // 15 inserts at 9.
            int addPosition = (size < (pageSize)) ? size : (pageSize - 1);
            channel.getAdapterParam().add(addPosition, new Param());
        }

        public void deleteParam(ActionEvent e) {
            Channel channel = (Channel) getCurObject();
            List<Param> ps = channel.getAdapterParam();
            Param p;
            for (int i = 0; i < ps.size(); i++) {
                p = ps.get(i);
                if (p.isCheck()) {
                    ps.remove(i);
                    // 删除后下一个元素移到当前位置，需重新检查
                    i--;
                }
            }
        }

        /**
         * Offers the adapter templates available for the IN direction.
         */
        public List<SelectItem> getAdapterItems() {
            AdapterTemplateManager mng = new AdapterTemplateManager();
            return mng.getTemplateOptions(AdapterTemplateManager.IN);
        }

        public void rowSelectionListener(RowSelectorEvent event) {
            // Each checked address is set in turn, so the last checked row wins; this treats
            // curObject as a Group.
            List employees = routeTable.getData();
            for (int i = 0, max = employees.size(); i < max; i++) {
                MyPAddress employee = (MyPAddress) employees.get(i);
                if (employee.isCheck()) {
                    ((Group) curObject).setMyPAddress(employee);
                }
            }
        }

        public void processTabChange(TabChangeEvent tabChangeEvent)
                throws AbortProcessingException {
            int newidx = tabChangeEvent.getNewTabIndex();
            // 第一个tab不满足条件
            if (newidx < 1) {
                return;
            }
        }

        /**
         * Queues this page for rerendering through the session bean; render then rebuilds the
         * adapter config from the channel's new template.
         */
        public void typeChanged(ValueChangeEvent e) {
            //两个均为空的情况下，什么都不做，解决页面重复刷新的问题
            if (Util.isNull(e.getNewValue()) && Util.isNull(e.getOldValue())) {
                return;
            }
            SessionDataBean.getSessionDataBean().getRerenderList().add(this);
        }

        public AdaptorConfig getOutAdaptorConfig() {
            // A new channel gets a config built from an empty template and empty name; an existing
            // one uses its saved template and its name. The interceptor is attached every time a
            // config is built.
            if (outAdaptorConfig == null) {
                if (curObject.isNewguy()) {
                    outAdaptorConfig = new AdapterTemplateManager().getAdaptorConfig("", AdapterTemplateManager.IN, "");
                } else {
                    outAdaptorConfig = new AdapterTemplateManager().getAdaptorConfig(((Channel)
                            curObject).getAdapterTemplate(), AdapterTemplateManager.IN, curObject.getName());
                }
                outAdaptorConfig.addInterceptor(new AdaptorInterceptor());
            }

            return outAdaptorConfig;
        }

        public void render() {
            AdapterTemplateManager mng = new AdapterTemplateManager();
            // Rebuilds the config on each call from the channel's current template, so earlier
            // unsaved adapter choices are replaced.
            outAdaptorConfig = mng.getAdaptorConfig(((Channel) curObject).getAdapterTemplate(),
                    AdapterTemplateManager.IN, curObject.getName());
            outAdaptorConfig.addInterceptor(new AdaptorInterceptor());
        }

        /**
         * Keeps the parameter list consistent with the adapter list: when adapters are removed,
         * their parameters are removed too.
         */
        private class AdaptorInterceptor implements AdaptorConfigInterceptor {

            public void postAddAdapter(List newAdapters) {
            }

            public void postRemoveAdapter(List delAdapters) {
                // No parameter data means there is nothing to prune.
                if (getParamList().getData() == null) {
                    return;
                }

                Service s;
                for (Object o : delAdapters) {
                    s = (Service) o;
                    getParamList().getData().removeAll(getDelParam(s.getName()));
                }
            }

            /**
             * A parameter belongs to an adapter when its description equals the adapter's name.
             */
            private List<Param> getDelParam(String desc) {
                List<Param> allParam = getParamList().getData();
                List<Param> delParam = new ArrayList<Param>();
                for (Param p : allParam) {
                    if (desc.equals(p.getDescription())) {
                        delParam.add(p);
                    }
                }

                return delParam;
            }
        }

        public DataTable getRouteTable() {
            if (routeTable == null) {
                // getData returns the raw field, and init skips super.init(), loading every known
                // address instead.
                routeTable = new DataTable() {
                    public List getData() {
                        return this.data;
                    }

                    protected void init() {
                        this.data = MyPAddress.importPAddressList(ServiceUtil.getAddressList());
                    }
                };
            }
            return routeTable;
        }
    }

    // 刷新渠道状态
    public void refreshStatus(ActionEvent e) {
        // Reloads the cached channel statuses for the current location, which hasStopped and the
        // list rely on.
        ServiceStatusMng.getInstance().refresh(GlobalParam.getInstance().getCurInLoc());
    }

    /**
     * 处理用户按下启动渠道的按钮
     *
     * @param e ActionEvent
     */
    public void startChannels(ActionEvent e) {
        // The selection is read from each row's check flag rather than from getSelectedItem.
        List svcs = dataList.getData();
        String name = "";
        //准备启动的渠道列表
        List<String> channelList = new ArrayList<String>();
        Channel channel;
        for (int i = 0; i < svcs.size(); i++) {
            channel = (Channel) svcs.get(i);
            if (channel.isCheck()) {
                channelList.add(channel.getName());
                name += "," + channel.getName();
            }
        }

        if (channelList.size() == 0) {
            Util.showUiMessage("未选择任何渠道");
            return;

        }
        // The returned list holds the failures; a null or empty list counts as full success.
        // Status is refreshed after the start so the table shows the new states.
        List<String> list = RunnableCompManager.getInstance().startChannels(channelList,
                GlobalParam.getInstance().getCurInLoc());

        // 刷新渠道状态
        refreshStatus(null);
        if (list != null && list.size() > 0) {
            Util.showOperMessage(name.substring(1), "渠道", OperateType.STARTFAIL, list + "");
            log.error("启动渠道失败：" + list);
        } else {
            Util.showOperMessage(name.substring(1), "渠道", OperateType.STARTSUCCESS, "");
            log.error("启动渠道成功");
        }

    }

    /**
     * 处理停止按钮动作
     *
     * @param e ActionEvent
     */
    public void stopChannels(ActionEvent e) {

        List svcs = dataList.getData();
        String name = "";
        List<String> channelList = new ArrayList<String>();
        Channel channel;
        for (int i = 0; i < svcs.size(); i++) {
            channel = (Channel) svcs.get(i);
            if (channel.isCheck()) {
                channelList.add(channel.getName());
                name += "," + channel.getName();
            }
        }

        if (channelList.size() == 0) {
            Util.showUiMessage("未选择任何渠道");
            return;
        }
        // 刷新渠道状态。
        refreshStatus(null);
        List<String> list = RunnableCompManager.getInstance().stopChannels(channelList,
                GlobalParam.getInstance().getCurInLoc());
        if (list != null && list.size() > 0) {
            Util.showOperMessage(name.substring(1), "渠道", OperateType.STOPFAIL, list + "");
            log.error("停止渠道失败：" + list);
        } else {
            Util.showOperMessage(name.substring(1), "渠道", OperateType.STOPSUCCESS, "");
            log.error("停止渠道成功");
        }
    }

    /**
     * Cached until newObject, toAddPage or a table reload clears it; this treats curObject as a
     * Service.
     */
    public AdaptorConfig getProtocolAdaptor() {
        if (protocolAdaptor == null) {
            protocolAdaptor = ProtocolManager.getInstance()
                    .getProtocolAdaptor((Service) curObject, 1);
        }
        return protocolAdaptor;
    }

    /**
     * Reloads every channel into the table whenever a CHANNEL_CFG_CHANGE event reaches this bean.
     */
    private PropertyChangeListener bussSvcChangeListenter = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (getDataList() != null) {
                getDataList().setData(getAll());
            }
        }
    };

    /**
     * Subscribes the reload listener after construction; removeListeners undoes this registration.
     */
    @PostConstruct
    public void initialize() {
        DataChangeManager.addPropertyChangeListener(CHANNEL_CFG_CHANGE,
                bussSvcChangeListenter);
        if (log.isDebugEnabled()) {
            log.debug(this + " initialize");
        }
    }

    protected ProtocolMngBean protocolMngBean;

    public void removeListeners() {
        DataChangeManager.removePropertyChangeListener(CHANNEL_CFG_CHANGE,
                bussSvcChangeListenter);
    }

    /**
     * Validate input action
     *
     * @return String
     */
    public String validate() {
        // A name is required only for new channels; after that, the Group's own validation runs.
        // Any message is queued as a global error through the context captured when the bean was
        // created.
        String msg = null;
        Group group = (Group) curObject;
        if (curObject.isNewguy()) {
            if (group.getName() == null || group.getName().trim().equals("")) {
                msg = "请输入名称";
            }
        }
        if (msg == null) {
            msg = group.validate();
        }
        if (msg != null) {
            FacesMessage fm = new FacesMessage(msg);
            fm.setSeverity(FacesMessage.SEVERITY_ERROR);
            context.addMessage(null, fm);
        }
        return msg;
    }

    public String back() {
        return LIST_PAGE;
    }

    public void setDataList(DataTable dataList) {
        this.dataList = dataList;
    }

    /**
     * Looked up by managed-bean name on first use and then cached.
     */
    protected ProtocolMngBean getProtocolMngBean() {
        if (protocolMngBean == null) {
            protocolMngBean = (ProtocolMngBean) FacesUtils.getManagedBean("protocolMngBean");
        }
        return protocolMngBean;
    }
}
