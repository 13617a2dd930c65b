/*
 * Serves the "channel" REST endpoints, which list, look up, add, update, start, stop and delete
 * channels. Reads open a MyBatis session and run "selectChannelList", filtered by the current
 * in-location and node and sometimes by project, and close the session in finally. Listed channels
 * are turned into ServiceModel by morph. morph matches route ids against the route table loaded
 * into the list field when the resource object is created. Add and update parse the JSON through
 * getServiceFromJsonData, which also checks the channel name, before handing the Channel to
 * Util.getCommonDataAdpt().
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.service.ChannelSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.RunnableCompManager;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.RouterInfo;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;

@Path("channel")
public class ChannelResource {

	/**
	 * 路由表inlist
	 * */
	List<MyPAddress> list = MyPAddress.importPAddressList(ServiceUtil.getAddressList(true));
	
	@GET
	@Path("getAllChannel")
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllChannel() {
		// The session stays null until opened, so finally closes it only if openSession succeeded.
		SqlSession session = null;
		try{
			session = DAOFactory.getInstance().getSqlMapper().openSession();
			HashMap<String, String> param = new HashMap<String, String>();
			// The current in-location and the current node scope the query to one location and
			// node.
			param.put("location", GlobalParam.getInstance().getCurInLoc());
			param.put("nodeid", FacesUtils.getCurrentNode());
			List<Channel> list = session.selectList("selectChannelList", param);
			List<ServiceModel> target = new ArrayList<ServiceModel>();
			for(Channel s:list){
				target.add(morph(s));
			}
			return Message.buildSuccessMessage(target);
		}catch (Exception e) {
			e.printStackTrace();
			return Message.buildFieldMessage("业务操作失败");
		}finally{
			if(session!=null)
				session.close();
		}
	}
	
	
	
	@GET
	@Path("getChannel")
	@Produces(MediaType.TEXT_PLAIN)
	public String getChannel(
			@NotNull(message="[name] param can not be null") @QueryParam("name") String name,
			@NotNull(message="[name] param can not be null") @QueryParam("projectid") String projectid) {
		SqlSession session = null;
		try{
			session = DAOFactory.getInstance().getSqlMapper().openSession();
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("location", GlobalParam.getInstance().getCurInLoc());
			param.put("nodeid", FacesUtils.getCurrentNode());
			// Unlike the other lookups, a null projectid is put into the map as null, not as "".
			param.put("projectid", projectid);
			List<Channel> list = session.selectList("selectChannelList", param);
			List<ServiceModel> target = new ArrayList<ServiceModel>();
			for(Channel s:list){
				// A blank name returns every channel. Otherwise the match is a case-insensitive
				// prefix, so "Pay" matches both "payment" and "PAYROLL".
				if(CommonValidator.isNull(name))
				{
					target.add(morph(s));
				}
				else
				{
					if(s.getName().toLowerCase().startsWith(name.toLowerCase()))
						target.add(morph(s));
				}
			}
			return Message.buildSuccessMessage(target);
		}catch (Exception e) {
			e.printStackTrace();
			return Message.buildFieldMessage("业务操作失败");
		}finally{
			if(session!=null)
				session.close();
		}
	}
	
	@GET
	@Path("getChannelByName")
	@Produces(MediaType.TEXT_PLAIN)
	public String getChannelByName(@NotNull(message="[name] param can not be null") @QueryParam("name") String name,
			@QueryParam("projectid")String projectid){ 
		SqlSession session = null;
		try{
			session = DAOFactory.getInstance().getSqlMapper().openSession();
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("location", GlobalParam.getInstance().getCurInLoc());
			param.put("nodeid", FacesUtils.getCurrentNode());
			// A missing projectid becomes "" before the query.
			param.put("projectid", projectid==null?"":projectid);
			List<Channel> list = session.selectList("selectChannelList", param);
			for(Channel s:list){
				// Only an exact, case-sensitive name match counts. An exception during the lookup
				// is also reported as "not found".
				if(s.getName().equals(name))
					return Message.buildSuccessMessage(name+" 存在此渠道");
			}
			return Message.buildFieldMessage(name+" 不存在此渠道");
		}catch (Exception e) {
			e.printStackTrace();
			return Message.buildFieldMessage(name+" 不存在此渠道");
		}finally{
			if(session!=null)
				session.close();
		}
	}
	
	@POST
	@Path("addChannel")
	@Produces(MediaType.TEXT_PLAIN)
	public String addChannel(
			@NotNull(message="[data] param can not be null") @FormParam("data") String data) {

		Channel channel;
		try {
			// A parse or validation error returns before any data work is done.
			channel = getServiceFromJsonData(data);
		} catch (Exception e) {
			return Message.buildExceptionMessage(e);
		}

		// addChannel returns null on success. Any other string is appended to the failure message.
		String s = Util.getCommonDataAdpt().addChannel(channel, channel.getProtocolAdaptor());
		if(s==null)
			return Message.buildSuccessMessage("新增渠道["+channel.getName()+"]成功");
		else
			return Message.buildFieldMessage("新增渠道["+channel.getName()+"]失败," + s);

	}
	
	@POST
	@Path("updateChannel")
	@Produces(MediaType.TEXT_PLAIN)
	public String updateChannel(
			@NotNull(message="[data] param can not be null") @FormParam("data") String data) {

		Channel channel;
		try {
			channel = getServiceFromJsonData(data);
		} catch (Exception e) {
			return Message.buildExceptionMessage(e);
		}
		
		SqlSession session = null;
		try{
			session = DAOFactory.getInstance().getSqlMapper().openSession();
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("location", GlobalParam.getInstance().getCurInLoc());
			param.put("nodeid", FacesUtils.getCurrentNode());
			// The existence check uses the incoming channel's project, or "" if it has none.
			param.put("projectid", channel.getProjectid()==null?"":channel.getProjectid());
			List<Channel> list = session.selectList("selectChannelList", param);
			boolean isExist=false;
			for(Channel c:list){
				if(c.getName().equals(channel.getName()))
				{
					isExist=true;
					break;
				}
			}
			// An update is refused unless a channel with exactly this name is already listed for
			// that location, node and project.
			if(!isExist)
				return Message.buildFieldMessage("渠道["+channel.getName()+"]不存在");
			String s = Util.getCommonDataAdpt().updateChannel(channel, channel.getProtocolAdaptor());
			if(s==null)
				return Message.buildSuccessMessage("更新渠道["+channel.getName()+"]成功");
			else
				return Message.buildFieldMessage("更新渠道["+channel.getName()+"]失败," + s);
		}catch (Exception e) {
			e.printStackTrace();
			return Message.buildFieldMessage("业务操作失败");
		}finally{
			if(session!=null)
				session.close();
		}

	}
	

	@GET
	@Path("startChannel")
	@Produces(MediaType.TEXT_PLAIN)
	public String startChannel(
			@NotNull(message="[name] param can not be null") @QueryParam("name") @Size(min=1,message="The size of [name] param must >=1")String name){
		List<String> channelList = new ArrayList<String>();
		// Names are comma-separated, so "a,b" gives [a, b]. String.split drops trailing empties,
		// so "a," gives [a].
		String[] names  = name.split(",");
		for(String n : names){
			channelList.add(n);
		}
		
		try {
			List<String> list = RunnableCompManager.getInstance().startChannels(channelList, GlobalParam.getInstance().getCurInLoc());
			// A non-empty returned list counts as failure and is printed in the message. A null or
			// empty list counts as success.
			if(list !=null && list.size() > 0){
				return Message.buildFieldMessage("启动渠道失败："+list);
			}
			else
				return Message.buildSuccessMessage("启动渠道成功");
		} catch(Exception e) {
			return Message.buildFieldMessage(e);
		}
	}

	@GET
	@Path("stopChannel")
	@Produces(MediaType.TEXT_PLAIN)
	public String stopChannel(
			@NotNull(message="[name] param can not be null") @QueryParam("name") @Size(min=1,message="The size of [name] param must >=1")String name){
		List<String> channelList = new ArrayList<String>();
		String[] names  = name.split(",");
		for(String n : names){
			channelList.add(n);
		}
		try {
			List<String> list = RunnableCompManager.getInstance().stopChannels(channelList, GlobalParam.getInstance().getCurInLoc());
			// Same rule as startChannel: a non-empty returned list means some channels did not
			// stop.
			if(list !=null && list.size() > 0){
				return Message.buildFieldMessage("停止渠道失败："+list);
			}
			else
				return Message.buildSuccessMessage("停止渠道成功");
		} catch(Exception e) {
			return Message.buildFieldMessage(e);
		}
	}

	@DELETE
	@Path("deleteChannel")
	@Produces(MediaType.TEXT_PLAIN)
	public String deleteChannel(
			@NotNull(message="[name] param can not be null") @QueryParam("name") @Size(min=1,message="The size of [name] param must >=1")String name){
		ChannelSvc channelSvc = new ChannelSvc();
		// Channels are deleted one at a time. Processing stops at the first failure, and
		// channelSvc supplies the error text. Names already deleted are not restored.
		String[] names  = name.split(",");
		for(String n : names){
			if(channelSvc.deleteChannel(n) == false){
				return Message.buildFieldMessage(channelSvc.getMessage());
			}
		}
		return Message.buildSuccessMessage("删除渠道成功");
	}
	

	private Channel getServiceFromJsonData(String data) throws Exception {
		Channel curChannel = null;
		ServiceModel model = null;
		try {
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
			model = gson.fromJson(data, ServiceModel.class);
			if (model == null)
				throw new Exception("data 参数不合法");
			curChannel = model.morhp2Channel();
		} catch (Exception e1) {
			throw new Exception(e1);
		}
		// The name must be non-null and pass NamingUtil.isValid.
		if(curChannel.getName() == null || !NamingUtil.isValid(curChannel.getName()))
			throw new Exception("渠道名称不合法");

		// The name is rejected when DBProcessHelper.hasExist finds it under "protocolid" in
		// "protocolbind".
		if (DBProcessHelper.hasExist("protocolid", curChannel.getName(), "protocolbind"))
			throw new Exception("渠道名称和某个协议名称冲突");
		return curChannel;
	}
	
	/**
	 * Builds the response view of one channel: its name, location, adapter template, protocols,
	 * group, system and route addresses.
	 */
	private ServiceModel morph(Channel s) {
		ServiceModel model = new ServiceModel();
		model.setName(s.getName());
		model.setLocation(s.getLocation());
		//adapter
		
		ChannelBean db = ChannelUtil.getServiceByID(s.getName(), s.getLocation());
		// The adapter template is set only when the channel bean and its data adapter are both
		// found.
		if(db != null && db.getDataAdapterBean() != null){
			model.setAdapter(db.getDataAdapterBean().getAdapterTemplate());
		}
		model.setRouterType(s.getRouteType());
		List<Protocol> ps = new ProtocolBindSvc().getChannelBinds(s.getName(),s.getLocation());
		if(ps!=null)
		{
		String protocol="";
		// Two bindings are joined with "|", as in "http|tcp". One binding gives its name alone.
		// Zero, or more than two, gives "".
		if(ps.size()==2){
			protocol=ps.get(0).getName()+"|"+ps.get(1).getName();
		}
		else if(ps.size()==1)
		{
			protocol=ps.get(0).getName();
		}
		model.setProtocol(protocol);
		}
		RouterInfo router = new RouterInfo();
		router.setSessioncount(s.getSessionCount());
		router.setDeliverymode(s.getPublishMode());
		if(s.getGroup()!=null)
			model.setGroup(s.getGroup().getName());
		if(s.getServiceSys()!=null)
			model.setSystem(s.getServiceSys().getName());
		
		// Route in and route out are chosen by matching ids against the route table. If no id
		// matches, that side of the router stays unset.
		for(MyPAddress p : list){
			if(p.getID().equals(s.getRouteInid()))
				router.setRoutein(p);
			if(p.getID().equals(s.getRouteOutid()))
				router.setRouteout(p);
		}
		model.setRouter(router);
		return model;
	}
}
