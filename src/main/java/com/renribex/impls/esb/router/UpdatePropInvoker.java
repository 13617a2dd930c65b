/*
 * Applies property updates pushed by the admin platform to the local mxsd_process.properties and
 * then reloads this node's configuration. invoke unpacks the request, URL-decodes each name/value
 * pair and hands the set to a background Handler thread, so the caller gets SUCCESS before
 * anything is written. The Handler merges in local keys the request did not send, rewrites the
 * file, and then calls reload. reload picks one or both reload paths from the node-type bits and
 * fetches fresh configuration from SystemAdminService through _loadClient.
 */
package com.renribex.impls.esb.router;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.util.MessageBundleFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IServiceHandler;
import com.renribex.interfaces.esb.router.IRouterManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 执行修改mxsd_process.properties的指令<br>
 * 并重新加载
 * */
public class UpdatePropInvoker implements ICompInvoker{
	private final static MyLog log = MyLogHelper.getFactory().getLog(UpdatePropInvoker.class) ;
	
	/**
	 * Returns SUCCESS even when the body does not unpack, and before the file write or reload has
	 * run, so the result does not report whether the update worked.
	 */
	public byte[] invoke(byte[] body,Properties headers) throws AdminServiceException
	{
		CompositeData cd = getRequstData(body) ;
		if(cd!=null)
		{
			Array propsArray = cd.getArray("properties") ;
			Properties prop = new Properties() ;
			int size = propsArray.size() ;
			for(int i=0;i<size;i++)
			{
				CompositeData obj = propsArray.getStruct(i) ;
				Field propField = obj.getField("name") ;
				Field valueField = obj.getField("value") ;
				try {
					// Names and values arrive URL-encoded as UTF-8, so "my+key%2E1" becomes "my
					// key.1". A pair that fails to decode is logged and left out, and the loop
					// continues.
					prop.setProperty(URLDecoder.decode(propField.strValue(),"utf-8") , URLDecoder.decode(valueField.strValue(),"utf-8") ) ;
				} catch (UnsupportedEncodingException e) {
					if(log.isErrorEnabled()){ log.error(e,e);}
				}
			}
			// The write and reload run on their own thread, so a slow admin round trip does not
			// block this call.
			new Thread(new Handler(prop)).start() ;
		}
		
		return SUCCESS ;
	}
	
	private void reload() throws Exception
	{
		int nodeType = ESBConfig.getConfig().getNodeType() ;
		String location = ClientConfig.getInstance().getLocation();
		Properties prop = new Properties() ;
		// The same Properties object serves both branches. For nodeType 6 (bits 4 and 2), the
		// kernel request goes out with sub type 201, and the entry is then overwritten to 202
		// before the client request.
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE") ;
		prop.setProperty("MXSD_DISTINCT_TO", "adminSrv") ;
		if(((nodeType&4)==4) )
		{
			prop.setProperty("MXSD_ADMIN_SUB_TYPE" ,"201" ) ;
			_loadClient(location, true, prop);
		}
		if(((nodeType&1)==1) || ((nodeType&2)==2))
		{
			prop.setProperty("MXSD_ADMIN_SUB_TYPE" ,"202" ) ;
			_loadClient(location, false, prop);
		}
	}
	
