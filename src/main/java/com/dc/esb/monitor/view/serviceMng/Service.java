/*
 * Backs one ESB service in the monitor's JSF pages and converts it to and from the stored config
 * beans. Constructors build an instance from a back-end service, a ChannelBean, a BaseServiceBean
 * or just a name. Most list and table getters load their data lazily on first call. The to...
 * methods turn the edited state back into a back-end service, channel, service mapping, data
 * adapter or base service bean. Route choice runs through the inner DataSelectIn and
 * DataSelectOut, which write routeInid and routeOutid and queue checkUseDefaultRoute on the
 * session rerender list. validate records whether the route setup passed in the configured flag.
 */
package com.dc.esb.monitor.view.serviceMng;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.BaseServiceBeanUtil;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.view.CommonDataAdpt;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.ServiceProtocolHelper;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.groupMng.DataSelect;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.routeInMng.MailBox;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

/**
 * Instances are equal when their names are equal (see equals), so contains, indexOf and remove on
 * lists of Service match any entry with the same name, whatever its type or location.
 */
public class Service extends DataObject implements Rerender {

	protected String status;

	protected String uri;

	protected String queue;

	protected String publishMode;

	protected String method;

	protected String methodPara;

	protected String nodeId;

	@Expose
	protected String parent;
	@Expose
	protected String type;

	ServiceProtocolHelper helper = ServiceProtocolHelper.getInstance();

	private List<SelectItem> selectItems;
	/**
	 * Starts as the default-route marker "Y", so getRouteType computes a value only after this
	 * becomes null or empty, for example when initByChannelBean copies an empty route type from
	 * the channel.
	 */
	protected String routeType = "Y";

	protected Group group;

	private ServiceSys serviceSys;

	/**
	 * Overwritten by the back-end service, the channel bean, a group or the default out route,
	 * whichever was applied last.
	 */
	protected int sessionCount = 20;

	protected boolean forcible = false;

	protected boolean needRouter = true;
	
	private boolean showRouter = true;

	private String isCreate;

	@Expose
	protected String adapterType;

	protected String adapterTemplate = "default_service";

	public static final String SVC_TYPE_BUSI = "BUSS";

	public static final String SVC_TYPE_BASE = "BASE";

	public static final String SVC_TYPE_PROXY = "PROXY";

	public static final String ADAPTER_TYPE_PROTOCOL = "PROTOCOL";

	public static final String ADAPTER_TYPE_OTHER = "OTHER";

	/**
	 * "Y" and "N" match what computeRouteType returns for default and partitioned routes.
	 */
	public static final String ROUTE_MODE_PASSTHROUGH = "ROUTE_MODE_PASSTHROUGH";

	public static final String ROUTE_MODE_DEFAULT = "Y";

	public static final String ROUTE_MODE_PARTITION = "N";

	public static final String ADAPTOR_TYPE_IN = "IN";

	public static final String ADAPTOR_TYPE_OUT = "OUT";

	public static final String STATUS_RUNNING = "true";

	public static final String STATUS_STOPED = "false";

	protected MyPAddress myPAddress;

	protected String routeIn;

	protected String routeOut;

	protected String routeInid;

	protected String routeOutid;

	/**
	 * Set to false when validate starts the route checks and to true only when validate finishes
	 * with no message; BASE services and services that need no route leave it unchanged.
	 */
	protected boolean configured = false;

	protected boolean needConfigRoute = true;

	private boolean showIdentifyRules = false;

	protected List<Service> inAdaptor = new ArrayList<Service>();

	protected List<Service> outAdaptor = new ArrayList<Service>();

	/**
	 * Aliases outAdaptor; setOutAdaptor and setAdaptor keep both fields pointing at the same list.
	 */
	protected List<Service> adaptor = outAdaptor;

	protected DataSelect inSelect;

	protected DataSelect outSelect;

	protected List<Service> requiredAdaptor;

	private ChannelBean channelBean;

	@Expose
	private DataTable bsParams;

	@Expose
	private DataTable extendParams;

	private PositionedDynamic rulesParam;

	private BaseServiceBean baseServiceBean;

	protected CommonDataAdpt commonDataAdpt = Util.getCommonDataAdpt();

	private DataTable params;

	protected com.renribex.impls.esb.admin.config.beans.Service backService;

	private ServiceMappingBean smb;

	protected List<Protocol> protocolAdaptor;

	protected List<Param> adapterParam;

	/**
	 * Cached by getAllBindProtocols for the life of this object.
	 */
	private List<IProtocolBind> allBindProtocols;

	private List<Protocol> curAaliableProtocols;

	// 服务所绑定的发送与接收协议
	@Expose
	private String send_protocol;
	@Expose
	private String recv_protocol;

	private boolean aysnProtocol = false;
	private String serviceImpl = "";

	/**
	 * Looks for bound protocols whose id equals recv_protocol and sets the flag from mode 1; if
	 * several match, the last one wins, and if none match the previous value is returned
	 * unchanged.
	 */
	public boolean isAysnProtocol() {
		for (IProtocolBind p : getAllBindProtocols()) {
			if (p.getProtocolId().equals(this.recv_protocol)) {
				if (p.getInnerBind().getMode() == 1)
					this.aysnProtocol = true;
				else {
					this.aysnProtocol = false;
				}
			}
		}
		return aysnProtocol;
	}

	public void setAysnProtocol(boolean aysnProtocol) {
		this.aysnProtocol = aysnProtocol;
	}

	public String getSend_protocol() {
		return send_protocol;
	}

	public void setSend_protocol(String send_protocol) {
		this.send_protocol = send_protocol;
	}

	public String getRecv_protocol() {
		return recv_protocol;
	}

	public void setRecv_protocol(String recv_protocol) {
		this.recv_protocol = recv_protocol;
	}

	/**
	 * Unlike isAysnProtocol, any matching bind with a mode other than 0 counts as asynchronous,
	 * and a value that matches no bind sets the flag to false.
	 */
	public void recProChanged(ValueChangeEvent e) {
		String newValue = (String) e.getNewValue();
		ProtocolConfig protocol = null;
		for (IProtocolBind p : getAllBindProtocols()) {
			if (p.getProtocolId().equals(newValue) && p.getInnerBind().getMode() != 0)
				protocol = p.getInnerBind();
		}
		if (protocol != null)
			setAysnProtocol(true);
		else
			setAysnProtocol(false);
	}

