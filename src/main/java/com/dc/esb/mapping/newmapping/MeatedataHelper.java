/*
 * Static metadata helpers; both return null for every argument.
 */
package com.dc.esb.mapping.newmapping;

import java.util.Properties;

public class MeatedataHelper {
	public static Properties getMetadataById(String metadataId){
		return null;
	}
	public static Object getMetaObject(Object object,Properties ps){
		return null;
	}
}
