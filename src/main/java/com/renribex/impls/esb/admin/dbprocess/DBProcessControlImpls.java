/*
 * Runs SQL against connections from DBConnection, returning query rows as lists of string maps or
 * update success as a boolean. Callers write values as #key# markers, and bindColumnValues turns
 * each marker into a JDBC ? placeholder while collecting the values in order. Both execute methods
 * then bind those values with setString by position and close the statement and connection in
 * finally. Updates run in their own transaction, committed only when at least one row changes.
 * resultSet2List turns each row into a map keyed by lower-cased column name.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IDBProcessControl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * 
 * 数据库处理
 */
public class DBProcessControlImpls implements IDBProcessControl {
    
    private static final MyLog log = MyLogHelper.getFactory().getLog(DBProcessControlImpls.class);
    
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static DBProcessControlImpls instance;
    
    /**
     * Package-private, so code outside this package goes through getInstance.
     */
    DBProcessControlImpls()
    {
        
    }
    
    public static DBProcessControlImpls getInstance()
    {
        if (null == instance) {
            instance = new DBProcessControlImpls();
        }
        return instance;
    }
    
    public List<Map<String, String>> executeQuery(String sql, Map<String, String> columnValues) throws DBException {
        Connection conn = DBConnection.getConnection();
        ResultSet rset = null;
        List<Map<String, String>> list = null;
        PreparedStatement st = null;
        try {
            List<String> params = new ArrayList<String>();
            // With no values the SQL runs unchanged and params stays empty, so nothing is bound.
            if (columnValues != null && columnValues.size() > 0) {
                // 占位符替换为绑定参数
                sql = bindColumnValues(sql, columnValues, params);
                
            }
            if (log.isDebugEnabled()) {
                log.debug("sql语句处理结束！");
            }
            st = conn.prepareStatement(sql);
            // JDBC parameter indexes start at 1, and params is in the same order as the ? markers,
            // so the i-th value fills the i-th marker.
            for (int i = 0; i < params.size(); i++) {
                st.setString(i + 1, params.get(i));
            }
            rset = st.executeQuery();
            list = resultSet2List(rset);

        } catch (SQLException e) {
            e.printStackTrace();
            if (log.isDebugEnabled()) {
                log.debug("数据库操作异常！" + e.getMessage());
            }
            throw new DBException("数据库操作异常:" + e.getMessage(), e, "IDBProcessControlImpls:executeUpdate");
        } finally {
            if (rset != null) {
                try {
                    rset.close();
                } catch (SQLException e) {
                    
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    
                }
            }
            // A failed close here raises DBException from finally, which replaces any exception
            // already in flight.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                throw new DBException("数据库操作异常:" + e.getMessage(), e, "IDBProcessControlImpls:executeUpdate");
            }
        }
        return list;
    }

    public boolean executeUpdate(String sql, Map<String, String> columnValues) throws DBException {
        Connection conn = DBConnection.getConnection();
        boolean status = false;
        PreparedStatement st = null;
        try {
            List<String> params = new ArrayList<String>();
            // Updates need at least one bound value; an empty or null map raises DBException
            // before autocommit is changed.
            if (columnValues != null && columnValues.size() > 0) {
                // 占位符替换为绑定参数
                sql = bindColumnValues(sql, columnValues, params);
            } else {
                //如果没有需要操作的值则抛出异常
                if (log.isDebugEnabled()) {
                    log.debug("没有可操作值！");
                }
                throw new DBException("没有可操作值！");
                
            }
            if (log.isDebugEnabled()) {
                log.debug("sql语句处理结束！");
            }
            // Committed or rolled back below (MySQL Connector/J refuses both while autocommit is on).
            conn.setAutoCommit(false);
            st = conn.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++) {
                st.setString(i + 1, params.get(i));
            }
            // A statement that runs but changes zero rows counts as failure: it is rolled back and
            // raises DBException, so the true result comes only after a commit.
            status = st.executeUpdate() > 0;
            if (status) {
                if (log.isDebugEnabled()) {
                    log.debug("数据库处理结束！");
                }
                conn.commit();
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("数据库操作失败，数据回滚！");
                }
                conn.rollback();
                throw new DBException("数据库操作失败，数据回滚！");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DBException("数据库操作异常:" + e.getMessage(), e, "IDBProcessControlImpls:executeUpdate");
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    
                }
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                throw new DBException("数据库操作异常:" + e.getMessage(), e, "IDBProcessControlImpls:executeUpdate");
            }
        }
        return status;
    }

    /**
     * Walks the SQL one character at a time, copying it to sb unless a #key# marker starts at a
     * '#'. Each marker becomes ? and adds its value to params, so repeated markers add repeated
     * values. For example, "id=#id# or p=#id#" with {id=7} gives "id=? or p=?" and params [7, 7].
     */
    private static String bindColumnValues(String sql, Map<String, String> columnValues, List<String> params) {
        StringBuilder sb = new StringBuilder(sql.length());
        int i = 0;
        while (i < sql.length()) {
            String matched = null;
            if (sql.charAt(i) == '#') {
                // When several keys could match at this position, the first one in the map's
                // iteration order wins.
                for (String key : columnValues.keySet()) {
                    if (sql.startsWith("#" + key + "#", i)) {
                        matched = key;
                        break;
                    }
                }
            }
            if (matched != null) {
                sb.append('?');
                // String.valueOf turns a null map value into the text "null", which is bound as
                // that string.
                params.add(String.valueOf(columnValues.get(matched)));
                // Skips the key and both '#' signs; for "#id#" that moves i forward by 4.
                i += matched.length() + 2;
            } else {
                sb.append(sql.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * 结果集解析
     * 
     * @param set
     * @throws DBException
     * @return List
     */
    private static List<Map<String, String>> resultSet2List(ResultSet set) throws DBException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> imap = null;
        if (log.isDebugEnabled()) {
            log.debug("resultSet2List开始！");
        }
        try {
            ResultSetMetaData rsmd = set.getMetaData();
            int numberOfColumns = rsmd.getColumnCount();
            // Builds one new map per row, so an empty result set gives an empty list rather than
            // null.
            while (set.next()) {
                imap = new HashMap<String, String>();
                for (int i = 1; i <= numberOfColumns; i++) {
                	// A column named sessioncount, in any case, is read with getInt, so a SQL NULL
                	// there is stored as "0". Every other column keeps getString's value, which
                	// can be null.
                	if(!"sessioncount".equalsIgnoreCase(rsmd.getColumnName(i))){
                		// Keys are lower-cased, so callers look up "name" even if the database
                		// reports "NAME". Two columns with the same name share one map key.
                		imap.put(rsmd.getColumnName(i).toLowerCase(), set.getString(rsmd.getColumnName(i)));
                	}
                    else{
                        imap.put(rsmd.getColumnName(i).toLowerCase(), String.valueOf(set.getInt(rsmd.getColumnName(i))));
                    }
                }
                list.add(imap);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (log.isDebugEnabled()) {
                log.debug("数据库操作异常:" + e.getMessage());
            }
            throw new DBException("数据库操作异常:" + e.getMessage(), e, "IDBProcessControlImpls:resultSet2List");
        }
        if (log.isDebugEnabled()) {
            log.debug("resultSet2List结束！");
        }
        return list;
    }
}
