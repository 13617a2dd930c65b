/*
 * Keeps an in-memory table of service validity periods, keyed by service type and service name
 * plus the channel id for type 4, and answers whether a service may be called now. getInstance
 * builds one shared object. Its constructor first restores the table from a Java-serialized file
 * under conf/autobak. When esb.management is true, it then asks the admin side for the full set
 * and replaces the table with the reply. updateServicePeriod applies insert or delete batches,
 * expands channel entries into one key per logic id from ServiceSystemManager, and rewrites the
 * file after each batch.
 */
package com.dc.esb.container.serviceperiod;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.impl.YearStrategy;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.SAXException;

public class ClientServicePeriodCheck {
	private static MyLog logger = MyLogHelper.getFactory().getLog(ClientServicePeriodCheck.class);
	/**
	 * Lock object for getInstance; only the creation of the instance is guarded by it.
	 */
	private static Object object = new Object();
	private static ClientServicePeriodCheck instance = null;
	/**
	 * Keys are "type:name", or "type:name:channelId" for type 4; a missing key means the service
	 * has no period restriction and validate returns true.
	 */
	private Map<String, ServicePeriod> servicePeriods = new ConcurrentHashMap<String, ServicePeriod>();
	private File filePath;
	/**
	 * Set by a field initializer, so it already holds the conf/autobak path when the constructor
	 * calls loadFromLocal.
	 */
	File folder = new File(ESBConfig.getConfig().getInstallRoot() + File.separator 
			+ "conf" + File.separator + "autobak");
	private ClientServicePeriodCheck() {
		// The file is read first so the table has entries even when the admin call below is
		// skipped or fails; in management mode a successful admin reply replaces them all.
		loadFromLocal();
		// 管理模式:向管理端初始化服务有效期配置
		if ("true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("esb.management"))) {
			initServicePeriod();
		}
	}
	
