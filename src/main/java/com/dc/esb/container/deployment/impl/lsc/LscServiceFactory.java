/*
 * Lazily builds one domain manager and one service manager per factory instance. Volatile fields
 * and double-checked locking ensure that concurrent first calls create only one of each. The
 * project given to setProject is passed to each manager when that manager is created. Afterwards
 * it is re-applied only when a caller finds the field null outside the lock and already set inside
 * it.
 */
package com.dc.esb.container.deployment.impl.lsc;

import com.dc.esb.container.deployment.interfaces.IDomainManager;
import com.dc.esb.container.deployment.interfaces.IServiceManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;

public class LscServiceFactory extends ServiceFactory {

	private volatile IDomainManager domainManager = null;

	private volatile IServiceManager serviceManager = null;
	
	private String project;

	/**
	 * The else-branch runs only when another thread created the manager between the unlocked check
	 * and the lock.
	 */
	public IDomainManager getDomainManager() {
		if (domainManager == null) {
			synchronized (this) {
				if (domainManager == null) {
					IDomainManager manager = new LscDomainManager();
					if (project != null) {
						manager.setProject(project);
					}
					domainManager = manager;
				} else if (project != null) {
					domainManager.setProject(project);
				}
			}
		}
		return domainManager;
	}

	public IServiceManager getServiceManager() {
		if (serviceManager == null) {
			synchronized (this) {
				if (serviceManager == null) {
					IServiceManager manager = new LscServiceManager();
					if (project != null) {
						manager.setProject(project);
					}
					serviceManager = manager;
				} else if (project != null) {
					serviceManager.setProject(project);
				}
			}
		}
		return serviceManager;
	}

	/**
	 * Call this before the first getDomainManager or getServiceManager so that the managers are
	 * created with this project.
	 */
	public void setProject(String project) {
		this.project = project;
	}

}
