/*
 * Builds a JSON-like array text of {name:'...'} entries from the flow numbers that SQLiteHelp
 * returns for a table and page range. Null entries are skipped.
 */
package com.dc.esb.monitor.view.logManager.bean;

import com.dc.esb.log.collector.sqlite.SQLiteHelp;

import java.util.List;

public class PlatformLogPool {
    public String getInfo(int sPage,int ePage,String tableName){
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        List<Object> content = SQLiteHelp.getInstance().selectPlatformFlowNo(String.valueOf(tableName),sPage,ePage);
        for(Object obj : content){
            if(obj != null){
                buf.append("{name:'"+obj.toString()+"'},");
            }
           
        }
        String jsonStr = buf.toString();
        // drop the trailing comma after the last entry
        if(jsonStr.endsWith(",")){
            jsonStr = jsonStr.substring(0,jsonStr.length()-1);
        }
        // With no entries the result is "[]".
        jsonStr += "]";
        return jsonStr;
    }
}