	/**
	 * Sends the node location to SystemAdminService and waits up to the configured sleep time.
	 * With isKernal true, the reply feeds the router manager. Otherwise it reloads ClientConfig.
	 * Any failure, including the 4001 error, is rethrown wrapped in a new AdminServiceException.
	 */
	private void _loadClient(String location,boolean isKernal,Properties prop) throws AdminServiceException
	{
		try{
			long time = ESBConfig.getConfig().getSleepTime() ;
			ConsumerClient listener = ConsumerClient.getInstance() ;
			byte[] config = listener.send("SystemAdminService", location.getBytes("utf-8"), time,prop) ;
			if(config==null) throw new AdminServiceException("AdminServer response is null") ;
			ByteArrayInputStream bis = null ;
			// 说明是核心路由重新设置          
			try
			{
				if(isKernal)
				{
					ByteArrayInputStream iServiceConf = null ;
					ByteArrayInputStream iRouterConf = null ;
					try
					{
						String compositeConf = new String(config);
						// The kernel reply holds two documents joined by "&&&&": "A&&&&B" gives
						// service config "A" and router config "B". A reply without the separator
						// leaves conf with one element, and reading conf[1] fails into the 4001
						// path.
						String conf[] = compositeConf.split("&&&&");
						String serviceConf = conf[0];
						String routerConf = conf[1];
						iServiceConf = new ByteArrayInputStream(serviceConf.getBytes());
						iRouterConf = new ByteArrayInputStream(routerConf.getBytes());
						IRouterManager routerManager = RouterManager.getInstance() ;
						routerManager.reload(iServiceConf, iRouterConf) ;
						// The router is started again with a fresh thread pool only after the
						// manager has taken both new configurations.
						RoutingFactory.startRouter(ESBConfig.createThreadPool("pool-router"));
					}
					catch(Exception e)
					{
						if(log.isErrorEnabled()){ log.error(MessageBundleFactory.getErrMsg(4001), e);	}
						throw new AdminServiceException(4001);
					}
					finally
					{
						if(iServiceConf!=null) try {iServiceConf.close();}  catch (IOException e1) { e1.printStackTrace();/* ignore this error */	}
						if(iRouterConf!=null) try {iRouterConf.close();}  catch (IOException e1) { e1.printStackTrace();/* ignore this error */	}
					}
				}
				else
				{
					bis = new ByteArrayInputStream(config) ;
					((ClientConfig)ClientConfig.getInstance()).reload(bis) ;
					//router需要重新设置listener的配置
					listener.setConfig(ClientConfig.getInstance()) ;
				}
				
			}
			catch(Exception e)
			{
				if(log.isErrorEnabled()){
					log.error("Client Reload ERROR:"+e) ;
				}
				throw e ;
			}finally{
				if(bis!=null)try{bis.close();}catch(Throwable t){}
			}
			//启动提供者监听
			IServiceHandler handler = listener.getHandler() ;
			if(log.isInfoEnabled()) log.info("Node type :["+ESBConfig.getConfig().getNodeType()+"]") ;
			// Rechecks bit 2 of the node type after the reload, and the provider listener starts
			// only when that bit is set.
			if((ESBConfig.getConfig().getNodeType()&2)==2)
			{
				listener.startProviderListener(handler,listener.getExecutor(),null) ;
			}else{
				log.error("You have not config services! , please check your client configuration") ;
			}
		}catch(Exception e){
			throw new AdminServiceException(e) ;
		}
	}
	
	private CompositeData getRequstData(byte[] body){
		NewConvertUtil util = new NewConvertUtil() ;
		return util.unpack(body) ;
	}
	
	class Handler implements Runnable{
		Properties prop ;
		
		public Handler(Properties props)
		{
			prop = props ;
		}

		public void run() {
			FileOutputStream fos = null;
			try {
				// 先合并本地配置，再打开输出流（打开会清空文件）
				_merge(prop) ;
				// Incoming keys win over local ones, because _merge copies only the local keys
				// that are missing.
				fos = new FileOutputStream(new File(ESBConfig.getConfig().getInstallRoot()+File.separator+"conf","mxsd_process.properties")) ;
				//标识管理平台过来的。
				prop.setProperty("esb.management","true") ;
				prop.store(fos,"update at"+new Date().getTime()) ;
			} catch (FileNotFoundException e) {
				if(log.isErrorEnabled()){log.error(e,e) ;}
			} catch (IOException e) {
				if(log.isErrorEnabled()){log.error(e,e) ;}
			}finally{
				if(fos!=null) try{fos.close();}catch(IOException e){}
			}
			
			//合并之后重新load
			try {
				// Reload still runs when writing the file failed, and its errors are only logged
				// because no caller is waiting for them.
				reload();
			} catch (Exception e1) {
				if(log.isErrorEnabled()){log.error("Reload 失败:",e1);}
			} 
			
		}
		
		/**
		 * Adds each local key the incoming set lacks, changing prop in place. For example,
		 * incoming {a=1} with local {a=0,b=2} gives {a=1,b=2}. If the file cannot be read, the
		 * error is logged and prop keeps only the incoming entries.
		 */
		private void _merge(Properties prop)
		{
			Properties localprop = new Properties() ;
			try {
				localprop.load(new FileInputStream(new File(ESBConfig.getConfig().getInstallRoot()+File.separator+"conf","mxsd_process.properties"))) ;
				Enumeration en = localprop.keys() ;
				while(en.hasMoreElements())
				{
					String propName = (String)en.nextElement() ;
					if(prop.getProperty(propName)==null) {
						prop.setProperty(propName,localprop.getProperty(propName)) ;
						if(log.isInfoEnabled()) log.info("Merge Property["+propName+"]") ;
					}
				}
			} catch (FileNotFoundException e) {
				if(log.isErrorEnabled()){log.error(e,e) ;}
			} catch (IOException e) {
				if(log.isErrorEnabled()){log.error(e,e) ;}
			}
			
		}
		
	}

}
