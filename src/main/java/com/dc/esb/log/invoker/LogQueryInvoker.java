/*
 * Admin invoker for log queries. It unpacks the request body into CompositeData and dispatches on
 * its "querytype" field to a business log query, a platform log query or a journal number query.
 * Each type gets its own condition map builder. The chosen query's bytes are returned unchanged,
 * and the bytes of "failed" stand in whenever no result is produced.
 */
package com.dc.esb.log.invoker;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.AppLogQuery;
import com.dc.esb.log.BussinessLogQuery;
import com.dc.esb.log.interfaces.IAppLogQuery;
import com.dc.esb.log.interfaces.IBussinessLogQuery;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LogQueryInvoker implements ICompInvoker {

    private static MyLog log = MyLogHelper.getFactory().getLog(LogQueryInvoker.class);

    /**
     * One static converter shared by every instance, used only to unpack the request body.
     */
    private static NewConvertUtil util = new NewConvertUtil();

    /**
     * Query implementations are created with each invoker instance; they are only replaced with
     * null if reassigned, which leads to the fallbacks below.
     */
    private IBussinessLogQuery logQuery = new BussinessLogQuery();

    private IAppLogQuery appQuery = new AppLogQuery();

    /**
     * Returns the query result bytes, or "failed" encoded with the platform default charset. The
     * type match ignores case, so "PlatformQuery" reaches the platform branch.
     */
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        if (log.isDebugEnabled()) {
            log.debug("begin to call invoker [LogQueryInvoker]");
        }
        byte[] res = null;
        // A null body skips unpacking and dispatch entirely and falls through to the "failed"
        // reply.
        if (body != null) {
            CompositeData cd = util.unpack(body);
            if (log.isDebugEnabled()) {
                log.debug("LogQueryInvoker received a request:" + cd);
            }
            String queryType = cd.getField("querytype").strValue();
            if (queryType != null && queryType.equalsIgnoreCase("businesslogquery")) {
                res = queryBussLog(getBussCondition(cd));
            } else if (queryType != null && queryType.equalsIgnoreCase("platformquery")) {
                res = queryPlatformLog(getPlatCondition(cd));
            } else if (queryType != null && queryType.equalsIgnoreCase("journalquery")) {
                res = queryJournalNo(getSeriolNoCondition(cd));
            }

        }
        if (log.isDebugEnabled()) {
            log.debug("end to call invoker [LogQueryInvoker]");
        }
        // Reached for a null body, an unrecognised or null query type, or a query that returned
        // null.
        if (res == null) {
            res = ("failed").getBytes();
        }
        return res;
    }

    private byte[] queryBussLog(Map condition) {
        if (log.isDebugEnabled()) {
            log.debug("begin to query bussiness log with journal [" + condition + "]");
        }
        byte[] bussLog = null;
        // The file-reading fallback runs only when no business query object is set.
        if (logQuery != null) {
            bussLog = logQuery.queryLog(condition);
        } else
            bussLog = test();
        if (log.isDebugEnabled()) {
            log.debug("all of the bussiness log encoded is " + bussLog);
        }
        return bussLog;
    }

    private byte[] queryPlatformLog(Map condition) {
        byte[] appLog = null;
        // Without a platform query object this returns null, which invoke turns into "failed".
        if (appQuery != null) {
            appLog = appQuery.queryLog(condition);
        }
        return appLog;
    }

    private byte[] queryJournalNo(Map condition) {
        byte[] appLog = null;
        if (appQuery != null) {
            appLog = appQuery.queryJournalNo(condition);
        }
        return appLog;
    }

    /**
     * Builds the business condition. The optional startdate and enddate must hold Long values, or
     * the cast throws ClassCastException. The optional UniqueFlowNo is stored as a string. Each
     * keywords element is a struct with "key" and "value" fields. For example, {key:"branch",
     * value:"001"} adds "branch" → "001". Keywords are added last, so one named "startdate"
     * replaces the date entry.
     */
    private Map<String, Object> getBussCondition(CompositeData cd) {

        Map<String, Object> condition = new HashMap<String, Object>();
        Array keywords = cd.getArray("keywords");

        // The 0 initial values never reach the map: an absent field leaves its key out entirely.
        long beginTime = 0;
        Field st = cd.getField("startdate");
        if (st != null) {
            beginTime = (Long) st.getValue();
            condition.put("startdate", beginTime);
        }
        long endTime = 0;
        Field et = cd.getField("enddate");
        if (et != null) {
            endTime = (Long) et.getValue();
            condition.put("enddate", endTime);
        }
        Field no = cd.getField("UniqueFlowNo");
        if (no != null) {
            condition.put("UniqueFlowNo", no.strValue());
        }
        // Without a keywords array, the dates and flow number alone form the condition.
        if (keywords == null)
            return condition;
        for (int i = 0; i < keywords.size(); i++) {
            CompositeData compositeData = keywords.getStruct(i);
            Field keyField = compositeData.getField("key");
            Field valueField = compositeData.getField("value");
            // Elements missing either field, or whose key value is null, are skipped; a null value
            // under a non-null key is still stored.
            if (keyField != null && valueField != null) {
                Object object = keyField.getValue();
                if (object != null) {
                    condition.put(object.toString(), valueField.getValue());
                }
            }
        }
        return condition;
    }

    /**
     * Unlike the business condition, "UniqueFlowNo" must be present here or a NullPointerException
     * is thrown. Without a "logfileList" (the business log's senders give none) the platform logs
     * are read line by line.
     */
    private Map<String, Object> getPlatCondition(CompositeData cd) {
        List<String> list = new ArrayList<String>();
        Map<String, Object> condition = new HashMap<String, Object>();

        long beginTime = 0;
        Field st = cd.getField("startdate");
        if (st != null) {
            beginTime = (Long) st.getValue();
            condition.put("startdate", beginTime);
        }
        long endTime = 0;
        Field et = cd.getField("enddate");
        if (et != null) {
            endTime = (Long) et.getValue();
            condition.put("enddate", endTime);
        }
        Field no = cd.getField("UniqueFlowNo");
        condition.put("UniqueFlowNo", no.strValue());

        // "logfileList" is stored even when the array is absent, as an empty list, so the receiver
        // never finds the key missing.
        Array files = cd.getArray("logfileList");
        for (int i = 0; files != null && i < files.size(); i++) {
            list.add(files.getField(i).strValue());
        }
        condition.put("logfileList", list);

        return condition;
    }

    /**
     * Builds the journal number condition: optional Long dates plus a "keywords" list of strings.
     * Here each array element is a plain field, not a key/value struct as in the business query,
     * and no UniqueFlowNo is read.
     */
    private Map<String, Object> getSeriolNoCondition(CompositeData cd) {

        Map<String, Object> condition = new HashMap<String, Object>();
        Array keywords = cd.getArray("keywords");
        List<String> list = new ArrayList<String>();

        long beginTime = 0;
        Field st = cd.getField("startdate");
        if (st != null) {
            beginTime = (Long) st.getValue();
            condition.put("startdate", beginTime);
        }
        long endTime = 0;
        Field et = cd.getField("enddate");
        if (et != null) {
            endTime = (Long) et.getValue();
            condition.put("enddate", endTime);
        }

        // Requires the keywords array to be present; each element's string value is added in array
        // order.
        for (int i = 0; i < keywords.size(); i++) {
            list.add(keywords.getField(i).strValue());
        }
        condition.put("keywords", list);
        return condition;
    }

    /**
     * Reads the whole file at a fixed path into memory in 1024-byte chunks. It returns null if the
     * file is missing or a read fails, after printing the stack trace. Both streams are closed in
     * finally either way.
     */
    private byte[] test() {

        FileInputStream fin = null;
        ByteArrayOutputStream bo = null;
        byte[] bussLog = null;
        try {
            fin = new FileInputStream(new File("E://test.log"));
            bo = new ByteArrayOutputStream();
            int count = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 only at end of file; writing just count bytes keeps a short final
            // chunk from carrying stale buffer bytes, e.g. a 1500-byte file is copied as 1024 then
            // 476.
            while ((count = fin.read(buffer)) != -1) {
                bo.write(buffer, 0, count);
            }
            bo.flush();
            bussLog = bo.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bussLog;
    }
}
