/*
 * Extends Properties with a comment per key and writes its entries in sorted key order, each
 * preceded by its comment line. setProperty, setComment and remove keep the comment map beside the
 * properties, and the store methods print plain key=value lines through a PrintWriter instead of
 * the escaped format of Properties.store.
 */
package com.dc.esb.container.util.file;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AdvancedProperties extends Properties{
	
	private Map<String, String> comments = new HashMap<String, String>();
	
	public AdvancedProperties() {
	}
	
	public AdvancedProperties(Properties defaults) {
		super(defaults);
	}
	
	/**
	 * A null or empty comment leaves any earlier comment for the key in place.
	 */
	public Object setProperty(String key, String value , String comment) {
		Object obj = super.setProperty(key,value);
		if(comment!=null && !"".equals(comment))
			this.comments.put(key, comment);
		return obj;
	}
	
	public String getComment(String key){
		return this.comments.get(key);
	}
	
	public void setComment(String key ,String comment){
		this.comments.put(key, comment);
	}
	
	/**
	 * Only calls with a String-typed key reach this overload and drop the comment; remove(Object)
	 * is inherited unchanged.
	 */
	public Object remove(String key){
		this.comments.remove(key);
		return super.remove(key);
	}
	
	public void store(OutputStream os) throws IOException {
		store(os, null, this.comments);
	}
	
	@Override
	public void store(OutputStream os , String globalComment) throws IOException{
		store(os, globalComment, this.comments);
	}
	
	/**
	 * The comments argument replaces the stored map for this call, and null means no comments.
	 * Keys and values are trimmed, each entry is followed by a blank line, and the stream is
	 * flushed but left open.
	 */
	public void store(OutputStream os , String globalComment,Map<String,String> comments) throws IOException{
		comments = comments==null?Collections.<String, String>emptyMap():comments;
		Set keyset = super.keySet();
		List list = new ArrayList(keyset);
        Collections.sort(list);
        PrintWriter pw = new PrintWriter(os);
        if(globalComment!=null){
        	pw.println("#"+globalComment);
        	pw.println();
        }
        for(Object obj:list){
        	String key = String.valueOf(obj);
        	if(comments.containsKey(key))
        		pw.println("#"+comments.get(key));
        	pw.println(key.trim()+"="+super.getProperty(key).trim());
        	pw.println();
        }
		pw.flush();
	}
	
	/**
	 * The keys print in the order 111, 222, 22kkk, 333, bc, zzz, with comments above 111, 333 and
	 * zzz.
	 */
	public static void main(String[] args) throws IOException {
		AdvancedProperties ap = new AdvancedProperties();
		ap.setProperty("111", "出参1");
		ap.setProperty("222", "出参2");
		ap.setProperty("333", "出参3");
		ap.setProperty("bc", "出参4");
		ap.setProperty("22kkk", "出参5");
		ap.setProperty("zzz", "出参6");
		
		Map<String, String> comments=new HashMap<String,String>();
		comments.put("111","注释1");
		comments.put("zzz","注释2");
		comments.put("333","注释3");
		ap.store(System.out,"Heeyaluya\n",comments);
	} 
	
}
