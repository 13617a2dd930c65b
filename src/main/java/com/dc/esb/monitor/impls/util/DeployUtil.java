/*
 * Deploys a service contribution file into the container, either through the default service
 * factory or through a per-project factory that is created once and then reused from
 * LscManagerContainer. reDeploy first undeploys an existing contribution of the given name, then
 * runs the same deploy path.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscServiceFactory;
import com.dc.esb.container.deployment.interfaces.IDomainManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.service.ServiceType;

import java.io.File;

public class DeployUtil
{
  private static final MyLog log = MyLogHelper.getFactory().getLog(DeployUtil.class);

  public static void deploy(File file, String version, String cbType, String projectName)
    throws ManagementException
  {
    if (log.isDebugEnabled()) {
      log.debug("开始发布服务:" + file);
    }
    IDomainManager manager = null;
    ServiceFactory factory;
    // A null or blank project name selects the default factory.
    if ((projectName != null) && (projectName.trim().length() > 0)) {
      factory = getSvcFactoryByProject(projectName);
      manager = factory.getDomainManager();
    } else {
      factory = ServiceFactory.createDefaultServiceFactory();
      manager = factory.getDomainManager();
    }
    if (manager.getContributionNames() != null)
      log.debug("部署前Contribution数量:" + manager.getContributionNames().size());
    else {
      log.debug("部署前Contribution数量:0");
    }
    // Only BUSS and BASE, in any case, are deployed; any other cbType leaves the manager
    // unchanged, although the count is still logged afterwards.
    if (cbType.equalsIgnoreCase("BUSS")) {
      manager.deploy(file.getAbsolutePath(), ServiceType.BUSINESS);
    } else if (cbType.equalsIgnoreCase("BASE")) {
      manager.deploy(file.getAbsolutePath(), ServiceType.BASE);
    }
    log.debug("部署成功,Contribution数量:" + manager.getContributionNames().size());
  }

  public static void reDeploy(String cbName, File file, String version, String cbType, String projectName)
    throws ManagementException
  {
    if (log.isDebugEnabled()) {
      log.debug("重新开始发布服务:" + file);
    }
    IDomainManager manager = null;
    ServiceFactory factory;
    if ((projectName != null) && (projectName.trim().length() > 0)) {
      factory = getSvcFactoryByProject(projectName);
      manager = factory.getDomainManager();
    } else {
      factory = ServiceFactory.createDefaultServiceFactory();
      manager = factory.getDomainManager();
    }
    // Undeploying first lets a file be deployed again under a contribution name that is already
    // present.
    if (manager.getContribution(cbName) != null) {
      log.debug("组件：" + cbName + "已经存在，先卸载改组件");
      manager.undeploy(cbName);
    }
    deploy(file, version, cbType, projectName);
  }

  /**
   * Looks up the project's factory in the container. On the first request for a project it creates
   * a project factory, tags it with the project and registers it, so later deploys for that
   * project share it.
   */
  private static ServiceFactory getSvcFactoryByProject(String projectName)
    throws ManagementException
  {
    LscServiceFactory factory = null;
    LscManagerContainer container = LscManagerContainer.getInstance();
    factory = container.getServiceFactory(projectName);
    if (factory == null) {
      factory = ServiceFactory.createProjectServiceFactory(projectName);
      factory.setProject(projectName);
      container.addServiceFactroy(projectName, factory);
    }
    return factory;
  }
}
