/*
 * Supplies JDBC connections and a query-to-map utility for the import tools. getInstance creates
 * one shared instance on first call; its constructor copies driver, URL, user and password from
 * ImportConfig and loads the driver class. getConnection opens a new DriverManager connection on
 * every call, and the caller must close it. query runs one SQL statement on its own connection and
 * turns the rows, through resultSet2List, into maps keyed by lowercase column names.
 */
package com.dc.esb.monitor.configImport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.Reader;
import org.apache.commons.io.IOUtils;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBProcessHelper {
    private static final MyLog log = MyLogHelper.getFactory().getLog(DBProcessHelper.class);

    /**
     * These initial values are replaced in the constructor by the ones read from ImportConfig.
     */
    private String driver = "oracle.jdbc.driver.OracleDriver";
        private String url = "jdbc:oracle:thin:@192.168.201.48:1521:orcl";
    private String user = "config_user";
    private String password = "CHANGE_ME";

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static DBProcessHelper helper;

    public Connection getConnection() throws Exception {
        return DriverManager.getConnection(url, user, password);
    }

    public static DBProcessHelper getInstance(){
        if(helper == null) {
        	helper = new DBProcessHelper();
        }
        return helper;
    }

    private DBProcessHelper() {
        url = ImportConfig.getInstance().getDBURL();
        user = ImportConfig.getInstance().getDBUser();
        password = ImportConfig.getInstance().getDBPassword();
        driver = ImportConfig.getInstance().getDBDriver();
        try {
            // A failed driver load is only logged; later getConnection calls then fail when no
            // driver accepts the URL.
            Class.forName(driver);
        } catch (Exception e) {
           log.error(e,e);
        }
    }

    /**
     * Closing the statement also closes its result set, and the connection is closed after that;
     * the rows are already copied into maps before this happens.
     */
    public List<Map<String, String>> query(String sql) throws Exception {
        Connection conn = getConnection();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            List<Map<String, String>> result = resultSet2List(rs);
            return result;
        } finally {
                try {
                    if (st != null) st.close();
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception e) {}
                    }
                } catch (SQLException e) {
                    log.error("关闭连接异常:" + e.getMessage(),e);
                }
        }
    }

    /**
     * Converts every row into a map from lowercase column name to string value, reading CLOB
     * columns as full text; a null result set gives null.
     */
    public static List<Map<String, String>> resultSet2List(ResultSet set)
            throws Exception {

        if (set != null) {
            try {
                set.first();
            } catch (SQLException e) {
            }

            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            try {
                ResultSetMetaData rsmd = set.getMetaData();
                int numberOfColumns = rsmd.getColumnCount();
                while (set.next()) {
                    Map<String, String> imap = new HashMap<String, String>();
                    for (int i = 1; i <= numberOfColumns; i++) {
                        // Each column is fetched by name; values that are not CLOBs are turned
                        // into text with String.valueOf.
                        if (!(set.getObject(rsmd.getColumnName(i)) instanceof Clob)) {
                            Object value = set.getObject(rsmd.getColumnName(i));
                            if (value == null){
                                String colName = rsmd.getColumnName(i).toLowerCase();
                                // Null sessioncount, deliverymode and nodeid columns become an
                                // empty string, while other null columns stay null; a column named
                                // SESSIONCOUNT appears under the key sessioncount.
                                if (colName.equals("sessioncount") || colName.equals("deliverymode") || colName.equals("nodeid")){
                                    //必须赋值为空字符串
                                    imap.put(rsmd.getColumnName(i).toLowerCase(), "");
                                } else {
                                    imap.put(rsmd.getColumnName(i).toLowerCase(), null);
                                }

                            } else {
                                imap.put(rsmd.getColumnName(i).toLowerCase(),
                                        String.valueOf(value));
                            }
                        } else {
                            // A CLOB is read until its end into an array of its full length.
                            // This limits it to the int range.
                            Clob field = set.getClob(rsmd.getColumnName(i));
                            Reader inStream = field.getCharacterStream();
                            char[] c = new char[(int) field.length()];
                            // IOUtils.read keeps reading until the array is full or the stream
                            // ends, and off is the count actually read, so the string holds only
                            // real characters.
                            int off = IOUtils.read(inStream, c);
                            imap.put(rsmd.getColumnName(i).toLowerCase(),
                                    new String(c, 0, off));
                            inStream.close();
                        }
                    }
                    list.add(imap);
                }

            } catch (SQLException e) {
                log.error("数据库操作异常:" + e.getMessage(),e);
            } catch (IOException e) {
                log.error(e,e);
            }
            return list;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("结果为空");
            }
        }

        return null;
    }
}