	/**
	 * Loaded once from the current out location; later calls return the same list until
	 * setAllBindProtocols replaces it.
	 */
	public List<IProtocolBind> getAllBindProtocols() {
		if (allBindProtocols == null) {
			allBindProtocols = ProtocolManager.getInstance().getAllBindProtocols(GlobalParam.getInstance().getCurOutLoc());
		}
		return allBindProtocols;
	}

	public void setAllBindProtocols(List<IProtocolBind> allBindProtocols) {
		this.allBindProtocols = allBindProtocols;
	}

	/**
	 * Rebuilt on every call, so checks set on earlier copies are lost; addAdapter and delAdapter
	 * work on the list built by the most recent call. Each bind is turned into a Protocol by the
	 * parser for its type, and names already present in protocolAdaptor are left out. For example,
	 * binds A, B and C with protocolAdaptor [B] give clones of [A, C].
	 */
	public List<Protocol> getCurAaliableProtocols() {
		curAaliableProtocols = new ArrayList<Protocol>();
		Protocol np = null;
		for (IProtocolBind p : getAllBindProtocols()) {
			try {
				np = BindParserFactory.getInstance().getParser(p.getType()).reverse((ProtocolBind) p);
			} catch (Exception e) {
				e.printStackTrace();
			}
			boolean b = true;
			if (protocolAdaptor != null && protocolAdaptor.size() > 0) {
				for (Protocol pc : protocolAdaptor) {
					b = true;
					if (pc.getName().equals(np.getName())) {// 过滤已经选择的协议
						b = false;
						break;
					}
				}
				if (b) {
					curAaliableProtocols.add(np.clone(np));
				}
			} else {
				curAaliableProtocols.add(np.clone(np));
			}
		}
		return curAaliableProtocols;
	}

	public void setCurAaliableProtocols(List<Protocol> curAaliableProtocols) {
		this.curAaliableProtocols = curAaliableProtocols;
	}

	/**
	 * Moves checked protocols from the available list to protocolAdaptor and unchecks them. Both
	 * lists must already exist. Decrementing i after a removal makes the loop look at the element
	 * that slid into slot i: with [A✓, B✓], A moves, the list becomes [B], i returns to 0 and B
	 * moves too.
	 */
	public void addAdapter(ActionEvent e) {
		for (int i = 0; i < curAaliableProtocols.size(); i++) {
			Protocol p = curAaliableProtocols.get(i);
			if (p.isCheck()) {
				protocolAdaptor.add(p);
				curAaliableProtocols.remove(p);
				p.setCheck(false);
				i--;
			}
		}
	}

	/**
	 * Mirror of addAdapter: moves checked protocols back to the available list, using the same
	 * index step-back after each removal.
	 */
	public void delAdapter(ActionEvent e) {
		for (int i = 0; i < protocolAdaptor.size(); i++) {
			Protocol p = protocolAdaptor.get(i);
			if (p.isCheck()) {
				curAaliableProtocols.add(p);
				protocolAdaptor.remove(p);
				p.setCheck(false);
				i--;
			}
		}
	}

	/**
	 * The order matters. initByChannelBean runs after the direct copies, so a stored channel
	 * overrides sessionCount, publishMode and nodeId. _loadProtocolBind runs after the mapping
	 * bean has set type, because type decides which kind of bind is loaded.
	 */
	public Service(com.renribex.impls.esb.admin.config.beans.Service s) {
		this.name = s.getName();
		this.sessionCount = s.getSessionCount();
		this.publishMode = s.getDeliveryMode();
		this.nodeId = s.getNodeId();
		this.myPAddress = new MyPAddress(s.getAddress());
		this.location = s.getLocation();
		initByChannelBean(ChannelUtil.getServiceByID(this.name, this.location));
		this.smb = Util.getSvcMngAdaptor().getBeanByID(name);
		if (this.smb != null) {
			this.method = this.smb.getMethodName();
			this.type = this.smb.getServiceType();
		}
		this.backService = s;
		_loadProtocolBind();
	}

	/**
	 * Reloads only when no protocols are held yet or the service is new. BUSS services load
	 * service binds. Other types load channel binds, falling back to the current in location when
	 * location is null or empty, and always get a list, empty when nothing is found.
	 */
	protected void _loadProtocolBind() {

		if (this.protocolAdaptor == null || this.protocolAdaptor.size() < 1 || this.isNewguy()) {
			List<Protocol> protocolAdaptor = new ArrayList<Protocol>();
			ProtocolBindSvc svc = new ProtocolBindSvc();
			if (SVC_TYPE_BUSI.equalsIgnoreCase(this.type)) {// 判断是否为业务类型服务
				protocolAdaptor = svc.getServiceBind(this.getName(), this.getLocation());// 业务服务加载服务绑定协议
				setProtocolAdaptor(protocolAdaptor);
			} else {
				String location = this.getLocation();
				if (location == null || "".equals(location)) {
					location = GlobalParam.getInstance().getCurInLoc();
				}
				List<Protocol> l = svc.getChannelBinds(this.getName(), location);// 其他服务加载通道绑定协议
				if (l != null) {
					protocolAdaptor.addAll(l);
				}
				setProtocolAdaptor(protocolAdaptor);
			}
		}

	}

	/**
	 * A null channel changes nothing. Display names for the routes come from Util, while the ids
	 * are kept as stored. A data adapter bean, when present, replaces the out adapter list and its
	 * alias. routeType is copied as stored, so an empty value is computed later by getRouteType.
	 */
	public void initByChannelBean(ChannelBean channelBean) {
		this.channelBean = channelBean;
		if (channelBean != null) {
			this.routeIn = Util.getRouteInName(channelBean.getIn());
			this.routeInid = channelBean.getIn();
			this.routeOut = Util.getRouteOutName(channelBean.getOut());
			this.routeOutid = channelBean.getOut();
			DataAdapterBean dataAdapterBean = channelBean.getDataAdapterBean();
			if (dataAdapterBean != null) {
				this.setOutAdaptor(dataAdapterBean.getDataAdapter());
				this.adapterParam = dataAdapterBean.getAdapterParam();
			}
			this.sessionCount = channelBean.getSessioncount();
			this.publishMode = channelBean.getDeliveryMode();
			this.nodeId = channelBean.getNodeid();
			this.adapterTemplate = channelBean.getAdapterTemplate();
			this.routeType = channelBean.getRouteType();
		}
	}

