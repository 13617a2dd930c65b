/*
 * Registers, starts, stops and removes lsc services for one project, and keeps an in-memory map of
 * service cells and named groups of service names. Registration finds the cell's contribution
 * through the project's factory, or through the default factory when no project is set. It can
 * create and persist a "dynamic" contribution, then registers the implementation with
 * ServiceContainer, records the cell in LscManagerContainer and starts it. A properties set of
 * disabled names, stored in serviceMgt/autobak/svcStatus.properties under the project, blocks
 * those services from starting. Paths are built from the project, so setProject should come before
 * loadDisableSvc, registration and save.
 */
package com.dc.esb.container.deployment.impl.lsc;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.deployment.helper.LscDocHelper;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.proxyservice.explainengine.impl.ProxyEngineFactory;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class LscServiceManager implements IServiceManager {
	private static MyLog log = MyLogHelper.getFactory().getLog(LscServiceManager.class);

	/**
	 * Maps a group name to a list of service names. The add and delete methods replace each list
	 * with put after changing it.
	 */
	private Map<String, List<String>> groups = null;

	/**
	 * Maps a service name to its registered cell. Being a ConcurrentHashMap, it rejects null keys
	 * and values.
	 */
	private Map<String, IServiceCell> services = null;

	private ServiceContainer sc = null;

	/**
	 * Install-level default path. save() replaces it with the project's path when a project is set
	 * and uses it unchanged otherwise.
	 */
	private String dynamicComposite = ESBConfig.getConfig().getInstallRoot() + File.separator
			+ "deployable_data/dynamic/META-INF/sca-deployables/dynamic.composite";
	private String esbDeployInfoPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar
            + "projects";
    private static final String DEPOLYABLE_DATA = "deployable_data";
	private String projectRootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";
	private String projectPath = ESBConfig.getConfig().getInstallRoot() + File.separator + "projects";
	
	
	private String project;
	
	/**
	 * Holds one key per disabled service name. The value is always written as "false", and only
	 * the presence of the key is ever checked.
	 */
	private Properties disable = new Properties();

	/**
	 * Package-private, so instances come from code in this package, such as LscServiceFactory.
	 */
	LscServiceManager() {
		groups = new ConcurrentHashMap<String, List<String>>();
		sc = ServiceContainer.getInstance();
		services = new ConcurrentHashMap<String, IServiceCell>();
	}
	
	/**
	 * Does nothing when the esb.management property is "true", ignoring case; the default is
	 * "false". A missing file leaves the set as it is, and a load error is logged, not thrown.
	 * Entries that are loaded are merged into any already in memory.
	 */
	public void loadDisableSvc() {
		String management = ESBConfig.getConfig().getProperty("esb.management","false");
		if (log.isDebugEnabled()) {
			log.debug("开始加载被禁用服务:esb.management = "+management);
		}
		if (management != null && management.equalsIgnoreCase("true")) {
			return ;	
		}
		String projectPathAutoBak = projectRootPath + File.separator + project + 
			File.separator + "serviceMgt" + File.separator + "autobak" + 
			File.separator + "svcStatus.properties";
		
		File disableFile = new File(projectPathAutoBak);

		if (disableFile.exists()) {
			try {
				disable.load(new FileInputStream(disableFile));
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(projectPathAutoBak+"文件加载出错",e);
				}
			}
		}
	}
	/**
	 * Writes the whole set to disk at once. It does not stop a running service; it only makes
	 * later startService calls skip this one.
	 */
	public void disableService(String service) {
		disable.setProperty(service, "false");
		//保存状态
		saveSvcStatus();
	}
	/**
	 * Removing the name does not start the service; startService must still be called.
	 */
	public void enableService(String service) {
		disable.remove(service);
		saveSvcStatus();
	}
	/**
	 * Uses checkExist true, so registering a name that is already in the map fails.
	 */
	public void registerService(IServiceCell cell) throws ManagementException {
		registerService(cell, true);
	}
	// 保存EsbDeployInfo.xml
	private void saveDeployInfo(IContribution contribution) {
		Document document = DocumentHelper.createDocument();
		// <EsbDeployInfo>
		Element root = DocumentHelper.createElement("EsbDeployInfo");
		document.setRootElement(root);
		// <ContainerType>
		root.addElement("ContainerType").addText("lsc");
		// <ContributionName>
		root.addElement("ContributionName").addText(contribution.getName());
		// <DeployType>
		root.addElement("DeployType").addText("base");
		// <ServiceType>
		root.addElement("ServiceType").addText("core");
		// <DeployVersion>
		root.addElement("DeployVersion").addText("0");
		// 设置输出格式
		OutputFormat format = new OutputFormat("    ", true);
		format.setEncoding("utf-8");
		// Target is projects/<project>/deployable_data/dynamic/EsbDeployInfo.xml, and any existing
		// file is overwritten. Write errors are printed, not thrown.
		String esbDeployInfoFile = esbDeployInfoPath
				+ File.separatorChar + project + File.separatorChar + 
				DEPOLYABLE_DATA+ "/dynamic";
		File esbDeploy = new File(esbDeployInfoFile);
		if (!esbDeploy.exists()) {
			esbDeploy.mkdirs();
		}
		XMLWriter xmlWriter;
		try {
			xmlWriter = new XMLWriter(new FileOutputStream(new File(
					esbDeploy, "EsbDeployInfo.xml")), format);
			xmlWriter.write(document);
			xmlWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Throws ManagementException unless the cell is non-null and self-contained. With checkExist
	 * false, an existing service of the same name is stopped and removed first, so registering
	 * again acts as a replace.
	 */
	public void registerService(IServiceCell cell, boolean checkExist)
			throws ManagementException {

		if (cell != null && cell.isSelfContained()) {

			IContribution contribution = null;
			// The cell's "contribution" property names its contribution.
			String contributionName = (String) cell.getServiceProperty("contribution");
			if (project != null) {
				contribution = LscManagerContainer.getInstance().getServiceFactory(project).getDomainManager()
						.getContribution(contributionName);
			} else {
				contribution = ServiceFactory.createDefaultServiceFactory().getDomainManager()
						.getContribution(contributionName);
			}

			// A missing contribution is created only when a non-blank project is set and the name
			// equals "dynamic", ignoring case. It is then added to the domain manager and its
			// EsbDeployInfo.xml is written.
			if (contribution == null && project != null && project.trim().length() > 0) {
					
				String newContributionName = (String) cell.getServiceProperty("contribution");
				//如果是动态导入新建一套contribution等等
				if (newContributionName.equalsIgnoreCase("dynamic")) {
					contribution = new LscContribution();
					contribution.setName(newContributionName);
					String deploy_data_path = projectRootPath + File.separatorChar + project + File.separatorChar+ 
					DEPOLYABLE_DATA;
					((LscContribution)contribution).setExtract_path(deploy_data_path);
					((LscDomainManager)LscManagerContainer.getInstance().getServiceFactory(project).getDomainManager()).addContribution(newContributionName, (LscContribution)contribution);
					//写XML保存
					saveDeployInfo(contribution);
				}
			}
			
			String serviceid = cell.getServiceName();
			if (hasService(serviceid)) {
				if (checkExist)
					throw new ManagementException("The service named "
							+ serviceid + " is already registered in contribution "
							+ getService(serviceid).getServiceProperty("contribution"));
				else
					removeService(serviceid);
			}
			
			// This test is case-sensitive. Both branches register the implementation the same way;
			// the dynamic branch also appends the cell to the domain manager's dynamic model so
			// that save() writes it to the composite.
			if("dynamic".equals(contribution.getName()))
			{
				try {
					// The class path is projects/<project>/deployable_data/<serviceid>.
					// String.valueOf turns a missing "impl" property into the text "null".
					String classPath = projectRootPath
							+ File.separatorChar + project+ File.separatorChar + 
							DEPOLYABLE_DATA+ File.separatorChar + serviceid;

					sc.registerService(project, serviceid, classPath, 
							String.valueOf(cell.getServiceProperty("impl")));
					
					// Attaches to the cell the service object that the container now holds under
					// this id.
					cell.setService(sc.getService(serviceid));
				} catch (ServiceMaintainException e) {
					throw new ManagementException(e);
				}

				if (log.isDebugEnabled()) {
					if (services.containsKey(serviceid))
						log.debug("Service Updated: " + cell);
					
					else
						log.debug("Service Registered: " + cell);
				}

				services.put(serviceid, cell);
				try {
					// If recording the cell in LscManagerContainer fails, the error is printed and
					// the registration above is not undone.
					LscManagerContainer.getInstance().addSrvCell(serviceid, cell);
				} catch (ServiceMaintainException e) {
					e.printStackTrace();
				}
				
				// 对于动态service需要重新添加到对象模型中
				LscDomainManager ldm = null;
				if(project  == null)
				{
					ldm = (LscDomainManager)ServiceFactory.createDefaultServiceFactory().getDomainManager();
					ldm.appendDynamicService(cell);
				}else{
					ldm = ((LscDomainManager)LscManagerContainer.getInstance().getServiceFactory(project).getDomainManager());
					ldm.appendDynamicService(cell);
				}
			}else{
				try {
					String classPath = projectRootPath
							+ File.separatorChar + project+ File.separatorChar + 
							DEPOLYABLE_DATA+ File.separatorChar + serviceid;

					sc.registerService(project, serviceid, classPath, 
							String.valueOf(cell.getServiceProperty("impl")));
					
					cell.setService(sc.getService(serviceid));
					
				} catch (ServiceMaintainException e) {
					throw new ManagementException(e);
				}

				if (log.isDebugEnabled()) {
					if (services.containsKey(serviceid))
						log.debug("Service Updated: " + cell);
					else
						log.debug("Service Registered: " + cell);
				}

				services.put(serviceid, cell);
				try {
					LscManagerContainer.getInstance().addSrvCell(serviceid, cell);
				} catch (ServiceMaintainException e) {
					e.printStackTrace();
				}
			}
			// Every successful registration ends by trying to start the service. A disabled name
			// stays registered but stopped.
			startService(cell.getServiceName());
		}else{
			throw new ManagementException(
					"The service cell is not self-contained: " + cell);
		}
	}

	/**
	 * Does nothing for an unknown name. Order: stop the service if it is running, drop it from the
	 * map, LscManagerContainer and ServiceContainer, remove it from its group, then remove cells
	 * from the "dynamic" contribution from the domain manager's dynamic model.
	 */
	public void removeService(String serviceName) throws ManagementException {
		if (!services.containsKey(serviceName)) {
			return;
		}

		if(isServiceStarted(serviceName)){
			stopService(serviceName);
		}
		
		IServiceCell cell = services.remove(serviceName);
		LscManagerContainer manager = LscManagerContainer.getInstance();
		manager.removeSrvCell(serviceName);
		sc.removeProjectServices(serviceName);
		
		// Only the first group found to contain the name is cleaned.
		String group = getOwnedGroup(serviceName);
		if (group != null)
			deleteServiceFromGroup(serviceName, group);
		//删除dynamic的service
        if("dynamic".equals(String.valueOf(cell.getServiceProperty("contribution"))))
        {
        	if(project != null)
        		((LscDomainManager) LscManagerContainer.getInstance().getServiceFactory(project).getDomainManager()).removeDynamicService(serviceName);
        	else{
        		LscDomainManager ldm = ((LscDomainManager)ServiceFactory.createDefaultServiceFactory().getDomainManager());
        		ldm.removeDynamicService(serviceName);
        	}	
        }
	}
	
	/**
	 * Saves the domain manager, then writes the "dynamic" contribution, if one exists, to the
	 * composite file. I/O and management errors are printed, not thrown.
	 */
	public void save()
	{
		try{
			LscDomainManager ldm = null;
			if(project != null){
			 ldm = (LscDomainManager)LscManagerContainer.getInstance().getServiceFactory(project).getDomainManager();
			 ldm.save();
			// With a project set, the path is rebuilt under that project, and the file and its
			// parent directories are created if missing before writing.
			dynamicComposite = projectPath + File.separator + project +"/deployable_data/dynamic/META-INF/sca-deployables/dynamic.composite";
			File file = new File(dynamicComposite);
			if(!file.exists())
			{
				File parent = file.getParentFile();
				if(!parent.exists())
				{
					parent.mkdirs();
				}
				file.createNewFile();
			}
			}else{
				ldm = ((LscDomainManager)ServiceFactory.createDefaultServiceFactory().getDomainManager());
		        ldm.save();
			}
			
			LscContribution contribution = (LscContribution) ldm.getContribution("dynamic");
			if(contribution != null)
				LscDocHelper.write(contribution, dynamicComposite);
		}catch (IOException e) {
			e.printStackTrace();
		} catch (ManagementException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The version is ignored; removal is by name only.
	 */
	public void removeService(String serviceName, String version)
			throws ManagementException {
		this.removeService(serviceName);
	}

	/**
	 * Throws for an unknown name. Starts only when the cell is not started and its name is not in
	 * the disabled set.
	 */
	public void startService(String serviceName) throws ManagementException {
		IServiceCell cell = getService(serviceName);
		if (cell == null)
			throw new ManagementException("The service " + serviceName + " does not exist");

		boolean isStarted = cell.isStarted();

		// 被禁用的服务将不会被启动
		if (!isStarted && !disable.containsKey(serviceName)) {
			
			try {
				sc.startService(serviceName);
				// For proxy services the proxy engine is fetched right after the container starts
				// the service. Any exception here, including a missing serviceType property,
				// becomes a ManagementException before cell.start(), so the cell stays marked
				// stopped.
				if(cell.getServiceProperty("serviceType").equals(ServiceType.PROXY))
				{
					ProxyEngineFactory.getProxyEngine(serviceName);
				}
			} catch (Exception e) {
				throw new ManagementException(e);
			}
			cell.start();
		}

		// The message is chosen after the attempt. Disabled names log the disabled message, and
		// every other name logs "already started", including one started just above.
		if (log.isDebugEnabled()) {
			//如果是把被禁用的服务启动进入这个分支
			if (disable.containsKey(serviceName))
				log.debug("The service " + serviceName + " status is disabled,启动服务失败");
			else
				log.debug("The service " + serviceName + " is already started!");
		}
	}

	/**
	 * Unknown names are ignored instead of raising an error as in startService. cell.stop() runs
	 * only after the container stop succeeds.
	 */
	public void stopService(String serviceName) throws ManagementException {
		IServiceCell cell = getService(serviceName);
		if (cell == null)
			return;
		boolean isStarted = cell.isStarted();

		if (isStarted) {
			try {
				sc.stopService(serviceName);
			} catch (ServiceMaintainException e) {
				throw new ManagementException(e);
			}
			cell.stop();
		}

		if (log.isDebugEnabled())
			log.debug("The service " + serviceName + " is already stopped!");
	}

	public IServiceCell getService(String serviceName) throws ManagementException {
		return services.get(serviceName);
	}

	public IServiceCell getService(String serviceName, String version)
			throws ManagementException {
		return null;
	}

	/**
	 * Returns the map's live key view, so later registrations and removals show up in it.
	 */
	public Set<String> getServiceNames() throws ManagementException {
		return services.keySet();
	}

	public boolean isServiceStarted(String serviceName) throws ManagementException {
		IServiceCell cell = getService(serviceName);
		if (cell == null) {
			throw new ManagementException("Service " + serviceName + " does not exist!");
		}
		return cell.isStarted();
	}

	public boolean hasService(String serviceName) throws ManagementException {
		return services.containsKey(serviceName);
	}

	/**
	 * Returns null, not an empty array, when nothing is registered. Otherwise it returns a
	 * snapshot array.
	 */
	public IServiceCell[] getAllServices() throws ManagementException {
		int size = services.size();
		if (size == 0)
			return null;
		IServiceCell[] cells = new IServiceCell[size];
		services.values().toArray(cells);
		return cells;
	}
	
	/**
	 * Creates the group on first use and ignores a name the group already lists.
	 */
	public void addServiceToGroup(String serviceName, String groupName)
			throws ManagementException {
		List<String> list = groups.get(groupName);
		if (list == null)
			list = new ArrayList<String>();

		if (!list.contains(serviceName)) {
			list.add(serviceName);
		}

		groups.put(groupName, list);
		if (log.isDebugEnabled()) {
			log.debug("Add service [" + serviceName
					+ "] to group [" + groupName + "]");
			log.debug("Services in this group:\t" + list);
		}
	}

	/**
	 * Throws if the group is missing or does not list the service. A group left empty stays in the
	 * map.
	 */
	public void deleteServiceFromGroup(String serviceName, String groupName)
			throws ManagementException {
		List<String> list = groups.get(groupName);
		if (list == null)
			throw new ManagementException("Group " + groupName + " does not exist!");
		if (!list.contains(serviceName))
			throw new ManagementException("The service " + serviceName
					+ " is not in the group " + groupName);
		list.remove(serviceName);

		groups.put(groupName, list);
		if (log.isDebugEnabled()) {
			log.debug("Remove service [" + serviceName
					+ "] from group [" + groupName + "]");
			log.debug("Services in this group:\t" + list);
		}
	}

	public void deleteGroup(String groupName) throws ManagementException {
		if (groups.containsKey(groupName)) {
			groups.remove(groupName);
			if (log.isDebugEnabled())
				log.debug("Delete group " + groupName);
		} else
			throw new ManagementException("Group " + groupName + " does not exist!");
	}

	/**
	 * Returns null for a missing or empty group. A listed name that has no registered cell gives a
	 * null element.
	 */
	public IServiceCell[] getServiceInGroup(String groupName)
			throws ManagementException {
		List<String> servicesInGroup = groups.get(groupName);
		if (servicesInGroup == null || servicesInGroup.size() == 0)
			return null;
		else {
			int size = servicesInGroup.size();
			IServiceCell[] services = new IServiceCell[size];
			for (int i = 0; i < size; i++)
				services[i] = getService(servicesInGroup.get(i));
			return services;
		}
	}

	public boolean hasServiceInGroup(String serviceName, String groupName)
			throws ManagementException {
		List<String> group = groups.get(groupName);
		if (group == null)
			return false;
		if (group.contains(serviceName))
			return true;
		else
			return false;
	}

	/**
	 * Returns null when there are no groups.
	 */
	public String[] getAllGroups() throws ManagementException {
		Set<String> allGroups = groups.keySet();
		int size = allGroups.size();
		if (size == 0)
			return null;
		else {
			String[] gs = new String[size];
			allGroups.toArray(gs);
			return gs;
		}
	}

	public boolean hasGroup(String groupName) throws ManagementException {
		return groups.containsKey(groupName);
	}

	/**
	 * Returns the first group, in the map's iteration order, that lists the name, or null if none
	 * does.
	 */
	public String getOwnedGroup(String serviceName) throws ManagementException {
		String[] allGroups = getAllGroups();
		if (allGroups != null) {
			for (String group : allGroups) {
				if (hasServiceInGroup(serviceName, group))
					return group;
			}
		}
		return null;
	}
	
	public void setProject(String project) {
		this.project = project;
	}

	/**
	 * Creates the autobak directory if needed, then rewrites svcStatus.properties with a header
	 * stamped in SimpleDateFormat's default pattern. Properties.save does not report I/O errors
	 * while writing.
	 */
	private void saveSvcStatus() {
		String projectPathAutoBak = projectRootPath + File.separator + project + 
		File.separator + "serviceMgt" + File.separator + "autobak";
		File autoFile = new File(projectPathAutoBak);
		if (!autoFile.exists()) {
			autoFile.mkdirs();
		}
		try {
			disable.save(new FileOutputStream(new File(autoFile,"svcStatus.properties")), "update on "+new SimpleDateFormat().format(new Date()));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
