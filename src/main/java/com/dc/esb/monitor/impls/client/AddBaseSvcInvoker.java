/*
 * Turns a request body into a list of BaseServiceBean and adds each one according to its "subtype"
 * property, then reports how many beans were handled. The body is first read as the packed
 * CompositeData form; if that throws a RuntimeException, the same bytes are parsed as a JSON list
 * with Gson. Timers go through a TimerManager that is looked up on first use and cached in the
 * timerManager field for later calls. Transformers are announced to the manager component as an
 * admin message, and every other subtype goes to the BasePropertiesManager singleton.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.techservice.timer.TimerManager;
import com.dc.esb.container.techservice.timer.data.TimerData;
import com.dc.esb.monitor.impls.BasePropertiesManager;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.beans.TimerBean;
import com.dc.esb.monitor.impls.util.BaseServiceBeanUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Admin command that takes the console's packed base services, or a JSON list of them, and adds
 * each one as a timer, as a transformer, or as a plain base service, chosen by its "subtype"
 * property.
 */
public class AddBaseSvcInvoker implements ICompInvoker {

	private static final MyLog log= MyLogHelper.getFactory().getLog(AddBaseSvcInvoker.class);
	TimerManager timerManager;
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// Counts every bean in the loop, including timers whose setup failed and was only logged
		// inside addTimer.
		int i=0;
		ResultData rd=new ResultData();
		rd.setResultType("SUCCESS");
		// A null body answers SUCCESS with no message and adds nothing.
		if(body!=null){
			String jsonBody=null;
			// UTF-8 is a charset every Java platform supports, so jsonBody is set here; it is used
			// only by the JSON fallback.
			try{jsonBody=new String(body,"utf-8");}catch (UnsupportedEncodingException e) {e.printStackTrace();}
			List<BaseServiceBean> list;
			try{
				// the console's form (BaseServiceSvc.getRequest): a CompositeData with the array baseservices
				list=new BaseServiceBeanUtil().unpack(new NewConvertUtil().unpack(body).getArray("baseservices"));
			}catch(RuntimeException e){
				Gson gson=new Gson();
				Type listType=new TypeToken<List<BaseServiceBean>>(){}.getType();
				list=gson.fromJson(jsonBody, listType);
			}
			// An empty or null list still answers SUCCESS, with the message reporting a count of
			// 0.
			if(list!=null && list.size()>0){
				for(BaseServiceBean baseSevice : list){
					Properties prop =baseSevice.getProps();
					// The subtype is compared ignoring case, so "Timer" and "TIMER" both select
					// addTimer; a missing subtype falls through to addBase.
					if("timer".equalsIgnoreCase(prop.getProperty("subtype"))){
						addTimer(prop);
					} else if("transformer".equalsIgnoreCase(prop.getProperty("subtype"))){
						addTransformer(baseSevice.getName(), prop);
					}else{
						BasePropertiesManager.getInstance().addBase(baseSevice.getName(),prop);
					}
					if(log.isDebugEnabled()){log.debug("增加基础服务:"+baseSevice.getName());}
					i++;
				}
			}
			if(log.isInfoEnabled()){log.info("共增加基础服务:"+i);}
			rd.setResultMessage("共增加基础服务:"+i);
			return rd.toByteArray();
		}else{
			return rd.toByteArray();
		}
	}
	
	/**
	 * Sends the service name, encoded as UTF-8, as the body of an admin message to the manager
	 * component. The headers ask for a transformer load limited to the single named one, addressed
	 * to "adminSrv", with cluster notification turned off.
	 */
	private void addTransformer(String svcname,Properties prop) {
		IManageComponent comp =ManagerFactory.getManager();
		byte[] body=null;
		Properties appHeaders=new Properties();
		appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		appHeaders.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
		appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "LOAD_ALL_TRANSFORMERS");
		appHeaders.setProperty("MXSD_DISTINCT_TO", "adminSrv");
		appHeaders.setProperty("MXSD_LOAD_SINGLE", "true");
		try{
			body=svcname.getBytes("utf8");
			comp.process(body, appHeaders);
		}catch( UnsupportedEncodingException e){
			if(log.isErrorEnabled()){log.error(e, e);}
		}
	}
	/**
	 * Writes one transformer configuration to <install root>/transformers/<svcid>.xml, creating
	 * the folder first if needed.
	 */
	class Handler implements Runnable{
		private String svcid;
		private byte[] data;
		public Handler(String id,byte[] ret){
			// The bytes are copied, so later changes to the caller's array do not alter what gets
			// written.
			data=new byte[ret.length];
			System.arraycopy(ret, 0, data, 0, ret.length);
			svcid=id;
		}

		@Override
		public void run() {
			File folder= new File(ESBConfig.getConfig().getInstallRoot()+File.separator+"transformers");
			if(!folder.exists()){
				folder.mkdirs();
			}
			FileOutputStream fos =null;
			try{
				File target=new File(folder,svcid+".xml");
				// The canonical-path check rejects ids that resolve outside the transformers
				// folder, for example "../x". The thrown IOException is caught below and only
				// logged.
				if(!target.getCanonicalPath().startsWith(folder.getCanonicalPath()+File.separator)){
					throw new IOException("无效的格式转换服务标识:"+svcid);
				}
				fos=new FileOutputStream(target);
				fos.write(data);
				if(log.isInfoEnabled()){log.info("保存格式转换服务["+svcid+"]配置");}
			}catch (Exception e) {
				if(log.isErrorEnabled()){log.error(e, e);}
			}finally{
				if(fos!=null){try{fos.close();}catch(IOException e){}}
			}
		}
	}
	
	/**
	 * Builds a TimerData from the bean's properties and adds it to the cached TimerManager.
	 */
	private void addTimer(Properties prop){
		// If the lookup fails, the field stays null, so the lookup is tried again on the next
		// timer.
		if(timerManager==null){
			try{
				timerManager=(TimerManager) LscManagerContainer.getInstance().getSrvCell("TimerService").getService();
			}catch(Throwable th){
				if(log.isWarnEnabled()){log.warn("无法找到定时器管理器");}
			}
		}
		String name=prop.getProperty("name");
		String serviceid=prop.getProperty("serviceid");
		String timerType=prop.getProperty("timerType");
		try{
			// Dates are parsed in the default locale's date style; text that does not match throws
			// ParseException.
			Date startTime= DateFormat.getDateInstance().parse(prop.getProperty("startTime"));
			Date endTime=DateFormat.getDateInstance().parse(prop.getProperty("endTime"));
			String scheduler =prop.getProperty("scheduler");
			// A missing or non-numeric interval or repeatTimes throws NumberFormatException.
			int interval = Integer.parseInt(prop.getProperty("interval"));
			int repeatTimes= Integer.parseInt(prop.getProperty("repeatTimes"));
			String className=prop.getProperty("className");
			TimerData td=new TimerData(name,serviceid,timerType,startTime,endTime,scheduler,interval,repeatTimes,className);
			TimerBean timerBean=new TimerBean(td);
			if(timerManager!=null){
				timerManager.addTimer(td);
				if(log.isDebugEnabled()){log.debug("启动定时器:"+timerBean.getName());}
			}else{
				if(log.isWarnEnabled()){log.warn("启动定时器失败:"+timerBean.getName());}
			}
		}catch(Exception e){
			if(log.isWarnEnabled()){log.warn("启动定时器时失败");}
		}
	}

}
