/*
 * Picks the authenticator for a subject by reading the auth type from the user security entry for
 * the subject's principal name. The built-in types "anonymous", "basic" and "cert" each map to one
 * static instance shared by all callers. The type "custom" loads the class named in the entry by
 * reflection, using its no-arg constructor, and caches the result per principal name.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.security.authenticators.ChannelAnonymousAuth;
import com.dc.esb.security.authenticators.ChannelBasicAuth;
import com.dc.esb.security.authenticators.ChannelCertAuth;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthenticator;
import com.dc.esb.security.userconfig.UserSecurityBean;
import com.dc.esb.security.userconfig.UserSecurityConfig;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatorFactory
{
    static MyLog logger = MyLogHelper.getFactory().getLog(AuthenticatorFactory.class);
    
    /**
     * Custom authenticators keyed by principal name, so later calls for the same principal reuse
     * the instance instead of loading the class again.
     */
    private static Map<String, IAuthenticator> customAuths = new HashMap<String, IAuthenticator>();
    private static ChannelAnonymousAuth anonymousAuth = new ChannelAnonymousAuth();
    private static ChannelBasicAuth basicAuth = new ChannelBasicAuth();
    private static ChannelCertAuth certAuth = new ChannelCertAuth();
    
    public AuthenticatorFactory()
    {

    }
    
    public static IAuthenticator getAuthenticator(EsbSubject subject)
    {
        IAuthenticator result = null;
        String name = subject.getPrincipal().getName();
        UserSecurityBean userbean = UserSecurityConfig.getInstance().getUserSecurityBean(subject.getPrincipal().getName());
        String userClass = userbean.getClassname();
        // The type match is case-sensitive; a type equal to none of the four strings leaves result
        // null.
        if(userbean.getAuthType().equals("anonymous"))
        {
            result = anonymousAuth;
        }
        else if(userbean.getAuthType().equals("basic"))
        {
            result = basicAuth;
        }
        else if(userbean.getAuthType().equals("cert"))
        {
            result = certAuth;
        }
        else if(userbean.getAuthType().equals("custom"))
        {
            result = customAuths.get(name);
            // A cache miss means no instance has been created yet for this principal name.
            if(result == null)
            {
                try
                {
                    result = (IAuthenticator)Class.forName(userClass).newInstance();
                    // The instance is cached only after creation succeeds; if any of the caught
                    // exceptions occurs, it is logged, nothing is cached and null is returned, so
                    // the next call tries again.
                    customAuths.put(name, result);
                }
                catch (InstantiationException e)
                {
                    logger.error(e);
                }
                catch (IllegalAccessException e)
                {
                    logger.error(e);
                }
                catch (ClassNotFoundException e)
                {
                    logger.error(e);
                }
            }
        }
        return result;
    }

}