	/**
	 * name is not set here, so the bind lookup in _loadProtocolBind runs with whatever name the
	 * instance holds at that point.
	 */
	public Service(ChannelBean channelBean) {
		initByChannelBean(channelBean);
		_loadProtocolBind();
	}

	/**
	 * Only BUSS services carry an address, resolved from the routeIn display string; all other
	 * types pass a null address.
	 */
	public com.renribex.impls.esb.admin.config.beans.Service toBackService() {
		if (SVC_TYPE_BUSI.equals(this.type))
			return new com.renribex.impls.esb.admin.config.beans.Service(name, Util.getInPAddress(routeIn), sessionCount, publishMode, nodeId, this.projectid);
		else
			return new com.renribex.impls.esb.admin.config.beans.Service(name, null, sessionCount, publishMode, nodeId, this.projectid);
	}

	/**
	 * Stores the route ids, not the display strings held in routeIn and routeOut.
	 */
	public ChannelBean toChannelBean() {
		ChannelBean cb = new ChannelBean(name, null, this.routeInid, this.routeOutid, publishMode, sessionCount);
		cb.setLocation(this.location);
		cb.setRouteType(this.getRouteType());
		cb.setNeedRouter(this.needRouter);
		cb.setAdapterTemplate(this.adapterTemplate);
		cb.setProjectid(this.projectid);
		cb.setDesc(this.description);
		return cb;
	}

	/**
	 * The constructor receives the raw group name, and setGroup then normalizes it. For example, a
	 * group named "" reaches the constructor as "" and is stored as null.
	 */
	public ServiceMappingBean toServiceMappingBean() {
		ServiceMappingBean s = new ServiceMappingBean(toBackService(), type, group == null ? null : group.getName(), method, methodPara);
		s.setGroup(group == null ? null : (group.getName() == null || "".equals(group.getName())) ? null : group.getName());
		s.setLocation(this.location);
		s.setNeedRouter(this.needRouter);

		return s;

	}

	/**
	 * Builds name-only copies of the adapters, keeping adapter type and forcible. It reads the
	 * adaptor field directly, so the implicit self base adapter is included only if getOutAdaptor
	 * has already run. For PROXY services, "default" becomes "default_proxy". Direction rules:
	 * PROXY services use OUT when the proxy config type is "out" in any case and IN otherwise;
	 * BASE uses IN; every other type uses OUT.
	 */
	public DataAdapterBean toDataAdapaterBean() {
		List<Service> r = new ArrayList<Service>(adaptor.size() + 1);
		for (int i = 0; i < adaptor.size(); i++) {
			String name = adaptor.get(i).getName();
			if (SVC_TYPE_PROXY.equals(type) && name.equals("default"))
				name = "default_proxy";
			Service temp = new Service(name);
			temp.setAdapterType(adaptor.get(i).getAdapterType());
			temp.setForcible(adaptor.get(i).isForcible());
			r.add(temp);
		}

		if (SVC_TYPE_PROXY.equals(type)) {
			ProxyServiceSvc proxySvc = new ProxyServiceSvc();
			ProxyConfig conf = proxySvc.getProxyConfig(this.name);
			DataAdapterBean b = null;
			if ("out".equalsIgnoreCase(conf.getProxyType())) {
				b = new DataAdapterBean(this.name, r, ADAPTOR_TYPE_OUT);
			} else {
				b = new DataAdapterBean(this.name, r, ADAPTOR_TYPE_IN);
			}

			b.setAdapterParam(this.getAdapterParam());
			b.setAdapterTemplate(adapterTemplate);
			return b;
		} else {
			DataAdapterBean b = new DataAdapterBean(this.name, r, (SVC_TYPE_BASE.equals(type) ? ADAPTOR_TYPE_IN : ADAPTOR_TYPE_OUT));
			b.setAdapterParam(this.getAdapterParam());
			b.setAdapterTemplate(adapterTemplate);
			return b;
		}
	}

	/**
	 * Replaces the location markers "OUT" and "IN" in this object's own field with the current
	 * concrete locations before copying it. Parameters come from getBsParams, which loads them
	 * lazily if needed.
	 */
	public BaseServiceBean toBaseServiceBean() throws Exception {
		if (!SVC_TYPE_BASE.equals(type))
			throw new Exception("不是基础服务，不能转换为BaseServiceBean");
		BaseServiceBean b = new BaseServiceBean(name, null);
		b.setAdapterType(adapterType);
		if (location.equals("OUT"))
			location = GlobalParam.getInstance().getCurOutLoc();
		else if (location.equals("IN"))
			location = GlobalParam.getInstance().getCurInLoc();
		b.setLocation(location);
		b.setDescription(description);
		b.setParent(parent);
		b.setProjectid(this.projectid);
		if (getBsParams().getData() != null)
			for (Object o : bsParams.getData()) {
				Param p = (Param) o;
				b.addPropery(p.getName(), p.getValue(), p.getDescription());
			}
		return b;
	}

	/**
	 * Gives name-only Service wrappers for the bean's adapter names.
	 */
	public static List<Service> DataAdapterBean2Services(DataAdapterBean b) {
		return importServiceNameList(b.getDataAdapter());
	}

	private String validateBaseSvc() {
		return Param.validateParamList(getBsParams().getData());
	}

