/*
 * Key manager that returns null as the key for every message, mode and service configuration.
 */
package com.renribex.impls.esb.client.sec;

import com.renribex.interfaces.esb.IMXSDMessage;
import com.renribex.interfaces.esb.router.IServiceConfig;
import com.renribex.interfaces.esb.security.IKeyManager;

public class ClientKeyManagerImpl implements IKeyManager
{

    public byte[] getKey(IMXSDMessage msg, int mode, IServiceConfig sc)
    {
        return null;
    }

}
