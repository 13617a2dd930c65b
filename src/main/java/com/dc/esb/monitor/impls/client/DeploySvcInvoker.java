/*
 * Receives component deployment requests as admin messages. It either writes an uploaded package
 * to disk and deploys it, or registers a dynamically created business service without any file.
 * invoke copies request headers into instance fields, then for file deployments calls saveFile and
 * after that deploy, which reads serverType and the shared manager field. Both paths use the
 * project's service factory from getSvcFactoryByProject when a project name is given, and the
 * default factory otherwise. The per-request values and the manager live in fields shared by every
 * call on one instance.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.core.sclite.IBusinessService;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.deployment.helper.LscDeployHelper;
import com.dc.esb.container.deployment.impl.lsc.LscContribution;
import com.dc.esb.container.deployment.impl.lsc.LscDomainManager;
import com.dc.esb.container.deployment.impl.lsc.LscServiceFactory;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.impl.lsc.ServiceCell;
import com.dc.esb.container.deployment.interfaces.IDomainManager;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.DefaultBusinessService;
import com.dc.esb.container.service.ServiceType;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

public class DeploySvcInvoker implements ICompInvoker {
	private final static MyLog log = MyLogHelper.getFactory().getLog(
		DeploySvcInvoker.class);
	//部署文件的名字
	private String fileName;
	/**
	 * Config key naming the IBusinessService implementation class for dynamically created
	 * services; when the key is absent, DefaultBusinessService is used.
	 */
	public static final String FIELD_DEFAULT_BUSI_IMPL = "default.busi.impl";
	private String contributionName;
	private String version;
	private String serverType;
	/**
	 * Recorded as the "impl" property of dynamically registered service cells; it stays null if
	 * the configured class cannot be loaded.
	 */
	private Class<? extends IBusinessService> businessInterface;

	//部署操作管理器
	private IDomainManager manager;

	/**
	 * Resolves the business implementation class from ESB config and takes an initial domain
	 * manager from the default factory; deploy and saveFile rebind manager on each request.
	 */
	public DeploySvcInvoker() {

		String defineImpl = ESBConfig.getConfig().getProperty(
			FIELD_DEFAULT_BUSI_IMPL);
		if (defineImpl != null) {
			try {
				businessInterface = (Class<? extends IBusinessService>) Class
					.forName(defineImpl);
				if (log.isInfoEnabled())
					log.info("使用自定义业务服务实现类:" + defineImpl);
			} catch (Throwable e) {
				if (log.isErrorEnabled())
					log.error(
						"无法加载自定义业务服务实现类:" + defineImpl, e);
			}
		} else {
			businessInterface = DefaultBusinessService.class;
			if (log.isInfoEnabled())
				log.info("使用默认业务服务实现类:"
					+ businessInterface);
		}
		//新建工厂,获得部署操作管理器
		ServiceFactory factory = null;
		try {
			factory = ServiceFactory.createDefaultServiceFactory();
		} catch (ManagementException e) {
			e.printStackTrace();
		}
		//通过工厂获得操作管理器
		manager = factory.getDomainManager();
	}

	/**
	 * Returns SUCCESS when deployment or registration completes, otherwise a short error text for
	 * the step that failed; headers must be non-null.
	 */
	@Override
	public byte[] invoke(byte[] body, Properties headers)
		throws AdminServiceException {
		//是否为动态创建的服务(不需要部署文件)
		boolean isCreated = headers.getProperty("MXSD_DEPLOY_ISCREATED") == null ? false : Boolean.parseBoolean(headers.getProperty("MXSD_DEPLOY_ISCREATED"));
		//获得项目名
		String projectName = headers.getProperty("MXSD_PROJECT");
		// These fields are read later: serverType by deploy, and fileName and contributionName are
		// passed to saveFile.
		fileName = getFileName(headers);
		contributionName = getConName(headers);
		serverType = getServiceType(headers);
		version = getVersion(headers);
		//版本号默认为0
		if (version == null) {
			// A missing MXSD_CB_VERSION becomes "0", so every saved file name carries a version
			// suffix.
			version = "0";
		}
		//文件部署方式
		if (!isCreated) {
			File file = null;
			//保存部署文件
			try {
				//修改源文件名的名称,用于区分版本号
				if (version != null) {
					// The version goes before the last extension, so "svc.jar" with version "2"
					// becomes "svc_V2.jar"; a name with no dot just gets the digits appended, so
					// "svc" becomes "svc2".
					int index = fileName.lastIndexOf(".");
					if(index > -1) {
						String name = fileName.substring(0, fileName.lastIndexOf("."));
						String ext = fileName.substring(index + 1, fileName
												.length());
						fileName = name + "_V" + version + "."
										+ ext; //在后面加上版本号
					} else {
						fileName = fileName + version;
					}
				}
				// saveFile also prefixes the contribution name, e.g. "orders_svc_V2.jar", and
				// returns null when the directory check fails, which leads to the invalid-file
				// branch below.
				file = saveFile(body, fileName, contributionName, projectName);
				if (log.isDebugEnabled())
					log.debug("保存服务发布文件完成:" + file.getAbsolutePath()
						+ "\tsize:" + body.length);
			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("保存部署文件失败", e);
				try {
					// The reason is returned as UTF-8 text instead of being thrown, so the caller
					// receives a readable message.
					return "保存部署文件失败".getBytes("utf-8");
				} catch (UnsupportedEncodingException e1) {
					if (log.isErrorEnabled())
						log.error(e1, e1);
				}
			}
			if (file != null) {
				//如果文件不为空,则部署
				try {
					deploy(file, projectName);
				} catch (Exception e) {
					if (log.isErrorEnabled())
						log.error(e, e);
					try {
						return "组件部署失败".getBytes("utf-8");
					} catch (UnsupportedEncodingException e1) {
						if (log.isErrorEnabled())
							log.error(e1, e1);
					}

				}

			} else {
				if (log.isWarnEnabled())
					log.warn("无效的部署文件");
				try {
					return "无效的部署文件".getBytes("utf-8");
				} catch (UnsupportedEncodingException e1) {
					if (log.isErrorEnabled())
						log.error(e1, e1);
				}
			}
		} else {
			// Dynamic service: no file is written, and a ServiceCell named by MXSD_CON_NAME is
			// registered with fixed properties pointing at the configured business implementation.
			IServiceCell cell = new ServiceCell();
			try {
				String serviceName = headers.getProperty("MXSD_CON_NAME");
				IService service;
				boolean isAdd = false;
				cell.setServiceName(serviceName);
				try {
					service = ServiceContainer.getInstance().getService(
						serviceName);
				} catch (ServiceMaintainException e) {
					service = null;
					e.printStackTrace();
				}
				// isAdd is true only when the container holds no service of that name or the
				// lookup failed; it is passed to the project manager's registerService.
				if (service == null) {
					isAdd = true;
				}
				cell.setServiceProperty("impl", businessInterface.getName());
				cell.setServiceProperty("interface", IBusinessService.class
					.getName());
				cell.setServiceProperty("contribution", "dynamic");
				cell.setServiceProperty("serviceType", ServiceType.BUSINESS);
				//有项目名时通过项目的服务工厂注册
				if(projectName != null && projectName.trim().length() > 0) {
					// A project registers and saves through its own LscServiceManager; without a
					// project, the one-argument registerService is used and the save goes through
					// a newly created default factory.
					ServiceFactory factory = getSvcFactoryByProject(projectName);
					LscServiceManager manager = (LscServiceManager) factory
					.getServiceManager();
					manager.registerService(cell, isAdd);
					manager.save();
				} else {
					ServiceFactory.createDefaultServiceFactory().getServiceManager()
					.registerService(cell);
					//保存服务配置
					((LscServiceManager) ServiceFactory
					.createDefaultServiceFactory().getServiceManager()).save();
				}
			} catch (ManagementException e) {
				e.printStackTrace();
				// Registration errors return the message encoded with the platform default
				// charset, not UTF-8.
				return ("Deploy dynamic service failed, caused by: " + e
					.getMessage()).getBytes();
			}
		}
		return ICompInvoker.SUCCESS;
	}

 	private String getVersion(Properties headers) {
		if (headers.getProperty("MXSD_CB_VERSION") != null) {
			return headers.getProperty("MXSD_CB_VERSION");
		}
		return null;
	}

	private String getServiceType(Properties headers) {
		if (headers.getProperty("MXSD_CB_TYPE") != null) {
			return headers.getProperty("MXSD_CB_TYPE");
		}
		return null;
	}

	/**
	 * Without MXSD_CON_NAME the name is the current epoch millis, a dot and MXSD_CON_TYPE: millis
	 * 1234 and type "jar" give "1234.jar", and a missing type gives the suffix "null".
	 */
	private String getConName(Properties headers) {
		if (headers.getProperty("MXSD_CON_NAME") != null)
			return headers.getProperty("MXSD_CON_NAME");
		return String.valueOf(new Date().getTime()) + "."
			+ headers.getProperty("MXSD_CON_TYPE");

	}

	/**
	 * @param file
	 *            待发布文件
	 * @param projectName 项目名
	 * @throws Exception
	 */
	private void deploy(File file, String projectName) throws Exception {
		// Rebinds the shared manager to this request's project or default domain manager, then
		// deploys the file and saves the domain state.
		if (log.isDebugEnabled())
			log.debug("开始发布服务:" + file);
		//通过工厂获得操作管理器
		if(projectName != null && projectName.trim().length() > 0) {
			ServiceFactory factory = getSvcFactoryByProject(projectName);
			manager = factory.getDomainManager();
		} else {
			manager = ServiceFactory.createDefaultServiceFactory().getDomainManager();
		}
		//获得联合体名,如果不存在,则表示当前部署状态为空
		if (log.isDebugEnabled()) {
			if (manager.getContributionNames() != null) {
				log.debug("部署前Contribution数量:"
					+ (manager.getContributionNames().size()));
			} else {
				log.debug("部署前Contribution数量:" + 0);
			}
		}
		// Only serverType "BASE", in any case, deploys as a base service; any other value,
		// including null, deploys as a business service.
		if ("BASE".equalsIgnoreCase(serverType)) {
			//部署基础服务
			manager.deploy(file.getAbsolutePath(), ServiceType.BASE);
			if (log.isDebugEnabled())
				log.debug("部署成功,Contribution数量:"
					+ (manager.getContributionNames().size()));
		} else {
			manager.deploy(file.getAbsolutePath(), ServiceType.BUSINESS);
			if (log.isDebugEnabled())
				log.debug("部署成功,Contribution数量:"
					+ (manager.getContributionNames().size()));
		}
		((LscDomainManager) manager).save();
	}

	/**
	 * Picks the upload directory, builds the stored name, undeploys any contribution held in an
	 * existing file of that name, then overwrites the file with body.
	 */
	private File saveFile(byte[] body, String fileName, String cbName, String projectName)
		throws Exception {
		String fileHome = ESBConfig.getConfig().getProperty(
			"deploy.home");
		File file = null;
		// With no deploy.home, the directory is installRoot/projects/<project>/upload for a
		// project, or installRoot/upload otherwise; the project name is checked first because it
		// becomes a path segment.
		if (fileHome == null || "".equals(fileHome)) {
			if(projectName != null && projectName.trim().length() > 0) {
				if (!isPlainName(projectName)) {
					throw new IllegalArgumentException("非法的项目名:" + projectName);
				}
				fileHome = ESBConfig.getConfig().getInstallRoot()+ File.separatorChar
					+ "projects" + File.separatorChar
					+ projectName + File.separatorChar
					+ "upload";
			} else {
				fileHome = ESBConfig.getConfig().getInstallRoot()
	                        + "/upload";
			}
			if (log.isWarnEnabled())
				log.warn("未指定上传路径,使用默认路径:"+fileHome);
		}
		//保存时增加组件包名称
		fileName = cbName + "_" + fileName;
		// The combined name may not contain a separator or be "." or "..", so new File(fileHome,
		// fileName) names an entry directly inside fileHome.
		if (!isPlainName(fileName)) {
			throw new IllegalArgumentException("非法的文件名:" + fileName);
		}
		//检测文件路径和名称
		if (checkFile(fileHome, fileName)) {
			//待保存至部署的文件
			FileOutputStream fos = null;
			try {
				file = new File(fileHome, fileName);
				// Before the file is overwritten, the contribution built from the old file is
				// undeployed through the project or default manager.
				if (file.exists()) {
					if (log.isWarnEnabled()) {
						log.warn("服务部署文件:" + file.getAbsolutePath()
							+ "已存在");
					}
					//先卸载已部署的联合体
					//创建联合体
					LscContribution contribution = LscDeployHelper
							.createContribution(file.getAbsolutePath());
					//通过工厂获得操作管理器
					if(projectName != null && projectName.trim().length() > 0) {
						ServiceFactory factory = getSvcFactoryByProject(projectName);
						manager = factory.getDomainManager();
					} else {
						manager = ServiceFactory.createDefaultServiceFactory().getDomainManager();
					}
					manager.undeploy(contribution.getName());
				}
				// A false result means the file already existed; the FileOutputStream below
				// truncates it before writing.
				if (!file.createNewFile()) {
					if (log.isInfoEnabled()) {
						log.info("更新服务部署文件:" + file.getAbsolutePath());
					}
				}
				fos = new FileOutputStream(file);
				//直接输入保存至目标文件
				fos.write(body);
				fos.flush();
				if (log.isInfoEnabled()) {
					log.info("保存完成,服务部署文件:" + file.getAbsolutePath());
				}
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ignor) {
					}
				}
			}
		} else {
			if (log.isWarnEnabled()) {
				log.warn("无法保存文件");
			}
		}

		// Null when checkFile returned false.
		return file;
	}

	/**
	 * Rejects names containing '/' or '\\' and names that trim to "." or ".."; names such as
	 * "a..b" pass.
	 */
	private static boolean isPlainName(String name) {
		String trimmed = name.trim();
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
			&& !"..".equals(trimmed) && !".".equals(trimmed);
	}

	/**
	 * Same scheme as getConName, using MXSD_FILE_NAME and MXSD_FILE_TYPE, e.g. millis 1234 and
	 * type "zip" give "1234.zip".
	 */
	private String getFileName(Properties headers) {
		if (headers.getProperty("MXSD_FILE_NAME") != null) {
			return headers.getProperty("MXSD_FILE_NAME");
		}
		return String.valueOf(new Date().getTime()) + "."
			+ headers.getProperty("MXSD_FILE_TYPE");
	}

	/**
	 * Creates the directory when it is missing and returns the result of mkdirs; an existing
	 * directory gives true.
	 */
	private boolean checkFile(String fileHome, String fileName) {
		//检查路径是否存在,不存在则创建
		File home = new File(fileHome);
		if (!home.exists()) {
			try {
				return home.mkdirs();
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("部署服务失败,", e);
				}
				return true;
			}
		}
		return true;
	}

	/**
	 * 根据项目名获得相应的服务工厂
	 * @param projectName 项目名
	 * @return ServiceFactory 服务工厂
	 * @throws ManagementException 
	 */
	private ServiceFactory getSvcFactoryByProject(String projectName) throws ManagementException {
		// Keeps one factory per project in LscManagerContainer: the first request for a project
		// creates the factory, tags it with the name and registers it, and later requests reuse
		// it.
		LscServiceFactory factory = null;
		LscManagerContainer container = LscManagerContainer
				.getInstance();
		factory = container.getServiceFactory(projectName);
		if (factory == null) {
			//创建服务工厂
			factory = ServiceFactory.createProjectServiceFactory(projectName);
			factory.setProject(projectName);
			//添加项目工厂至容器中
			container.addServiceFactroy(projectName, factory);
		}
		return factory;
	}
}