	/**
	 * Returns null on success or a message naming the first failed check. BASE services only get
	 * the name check and parameter validation. Other services skip all route checks when
	 * needConfigRoute is false; otherwise they check route type, both ids, the adapter template,
	 * the protocol rule and that the in and out ids differ.
	 */
	@Override
	public String validate() {
		if (!NamingUtil.isValid(name))
			return "服务名称不合法";
		if (SVC_TYPE_BASE.equals(type)) {
			return validateBaseSvc();
		} else {
			if (!needConfigRoute)
				return null;
			configured = false;
			String detailRouteType = getRouteType();
			if ("".equals(detailRouteType))
				return "没有配置路由";
			if (Util.isNull(routeInid) || Util.isNull(routeOutid)) {
				return "路由配置不完整";
			}
			if (routeInid == null || routeOutid == null) {
				return "路由配置不正确";
			}
			if (adapterTemplate == null || "".equals(adapterTemplate)) {
				return "请选择适配流程";
			}
			if (this.getType() != null) {
				// PROXY always passes. Other types need a non-empty protocolAdaptor or the BUSS
				// type; for example, a type "OTHER" with no protocols gets the "select adapter
				// protocol" message. A non-PROXY service with protocols fails when its first
				// protocol already has a mode bound in the service system. The whole check is
				// skipped when type is null.
				if (this.getType().equals("PROXY") || ((protocolAdaptor != null && this.protocolAdaptor.size() != 0) || this.getType().equals("BUSS"))) {
					if(!this.getType().equals("PROXY") && getProtocolAdaptor() != null && getProtocolAdaptor().size() > 0){
						Protocol p = getProtocolAdaptor().get(0);
						String mod = ServiceProtocolHelper.matchProtocolMode(name, p.getID(), "");
						if (mod != null) {
							return  name+"已经在服务系统中绑定了" + getModeLable(mod) + "协议，请先解绑.";
						}
					}
				} else {
					return "请选择适配协议";
				}
			}
			if (routeInid.equals(routeOutid)) {
				return MessageBundleLoader.getMessage("validate.inout");
			}
		}
		configured = true;
		return null;
	}

	/**
	 * Maps mode "0" to the synchronous label and "1" to the asynchronous label; every other value,
	 * null included, gets the pseudo-asynchronous label.
	 */
	public String getModeLable(String mod) {
		String lable = "";
		if ("0".equals(mod)) {
			lable = "同步";
		} else if ("1".equals(mod)) {
			lable = "异步";
		} else{
			lable = "伪异步";
		}
		return lable;
	}

	/**
	 * A null list gives an empty result; each element is cast to String.
	 */
	public static List<Service> importServiceNameList(List serviceNameList) {
		List<Service> list = new ArrayList<Service>();
		if (serviceNameList != null) {
			for (int i = 0; i < serviceNameList.size(); i++) {
				list.add(new Service((String) serviceNameList.get(i)));
			}
		}
		return list;
	}

	public static List<Service> importServiceNameList(List serviceNameList, String type) {
		List<Service> list = new ArrayList<Service>();
		if (serviceNameList != null) {
			for (int i = 0; i < serviceNameList.size(); i++) {
				list.add(new Service((String) serviceNameList.get(i), type));
			}
		}
		return list;
	}

	/**
	 * Keeps the bean so that getBsParams and getExtendParams read from it instead of looking the
	 * service up by name.
	 */
	public Service(BaseServiceBean b) {
		name = b.getName();
		location = b.getLocation();
		type = SVC_TYPE_BASE;
		baseServiceBean = b;
		adapterType = b.getAdapterType();
		description = b.getDescription();
		parent = b.getParent();
	}

	/**
	 * Null or empty input gives a new empty list.
	 */
	public static List<Service> importBaseServiceList(List<BaseServiceBean> serviceList) {
		if (serviceList != null && serviceList.size() >= 1) {
			List<Service> r = new ArrayList<Service>(serviceList.size());
			for (BaseServiceBean baseServiceBean : serviceList) {
				r.add(new Service(baseServiceBean));
			}
			return r;
		} else {
			return new ArrayList<Service>(0);
		}
	}

	/**
	 * Each element goes through the back-end constructor, which runs the channel, mapping and bind
	 * lookups for every service in the list.
	 */
	public static List<Service> importServiceList(List serviceList) {
		List<Service> list = new ArrayList<Service>();
		if (serviceList != null) {
			for (int i = 0; i < serviceList.size(); i++) {
				list.add(new Service((com.renribex.impls.esb.admin.config.beans.Service) serviceList.get(i)));
			}
		}
		return list;
	}

	public Service(String name) {
		this.name = name;
	}

	public Service(String name, String type) {
		this.name = name;
		this.type = type;
		this.needConfigRoute = needConfigRoute;

	}

	public Service(String name, String type, String location) {
		this(name, type);
		this.location = location;
	}

	public Service(String name, String type, boolean needConfigRoute) {
		this.name = name;
		this.type = type;
		this.needConfigRoute = needConfigRoute;
	}

	/**
	 * used for newguy
	 * 
	 * @param name
	 * @param type
	 * @param needConfigRoute
	 * @param newguy
	 */
	public Service(String name, String type, boolean needConfigRoute, boolean newguy) {
		this.name = name;
		this.type = type;
		this.needConfigRoute = needConfigRoute;
		this.newguy = newguy;
	}

	public int getSessionCount() {
		return this.sessionCount;
	}

	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	public String getPublishMode() {
		return this.publishMode;
	}

	public void setPublishMode(String publishMode) {
		this.publishMode = publishMode;
	}

