/*
 * Stores collected log data in a local SQLite file and reads it back in pages. One shared
 * instance, created when the class loads, deletes any leftover database file, so each run starts
 * empty. Callers then create tables, fill them with the batch insert methods and page through them
 * with the select methods. Each database method opens its own connection through the driver and
 * closes it before returning. Failure is reported through the return value after the error is
 * logged or printed, rather than by throwing. Query results come back as a list of rows, each row
 * a list of column values.
 */
package com.dc.esb.log.collector.sqlite;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.sqlite.JDBC;

public class SQLiteHelp {

    private static MyLog log = MyLogHelper.getFactory().getLog(SQLiteHelp.class);

    // 单例对象
    private static SQLiteHelp instance = new SQLiteHelp();

    // 操作
    private static JDBC sqliter = new JDBC();

    /**
     * Relative path, resolved against the process working directory; it must match the file name
     * the constructor deletes.
     */
    private static String DB = "sqliteDBFile";

    /**
     * 删除已存在的数据库文件
     */
    private SQLiteHelp() {
        // Only a regular file is removed; a directory of that name is left alone, and the boolean
        // result of delete is ignored.
        File db = new File("sqliteDBFile");
        if ((db.exists()) && (db.isFile())) {
            db.delete();
        }
    }

    public static SQLiteHelp getInstance() {
        return instance;
    }

    /**
     * connection
     */
    private Connection getConnection() throws Exception {
        // On any connect error this logs and returns null instead of throwing, so callers receive
        // a null connection.
        Connection connection = null;
        try {
            Properties info = new Properties();
            connection = sqliter.connect("jdbc:sqlite:" + DB, info);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return connection;
    }

    /**
     * Runs one DDL or update statement and returns whether it succeeded; on failure the
     * transaction is rolled back and false is returned.
     */
    public boolean execute(String sql) {
        Statement stmt = null;
        Connection connection = null;
        try {
            connection = getConnection();
            stmt = connection.createStatement();
            connection.setAutoCommit(false);
            stmt.executeUpdate(sql);
            // Under JDBC, turning auto-commit back on commits the open transaction, so this call
            // is what makes the update permanent.
            connection.setAutoCommit(true);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            connectionRollback(connection);
            return false;
        } finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            releaseConnection(connection);
        }
    }

