/*
 * Channel is an editable view model for a channel, kept in two-way conversion with ChannelBean.
 * Instances are built empty, by name, or from a bean; toChannelBean and toDataAdapaterBean turn
 * the edited state back into beans. Route selection can follow the global default in/out addresses
 * from commonDataAdpt, through effectChangeListener and checkUseDefaultRoute. validate checks
 * name, duplicates and route settings in a fixed order and sets configured as a side effect.
 */
package com.dc.esb.monitor.view.channelMng;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.interfaces.esb.IAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class Channel extends Group {
	/**
	 * Bean this channel was loaded from; only the bean constructor and clone(Channel) set it.
	 */
	protected ChannelBean channelBean;

	/**
	 * The contains check stops the shared consumerClientService from being added twice when other
	 * constructors chain here.
	 */
	public Channel(){
		if(!outAdaptor.contains(consumerClientService))
			outAdaptor.add(consumerClientService);
	}
	public Channel(String name){
		this();
		this.name = name;
		super._loadProtocolBind();
	}
	
	/**
	 * Builds a fresh Service for each entry in adaptor, copying only name, forcible and
	 * adapterType, so later edits to the copies do not reach this channel's list.
	 */
	public DataAdapterBean toDataAdapaterBean() {
		List<Service> r = new ArrayList<Service>(adaptor.size() + 1);
		for (int i = 0; i < adaptor.size(); i++) {
			Service temp = new Service(adaptor.get(i).getName());
			temp.setForcible(adaptor.get(i).isForcible());
			temp.setAdapterType(adaptor.get(i).getAdapterType());
			r.add(temp);
		}
		// The "IN" argument is passed for every channel, whatever its route settings.
		DataAdapterBean b = new DataAdapterBean(name, r,"IN");
		b.setAdapterParam(getAdapterParam());
		b.setAdapterTemplate(adapterTemplate);
		return b;
	}
	
	public ChannelBean toChannelBean() {
		ChannelBean cb = new ChannelBean(name, toDataAdapaterBean(), getRouteInid(), getRouteOutid(),publishMode,sessionCount);
		cb.setDesc(description);
		cb.setAdapterTemplate(adapterTemplate);
		cb.setNeedRouter(needRouter);
		cb.setProjectid(projectid);
		return cb;
	}

	/**
	 * Route display names are resolved from the bean's in/out ids through Util, while the ids
	 * themselves are kept in routeInid/routeOutid.
	 */
	public Channel(ChannelBean b) {
		this();
		channelBean = b;
		this.name = b.getName();
		this.nodeId = b.getNodeid();
		this.routeIn = Util.getRouteInName(b.getIn());
		this.routeInid = b.getIn();
		this.routeOut = Util.getRouteOutName(b.getOut());
		this.routeOutid = b.getOut();		
		this.sessionCount = b.getSessioncount();
		this.publishMode = b.getDeliveryMode();
		this.description = b.getDesc();
		setOutAdaptor(b.getDataAdapterBean().getDataAdapter());
		super._loadProtocolBind();

	}

	public Channel clone() {
		Channel c = (Channel) super.clone(new Channel(name));
		c.description = description;
		return c;
	}
	/**
	 * Loads protocol binding and bean state into s before super.clone, then copies this channel's
	 * own fields over whatever the lookup set.
	 */
	public Channel clone(Channel s) {
		s._loadProtocolBind();
		// The bean is looked up by this channel's name and location, not by s's.
		s.initByChannelBean(ChannelUtil.getChannelBeanByID(name, location));
		s = (Channel) super.clone(s);
		s.status = status;
		s.uri = uri;
		s.queue = queue;
		s.publishMode = publishMode;
		s.type = type;
		s.method = method;
		s.methodPara = methodPara;
		s.nodeId = nodeId;
		s.sessionCount = sessionCount;
		s.routeIn = routeIn;
		s.routeOut = routeOut;
		s.routeInid = routeInid;
		s.routeOutid = routeOutid;
		s.configured = configured;
		s.needConfigRoute  = needConfigRoute;
		s.channelBean = channelBean;
		s.commonDataAdpt = commonDataAdpt;
		s.backService = backService;
		s.location = location;
		// The target list is cleared and refilled rather than shared, so the two channels do not
		// hold the same protocolAdaptor list.
		if (this.protocolAdaptor != null){
			if (s.protocolAdaptor == null) s.setProtocolAdaptor(new ArrayList<>());
			s.protocolAdaptor.clear();
			s.protocolAdaptor.addAll(protocolAdaptor);
		}
		// A route type already held is reused; otherwise it is computed from name, route ids and
		// location.
		if (this.routeType != null) s.routeType = this.routeType;
		else s.routeType = computeRouteType(name, routeInid, routeOutid, location);
		
		return s;
	}
	/**
	 * 把一个Map<serviceid, ChannelBean>转换成一个Channel列表，并返回
	 * */
	public static List<Channel> importChannelMap(Map<String, ChannelBean> pAddressmap) {
		// Map keys are only used for iteration; each Channel takes its name from its bean, and
		// list order follows the map's iteration order.
		List<Channel> list = new ArrayList<Channel>();
		Iterator<String> i = pAddressmap.keySet().iterator();
		while (i.hasNext()) {
			list.add(new Channel(pAddressmap.get(i.next())));
		}
		return list;
	}

	@Override
	public void effectChangeListener(String newWord) {

		// With "Y", in and out come from the default addresses (true for in, false for out);
		// publishMode is taken from the in address and sessionCount from the out address.
		if ("Y".equals(newWord)) {
			IAddress ia = commonDataAdpt.getChannelIAddress(true);

			routeIn = ia.getQueueName() + " " + ia.getProviderURL();
			routeInid = ia.getID();
			getInSelect().setSelectedObjectId(ia.getID());
			IAddress ipa = commonDataAdpt.getChannelIAddress(false);

			routeOut = ipa.getQueueName() + " " + ipa.getProviderURL();
			routeOutid = ipa.getID();
			getOutSelect().setSelectedObjectId(ipa.getID());
			publishMode = ia.getDeliveryMode();
			sessionCount = ipa.getSessionCount();
			
			nodeId = commonDataAdpt.getDefeaultNodeid();
		} else {
			routeIn = null;
			routeOut = null;
			routeInid = null;
			routeOutid = null;
			getInSelect().setSelectedObjectId(null);
			getOutSelect().setSelectedObjectId(null);
		}

	}
	@Override
	protected void checkUseDefaultRoute() {
		// Nothing is checked unless both route ids are set.
		if(routeInid==null||routeOutid==null)
			return;
		// 检查与全局默认是否一致
		String in = commonDataAdpt.getChannelIAddress(true).getID();
		String out = commonDataAdpt.getChannelIAddress(false).getID();

		// When both ids pass Util.nequals against the defaults, effectChangeListener("Y")
		// re-applies the defaults and overwrites publishMode, sessionCount and nodeId.
		if (Util.nequals(in, routeInid) && Util.nequals(out, routeOutid)) {
			getInSelect().setUseDefaultRoute("Y");
			effectChangeListener("Y");
		} else
			getInSelect().setUseDefaultRoute("N");	
	}
	
	/**
	 * One static instance is shared by every Channel's outAdaptor list.
	 */
	public static final Service consumerClientService = new Service("ConsumerClientService","BASE");
	
	
	/**
	 * Passes the current list back through setOutAdaptor before returning it, so the list returned
	 * is the one after the setter runs.
	 */
	@Override
	public List<Service> getOutAdaptor() {
		//保证ConsumerClientService始终存在
		setOutAdaptor(outAdaptor);
		return outAdaptor;
	}
	/**
	 * Created lazily as an empty list; ConsumerClientService is not added here.
	 */
	@Override
	public List<Service> getRequiredAdaptor() {
		//不需要检查ConsumerClientService
		if (requiredAdaptor == null) requiredAdaptor = new ArrayList<Service>(1);
		return requiredAdaptor;
	}
	/**
	 * Equality uses the name only; a null name matches only another Channel whose name is null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if(!(obj instanceof Channel)) return false;

		if (name == null) {
			return name == ((Channel)obj).getName();
		} else
			return name.equals(((Channel)obj).getName());
	}
	/**
	 * Returns null on success or the first error message; later checks run only if earlier ones
	 * pass.
	 */
	@Override
	public String validate(){
		if (!NamingUtil.isValid(this.name)) {
			return "渠道名称不合法";
		} else {
			// The duplicate check runs only for new channels and matches serviceid against both
			// services and channels in the current node.
			if (this.isNewguy()){
				SqlSession session = null;
				try {
					List<String> result = new ArrayList<String>();
					Map<String, String> map = new HashMap<String, String>();
					map.put("serviceid", this.name);
					map.put("nodeid", FacesUtils.getCurrentNode());
					session = DAOFactory.getInstance().getSqlSession();
					result = session.selectList("getSvcOrChnById", map);
					if (result.size() != 0) {
						return "有重名的服务或者渠道，请重新命名！";
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (session != null)
						session.close();
				}
			}
		}
		// Reset first so any error return leaves configured false; it becomes true only when every
		// check passes.
		configured = false;
		String detailRouteType = this.getRouteType();
		if ("".equals(detailRouteType)) {
				return "没有配置路由";
		} else if (Util.isNull(this.routeInid) || Util.isNull(this.routeOutid)) {
				return "路由配置不完整";
		} else if (this.routeInid != null && this.routeOutid != null) {
			if (this.adapterTemplate == null || "".equals(this.adapterTemplate)) {
				return "请选择适配流程";
			} else if (this.routeInid.equals(this.routeOutid)) {
					return MessageBundleLoader.getMessage("validate.inout");
			} else {
				configured = true;
			}
		} else {
				return "路由配置不正确";
		}
		return null;
	}
}
