/*
 * Checks user credentials, records logons and logouts, reads user status and registers new users
 * in the monitor database. It does this by running named statements through DBProcessHelper
 * wrapped in DBGhost. logon first validates the input, then check compares it with the stored
 * rows, then _logon stamps the logon time and sets GlobalParam's current user. Failures come back
 * as false or -1, and the reasons collect in msg, which getMessage hands out and clears.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogonSvc {
    private static final MyLog log = MyLogHelper.getFactory().getLog(LogonSvc.class);
    /**
     * Per-instance failure text; logon, getStatus, logout and login replace it at their start. It
     * is null until one of them runs, so getMessage must come after such a call.
     */
    private StringBuffer msg;

    public boolean logon(User user) {
        msg = new StringBuffer();
        // Name and password must both be non-null and contain a non-whitespace character; a name
        // of "  " falls through to the invalid-credentials message.
        if (user != null && user.getName() != null && !"".equals(user.getName()) && !"".equals(user.getName().trim()) &&
                user.getPwd() != null && !"".equals(user.getPwd()) && !"".equals(user.getPwd().trim())) {
            if (check(user.getName(), user.getPwd())) {
                return _logon(user.getName());
            }
            return false;
        }
        msg.append("\r\n无效的用户名或密码");
        return false;
    }

    private boolean _logon(final String userName) {
        String sql = "updateUserSta";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("username", userName);
        // The logon time is stored as epoch milliseconds in string form.
        param.put("newdate", String.valueOf(new Date().getTime()));
        try {
            DBProcessHelper.execute(new DBGhost(sql, param));
            // The current user is set only after the status update succeeded.
            GlobalParam.getInstance().setCurrentUser(userName);
            return true;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
            msg.append("\r\n无法更新用户状态");
            return false;
        }
    }

    /**
     * Returns the "status" column of the first row as an int. It returns -1 when there are no rows
     * or on any exception, including a null or non-numeric status that makes parseInt throw.
     */
    public int getStatus(final String userName) {
        String sql = "getUserState";
        msg = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("username", userName);
        try {
            List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
            for (Map<String, String> item : rest) {
                String status = item.get("status");
                return Integer.parseInt(status);
            }
            return -1;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
            msg.append("\r\n无法更新用户状态");
            return -1;
        }
    }

    public boolean logout(final String userName) {
        String sql = "logout";
        msg = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("username", userName);
        try {
            DBProcessHelper.execute(new DBGhost(sql, param));
            return true;
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error("用户登出时异常", e);
            }
            msg.append("用户登出时异常");
            return false;
        }
    }

    /**
     * A connection is opened only to confirm the database is reachable and is closed in finally;
     * the query itself runs through DBProcessHelper. A row matches only on exact username and
     * password equality. A row with a null password throws inside the loop and ends as the
     * internal-error message.
     */
    private boolean check(final String userName, final String innerPWD) {
        String sql = "getUserInfo";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("username", userName);
        Connection testConn = null;
        try {
            DBConnection.getInstance();
            testConn = DBConnection.getConnection();
            if (testConn == null) {
                throw new Exception("Invalid connection");
            }
            List<Map<String, String>> map = DBProcessHelper.execute(new DBGhost(sql, param));

            for (Map<String, String> item : map) {
                String pwd = item.get("password");
                String dbUser = item.get("username");
                if (userName.equals(dbUser) && pwd.equals(innerPWD)) {
                    return true;
                }
            }
            msg.append("\r\n无效的用户名或密码");
            return false;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
            msg.append("系统内部异常,请联系管理员");
            return false;
        } finally {
            if (testConn != null) {
                try {
                    testConn.close();
                } catch (SQLException e) {
                    //noop
                }
            }
        }
    }

    /**
     * Returns the collected text and starts a new empty buffer, so a second call right after
     * returns "".
     */
    public String getMessage() {
        String str = msg.toString();
        msg = new StringBuffer();
        return str;
    }

    /**
     * Registers a new user in esb_users: it returns true after the insert and false when the
     * password is null. It throws AdminServiceException if the name already exists or the insert
     * fails.
     */
    boolean login(User user) throws AdminServiceException {
        msg = new StringBuffer();
        if (!DBProcessHelper.hasExist("username", user.getName(), "esb_users")) {
            if (user != null && user.getPwd() != null) {
                String sql = "addUser";
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("username", user.getName());
                param.put("password", user.getPwd());
                // A null role is stored as "1"; lastdate and description both get the current
                // epoch milliseconds.
                param.put("roles", user.getRole() == null ? "1" : user.getRole());
                param.put("lastdate", String.valueOf(new Date().getTime()));
                param.put("description", String.valueOf(new Date().getTime()));
                try {
                    DBProcessHelper.execute(new DBGhost(sql, param));
                    return true;
                } catch (DBException e) {
                    throw new AdminServiceException("无法连接到用户数据库");
                }
            }
            return false;
        }

        throw new AdminServiceException("已存在同名用户:" + user.getName());
    }

}
