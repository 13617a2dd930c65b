/*
 * Checks callers against a list of allowed entries kept in Ip_Check_Service.properties under the
 * conf folder of the configured install root. The constructor fixes the file path.
 * getConfigIpArray reloads the file on every call and splits its authenticationIP value on commas
 * into the static ipArray. validate(password, id, ip) then walks those entries looking for one
 * whose slash-separated fields all match, and getIp reads the caller's address from the socket
 * stored in the context. Because ipArray is static, every instance shares the last list loaded.
 */
package com.dc.esb.container.service.utils;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.IpCheck;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 *IP鉴权类，进行调用方的IP信息校验
*/

public class BaseIpCheckService implements IpCheck{

	private MyLog log = MyLogHelper.getFactory().getLog(BaseIpCheckService.class);//创建log的一个对象
	
	/**
	 * Only the file name; the conf directory under the install root is added in the constructor.
	 */
	private static String configFile = "Ip_Check_Service.properties";//用户存放IP配置信息的文件
	
	private Properties props = new Properties();
	
	public String path = null;	
	
	/**
	 * Shared by all instances and replaced on each load that finds the file, so a call made while
	 * the file is missing returns the previous list, or null if nothing was loaded yet.
	 */
	public static String[] ipArray = null;

	
	private boolean isSecurityOpen = false;

	/**
	 * 创建一个新的实例；
	 * @return  返回新实例；
	 */
	public static  BaseIpCheckService  getInstance()
	{
		// Returns a fresh object on each call rather than a shared one, though the list it reads
		// still lands in the shared ipArray.
		return new BaseIpCheckService();
	}
	

	
	/**
	 * 初始化配置文件路径；
	 */
	public  BaseIpCheckService()
	{   //读取配置文件路径
		if(path == null)
		{
			// For example, an install root of /esb gives /esb/conf/Ip_Check_Service.properties
			// where the separator is a slash.
			path = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf" + File.separator + configFile;  
		}
	}
	
	/**
	 * 读取配置文件Ip_Check_Service.properties中的authenticationIP参数信息；
	 * @return 返回一个字符串数组；
	 */
	public  String[] getConfigIpArray()
	{
		File conf = new File(path);
		System.out.println(path);
		InputStream is = null;
		if(conf.exists())//校验文件是否存在
		{try
			{
		    	is = new FileInputStream(conf);//字节流
		    	// Loads into the same props object on every call, so keys from earlier loads stay
		    	// unless the file supplies them again.
		    	props.load(is);
			}catch (FileNotFoundException e)
			{
				log.error("The path of mxsd_process.properties isnot correct ,please check again!!");
				e.printStackTrace();
			} catch (IOException e) 
			{
				log.error("The path of mxsd_process.properties isnot exist ,please check again!!");
				e.printStackTrace();
			}finally
			{
				if(is != null)
				{
					try 
					{
						is.close();
					} catch (IOException e) 
					{
						//do nothing
					}
				}
			}
			// IP地址；
		    ipArray = props.getProperty("authenticationIP").split(",");
			System.out.println(props.getProperty("authenticationIp"));
		}else
		{
			log.error("The path of mxsd_process.properties isnot exist ,please check again!!");
		}
	    
          return ipArray;

	}

	/**
	 * 在接口中重写的方法，作用为：从上下文的socket中获取调用方的IP地址；
	 * @param context 上下文，其中保存了远端的socket对象；
	 * @return 返回用户的IP地址；	 
	*/
	@Override
	public String getIp(IBaseContext context) 
	{
		// 得到HTTPSocket对象；
		Object socket = context.getLocalizedValue("socket");//取出socket对象
		
		if(socket instanceof Socket && socket != null)//判断socket是否是soket类的一个对象,并且socket不为空
		log.info((((Socket)socket).getRemoteSocketAddress()));//打印socket信息
		
		else{
		
		log.error("IP Address isnot correct !!!");//返回socket地址不正确
		
		}
		// 得到IP；
		InetSocketAddress remoteAddress= (InetSocketAddress)((Socket)socket).getRemoteSocketAddress();//初始化ip地址
		String ip = remoteAddress.getAddress().getHostAddress();//把ip地址转化为字符串
		
		return ip;
	}
	
	
	/**
	 * The no-argument form performs no check and always reports success.
	 */
	@Override
	public boolean validate() {
		return true;
	}

	/**
	 * 判断用户的合法性；
	 * @param password 传递密码；
	 * @param id  传递用户ID；
	 * @param ip  传递用户IP；
	 * @return  有效返回真，无效则返回假；
	 */
	@Override
	public boolean validate(String password,String id,String ip)
	{ 
		// The file is re-read on each validation, so edits to it take effect on the next call.
		String[] array = getConfigIpArray();
		
		if(array!=null)
		for(int i=0;i<array.length;i++)
		{ 
			String[] temp = array[i].split("/");
			if(temp[0].equals(ip))
			if(temp[1].equals(id))
			if(temp[2].equals(password))
			 return true;	
		}
        return false;
	}
	
	@Override
	public void check(IBaseContext context)
	{
	}

	
	
	/**
	 * 测试类getConfigIp的一个实例化；
	 * @param args
	 */
	
	public static void main(String[] args) {
		// Points the configuration at a local root, loads the entries and prints the IP field of
		// the first one.
		ESBConfig.setRoot("D:\\StandAlone\\configs\\in_conf");
		BaseIpCheckService test = BaseIpCheckService.getInstance();
		String[] ipEntries = test.getConfigIpArray();
		String[] fields =ipEntries[0].split("/");
		System.out.println(fields[0]);
	}


}
