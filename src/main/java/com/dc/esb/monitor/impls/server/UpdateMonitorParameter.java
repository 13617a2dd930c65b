/*
 * Stores monitor parameters from the admin client in the MONITORPARA table. invoke unpacks the
 * body into a CompositeData, reads location, clustertype, isFirst and type, and gets that type's
 * parameter names from CollectMonitorParameter. Each name that has a value is upserted with
 * hasData followed by updateData or insertData, all on one DBConnection connection. When isFirst
 * is true, removeData empties the table first, so a first message replaces the stored rows. SQL
 * errors in the helpers are printed rather than thrown, so one failed row does not stop the loop,
 * and the only value returned is null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.parametermonitor.CollectMonitorParameter;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

public class UpdateMonitorParameter implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateMonitorParameter.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        NewConvertUtil util = new NewConvertUtil();
        CompositeData cd = util.unpack(body);

        ArrayList<String> topLevelList = new ArrayList<String>();
        ArrayList<String> childLevelList = new ArrayList<String>();
        ArrayList<String> infoLevelList = new ArrayList<String>();

        String location = cd.getField("location").strValue();
        String clustertype = cd.getField("clustertype").strValue();
        String isFirst = cd.getField("isFirst").strValue();
        String type = cd.getField("type").strValue();
        CollectMonitorParameter cmp = CollectMonitorParameter.getInstance(type);
        ArrayList<String> parameterList = (ArrayList<String>) cmp.getParameterList();

        Connection conn = null;
        try {
            conn = DBConnection.getConnection();

            // Boolean.valueOf is true only for "true" in any letter case; any other value, or
            // null, keeps the existing rows.
            if (Boolean.valueOf(isFirst)) {
                removeData(conn);
            }

            for (int i = 0; i < parameterList.size(); i++) {
                String name = parameterList.get(i);
                // Message fields use underscores where the parameter name has dots. For example,
                // parameter "a.b.c" is read from field "a_b_c" and its description from
                // "a_b_c_description", while the row keeps the dotted name "a.b.c".
                String _name = name.replace(".", "_");
                String value = cd.getField(_name).strValue();
                // Parameters without a value in this message are skipped, and any stored rows for
                // them are left as they are.
                if (value != null) {
                    String description = cd.getField(_name + "_description").strValue();
                    // Check-then-write upsert keyed on (clustertype, location, name). An existing
                    // row has only its value changed; a missing row is inserted with ISVALID "Y"
                    // and the description.
                    boolean hasData = hasData(clustertype, location, name, conn);
                    if (hasData) {
                        updateData(clustertype, location, name, value, conn);
                    } else {
                        insertData(clustertype, location, name, value, "Y", description, conn);
                    }
                }
                // the long connection pool size also carries a "_sub" value
                if (("tcp_long_connect_pool_size".equals(name))) {
                    String value_sub = cd.getField(_name + "_sub").strValue();
                    if (value_sub != null) {
                        String description = cd.getField(_name + "_sub" + "_description").strValue();
                        boolean hasData = hasData(clustertype, location, name + "_sub", conn);
                        if (hasData) {
                            updateData(clustertype, location, name + "_sub", value_sub, conn);
                        } else {
                            insertData(clustertype, location, name + "_sub",
                                    value_sub, "Y", description, conn);
                        }
                    }
                }
            }

        } catch (DBException e1) {
            // If no connection can be obtained, the error is only printed and the loop is skipped.
            e1.printStackTrace();
        } finally {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                if (log.isErrorEnabled())
                    log.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Returns true when at least one row matches the three key columns. A SQL error is logged and
     * reported as false, which makes invoke insert instead.
     */
    private boolean hasData(String clustertype, String location, String paraName, Connection conn) {
        String sql = "select * from MONITORPARA where CLUSTERTYPE=? and LOCATION=? " +
                "and PARAMNAME=?";

        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, clustertype);
            pstmt.setString(2, location);
            pstmt.setString(3, paraName);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            if (log.isErrorEnabled())
                log.error(e.getMessage(), e);
            e.printStackTrace();
        } finally {
            try {
                pstmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Changes PARAMVALUE on every row matching the three keys and leaves DESCRIPTION and ISVALID
     * as they were. Errors are printed, not thrown.
     */
    private void updateData(String clustertype, String location, String paraName, String paraValue, Connection conn) {
        String sql = "update MONITORPARA set PARAMVALUE=? where CLUSTERTYPE=? and LOCATION=? " +
                "and PARAMNAME=?";
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, paraValue);
            pstmt.setString(2, clustertype);
            pstmt.setString(3, location);
            pstmt.setString(4, paraName);
            pstmt.executeUpdate();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                pstmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Inserts one row with all six columns. invoke calls it only after hasData found no matching
     * row.
     */
    private void insertData(String clustertype, String location, String paraName, String paraValue,
                            String isValid, String description, Connection conn) {
        String sql = "insert into MONITORPARA (CLUSTERTYPE,LOCATION,PARAMNAME,PARAMVALUE,ISVALID,DESCRIPTION)" +
                " values(?,?,?,?,?,?)";
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, clustertype);
            pstmt.setString(2, location);
            pstmt.setString(3, paraName);
            pstmt.setString(4, paraValue);
            pstmt.setString(5, isValid);
            pstmt.setString(6, description);

            pstmt.executeUpdate();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                pstmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every row in MONITORPARA, whatever its cluster type or location, not just rows for
     * this message's location.
     */
    private void removeData(Connection conn) {
        String sql = "delete from MONITORPARA";
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.executeUpdate();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                pstmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
