/*
 * Command-line import that reads channel and operation tables through DBProcessHelper and builds
 * ChannelBean objects with ordered adapter chains. It saves each bean through ConfigSaveSvc and
 * runs the proxy conversion. main calls initConsole first, then picks one step from the first
 * argument. Every path except jars closes ConfigDBScript in a finally block, so the generated
 * scripts get their final commit.
 */
package com.dc.esb.monitor.configImport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConfigImport {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ConfigImport.class);

	/**
	 * 导入渠道
	 * @throws Exception
	 */
	public void importChannel() throws Exception {

		log.debug("开始导入渠道......");
		// 渠道总表

		String sqlChannel = "select t.*,c.fs_channame from confchannelcommtable t ,ConfChannelInfoTable c" 
				+" where t.fs_chanid=c.fs_chanid"
				+ " order by t.fs_chanid,t.fs_chanunitcode,t.channelcomm,t.channelitem";
		List<Map<String, String>> it = DBProcessHelper.getInstance().query(sqlChannel);
		String lastChannelId="";
		int count=1;
		for(Map<String, String> map : it){
			String unitCode = map.get("fs_chanunitcode");
			String chanId = map.get("fs_chanid");
			String channelComm = map.get("channelcomm");
			String channelItem = map.get("channelitem");
			String channelPort = map.get("channelport");
			String name = map.get("fs_channame");

			ChannelBean channel = new ChannelBean();
			// name 可能重复 加个计数
			if (!lastChannelId.equals(chanId + "_" + unitCode)) {
				count = 1;
				channel.setName(chanId + "_" + unitCode);
			}else{
				channel.setName(chanId + "_" + unitCode+"_"+count);
				count++;
			}
			lastChannelId = chanId + "_" + unitCode;
			channel.setLocation(ImportConfig.getInstance().getLocalIn());			
			channel.setDesc(name+"_"+channelComm+"_"+channelItem+"_"+channelPort);
			channel.setSessioncount(1);
			channel.setDeliveryMode("2");
			channel.setIn(ImportConfig.getInstance().getChannelAddressIn());
			channel.setOut(ImportConfig.getInstance().getChannelAddressOut());
			List<Service> adapters = new ArrayList<Service>();
			// Chain order is identify, unpack only when configured, router, then pack only when
			// configured.
			adapters.add(ImportConfig.getInstance().getIdentifyService());

			if(hasPackUnpack(chanId, unitCode,false))
				adapters.add(ImportConfig.getInstance().getUnPackService());
			
			adapters.add(ImportConfig.getInstance().getRouterService());
			
			if(hasPackUnpack(chanId,unitCode,true))
				adapters.add(ImportConfig.getInstance().getPackService());
			
			channel.setDataAdapterBean(new DataAdapterBean(channel.getName(), adapters, "IN"));
			
			ConfigSaveSvc.saveChannel(channel);

			log.debug("导入渠道完成：" + channel.getName() + " --> " + channel.getDesc());
			
		}
		log.debug("导入渠道完成......");
	}
	
	
	/**
	 * 判断是否有打包拆包配置
	 * @param channelId
	 * @param unitCode
	 * @param pack 类型:true,打包;false:拆包
	 * @return
	 */
	private int getPackUnpackCount(String channelId, String unitCode,boolean pack) {
		
		int count = 0;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" select count(*) as packnum from convmsgid2formulatable t ");
			if(pack)
				sql.append("   where t.fmltype='1'");
			else
				sql.append("   where t.fmltype='0'");
			
			// Channel id and unit code are pasted into the SQL text as quoted literals.
			sql.append("   and t.fs_id='"+channelId+"'");
			sql.append("   and t.unitcode='"+unitCode+"'");	
			List<Map<String,String>> it = DBProcessHelper.getInstance().query(sql.toString());
			// Only the first row's packnum is read; a count query yields a single row.
			for(Iterator<Map<String,String>> iterator = it.iterator();iterator.hasNext();){
				Map<String,String> map = iterator.next();
				count = Integer.parseInt(map.get("packnum"));
				break;
			}
		} catch (Exception e) {
			// A failed query or parse leaves the count at 0, which hasPackUnpack treats as no
			// configuration.
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return count;
	}
	
	/**
	 * 判断是否有打包或拆包配置
	 * @param channelId
	 * @param unitCode
	 * @param pack 类型:true,打包;false:拆包
	 * @return
	 */
	private boolean hasPackUnpack(String channelId, String unitCode,boolean pack){
		
		int count = 0;
		count = getPackUnpackCount(channelId, unitCode,pack);
		// A unit with no rows of its own falls back to the rows stored under unit code 00000000.
		if(count == 0){
			//如果没有配置，配默认机构
			count =	getPackUnpackCount(channelId, "00000000",pack);	
		}
		if(pack){
			log.debug("服务/渠道="+channelId + ";机构="+unitCode+"打包配置="+count);
		}else{
			log.debug("服务/渠道="+channelId + ";机构="+unitCode+"拆包配置="+count);
		}
		if(count>0){
			return true;
		}else{
			return false;
		}
		
		
	}
	
	/**
	 * 导入业务服务
	 * @throws Exception
	 */
	public void importBusinessService() throws Exception {
		log.debug("开始导入业务服务......");
		String sqlChannel = "SELECT *  FROM confoperationinfotable t where t.fs_oprtype in ('0','2')";

		List<Map<String, String>> it = DBProcessHelper.getInstance().query(sqlChannel);
		
		// Each operation row of type 0 or 2 becomes an outbound channel named by its operation
		// code.
		for(Map<String, String> map : it){
			String fs_oprcode = map.get("fs_oprcode");
			String fs_svcid = map.get("fs_svcid");
			String fs_svccode = map.get("fs_svccode");
			String fs_svcunitlcode = map.get("fs_svcunitlcode");
			
			ChannelBean channel = new ChannelBean();
			channel.setName(fs_oprcode);
			channel.setLocation(ImportConfig.getInstance().getLocalOut());
			channel.setDesc(fs_svcid + "_" + fs_svccode + "_" + fs_svcunitlcode);
			channel.setSessioncount(1);
			channel.setDeliveryMode("2");
			channel.setIn(ImportConfig.getInstance().getServiceAddressIn());
			channel.setOut(ImportConfig.getInstance().getServiceAddressOut());			
			List<Service> adapters = new ArrayList<Service>();
			// Outbound chain: mapping, pack, a service named after the operation with adapter type
			// OTHER, unpack, then mapping again.
			adapters.add(ImportConfig.getInstance().getMappingService());
			adapters.add(ImportConfig.getInstance().getPackService());
			
			Service service = new Service();
			service.setName(fs_oprcode);
			service.setAdapterType("OTHER");
			adapters.add(service);
			
			adapters.add(ImportConfig.getInstance().getUnPackService());
			adapters.add(ImportConfig.getInstance().getMappingService());
			channel.setDataAdapterBean(new DataAdapterBean(channel.getName(), adapters, "OUT"));
			
			ConfigSaveSvc.saveBusiness(channel);

			log.debug("导入业务服务:"+fs_oprcode+"["+fs_svcid + "_" + fs_svccode + "_" + fs_svcunitlcode+"]");
		}
		log.debug("导入业务服务完成......");
	}
	
	/**
	 * 代理服务节点中转
	 * @throws Exception
	 */
	public void importProxyService() throws Exception {
		log.debug("开始导入代理服务......");
		ConvertEngine ce = new ConvertEngine();
		ce.convert();
		log.debug("导入代理服务完成......");
	}
	
	public void importConfig(){
		// Steps run in this order, and an exception in one skips the steps after it; the scripts
		// are still closed.
		try {
			importChannel();
			importBusinessService();
			importProxyService();
		} catch (Exception e) {
			log.error("导入配置失败", e);
		}finally{
			ConfigDBScript.getInstance().close();
		}
	}
	
	public void importJar(){
		try {
			new ConfigSaveSvc().saveJars(ImportConfig.getInstance().getJarsDirectory());
		} catch (Exception e) {
			log.error("导入jar失败", e);
		}
	}

	/**
	 * The command line's start: the console's install root (-Dcom.dc.install_path) for the
	 * console's classes, and the settings' IN and OUT locations as the console's current ones.
	 */
	static void initConsole() {
		// Must run before any command so the install root and the current IN and OUT locations are
		// set for the save calls.
		ESBConfig.setRoot(System.getProperty("com.dc.install_path"));
		GlobalParam.getInstance().setCurInLoc(ImportConfig.getInstance().getLocalIn());
		GlobalParam.getInstance().setCurOutLoc(ImportConfig.getInstance().getLocalOut());
	}

	public static void main(String[] args) {
		initConsole();
		String command = "all";
		// With no argument the command is all; names are compared without regard to case.
		if(args.length>0)
			command = args[0];
		log.debug("command is : " + command);
		if("all".equalsIgnoreCase(command)){
			new ConfigImport().importConfig();
		}else if("channel".equalsIgnoreCase(command)){
			try {
				new ConfigImport().importChannel();
			} catch (Exception e) {
				log.error("导出渠道脚本失败", e);
			}finally{
				ConfigDBScript.getInstance().close();
			}
		}else if("business".equalsIgnoreCase(command)){
			try {
				new ConfigImport().importBusinessService();
			} catch (Exception e) {
				log.error("导出业务服务脚本失败", e);
			}finally{
				ConfigDBScript.getInstance().close();
			}
		}else if("proxy".equalsIgnoreCase(command)){
			try {
				new ConfigImport().importProxyService();
			} catch (Exception e) {
				log.error("导出代理服务脚本失败", e);
			}finally{
				ConfigDBScript.getInstance().close();
			}
		}else if("jars".equalsIgnoreCase(command)){
			try {
				// The jars step writes no script, so it leaves ConfigDBScript unclosed.
				new ConfigImport().importJar();
			} catch (Exception e) {
				log.error("导入jars失败", e);
			}
		}else{
			log.debug("unsupport command!");
		}
	}
}
