/*
 * Static helpers shared across the container. They cover string checks, splitting service names at
 * their _v version suffix, and parsing comma and tilde lists. They also fill beans from row maps
 * by reflection and send admin messages to a container location through SystemAdminService. The
 * rest convert between an int and four big-endian bytes, and merge properties into
 * mxsd_process.properties before reloading the config. The methods keep no state beyond the logger
 * and constants.
 */
package com.dc.esb.container.util.common;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * 系统内部使用常用方法的公共类，包括公共调用方法、系统数据处理方法等
 */
public class CommonUtil {

	static MyLog logger = MyLogHelper.getFactory().getLog(CommonUtil.class);
	
	private static final String versionPlaceholder = "_v";
	
	private static final String[] keywords = { "all" };

	/**
	 * 判断一个字符串变量为空的方法（null或空字符串都为空）
	 * 
	 * @param value
	 *            String型的参数
	 * @return boolean值
	 */
	public static boolean isNull(String value) {
		// Whitespace-only strings such as " " count as non-empty.
		if (value == null || "".equals(value)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断一个字符串是否为整数的方法
	 * 
	 * @param value
	 *            String型的参数
	 * @return boolean值
	 */
	public static boolean isInteger(String value) {
		boolean result = false;
		try {
			// A null value also raises NumberFormatException and so returns false. Values outside
			// the int range, such as "2147483648", are not treated as integers.
			Integer.parseInt(value);
			result = true;
		} catch (NumberFormatException e) {
			result = false;
		}
		return result;
	}
	
	/** 获得指定服务名或服务操作名的版本号后缀，字符串以_v开始到末尾 */
	public static String getVersionPostfix(String fullName) {
		// Uses the last _v, so 'svc_v_x_v2' gives '_v2'. A name without _v makes lastIndexOf
		// return -1, and substring then throws StringIndexOutOfBoundsException.
		return fullName.substring(fullName.lastIndexOf(versionPlaceholder));
	}
	
	/**
	 * 获得指定服务名或服务操作名的主要内容:版本号前的服务名或服务操作名
	 * @param fullName
	 * @return　
	 */
	public static String getMostlyServiceVersion(String fullName){
		// Counterpart of getVersionPostfix, e.g. 'testService_v2' gives 'testService'. The same
		// exception is thrown when _v is missing.
		return fullName.substring(0, fullName.lastIndexOf(versionPlaceholder));
	}

	/**
	 * 获得指定服务名或服务操作名的基准版本号，如：testService_v0,默认没有版本号的处理方式
	 * @param name 无版本号或有版本号皆可
	 * @return　指定服务名的基准版本号
	 */
	public static String getBaseServiceVersion(String name){
		return name + versionPlaceholder + "0";
	}
	/**获得服务名或服务操作名的全称，包括版本号*/
	public static String getFullVersionString(String name, String version){
		return name + versionPlaceholder + version;
	}
		
	/**是否关键字*/
	public static boolean isKeyword(String value){
		boolean result = false;
		// The value is trimmed and lower-cased first, so ' ALL ' matches; a null value throws
		// NullPointerException.
		value = value.trim().toLowerCase();
		for(String item : keywords){
			if(item.equals(value)){
				result =  true;
				break;
			}
		}
		return result;
	}
	
	//格式   11,12~22，31~32
	public static boolean splitString(String expression, List<String> before, List<String> after){
		boolean result = true;
		String[] arr = expression.split(",");
		for(String item : arr){
			String beforeItem,afterItem;
			// An item without a tilde adds an empty string to after, which keeps both lists the
			// same length. For example, '11,12~22' adds 11 and 12 to before, and '' and 22 to
			// after.
			if(item.indexOf("~") == -1){
				beforeItem = item.trim();
				afterItem = "";
			}
			else{
				// Only the first tilde splits an item, so '1~2~3' gives '1' and '2~3'.
				beforeItem = item.substring(0, item.indexOf("~")).trim();
				afterItem = item.substring(item.indexOf("~")+1).trim();
			}
			
			before.add(beforeItem);
			after.add(afterItem);
		}
		
		// The lists are appended to, not cleared, and the result is always true.
		return result;
	}
	/**
	 * 将Map集合里面的数值转换为bean对象
	 * 
	 * @param <T>
	 *            目标类型
	 * @param cls
	 *            目标对象类型
	 * @param columns
	 *            源数据属性列表
	 * @param datas
	 *            源数据列表
	 * @return 结果列表
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static <T> List<T> convertListToObject(Class<T> cls,
			String[] columns, List<Map<String, String>> datas)
			throws InstantiationException, IllegalAccessException,
			SecurityException, NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException {
		List<T> result = new ArrayList<T>();
		if (datas != null) {
			for (int i = 0; i < datas.size(); i++) {
				// Each row gets a fresh instance from the public no-argument constructor.
				T dataBean = cls.newInstance();
				Map<String, String> rowData = datas.get(i);
				for (String item : columns) {
					// The column name is lower-cased for the map key but used as written for the
					// setter: column 'Name' reads key 'name' and calls setName(String). Absent or
					// null values skip the setter.
					String value = rowData.get(item.toLowerCase());
					if (value != null) {
						Method method = cls.getMethod("set" + item,
								new Class[] { String.class });
						method.invoke(dataBean, value);
					}
				}

				result.add(dataBean);
			}
		}

		return result;
	}
	
	/**
	 * 将当前节点定位信息发送给对应节点的监控服务
	 * @param locationId
	 * @param command
	 * @param ds
	 * @return
	 */
	public static DataSerializable sendToContainer2(String locationId, String command, DataSerializable ds){
		DataSerializable result = null;
		byte[] bytes = null;
		long time = 0;
		// The reply timeout is the configured sleep time when positive, otherwise 20000.
		if(ESBConfig.getConfig().getSleepTime() > 0)
			time = ESBConfig.getConfig().getSleepTime();
		else
			time = 20000;//默认设置成20s

		//create request
		Properties header = new Properties();
		// The header marks the message as an admin command and routes it to the given location.
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE", command);
		header.setProperty("MXSD_DISTINCT_TO", locationId);
		//send request
		
		ConsumerClient client = ConsumerClient.getInstance();
		byte[] respBytes = DataSerializable.toBytes(ds);
		try {
			bytes = client.send("SystemAdminService",
					respBytes, time, header);
			// Returns null when no reply arrives or when one of the caught exceptions occurs.
			if(bytes != null){
				DataSerializable ret = DataSerializable.toObject(bytes);
				result = ret;
			}
			
		} catch (JMSException e) {
			logger.error(e);
		} catch (UnknowServiceException e) {
			logger.error(e);
		} catch (NamingException e) {
			logger.error(e);
		} catch (IllegalAppHeaderException e) {
			logger.error(e);
		}
		
		return result;
	}
	/**
	 * 将当前节点定位信息发送给对应节点的监控服务
	 * @param locationId
	 * @param command
	 * @param ds
	 * @return
	 */
	public static String sendToContainer(String locationId, String command, DataSerializable ds){
		// Stays 'success' unless the reply's MESSAGE differs from it ignoring case, no reply
		// arrives, or sending fails. In those cases the message, a no-response note or the error
		// text is returned instead.
		String result = "success";
		byte[] bytes = null;
		long time = 0;
		if(ESBConfig.getConfig().getSleepTime() > 0)
			time = ESBConfig.getConfig().getSleepTime();
		else
			time = 20000;//默认设置成20s

		//create request
		Properties header = new Properties();
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE", command);
		header.setProperty("MXSD_DISTINCT_TO", locationId);
		//send request
		
		ConsumerClient client = ConsumerClient.getInstance();
		byte[] respBytes = DataSerializable.toBytes(ds);
		try {
			bytes = client.send("SystemAdminService",
					respBytes, time, header);
			if(bytes != null){
				DataSerializable ret = DataSerializable.toObject(bytes);
				String retStr = ret.getProperty("MESSAGE");
				if(!retStr.equalsIgnoreCase("success")){
					result = retStr;
				}
				
			}
			else{
				result = "容器无响应，location=" + locationId;
			}
			
		} catch (JMSException e) {
			result = e.getMessage();
			logger.error(e);
		} catch (UnknowServiceException e) {
			result = e.getMessage();
			logger.error(e);
		} catch (NamingException e) {
			result = e.getMessage();
			logger.error(e);
		} catch (IllegalAppHeaderException e) {
			result = e.getMessage();
			logger.error(e);
		}
		
		return result;
	}
	
	/**
	 * 将4字节定长的byte[]转换成int的方法
	 * @param data
	 * @return
	 */
	public static int convertBytes2Int(byte[] data){
		int result = -1;
		
		// Null or too-short input returns -1, which is also the value of bytes FF FF FF FF, so -1
		// alone does not signal bad input.
		if(data == null || data.length < 4) return result;
		
		int[] lens = new int[4];
		
		for (int i = 0; i < 4; i ++){
			//取字节的无符号值
			lens[i] = data[i]&0xFF;
		}
		
		//计算获得byte[]对应的int值
		result = (lens[0] << 24) + (lens[1] << 16) + (lens[2] << 8) + (lens[3]);
		// Big-endian: {0,0,1,2} gives 1*256+2 = 258; bytes after the fourth are ignored.
		return result;
	}
	
	/**
	 * 将int转换成4字节byte[]的方法
	 * @param data
	 * @return
	 */
	public static byte[] convertInt2Bytes(int data){
		byte[] result = new byte[]{0,0,0,0};
		// The sign-extending shift does no harm because the byte cast keeps only the low 8 bits.
		// For example, 258 gives {0,0,1,2}, the inverse of convertBytes2Int.
		int highest = (data & 0xFF000000) >> 24;
		int high = (data & 0x00FF0000) >> 16;
		int low = (data & 0x0000FF00) >> 8;
		int lowest = (data & 0x000000FF);
		
		result[0] = (byte)highest;
		result[1] = (byte)high;
		result[2] = (byte)low;
		result[3] = (byte)lowest;
		
		return result;
		
	}
	
	/**
	 * 将指定属性合并到mxsd_process.properties属性文件中，并重新加载容器配置
	 * @param prop
	 */
	public static void updateESBConfig(Properties prop){
		//首先从配置文件中读取当前配置
		Properties propConfig = new Properties();
		try {
			// If the file is missing, the error is logged and nothing is written or reloaded.
			// Properties.store rewrites the whole file, so the comments and key order of the
			// existing file are not kept.
			propConfig.load(new FileInputStream(new File(ESBConfig.getConfig().getInstallRoot()+File.separator+"conf","mxsd_process.properties")));
			Enumeration en = prop.keys();
			while(en.hasMoreElements()){
				// Keys are cast to String, and entries from prop replace existing entries of the
				// same name.
				String propName = (String)en.nextElement();
				propConfig.setProperty(propName, prop.getProperty(propName));
			}
			//更新配置文件
			propConfig.store(new FileOutputStream(new File(ESBConfig.getConfig().getInstallRoot()+File.separator+"conf", "mxsd_process.properties")), "update at "+new Date().getTime());
			
			//重新加载esbconfig信息
			ESBConfig.getConfig().reload();
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
		
	}
}
