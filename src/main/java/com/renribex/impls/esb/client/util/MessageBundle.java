/*
 * Looks up strings in a bundle for the default locale, and returns the key itself when no bundle
 * is loaded or the bundle lacks the key.
 */
package com.renribex.impls.esb.client.util;

import java.util.Locale;
import java.util.ResourceBundle;

public final class MessageBundle
{
	/**
	 * This leaves the bundle null, so getString always returns the key unchanged.
	 */
	MessageBundle()
	{}
	MessageBundle(String bundleName)
	{
		bundle = ResourceBundle.getBundle(bundleName,Locale.getDefault());
	}
	public String getString(String key)
	{
		if (bundle != null && bundle.containsKey(key))
			return bundle.getString(key);
		else		
			return key;
	}

	private ResourceBundle bundle;	
}