	public String getQueue() {
		return this.queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	/**
	 * Used by clone() as the blank target.
	 */
	public Service() {
	}

	public Service(String name, String status, String uri, Group group) {
		this.name = name;
		this.status = status;
		this.uri = uri;
		this.group = group;
	}

	public String getStatus() {
		return this.status;
	}

	/**
	 * Null is ignored, so status cannot be cleared through this setter.
	 */
	public void setStatus(String status) {
		if (status == null)
			return;
		this.status = status;
	}

	public String getUri() {
		return this.uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMethod() {
		return this.method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethodPara() {
		return this.methodPara;
	}

	public void setMethodPara(String methodPara) {
		this.methodPara = methodPara;
	}

	/**
	 * Returns a localized yes/no label rather than the boolean taken by setConfigured.
	 */
	public String getConfigured() {
		return configured ? MessageBundleLoader.getMessage("service.configured.yes") : MessageBundleLoader.getMessage("service.configured.no");
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	/**
	 * Goes through getOutAdaptor, so this call may append the service's own base adapter.
	 */
	public List<Service> getAdaptor() {
		adaptor = getOutAdaptor();
		return adaptor;
	}

	public void setAdaptor(List<Service> adaptor) {
		this.adaptor = adaptor;
		outAdaptor = adaptor;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public MyPAddress getMyPAddress() {
		return myPAddress;
	}

	public void setMyPAddress(MyPAddress myPAddress) {
		this.myPAddress = myPAddress;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Service))
			return false;
		Service s = (Service) obj;
		return Util.nequals(name, s.getName());
	}

	/**
	 * Uses only the name, in line with equals; requires a non-null name.
	 */
	public int hashCode() {
		String s = name;
		return s.hashCode();
	}

	public boolean isNeedConfigRoute() {
		return needConfigRoute;
	}

	public boolean isNotNeedConfigRoute() {
		return !needConfigRoute;
	}

	public void setNeedConfigRoute(boolean needConfigRoute) {
		this.needConfigRoute = needConfigRoute;
	}

	public List<Service> getInAdaptor() {
		return inAdaptor;
	}

	public void setInAdaptor(List<Service> inAdaptor) {
		this.inAdaptor = inAdaptor;
	}

	/**
	 * Built once as a one-element list holding this instance.
	 */
	public List<Service> getRequiredAdaptor() {
		if (requiredAdaptor == null) {
			requiredAdaptor = new ArrayList<Service>(1);
			requiredAdaptor.add(this);
		}
		return requiredAdaptor;
	}

	/**
	 * Services that are neither BASE nor being created get a BASE entry with the same name and
	 * location and adapter type OTHER. Because equality is by name, repeated calls add it only
	 * once: a BUSS service "S1" with [A] becomes [A, S1].
	 */
	public List<Service> getOutAdaptor() {
		Service s = new Service(name, SVC_TYPE_BASE, location);
		s.setAdapterType(ADAPTER_TYPE_OTHER);
		if (!SVC_TYPE_BASE.equals(type) && !outAdaptor.contains(s) && !isCreate()) {
			outAdaptor.add(s);
		}
		setOutAdaptor(outAdaptor);
		return outAdaptor;
	}

	public void setOutAdaptor(List<Service> outAdaptor) {
		this.outAdaptor = outAdaptor;
		adaptor = outAdaptor;
	}

	/**
	 * Never returns null. The mapping bean is fetched once and its group used when it exists;
	 * otherwise an empty Group is stored and returned.
	 */
	public Group getGroup() {
		if (group == null) {
			if(smb == null)
			smb = Util.getSvcMngAdaptor().getBeanByID(this.name);
			if (smb != null)
				group = new Group(smb.getGroup());
		}
		if (group == null)
			group = new Group();
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
		copyGoupConfig();
	}

	/**
	 * groupChanged records the name held before the first change, and isGroupChanged reads the
	 * flag and then clears it, so it reports true at most once per sequence of changes. A null old
	 * name is compared as the text "null".
	 */
	protected boolean groupchg = false;
	protected String oldGroupName;

	public boolean isGroupChanged() {
		boolean r = groupchg && !(oldGroupName + "").equals(getGroup().getName());
		groupchg = false;
		return r;
	}

	/**
	 * Ignores events where both old and new values are empty. Clearing the group sets it to null
	 * without copying anything, so the route fields keep the last group's values.
	 */
	public void groupChanged(ValueChangeEvent e) {
		String s = (String) e.getNewValue();
		Object old = e.getOldValue();
		if (Util.isNull(s) && Util.isNull(old))
			return;
		if (!groupchg) {
			oldGroupName = getGroup().getName();
			groupchg = true;
		}
		if (Util.isNull(s)) {
			group = null;
			return;
		}
		group = new Group(s);
		copyGoupConfig();
	}

	/**
	 * Overwrites the route, session and node fields with the group's values. Location defaults to
	 * the current out location when unset. The default-route flag is then reset to "" and both
	 * dropdowns are pointed at the group's route ids, creating them if needed.
	 */
	private void copyGoupConfig() {
		if (group == null)
			return;
		this.publishMode = group.getPublishMode();
		sessionCount = group.getSessionCount();
		myPAddress = group.getMyPAddress();
		nodeId = group.getNodeId();
		routeIn = group.getRouteIn();
		routeOut = group.getRouteOut();
		routeInid = group.getRouteInid();
		routeOutid = group.getRouteOutid();
		if (this.location == null)
			location = GlobalParam.getInstance().getCurOutLoc();

		this.setRouteType(getRouteType());
		getInSelect().setUseDefaultRoute("");
		getInSelect().setSelectedObjectId(routeInid);
		getOutSelect().setSelectedObjectId(routeOutid);
	}

	/**
	 * Copies the list and replaces the entry named after the group with this instance at the same
	 * index, or simply drops it while creating. For example, [A, G, B] with group G gives [A,
	 * this, B], or [A, B] while creating.
	 */
	private List<Service> copyGroupAdpt(List<Service> svcs) {
		if (svcs == null)
			return null;
		List<Service> r = new ArrayList<Service>(svcs.size());
		r.addAll(svcs);
		if (Util.isNull(getGroup().getName()))
			return r;
		Service gs = new Service(this.getGroup().getName());
		int i = r.indexOf(gs);
		if (i >= 0) {
			r.remove(gs);
			if (!isCreate())
				r.add(i, this);
		}
		return r;
	}

	/**
	 * Unlike setGroup(Group), this does not copy the group's route configuration.
	 */
	public void setGroup(String groupName) {
		group = new Group(groupName);
	}

	public String getRouteIn() {
		return this.routeIn;
	}

	public void setRouteIn(String routeIn) {
		this.routeIn = routeIn;
	}

	public String getRouteOut() {
		return this.routeOut;
	}

	public void setRouteOut(String routeOut) {
		this.routeOut = routeOut;
	}

	public String getRouteInid() {
		return routeInid;
	}

	public String getRouteOutid() {
		return routeOutid;
	}

	public boolean isNotEditable() {
		return group != null && !Util.isNull(group.getName());
	}

	public boolean isRouteDisabled() {
		return isNotEditable() || getInSelect().isDisabled();
	}

	/**
	 * The dropdown is assigned before render() runs. render can call back into getInSelect through
	 * effectChangeListener("Y"), and the existing field stops that from recursing. The default
	 * route is applied when the service is new and has no group, or when it is PROXY and has no
	 * route-in id. A known routeInid is then selected, its display string is rebuilt as "name
	 * providerURL", and checkUseDefaultRoute may switch back to the defaults.
	 */
	public DataSelect getInSelect() {
		if (inSelect == null) {
			inSelect = new DataSelectIn((List) MyPAddress.importPAddressList(Util.getCommonDataAdpt().getRouteIn()));
			if ((newguy && !inGroup(group)) || (SVC_TYPE_PROXY.equals(type)) && Util.isNull(routeInid)) {
				inSelect.setUseDefaultRoute("Y");
				render();
			}
			if (routeInid != null) {
				MyPAddress address = (MyPAddress) inSelect.setSelectedObjectId(routeInid);
				routeIn = address.getName() + " " + address.getProviderURL();
				checkUseDefaultRoute();
			}
		}
		return inSelect;
	}

	public static boolean inGroup(Group g) {
		return g != null && !Util.isNull(g.getName());
	}

	/**
	 * Applies the current route type immediately; this is the Rerender callback run from the
	 * session rerender list.
	 */
	public void render() {
		effectChangeListener(getRouteType());
	}

	/**
	 * Only queues this object, so the route type is applied during the rerender pass after the new
	 * value has been stored.
	 */
	public void effectChangeListener(ValueChangeEvent event) {
		SessionDataBean.getSessionDataBean().getRerenderList().add(this);
	}

	/**
	 * "Y" fills both routes with the defaults, taking publishMode from the default in address,
	 * sessionCount from the default out address and the default node id. "N" clears both routes
	 * and selections. Any other value, such as "", changes nothing.
	 */
	public void effectChangeListener(String newWord) {
		if ("Y".equals(newWord)) {
			IAddress ia = commonDataAdpt.getRouteino();
			routeIn = ia.getQueueName() + " " + ia.getProviderURL();
			routeInid = ia.getID();
			getInSelect().setSelectedObjectId(ia.getID());
			IAddress ipa = commonDataAdpt.getRouteouto();
			routeOut = ipa.getQueueName() + " " + ipa.getProviderURL();
			routeOutid = ipa.getID();
			getOutSelect().setSelectedObjectId(ipa.getID());
			publishMode = ia.getDeliveryMode();
			sessionCount = ipa.getSessionCount();
			nodeId = commonDataAdpt.getDefeaultNodeid();
		}
		if ("N".equals(newWord)) {
			routeIn = null;
			routeOut = null;
			routeInid = null;
			routeOutid = null;
			getInSelect().setSelectedObjectId(null);
			getOutSelect().setSelectedObjectId(null);
		}
	}

	/**
	 * Same lazy build as getInSelect for out routes, without setting a default-route flag first.
	 */
	public DataSelect getOutSelect() {
		if (outSelect == null) {
			outSelect = new DataSelectOut((List) MailBox.importPAddressList(Util.getCommonDataAdpt().getRouteOut()));
			if (routeOutid != null) {
				MailBox address = (MailBox) outSelect.setSelectedObjectId(routeOutid);
				routeOut = address.getName() + " " + address.getProviderURL();
				checkUseDefaultRoute();
			}

		}
		return outSelect;
	}

	/**
	 * Replaces bsParams with a table whose data is never null. A property map holding exactly one
	 * entry with an empty name is treated as empty: with {"" : p} the method returns early and the
	 * table stays empty.
	 */
	private void importBaseSvcProperties(BaseServiceBean bsb) {
		bsParams = new DataTable() {
			@Override
			public List getData() {
				if (data == null)
					data = new ArrayList<Object>();
				return data;
			}
		};
		if (bsb != null) {
			Map<String, PropertyBean> pb = bsb.getPropsMap();
			if (pb != null) {
				List<Param> r = new ArrayList<Param>(pb.size());
				for (PropertyBean p : pb.values()) {
					if (pb.size() == 1 && p.getName().equals("")) {
						return;
					}
					r.add(new Param(p));
				}
				bsParams.setData(r);
			}
		}
	}

	/**
	 * With merge set, the service's own properties are put into the inherited map, so an own
	 * property overrides an inherited one with the same key. Also copies the bean's parent into
	 * this object.
	 */
	private void importBaseSvcExtProperties(BaseServiceBean bsb, boolean merge) {
		extendParams = new DataTable() {

			@Override
			public List getData() {
				if (data == null)
					data = new ArrayList<Object>();
				return data;
			}
		};
		if (bsb != null) {
			Map<String, PropertyBean> extd = bsb.getExtPropbeans();
			Map<String, PropertyBean> self = bsb.getPropsMap();
			parent = bsb.getParent();
			if (merge) {
				extd.putAll(self);
			}
			if (extd != null) {
				List<Param> r = new ArrayList<Param>(extd.size());
				for (PropertyBean p : extd.values()) {
					r.add(new Param(p));
				}
				extendParams.setData(r);
			}
		}
	}

	/**
	 * The table built here stays only when nothing can be imported, since importBaseSvcProperties
	 * replaces it. A held bean takes priority over a lookup by name, and an empty name leaves the
	 * table empty.
	 */
	public DataTable getBsParams() {
		if (bsParams == null) {
			bsParams = new DataTable() {
				@Override
				public List getData() {
					if (data == null)
						data = new ArrayList<Object>();
					return data;
				}
			};
			if (baseServiceBean != null) {
				importBaseSvcProperties(baseServiceBean);
			} else {
				if (!Util.isNull(name)) {
					importBaseSvcProperties(new BaseServiceBeanUtil().getBeanByID(name));
				}
			}
		}
		return bsParams;
	}

	public void setBsParams(DataTable bsParams) {
		this.bsParams = bsParams;
	}

	/**
	 * Same pattern as getBsParams for inherited properties. parent becomes "" when the name lookup
	 * finds no bean.
	 */
	public DataTable getExtendParams() {
		if (extendParams == null) {
			extendParams = new DataTable() {
				@Override
				public List getData() {
					if (data == null)
						data = new ArrayList<Object>();
					return data;
				}
			};
			if (baseServiceBean != null) {
				importBaseSvcExtProperties(baseServiceBean, false);
			} else {
				if (!Util.isNull(name)) {
					BaseServiceBean bean = new BaseServiceBeanUtil().getExtendBeanByID(name);
					parent = (bean == null ? "" : bean.getParent());
					importBaseSvcExtProperties(bean, false);
				}
			}
		}
		return extendParams;
	}

	public void setExtendParams(DataTable extendParams) {
		this.extendParams = extendParams;
	}

	/**
	 * After the superclass updates selectedObject, mirrors its id into routeInid and queues the
	 * default-route check for the rerender pass. Clearing the selection queues nothing.
	 */
	public class DataSelectIn extends DataSelect {
		public DataSelectIn(List<DataObject> dataList) {
			super(dataList);
		}

		public void selectInputValueChanged(ValueChangeEvent event) {
			super.selectInputValueChanged(event);
			if (selectedObject == null) {
				Service.this.routeInid = null;
			} else {
				Service.this.routeInid = selectedObject.getID();
				SessionDataBean.getSessionDataBean().getRerenderList().add(Service.this.checkUseDefaultRouteRerender);
			}
		}
	}

	/**
	 * Kept separate from this object's own render() so that the queued work runs the default-route
	 * check rather than reapplying the route type.
	 */
	private Rerender checkUseDefaultRouteRerender = new Rerender() {
		@Override
		public void render() {
			checkUseDefaultRoute();
		}
	};

	/**
	 * When both route ids equal the current defaults, the flag becomes "Y" and the defaults are
	 * reapplied, which also refreshes display strings, publishMode, sessionCount and nodeId.
	 * Otherwise the flag becomes "N" and the route fields are left alone.
	 */
	protected void checkUseDefaultRoute() {
		String in = commonDataAdpt.getRouteino().getID();
		String out = commonDataAdpt.getRouteouto().getID();
		if (Util.nequals(in, routeInid) && Util.nequals(out, routeOutid)) {
			getInSelect().setUseDefaultRoute("Y");
			effectChangeListener("Y");
		} else {
			getInSelect().setUseDefaultRoute("N");
		}
	}

	/**
	 * Out-route counterpart of DataSelectIn, writing routeOutid instead.
	 */
	public class DataSelectOut extends DataSelect {
		public DataSelectOut(List<DataObject> dataList) {
			super(dataList);
		}

		public void selectInputValueChanged(ValueChangeEvent event) {
			super.selectInputValueChanged(event);
			if (selectedObject == null) {
				Service.this.routeOutid = null;
			} else {
				Service.this.routeOutid = selectedObject.getID();
				SessionDataBean.getSessionDataBean().getRerenderList().add(Service.this.checkUseDefaultRouteRerender);
			}
		}
	}

	public Service clone() {
		return clone(new Service());
	}

	/**
	 * Refreshes this instance from storage before copying. When a channel is stored, its route,
	 * session and node values replace the ones held here. The clone shares the outAdaptor list and
	 * the adapterParam list with the original. It gets its own copy of protocolAdaptor. A group is
	 * copied by name only, without copyGoupConfig, and a grouped clone gets its own adapter list
	 * from copyGroupAdpt.
	 */
	public Service clone(Service s) {
		_loadProtocolBind();
		initByChannelBean(ChannelUtil.getServiceByID(this.name, this.location));
		s = (Service) super.clone(s);
		s.status = status;
		s.uri = uri;
		s.queue = queue;
		s.publishMode = publishMode;
		s.type = type;
		s.parent = this.parent;
		s.method = method;
		s.methodPara = methodPara;
		s.nodeId = nodeId;
		s.sessionCount = sessionCount;
		s.routeIn = routeIn;
		s.routeOut = routeOut;
		s.routeInid = routeInid;
		s.routeOutid = routeOutid;
		s.configured = configured;
		s.needConfigRoute = needConfigRoute;
		s.channelBean = channelBean;
		s.commonDataAdpt = commonDataAdpt;
		s.backService = backService;
		s.location = location;
		s.adapterType = adapterType;
		s.isCreate = isCreate;
		s.adapterTemplate = adapterTemplate;
		s.needRouter = needRouter;
		s.setOutAdaptor(outAdaptor);
		if (protocolAdaptor != null) {
			if (s.protocolAdaptor == null)
				s.setProtocolAdaptor(new ArrayList<Protocol>());
			s.protocolAdaptor.clear();
			s.protocolAdaptor.addAll(protocolAdaptor);
		}
		s.routeType = this.getRouteType();
		if (this.group != null)
			s.group = new Group(this.group.getName());
		if (s.group != null) {
			s.setOutAdaptor(s.copyGroupAdpt(this.getOutAdaptor()));
		}
		s.adapterParam = this.adapterParam;
		return s;
	}

	/**
	 * A missing id gives "" (incomplete). Otherwise the result is "Y" when both ids match the
	 * location's defaults ignoring case, and "N" when either differs; for example, the default in
	 * id with another out id gives "N".
	 */
	protected String computeRouteType(String name, String routeInId, String routeOutId, String location) {
		if (routeInId == null || routeOutId == null)
			return "";

		if (isPartition(name, routeInId, routeOutId, location))
			return "N";
		else
			return "Y";
	}

	protected boolean isPartition(String name, String routeInId2, String routeOutId2, String location) {
		if (LocationUtil.getDefaultIn(location).getID().equalsIgnoreCase(routeInId2) && LocationUtil.getDefaultOut(location).getID().equalsIgnoreCase(routeOutId2)) {
			return false;
		}
		return true;
	}

	/**
	 * Looks up the service system only for existing services. The empty fallback is stored, so a
	 * failed lookup is not retried.
	 */
	public ServiceSys getServiceSys() {
		if (serviceSys == null && !newguy) {
			serviceSys = Util.getCommonDataAdpt().getServiceSystemBySvc(name);
		}
		if (serviceSys == null)
			serviceSys = new ServiceSys();
		return serviceSys;
	}

	public void setServiceSys(ServiceSys serviceSys) {
		this.serviceSys = serviceSys;
	}

	public ChannelBean getChannelBean() {
		return channelBean;
	}

	public List<Protocol> getProtocolAdaptor() {
		return protocolAdaptor;
	}

	public void setProtocolAdaptor(List<Protocol> protocolAdaptor) {
		this.protocolAdaptor = protocolAdaptor;
	}

	public void setRouteInid(String routeInid) {
		this.routeInid = routeInid;
	}

	public void setRouteOutid(String routeOutid) {
		this.routeOutid = routeOutid;
	}

	/**
	 * The computed value is stored, except that an empty result is computed again on every call
	 * until both ids are present.
	 */
	public String getRouteType() {
		if (routeType == null || "".equals(routeType))
			routeType = computeRouteType(name, routeInid, routeOutid, location);
		return routeType;
	}

	/**
	 * Maps "Y" to the default-route label, "N" to the partition-route label, and anything else to
	 * the incomplete-configuration label.
	 */
	public String getRouteTypeStr() {
		String routeType = this.getRouteType();
		if (routeType == null || "".equalsIgnoreCase(routeType))
			return "未完成的路由配置";

		if (routeType.equals("Y"))
			return "默认路由";
		else if (routeType.equals("N"))
			return "分区路由";
		else
			return "未完成的路由配置 ";
	}

	public boolean isForcible() {
		return forcible;
	}

	public void setForcible(boolean forcible) {
		this.forcible = forcible;
	}

	public void setRouteType(String routeType) {
		this.routeType = routeType;
	}

	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	public String getIsCreate() {
		return isCreate;
	}

	/**
	 * Only the text "true", in any case, counts; null counts as false.
	 */
	public boolean isCreate() {
		return "true".equalsIgnoreCase(isCreate);
	}

	public void setIsCreate(String isCreate) {
		this.isCreate = isCreate;
	}

	/**
	 * Created empty on first use; toDataAdapaterBean passes this list on.
	 */
	public List<Param> getAdapterParam() {
		if (adapterParam == null)
			adapterParam = new ArrayList<Param>();
		return adapterParam;
	}

	public void setAdapterParam(List<Param> adapterParam) {
		this.adapterParam = adapterParam;
	}

	public String getAdapterTemplate() {
		return adapterTemplate;
	}

	public void setAdapterTemplate(String adapterTemplate) {
		this.adapterTemplate = adapterTemplate;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setSelectItems(List<SelectItem> selectItems) {
		this.selectItems = selectItems;
	}

	/**
	 * Derived from the name alone; the value stored by the setter is not read here.
	 */
	public boolean isShowIdentifyRules() {
		return "ServiceIdentify".equals(this.name);
	}

	public void setShowIdentifyRules(boolean showIdentifyRules) {
		this.showIdentifyRules = showIdentifyRules;
	}

	public PositionedDynamic getRulesParam() {
		if (rulesParam == null) {
			rulesParam = new PositionedDynamic();
		}
		return rulesParam;
	}

	public void setRulesParam(PositionedDynamic rulesParam) {
		this.rulesParam = rulesParam;
	}

	/**
	 * Rebuilt on every call. It starts with an empty item for "no parent" and skips the service
	 * itself and any name for which BaseServicePool.isMyChild(sid, name) is true.
	 */
	public List<SelectItem> getSelectItems() {
		selectItems = new ArrayList<SelectItem>();
		selectItems.add(new SelectItem(""));
		List<BaseServiceBean> list = ServiceUtil.getBaseServiceList();
		for (BaseServiceBean bean : list) {
			String sid = bean.getName();
			if (!sid.equals(name) && !BaseServicePool.getInstance().isMyChild(sid, name)) {
				selectItems.add(new SelectItem(sid, sid));
			}

		}
		return selectItems;
	}

	/**
	 * String.valueOf turns a null selection into "null", which empties the inherited table;
	 * extendParams must already exist at that point. Otherwise the parent bean from the pool is
	 * merged with this service's own properties.
	 */
	public void parentChange(ValueChangeEvent e) {
		String newParent = String.valueOf(e.getNewValue());
		if ("null".equals(newParent)) {
			extendParams.getData().clear();
			return;
		}
		HashMap<String, BaseServiceBean> pool = BaseServicePool.getInstance().getPool();
		BaseServiceBean bean = pool.get(newParent);
		importBaseSvcExtProperties(bean, true);
	}

	public void setNeedRouter(boolean needRouter) {
		this.needRouter = needRouter;
	}

	public boolean isNeedRouter() {
		return needRouter;
	}

	public void setShowRouter(boolean showRouter) {
		this.showRouter = showRouter;
	}

	/**
	 * In the "aio" deployment pattern, a new service has showRouter set to false in the field
	 * itself, so it stays false afterwards.
	 */
	public boolean isShowRouter() {
		if ("aio".equals(ESBConfig.getConfig().getDeploymentPatterns())){
			if(this.isNewguy())
				this.showRouter = false;
		}
		
		return showRouter;
	}

	public void setParams(DataTable params) {
		this.params = params;
	}

	public DataTable getParams() {
		return params;
	}

	/**
	 * Appends a blank parameter while fewer than 5 exist and inserts at index 4 otherwise. For
	 * example, size 3 inserts at 3 and size 7 inserts at 4. params must be set first.
	 */
	public void addSvcParam(ActionEvent e) {
		int i1 = params.getData().size();
		int i2 = 5;
		int addPosition = i1 < i2 ? i1 : i2 - 1;
		params.getData().add(addPosition, new Param());
	}

	/**
	 * Removes checked rows; stepping i back after each removal keeps the next row from being
	 * skipped.
	 */
	public void delSvcParam(ActionEvent e) {
		if (params == null)
			return;
		List<Param> ps = params.getData();
		String msg = "";
		for (int i = 0; i < ps.size(); i++) {
			Param p = ps.get(i);
			if (p.isCheck()) {
				ps.remove(i);
				i--;
			}
		}
		if (msg.length() != 0)
			Util.showUiMsg(msg, e);
	}

	public String getServiceImpl() {
		return serviceImpl;
	}

	public void setServiceImpl(String serviceImpl) {
		this.serviceImpl = serviceImpl;
	}

}
