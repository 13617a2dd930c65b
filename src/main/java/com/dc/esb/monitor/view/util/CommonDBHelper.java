/*
 * Checks whether a table holds any row matching a SQL condition by running a count query through
 * DBProcessHelper.
 */
package com.dc.esb.monitor.view.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.List;
import java.util.Map;

public class CommonDBHelper {
    static MyLog logger = MyLogHelper.getFactory().getLog(CommonDBHelper.class);
    /**
     * The condition is pasted in as the WHERE clause, so tablename "T" with condition "ID='1'"
     * runs select count(*) rowamount from T where ID='1'. The count is then read from the first
     * row under the alias rowamount.
     */
    public static boolean recordExisted(String tablename, String condition) {
        boolean returnVal = false;
        List<Map<String, String>> datas = null;
        if (logger.isDebugEnabled()) {
            logger.debug("判断记录是否存在，tablename:" + tablename + " condition:" + condition);
        }
        String sql = "select count(*) rowamount from " + tablename + " where " + condition;
        try {
            datas = DBProcessHelper.query((sql.toString()));
            if (Integer.parseInt(datas.get(0).get("rowamount")) > 0) {
                returnVal = true;
            }
        } catch (DBException e) {
            logger.debug("判断记录是否存在时，数据库错误");
            logger.error(e);
        }
        return returnVal;
    }
}
