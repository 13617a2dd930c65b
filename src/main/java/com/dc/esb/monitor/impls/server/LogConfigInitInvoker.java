/*
 * Decodes the request body into a property set, looks up the stored log4j configuration for its
 * LocationId, and encodes a reply with a status message and, when a row is found, the
 * configuration type and content. Database errors are logged and reported through the message
 * rather than thrown.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 按LocationId查询log4j配置的invoker
 */
public class LogConfigInitInvoker implements ICompInvoker {
    static MyLog log = MyLogHelper.getFactory().getLog(
            LogConfigInitInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {
        DataSerializable result = new DataSerializable();
        // Message starts as success; each branch below overwrites it.
        result.setProperty(TokenKeywords.MESSAGE, "success");
        List<Map<String,String>> list = null;
        DataSerializable ds = DataSerializable.toObject(body);
        String configType="";
        String configContent="";
        String locationId = ds.getProperty("LocationId");
        // LocationId作为参数绑定，防止SQL注入
        String sql = "select ConfigType,ConfigInfo from ESB2_LOG_LOG4JCONFIG where LocationId=?";
        try {
            // LocationId is the only bound parameter; results are read with lowercase column keys.
            list = DBProcessHelper.queryPrepared(sql, Collections.singletonList(locationId));
            if(list==null || list.size()==0){
                result.setProperty(TokenKeywords.MESSAGE, "无配置数据");
                result.setProperty("LocationId",locationId);
            }else{
                // When several rows match, only the first is used.
                configType = list.get(0).get("configtype");
                configContent = list.get(0).get("configinfo");
                result.setProperty(TokenKeywords.MESSAGE, "success");
                result.setProperty("LocationId",locationId);
                result.setProperty("Log4jConfigType",configType);
                // A null content is sent as an empty string, while a null type is passed as read.
                result.setProperty("Log4jConfigContent",configContent==null?"":configContent);
            }
        } catch (DBException e) {
            // On failure only the message is set, with no LocationId or configuration fields.
            result.setProperty(TokenKeywords.MESSAGE, "数据库查询错误");
            log.error(e);
        }

        return DataSerializable.toBytes(result);
    }
}
