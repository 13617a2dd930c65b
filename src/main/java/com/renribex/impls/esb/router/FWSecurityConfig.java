/*
 * Creates its FWKeyManagerImpl and FWSecurityHandlerImpl on first request and returns those same
 * instances on every later call to this object; the null checks are not synchronized.
 */
package com.renribex.impls.esb.router;

import com.renribex.interfaces.esb.security.IKeyManager;
import com.renribex.interfaces.esb.security.ISecurityConfig;
import com.renribex.interfaces.esb.security.ISecurityHandler;

class FWSecurityConfig implements ISecurityConfig {
	
	private IKeyManager keyManager;
	private ISecurityHandler securityHandler;


	
	public IKeyManager getKeyManager() {
		if(keyManager==null){
			keyManager=new FWKeyManagerImpl();
		}
		return keyManager;
	}



	public ISecurityHandler getSecurityHandler() {
		if(securityHandler == null){
			securityHandler=new FWSecurityHandlerImpl();
		}
		return securityHandler;
	}


}
