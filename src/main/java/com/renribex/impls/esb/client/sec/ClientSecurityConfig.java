/*
 * Supplies the client's key manager and security handler. Each is created on first request and the
 * same instance is returned on every later call.
 */
package com.renribex.impls.esb.client.sec;

import com.renribex.interfaces.esb.security.IKeyManager;
import com.renribex.interfaces.esb.security.ISecurityConfig;
import com.renribex.interfaces.esb.security.ISecurityHandler;

public class ClientSecurityConfig implements ISecurityConfig
{

    /**
     * Both fields stay null until their getter first runs, and are never replaced after that.
     */
    private IKeyManager keyManager ;
    
    private ISecurityHandler securityHandler;
    
    /* (non-Javadoc)
     * @see com.renribex.interfaces.esb.security.ISecurityConfig#getKeyManager()
     */
    public IKeyManager getKeyManager()
    {
        if(keyManager == null)
        {
            keyManager = new ClientKeyManagerImpl();
        }
        return keyManager;
    }

    /* (non-Javadoc)
     * @see com.renribex.interfaces.esb.security.ISecurityConfig#getSecurityHandler()
     */
    public ISecurityHandler getSecurityHandler()
    {
        if(securityHandler == null)
        {
            securityHandler = new ClientSecurityHandlerImpl();
        }
        return securityHandler;
    }

}
