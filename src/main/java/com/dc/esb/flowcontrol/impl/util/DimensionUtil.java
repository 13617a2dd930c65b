/*
 * Turns a collection of per-dimension property sets into a sorted array of dimension beans.
 */
package com.dc.esb.flowcontrol.impl.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.DimensionBean;

import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

public class DimensionUtil {
    private static MyLog log = MyLogHelper.getFactory().getLog(DimensionUtil.class);
    
    /**
     * Each element must be a Properties. A null or empty collection gives null rather than an
     * empty array, and the result follows the beans' own ordering through Arrays.sort.
     */
    public static DimensionBean [] cretaDimensionPriority(Collection<Object> dimensionInfos) {
    	if(dimensionInfos == null || dimensionInfos.size() ==0)
    		return null;
		DimensionBean[] dimensions = new DimensionBean[dimensionInfos.size()];
		int i = 0;
		for (Object obj : dimensionInfos) {
			Properties info = (Properties) obj;
			String name = info.getProperty("DIMENSION");
			String priority = info.getProperty("PRIORITY");
			String type = info.getProperty("TPYE");
			String available = info.getProperty("USED");
			String nodeid = info.getProperty("NODEID");
			// Boolean.valueOf gives true only for "true" in any letter case; any other text, or a
			// missing USED, gives false.
			boolean b = false;
			try{
				 b = Boolean.valueOf(available).booleanValue();
			}catch(Exception e){
				log.error("dimension name=["+name+"] available=["+available+"]");
			}
			DimensionBean dimensionBean = new DimensionBean(name, priority, b, type);
			dimensionBean.setNodeid(nodeid);
			dimensions[i++] = dimensionBean;
		}
		Arrays.sort(dimensions);
		return dimensions;
	}
}
