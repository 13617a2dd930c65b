/*
 * Converts token lists to and from the composite-data form sent between nodes. pack writes an
 * action field and a sysList array with one struct per list. Each struct holds the dimension, the
 * keyword, the five period parts, the free, used and total counts as text, and a clusterType text
 * that counts the tokens in use by cluster. unpack reads that layout back into MonitorResult
 * objects, building a service period from the period parts that are not empty and parsing
 * clusterType into a map. The field names written by pack and read by unpack must stay matched.
 */
package com.dc.esb.flowcontrol.impl.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.serviceperiod.PeriodStrategy;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.container.serviceperiod.impl.DateIntervalStrategy;
import com.dc.esb.container.serviceperiod.impl.DayStrategy;
import com.dc.esb.container.serviceperiod.impl.MonthStrategy;
import com.dc.esb.container.serviceperiod.impl.WeekStrategy;
import com.dc.esb.container.serviceperiod.impl.YearStrategy;
import com.dc.esb.flowcontrol.impl.DimensionalTokenList;
import com.dc.esb.flowcontrol.impl.TokenPeriod;
import com.dc.esb.flowcontrol.impl.monitor.MonitorResult;
import com.dc.esb.flowcontrol.interfaces.ITokenBean;
import com.dc.esb.monitor.impls.util.NewConvertUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TokenPackUtil {

	public byte[] pack(List<DimensionalTokenList> tokenList, String action) {
        NewConvertUtil util = new NewConvertUtil();
        CompositeData cd = new CompositeData();
        // Every field is created as FIELD_STRING with the same attribute argument 10; the counts
        // are turned into decimal text first.
        Field actionFd = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        actionFd.setValue(action);
        cd.addField("action", actionFd);
        Array sysArray = new Array();
        for (DimensionalTokenList token : tokenList) {
            CompositeData sysCd = new CompositeData();
            Field channel = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            channel.setValue(token.getDimensionName());
            sysCd.addField("dimension", channel);
            Field service = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            service.setValue(token.getKeyWords());
            sysCd.addField("keywords", service);
            // The token period must be present. Its five parts are copied unchanged, and unpack
            // treats an empty part as not set.
            TokenPeriod tp = token.getTokenPeriod();
            Field date = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            date.setValue(tp.getMultiDate());
            sysCd.addField("multiDate", date);
            Field day = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            day.setValue(tp.getDate());
            sysCd.addField("date", day);
            Field week = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            week.setValue(tp.getWeek());
            sysCd.addField("week", week);
            Field month = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            month.setValue(tp.getMonth());
            sysCd.addField("month", month);
            Field year = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            year.setValue(tp.getYear());
            sysCd.addField("year", year);
            Field left = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            left.setValue(String.valueOf(token.getFreeTokenCount()));
            sysCd.addField("free", left);
            Field used = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            used.setValue(String.valueOf(token.getUsedTokenCount()));
            sysCd.addField("used", used);
            Field total = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            total.setValue(String.valueOf(token.getMaxNum()));
            sysCd.addField("total", total);
            
            // The copy of the used-token map supplies the tokens in use; clusterIdentify turns it
            // into the counted text.
            String cluster = clusterIdentify(token.getUsedMapCopy());
            Field clusterType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            clusterType.setValue(cluster);
            sysCd.addField("clusterType", clusterType);
          
            sysArray.addStruct(sysCd);
        }
        cd.addArray("sysList", sysArray);
        return util.pack(cd);

    }
    
    public List<MonitorResult> unpack(CompositeData cd) {
        List<MonitorResult> result = new ArrayList<MonitorResult>();
        // unpack expects the layout pack writes: a sysList array, and all eleven named fields in
        // every struct.
        Array array = cd.getArray("sysList");
        int size = array.size();
        for (int i = 0; i < size; i++) {
            CompositeData sysCd = array.getStruct(i);
            String channel = sysCd.getField("dimension").strValue();
            String service = sysCd.getField("keywords").strValue();
            String date = sysCd.getField("multiDate").strValue();
            String day = sysCd.getField("date").strValue();
            String week = sysCd.getField("week").strValue();
            String month = sysCd.getField("month").strValue();
            String year = sysCd.getField("year").strValue();
            String free = sysCd.getField("free").strValue();
            String used = sysCd.getField("used").strValue();
            String total = sysCd.getField("total").strValue();
			String clusterType = sysCd.getField("clusterType").strValue();

            List<PeriodStrategy> stra = new ArrayList<PeriodStrategy>();
            // Only period parts that are not empty become strategies, added in the order interval,
            // day, week, month, year. If none is set, the list is empty.
            if (!"".equals(date)) {
                stra.add(new DateIntervalStrategy(date));
            }
            if (!"".equals(day)) {
                stra.add(new DayStrategy(day));
            }
            if (!"".equals(week)) {
                stra.add(new WeekStrategy(week));
            }
            if (!"".equals(month)) {
                stra.add(new MonthStrategy(month));
            }
            if (!"".equals(year)) {
                stra.add(new YearStrategy(year));
            }
            ServicePeriod period = new ServicePeriod(null, null, stra, false);
            
            // clusterType is encoded as "cluster:count;cluster:count;"
            Map clusterMap = new HashMap();
            if (!"".equals(clusterType)) {
            	// For example, "A:3;B:1;" splits into "A:3" and "B:1", giving A mapped to "3" and
            	// B mapped to "1". split drops the trailing empty piece, and the counts stay
            	// strings in the map.
            	String[] cluster = clusterType.split(";");
            	for (int j = 0; j < cluster.length; j++) {
					String oneCluster = cluster[j];
					String[] oneClusterConf = oneCluster.split(":");
					clusterMap.put(oneClusterConf[0],oneClusterConf[1]);
				}
            }           
            
            MonitorResult monitorResult = new MonitorResult(channel, service, period, free, used, total,clusterMap);
            result.add(monitorResult);
        }
        return result;
    }
    
    /**
     * Counts the tokens in use for each cluster and writes them as "cluster:count;" pairs. For
     * example, three tokens of cluster A and one of B give "A:3;B:1;"; the pair order follows
     * HashMap iteration, so it is not fixed. An empty map gives "", which unpack reads as no
     * clusters.
     */
    private String clusterIdentify(Map usedMap) {
		Map clusterMap = new HashMap();
		Iterator<ITokenBean> it = usedMap.values().iterator();
		while (it.hasNext()) {
			ITokenBean token = it.next();
			if (clusterMap.containsKey(token.getCluster())) {
				// Counts are stored as boxed Integer values, read back, increased and put back
				// under the same cluster.
				int num = (Integer) clusterMap.get(token.getCluster());
				String cluster = token.getCluster();
				num++;
				clusterMap.put(cluster, num);
			} else {
				clusterMap.put(token.getCluster(), 1);
			}
		}
		
		String result = "";
		Set clusterEntry = clusterMap.entrySet();
		for (Iterator clusterIts = clusterEntry.iterator();clusterIts.hasNext();){  
			Map.Entry entry = (Map.Entry) clusterIts.next();
			String key = (String) entry.getKey();  
	        String value = String.valueOf(entry.getValue());  
	        result += key + ":" + value + ";";
		}		
		
		return result;
	}
}