	private void loadFromLocal() {
		try {
			if(!folder.exists()){
				folder.mkdirs();
			}
			filePath = new File(folder,"service_period_config.xml");
			// No saved file yet: the table stays empty and every validate returns true until an
			// update arrives.
			if(!filePath.exists()){
				return;
			}
				FileInputStream freader = new FileInputStream(filePath);
				// Resolution is limited to classes accepted by isPeriodClass; any other class in
				// the stream raises InvalidClassException, caught below as an IOException, and the
				// table stays empty.
				ObjectInputStream objectInputStream = new ObjectInputStream(
						freader) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!isPeriodClass(desc.getName())) {
							throw new InvalidClassException(desc.getName());
						}
						return super.resolveClass(desc);
					}
				};
				Map<String, ServicePeriod> map = new ConcurrentHashMap<String, ServicePeriod>();
				// The stream holds the whole map exactly as saveToFile wrote it, as Java
				// serialization rather than an XML document despite the file name.
				map = (Map<String, ServicePeriod>) objectInputStream
						.readObject();
				// Entries are copied into the existing map instead of replacing the field.
				initPeriod(map);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Accepts a class name from the stream when it is in a java.* package or in ServicePeriod's
	 * own package. Array names are unwrapped first: "[[Ljava.lang.String;" has two leading
	 * brackets and becomes "java.lang.String", which is accepted. A primitive array such as "[I"
	 * has no L after its brackets and is accepted outright.
	 */
	private static boolean isPeriodClass(String name) {
		int i = 0;
		while (i < name.length() && name.charAt(i) == '[') {
			i++;
		}
		if (i > 0) {
			if (i < name.length() && name.charAt(i) == 'L' && name.endsWith(";")) {
				name = name.substring(i + 1, name.length() - 1);
			} else {
				return true;
			}
		}
		String own = ServicePeriod.class.getName();
		// Keeps the trailing dot, so a package whose name merely starts with the same letters does
		// not match the prefix.
		String pkg = own.substring(0, own.lastIndexOf('.') + 1);
		return name.startsWith("java.") || name.startsWith(pkg);
	}

	private void initPeriod(Map<String, ServicePeriod> map){
		for (Map.Entry<String,ServicePeriod>entry : map.entrySet()){
			servicePeriods.put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Lazily creates the single instance; the first caller pays for the file read and the possible
	 * admin round trip in the constructor.
	 */
	public static ClientServicePeriodCheck getInstance() {
		if (instance == null) {
			synchronized (object) {
				if (instance == null) {
					instance = new ClientServicePeriodCheck();	
				}
			}
		}
		
		return instance;
	}

	public boolean validate(String serviceType, String serviceName){
		boolean result = true;	
		
		// A null name becomes empty, so type "1" with a null name looks up "1:".
		if(serviceName == null) {
			serviceName = "";
		}
		
		// Only "type:name" is built here, so matching a type-4 entry needs serviceName to already
		// contain "name:channelId".
		ServicePeriod period = servicePeriods.get(serviceType + ":" + serviceName);
		if(period != null){
			// The check runs on a copy from clone, which copies each strategy, so the stored
			// entry's strategies are never handed to validate.
			period = period.clone();
			result = period.validate(new Date());
		}
		
		return result;
	}
		
	private void initServicePeriod() {
		byte[] bytes = null;
		DataSerializable data = new DataSerializable();
		logger.info("初始化服务有效期配置信息...");
		try {
			// The request carries this client's location id, and the headers below route it to
			// adminSrv with cluster notify off.
			data.setProperty("LocationId",ClientConfig.getInstance().getLocation());
			Properties esbAppHeader =new Properties();
			esbAppHeader.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			esbAppHeader.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICEPERIOD_INIT_COMMAND");
			esbAppHeader.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
			esbAppHeader.setProperty("MXSD_DISTINCT_TO", "adminSrv");
			bytes=ManagerFactory.getManager().process(
					DataSerializable.toBytes(data),esbAppHeader);
			// A null reply or bytes that cannot be converted become a MESSAGE that is not
			// "success", so the table keeps what was loaded from file.
			if (bytes == null) {
				data = new DataSerializable();
				data.setProperty("MESSAGE", "监控端无响应");
			} else {
				data = DataSerializable.toObject(bytes);
				if (data == null) {
					data = new DataSerializable();
					data.setProperty("MESSAGE", "转换对象错误");
				}
			}
			if (logger.isDebugEnabled())
				logger.debug("初始化服务有效期配置数据，结果：" + data.getProperty("MESSAGE"));
			if(data.getProperty("MESSAGE").equalsIgnoreCase("success")) {
				// On success the first list element holds the ServicePeriod list.
				List<ServicePeriod> list =(List<ServicePeriod>)(data.getList().get(0));
				// A new map replaces the table and drops the entries restored from file; this
				// method never writes the file, so the file keeps its old content until the next
				// update.
				servicePeriods = new ConcurrentHashMap<String, ServicePeriod>();
				for(ServicePeriod item:list) {
					// Type 5 is stored as type 4, so both share the "4:name:channelId" key form.
					if("5".equals(item.getServiceType())){
						item.setServiceType("4");
					}
					// Types 3 and 4 may name a channel, type 3 through serviceName and type 4
					// through channelId; other types, or a null field, fall through to the plain
					// key.
					String channelName = null;
					if("3".equals(item.getServiceType())){
						channelName = item.getServiceName();
					}else if("4".equals(item.getServiceType())){
						channelName = item.getChannelId();
					}
					if(channelName == null){
						String serviceName=item.getServiceType() + ":" + item.getServiceName();
						if("4".equals(item.getServiceType())){
							serviceName += ":" + item.getChannelId();
						}
						servicePeriods.put(serviceName, item);
					} else{
						ServiceSystemManager manager = ServiceSystemManager.getInstance();
						boolean isRealChannel = false;
						// A channel known to ServiceSystemManager is marked real and expanded into
						// its logic ids; an unknown one is stored under its own key in the else
						// branch.
						if(manager.getChannelSystem().containsKey(channelName)){
							isRealChannel = true;
							item.setRealChannel(isRealChannel);
						}
						if(isRealChannel){
							List logicId = (List) manager.getChannelSystem().get(channelName);
							// Example: type 3 with serviceName "CH" mapped to ["L1","L2"] writes
							// "3:L1" and "3:L2"; type 4 with name "S" and channelId "CH" writes
							// "4:S:L1" and "4:S:L2".
							for(int i = 0;i<logicId.size();i++){
								String logic_id = (String) logicId.get(i);
								if("3".equals(item.getServiceType())){
									item.setServiceName(logic_id);
									String serviceName=item.getServiceType() + ":" + item.getServiceName();
									ServicePeriod servicePeriod = servicePeriods.get(serviceName);
									// An existing entry is replaced only if it also came from a
									// channel expansion, so a period stored directly for that
									// logic id wins over the channel-wide one.
									if(servicePeriod == null){
										servicePeriods.put(serviceName, item);
									}else{
										if(servicePeriod.isRealChannel() == true){
											servicePeriods.put(serviceName, item);
										}
									}								
								}else if("4".equals(item.getServiceType())){
									channelName = item.getChannelId();
									item.setChannelId(logic_id);
									String serviceName=item.getServiceType() + ":" + item.getServiceName();
									serviceName += ":" + item.getChannelId();
									ServicePeriod servicePeriod = servicePeriods.get(serviceName);
									if(servicePeriod == null){
										servicePeriods.put(serviceName, item);
									}else{
										if(servicePeriod.isRealChannel() == true){
											servicePeriods.put(serviceName, item);
										}
									}
								}
							}
						}else{
							String serviceName=item.getServiceType() + ":" + item.getServiceName();
							if("4".equals(item.getServiceType())){
								serviceName += ":" + item.getChannelId();
							}
							servicePeriods.put(serviceName, item);
							}
					}
				}
			}
		} catch (IOException e) {
			// Failures are logged and construction continues; the table keeps whatever it held
			// when the exception was thrown.
			logger.error(e);
		} catch (SAXException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * "insert" adds or overwrites entries using the same key and channel-expansion rules as
	 * initServicePeriod, and "delete" removes entries by those keys. Any other guidType changes
	 * nothing and saves nothing. Each handled batch ends with a full rewrite of the file.
	 */
	public synchronized void updateServicePeriod(String guidType,List<ServicePeriod> list) {
		if(guidType.equals("insert")){
			for(ServicePeriod item:list) {
				if("5".equals(item.getServiceType())){
					item.setServiceType("4");
				}
				String channelName = null;
				if("3".equals(item.getServiceType())){
					channelName = item.getServiceName();
				}else if("4".equals(item.getServiceType())){
					channelName = item.getChannelId();
				}
				if(channelName == null){
					String serviceName=item.getServiceType() + ":" + item.getServiceName();
					if("4".equals(item.getServiceType())){
						serviceName += ":" + item.getChannelId();
					}
					servicePeriods.put(serviceName, item);
				} else{
					ServiceSystemManager manager = ServiceSystemManager.getInstance();
					boolean isRealChannel = false;
					if(manager.getChannelSystem().containsKey(channelName)){
						isRealChannel = true;
						item.setRealChannel(isRealChannel);
					}
					if(isRealChannel){
						List logicId = (List) manager.getChannelSystem().get(channelName);
						for(int i = 0;i<logicId.size();i++){
							String logic_id = (String) logicId.get(i);
							if("3".equals(item.getServiceType())){
								item.setServiceName(logic_id);
								String serviceName=item.getServiceType() + ":" + item.getServiceName();
								ServicePeriod servicePeriod = servicePeriods.get(serviceName);
								if(servicePeriod == null){
									servicePeriods.put(serviceName, item);
								}else{
									if(servicePeriod.isRealChannel() == true){
										servicePeriods.put(serviceName, item);
									}
								}								
							}else if("4".equals(item.getServiceType())){
								channelName = item.getChannelId();
								item.setChannelId(logic_id);
								String serviceName=item.getServiceType() + ":" + item.getServiceName();
								serviceName += ":" + item.getChannelId();
								ServicePeriod servicePeriod = servicePeriods.get(serviceName);
								if(servicePeriod == null){
									servicePeriods.put(serviceName, item);
								}else{
									if(servicePeriod.isRealChannel() == true){
										servicePeriods.put(serviceName, item);
									}
								}
							}
						}
					}else{
						String serviceName=item.getServiceType() + ":" + item.getServiceName();
						if("4".equals(item.getServiceType())){
							serviceName += ":" + item.getChannelId();
						}
						servicePeriods.put(serviceName, item);
						}
				}
			}
			saveToFile(servicePeriods);
		}
		// Delete rebuilds keys the same way insert did, so an incoming item must carry the type,
		// name and channel id it was added with.
		if(guidType.equals("delete")){
			for(ServicePeriod item:list) {
				if("5".equals(item.getServiceType())){
					item.setServiceType("4");
				}
				String channelName = null;
				if("3".equals(item.getServiceType())){
					channelName = item.getServiceName();
				}else if("4".equals(item.getServiceType())){
					channelName = item.getChannelId();
				}
				if(channelName == null){
					String serviceName=item.getServiceType() + ":" + item.getServiceName();
					if("4".equals(item.getServiceType())){
						serviceName += ":" + item.getChannelId();
					}
					servicePeriods.remove(serviceName);
				} else{
					ServiceSystemManager manager = ServiceSystemManager.getInstance();
					boolean isRealChannel = false;
					if(manager.getChannelSystem().containsKey(channelName)){
						isRealChannel = true;
						item.setRealChannel(isRealChannel);
					}
					if(isRealChannel){
						List logicId = (List) manager.getChannelSystem().get(channelName);
						for(int i = 0;i<logicId.size();i++){
							String logic_id = (String) logicId.get(i);
							if("3".equals(item.getServiceType())){
								item.setServiceName(logic_id);
								String serviceName=item.getServiceType() + ":" + item.getServiceName();
								ServicePeriod servicePeriod = servicePeriods.get(serviceName);
								// Expanded keys are removed only when the stored entry is marked
								// real-channel, so a period set directly on a logic id survives
								// deletion of the channel-wide one.
								if(servicePeriod != null){
									if(servicePeriod.isRealChannel() == true){
										servicePeriods.remove(serviceName);
									}
								}								
							}else if("4".equals(item.getServiceType())){
								channelName = item.getChannelId();
								item.setChannelId(logic_id);
								String serviceName=item.getServiceType() + ":" + item.getServiceName();
								serviceName += ":" + item.getChannelId();
								ServicePeriod servicePeriod = servicePeriods.get(serviceName);
								if(servicePeriod != null){
									if(servicePeriod.isRealChannel() == true){
										servicePeriods.remove(serviceName);
									}
								}
							}
						}
					}else{
						String serviceName=item.getServiceType() + ":" + item.getServiceName();
						if("4".equals(item.getServiceType())){
							serviceName += ":" + item.getChannelId();
						}
						servicePeriods.remove(serviceName);
					}
				}
			}
			saveToFile(servicePeriods);
		}
	}
	
	/**
	 * Writes the whole map as one serialized object over the previous file content; loadFromLocal
	 * reads it back on the next start.
	 */
	private void saveToFile(Map<String, ServicePeriod> periods){
		if(!folder.exists()){
			folder.mkdirs();
		}
		filePath = new File(folder,"service_period_config.xml");
		if(!filePath.exists()){
			try {
				filePath.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(filePath);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					outStream);
			objectOutputStream.writeObject(periods);
			objectOutputStream.flush();
		} catch (IOException e) {
				
		} finally{
			 try {
					if (outStream != null) {
						outStream.close();
					}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Round-trips a one-entry map holding a year strategy through DataSerializable.toBytes and
	 * toObject, then casts the first list element back to the map.
	 */
	public static void main(String[] args) {
		ConcurrentHashMap<String, ServicePeriod> services = new ConcurrentHashMap<String, ServicePeriod>();
		List<PeriodStrategy> list = new ArrayList<PeriodStrategy>();
		list.add(new YearStrategy("1,3,5"));
		services.put("aaa", new ServicePeriod("1", "aaa", list, false));
		DataSerializable ds = new DataSerializable();
		ds.addToList(services);
		byte[] bytes = DataSerializable.toBytes(ds);		
		DataSerializable ds1 = DataSerializable.toObject(bytes);
		services = null;
		services = (ConcurrentHashMap<String, ServicePeriod>) ds1.getList().get(0);
	}
}
