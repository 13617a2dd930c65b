/*
 * Wraps another ResourceBundle, delegating keys and lookups to it, and adds a getString variant
 * that fills ${x} placeholders from arguments. A missing key is logged and the key itself is
 * returned instead of throwing.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VarResourceBundle extends ResourceBundle {
	private static final MyLog log = MyLogHelper.getFactory().getLog(VarResourceBundle.class);
	private ResourceBundle bundle;
	
	public VarResourceBundle(ResourceBundle bundle){
		this.bundle=bundle;
	}

	public Enumeration<String> getKeys() {
		return bundle.getKeys();
	}

	protected Object handleGetObject(String key) {
		try {
			return bundle.getObject(key);
		} catch (MissingResourceException ex) {
			log.warn(bundle.getLocale()+" : "+ex.getMessage());
			return key;
		}
	}
	
	public String getString(String key, String... arg) {
		// Each match is a single character in braces, filled in order of appearance rather than by
		// that character; arguments wrap, so with args "a","b" the text "${0}${1}${2}" becomes
		// "aba".
		Pattern p = Pattern.compile("\\$\\{.\\}");
		String oStr=getString(key);
		
		Matcher m = p.matcher(oStr);
		
		StringBuffer sb = new StringBuffer();
		int i=0;
		
		if(arg!=null) { 
			while(m.find()){
				if(i==arg.length){
					i=0;
				}
				String s = arg[i++];
				if(s==null){
					s="null";
				}
				m.appendReplacement(sb, Matcher.quoteReplacement(s));
			}
			m.appendTail(sb);
			return sb.toString();	
		} else {
			return oStr;
		}
	}
}
