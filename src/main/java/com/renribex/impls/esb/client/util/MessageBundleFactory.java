/*
 * Caches one MessageBundle per bundle name in a shared table, and turns numeric error codes into
 * text through a dedicated error bundle.
 */
package com.renribex.impls.esb.client.util;

import java.util.Hashtable;

public class MessageBundleFactory
{
    public static final String DEFAULT_BUNDLE = "com.renribex.impls.esb.admin.esb_messages";
    private static final Hashtable bundles = new Hashtable();

    /**
     * This must be declared after the bundles field, because static initialisers run in order and
     * getInstance needs the table.
     */
    private static final MessageBundle errBundle = getInstance("com.renribex.impls.esb.ErrMessage");

    public static MessageBundle getInstance(String bundleName)
    {
        try
        {
            // A null or blank name is redirected to the same bundle as DEFAULT_BUNDLE.
            if(bundleName == null || bundleName.trim().equals(""))
                return getInstance("com.renribex.impls.esb.admin.esb_messages");
            if(bundles.get(bundleName) == null)
                bundles.put(bundleName, new MessageBundle(bundleName));
        }
        catch(Throwable th)
        {
            // When the load fails, an empty MessageBundle is cached, so later calls skip the load
            // and every lookup returns its key.
            bundles.put(bundleName, new MessageBundle());
        }
        return (MessageBundle)bundles.get(bundleName);
    }

    public static String getErrMsg(int error)
    {
        // getString returns the key for unknown codes, so code 42 without an entry yields "42".
        // The "Error:" form is used only when errBundle is null.
        if (errBundle != null && errBundle.getString(String.valueOf(error)) != null)
            return errBundle.getString(String.valueOf(error));
        else
            return "Error:" + String.valueOf(error);
    }
}