    public boolean insertBusinessAll(String table, List<List> result) {
        // An empty list counts as success without touching the database.
        if (result.size() == 0) {
            return true;
        }

        PreparedStatement stmt = null;

        // The placeholder count comes from the first row: with 3 columns the loop appends ",?"
        // twice, giving values(?,?,?); so every row must have that many values.
        String sqlTemplate = "insert into " + table + " values(?@@);";
        int column = result.get(0).size();
        String tempStr = "";
        for (int i = 0; i < column - 1; i++) {
            tempStr = tempStr + ",?";
        }
        String sql = sqlTemplate.replace("@@", tempStr);
        Connection connection = null;
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sql);
            for (List str : result) {
                for (int i = 0; i < str.size(); i++) {
                    // JDBC parameters are 1-based, hence i + 1 for list index i.
                    stmt.setObject(i + 1, str.get(i));
                }
                stmt.addBatch();
            }
            connection.setAutoCommit(false);
            stmt.executeBatch();
            // No explicit commit is issued here; restoring auto-commit commits the batch.
            connection.setAutoCommit(true);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            connectionRollback(connection);
            return false;
        } finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            releaseConnection(connection);
        }
    }

    public boolean insertFlowNo(String table, Set<String> result) {
        if (result.size() == 0) {
            return true;
        }

        PreparedStatement stmt = null;

        // Each entry holds two fields joined by a semicolon: "F001;a.log" binds F001 and a.log to
        // the two columns.
        String sql = "insert into " + table + " values(?,?);";
        Connection connection = null;
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sql);
            for (String str : result) {
                if (str == null) {
                    continue;
                }

                String[] columns = str.split(";");

                // Entries that split into any other count are skipped: "F001" or "a;b;c", and also
                // "F001;", because split drops trailing empty strings.
                if (columns.length != 2) {
                    continue;
                }
                stmt.setObject(1, columns[0]);
                stmt.setObject(2, columns[1]);
                stmt.addBatch();
            }
            connection.setAutoCommit(false);
            stmt.executeBatch();
            // This insert commits explicitly before restoring auto-commit.
            connection.commit();
            connection.setAutoCommit(true);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            connectionRollback(connection);
            return false;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            releaseConnection(connection);
        }

    }

    public boolean insertPlatformAll(String table, Set<String> result) {
        if (result.size() == 0) {
            return true;
        }

        PreparedStatement stmt = null;

        // One value per entry into a one-column table; the Set has already removed duplicates
        // before the insert.
        String sql = "insert into " + table + " values(?);";
        Connection connection = null;
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sql);
            for (String str : result) {
                stmt.setObject(1, str);
                stmt.addBatch();
            }
            connection.setAutoCommit(false);
            stmt.executeBatch();
            connection.commit();
            connection.setAutoCommit(true);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            connectionRollback(connection);
            return false;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            releaseConnection(connection);
        }
    }

    public List<Object> selectBusiness(String table, int start, int offset) {
        Statement stmt = null;
        ResultSet rs = null;
        List value = new ArrayList<Object>();
        // Pages by flow number rather than by row: the subquery skips start distinct flowNo values
        // and takes offset of them, and the outer query returns every row for those numbers. With
        // start 0 and offset 2, two flow numbers with three rows each give six rows.
        String sql = "select * from " + table + " where flowNo in(select distinct flowNo from " + table + " limit " + start + "," + offset + ");";
        Connection connection = null;
        try {
            connection = getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            value = getVaue(rs);
            return value;
        } catch (Exception e) {
            // The error is printed to standard output and the still-empty list is returned.
            System.out.println("查询表" + table + "数据时异常 : " + e.getLocalizedMessage());
            return value;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                releaseConnection(connection);
            }
        }

    }

    /**
     * Runs arbitrary query text and returns its rows; unlike queueData, a failure yields null
     * rather than an empty list.
     */
    public List queue(String sql) {
        Statement stmt = null;
        ResultSet rs = null;
        Connection connection = null;
        List value = null;
        try {
            connection = getConnection();

            stmt = connection.createStatement();

            rs = stmt.executeQuery(sql);

            value = getVaue(rs);
            return value;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return value;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            releaseConnection(connection);
        }

    }

    public List<Object> selectPlatform(String table, int start, int offset) {
        Statement stmt = null;
        ResultSet rs = null;
        // SQLite's "limit a,b" skips a rows and returns at most b, so offset here is a row count.
        String sql = "select  * from " + table + " limit " + start + "," + offset + ";";
        Connection connection = null;
        List<Object> value = new ArrayList<Object>();
        try {
            connection = getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // Returns a flat list of the value column, not per-row lists.
                value.add(rs.getObject("value"));
            }
            return value;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return value;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            releaseConnection(connection);
        }
    }

    public List<Object> selectPlatformFlowNo(String table, int start, int offset) {
        Statement stmt = null;
        ResultSet rs = null;
        // Uses the same distinct-flowNo window as the subquery in selectBusiness.
        String sql = "select distinct flowNo from " + table + " limit " + start + "," + offset + ";";
        Connection connection = null;
        List<Object> value = new ArrayList<Object>();
        try {
            connection = getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                value.add(rs.getObject("flowNo"));
            }
            return value;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return value;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            releaseConnection(connection);
        }
    }

    /**
     * Reads the remaining rows of rs into per-row lists, taking columns 1 to n in order from the
     * metadata count; two rows of two columns become [[a,b],[c,d]]. On error it prints the message
     * and returns the rows collected so far.
     */
    private List<Object> getVaue(ResultSet rs) {
        List value = new ArrayList<Object>();
        try {
            int columnCounts = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<Object> valueVector = new ArrayList<Object>();
                for (int i = 1; i <= columnCounts; ++i) {
                    valueVector.add(rs.getObject(i));
                }
                value.add(valueVector);
            }
            return value;
        } catch (Exception e) {
            System.out.println("查询数据时异常 : " + e.getLocalizedMessage());
            return value;
        }
    }

    public boolean dropTable(String tableName) {
        String sql = "drop table if exists " + tableName;
        // A null or empty name returns false without running anything; "if exists" lets dropping a
        // missing table succeed.
        if (tableName == null || tableName.length() <= 0) {
            log.warn("dropTable error!  table name is null!");
            return false;
        }
        return execute(sql);
    }

    public boolean createPlatformTable(String tableName) {
        // Columns are declared without types, which SQLite accepts; the single column matches the
        // one placeholder in insertPlatformAll.
        String sql = "create table " + tableName + "(value)";
        return execute(sql);
    }

    public boolean createFlowNoTable(String tableName) {
        // Two columns, matching the flowNo;file pairs written by insertFlowNo.
        String sql = "create table " + tableName + "(flowNo, file)";
        return execute(sql);
    }

    public boolean createBusinessTable(String tableName) {
        // flowNo comes first, so rows passed to insertBusinessAll should lead with the flow
        // number, which selectBusiness and selectBusinessLogValue filter on.
        String sql = "create table " + tableName + "(flowNo, value)";
        return execute(sql);
    }

    /**
     * Rollback errors are logged and swallowed so the caller's false result still comes back.
     */
    private void connectionRollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Close errors are printed, not rethrown, since this runs inside finally blocks.
     */
    private void releaseConnection(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List selectBusinessLogValue(String table, String key) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List value = new ArrayList<Object>();
        // The key is bound as a parameter; each returned element is a one-element row holding
        // value, for every row with that flow number.
        String sql = "select value from " + table + " where flowNo=?;";
        Connection connection = null;
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, key);
            rs = stmt.executeQuery();
            value = getVaue(rs);
            return value;
        } catch (Exception e) {
            System.out.println("查询表" + table + "数据时异常 : " + e.getLocalizedMessage());
            return value;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                releaseConnection(connection);
            }
        }
    }

    /**
     * Like queue, but returns an empty list on failure and prints the failing SQL.
     */
    public List queueData(String sql) {
        Statement stmt = null;
        ResultSet rs = null;
        List value = new ArrayList<Object>();
        Connection connection = null;
        try {
            connection = getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            value = getVaue(rs);
            return value;
        } catch (Exception e) {
            System.out.println("查询[" + sql + "]数据时异常 : " + e.getLocalizedMessage());
            return value;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                releaseConnection(connection);
            }
        }
    }

    /**
     * Demo: recreates table test, inserts the values from test() and prints the distinct rows.
     */
    public static void main(String[] args) {
        Set<String> data = test();
        SQLiteHelp help = SQLiteHelp.getInstance();
        help.dropTable("test");
        help.execute("create table test(value)");
        help.insertPlatformAll("test", data);
        String sql = "select * from test";
        ResultSet rs = null;
        List rs1 = help.queue("select  distinct * from test");
        System.out.println(rs1);
    }

    /**
     * Builds two sets of "0" to "9" and prints their union, which still has ten entries; only the
     * first set is returned.
     */
    private static Set<String> test() {
        Set<String> list = new HashSet<String>();
        for (int i = 0; i < 10; i++) {
            list.add("" + i);
        }
        Set<String> list2 = new HashSet<String>();
        for (int i = 0; i < 10; i++) {
            list2.add("" + i);
        }
        Set<String> list3 = new HashSet<String>();
        list3.addAll(list);
        list3.addAll(list2);
        System.out.println(list3);
        return list;
    }

}
