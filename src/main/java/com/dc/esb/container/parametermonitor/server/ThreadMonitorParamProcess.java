/*
 * Stores one thread-monitoring report in the threadparammonitor table. The payload is unpacked
 * into CompositeData that carries a time, a loop, a location and a threadInfos array. The rows
 * already stored for that loop and location are deleted first. Then one row per thread entry is
 * inserted through the addThreadMonitorParam statement, so each report replaces the earlier
 * snapshot.
 */
package com.dc.esb.container.parametermonitor.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.DBTemplateHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 当次环节的线程相关信息处理
 */
public class ThreadMonitorParamProcess implements IParamProcess {

    /**
     * Statement id handed to DBGhost for each insert.
     */
    private final String add = "addThreadMonitorParam";
    private DBTemplateHelper helper;

    public ThreadMonitorParamProcess() {
        helper = new DBTemplateHelper();
    }

    @Override
    public boolean process(byte[] content) {
        Map<String, Object> map = new HashMap<String, Object>();

        NewConvertUtil converter = new NewConvertUtil();
        CompositeData cdata = converter.unpack(content);

        long time = 0;
        try {
            // A missing or non-numeric time leaves 0, which is stored as the epoch timestamp.
            time = Long.valueOf(cdata.getField("time").getValue().toString());
        } catch (Exception e) {

        }
        Array threadInfos = cdata.getArray("threadInfos");

        String loop = cdata.getField("loop").strValue();
        String location = cdata.getField("location").strValue();

        // Runs before the loop, so even an empty threadInfos array clears the stored rows for this
        // loop and location.
        deleteData(loop, location);

        for (int i = 0; i < threadInfos.size(); i++) {
            // One map is reused for every row; clearing it keeps the previous thread's values out
            // of this insert.
            map.clear();

            CompositeData data = threadInfos.getStruct(i);

            int type = 0;
            try {
                // A missing or non-numeric type falls back to 0, which makes getInfo read
                // threadStatus.
                type = Integer.valueOf(data.getField("type").getValue().toString());
            } catch (Exception e) {

            }

            map.put("name", data.getField("name").getValue());
            map.put("type", type);

            String info = getInfo(data.getStruct("infos"), type);

            map.put("info", info);
            map.put("dsc", data.getField("dsc").getValue());
            map.put("time", new Timestamp(time));
            map.put("loop", loop);
            map.put("location", location);

            // Returns false at the first failed insert without trying the remaining threads.
            if (!addNewData(map)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Type 0 yields the threadStatus value as is. Any other type joins the pool counters as
     * key=value pairs separated by '|'. For example, counts 10, 4, 5, 0, 1 give
     * poolCurrentThreadCount=10|freeCount=4|runnableCount=5|blockedCount=0|waitingCount=1.
     */
    private String getInfo(CompositeData data, int type) {
        StringBuilder builder = new StringBuilder();

        if (type == 0) {
            return data.getField("threadStatus").getValue().toString();
        }

        builder.append("poolCurrentThreadCount").append("=")
                .append(data.getField("poolCurrentThreadCount").getValue()).append("|").append("freeCount").append("=")
                .append(data.getField("freeCount").getValue()).append("|").append("runnableCount").append("=")
                .append(data.getField("runnableCount").getValue()).append("|").append("blockedCount").append("=")
                .append(data.getField("blockedCount").getValue()).append("|").append("waitingCount").append("=")
                .append(data.getField("waitingCount").getValue());
        return builder.toString();
    }

    /**
     * Executes the named insert with the map as its parameters; a DBException is printed and
     * reported as false.
     */
    private boolean addNewData(Map<String, Object> map) {
        DBGhost dbGhost = new DBGhost(add, map);
        try {
            return helper.execute(dbGhost);
        } catch (DBException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the delete through the static doExecute, then calls submit on a local DBProcessHelper.
     * Returns false only when a DBException is thrown.
     */
    private boolean deleteData(String loop, String location) {
        DBProcessHelper helper = new DBProcessHelper();
        String command = null;
        try {
            command = "delete from threadparammonitor where loop ='" + escapeSql(loop) + "' and location='"
                    + escapeSql(location) + "'";
            DBProcessHelper.doExecute(command);
            helper.submit();
            return true;
        } catch (DBException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
