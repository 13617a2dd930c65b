/*
 * Fills the JDBC common settings of a protocol config from the element: database type, connection
 * type, credentials, driver class and URL. Request and response settings are not read for JDBC.
 */
package com.dc.esb.monitor.importIDE.parser;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.jdbc.JDBCProtocolConfig;
import com.dc.esb.monitor.importIDE.ParserUtil;

import org.dom4j.Element;

public class JDBCParser extends BaseParser{
    static MyLog log = MyLogHelper.getFactory().getLog(JDBCParser.class);
    @Override
    public void parse(ProtocolConfig config, Element ele) throws Exception {
        // Throws ClassCastException if ParserManager created a different config class for this
        // protocol name.
        JDBCProtocolConfig protocol = (JDBCProtocolConfig) config;
        parseCommon(protocol, ele);
    }
    
    /**
     * Six values are copied into the common config exactly as looked up, with no default, trimming
     * or check, so an empty value is stored as empty.
     */
    private void parseCommon(JDBCProtocolConfig config, Element ele) throws Exception {
        String jdbcType = ParserUtil.getChildPropertyValue(ele, "jdbctype"); 
        config.getCommonConfig().setJdbcType(jdbcType);
        String connType = ParserUtil.getChildPropertyValue(ele, "connType"); 
        config.getCommonConfig().setConnType(connType);
        String userName = ParserUtil.getChildPropertyValue(ele, "username"); // 用户名
        config.getCommonConfig().setUsername(userName);
        String password = ParserUtil.getChildPropertyValue(ele, "password"); // 密码
        config.getCommonConfig().setPassword(password);
        String driver = ParserUtil.getChildPropertyValue(ele, "driver"); // 驱动
        config.getCommonConfig().setDriver(driver);
        String url = ParserUtil.getChildPropertyValue(ele, "url"); // url地址
        config.getCommonConfig().setUrl(url);
    }
}
