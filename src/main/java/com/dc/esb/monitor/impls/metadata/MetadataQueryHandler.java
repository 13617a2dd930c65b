package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.manager.MetadataEntity;
import com.dc.esb.monitor.impls.metadata.model.CompositeMetadataElement;
import com.dc.esb.monitor.impls.metadata.parse.FixMetadataParse;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataQueryHandler;
import com.dc.esb.monitor.interfaces.metadata.IMetadataService;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetadataQueryHandler implements IMetadataQueryHandler {
    final static int size = 1048576;

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            MetadataQueryHandler.class);

    @SuppressWarnings("unused")
    private Map<String, String> getSchemas(String serviceName) {
        return null;
    }

    /**
     * Rethrows DBException unchanged, so callers see the same failure they would get from
     * DBConnection.getConnection.
     */
    private Connection getConn() throws DBException {
        Connection conn = null;
        try {
            conn = DBConnection.getConnection();
        } catch (DBException e) {
            throw e;
        }
        return conn;
    }

    /**
     * The result is a root container labelled with the service name. It has one child per XML
     * element, labelled with that element's type, and each child holds a "root" container with the
     * parsed content. The root also maps each parsed type to an id, e.g. service "S1" with an
     * element of type "in" gives property in = "S1_in".
     */
    public IMetadataContainer queryService(String serviceName) {
        MetadataContainer metadataS = new MetadataContainer();
        CompositeMetadataElement cme = MetadataEntity.getInstanc().getEntity(
                serviceName);
        byte[] newb = null;
        IMetadataElement elems[] = cme.getElements();
        if (elems != null && elems.length > 0) {
            for (IMetadataElement elem : elems) {
                IMetadataContainer param = new MetadataContainer();
                IMetadataContainer metadataChild = new MetadataContainer();
                // A fresh "root" container is made for every element, but it is attached to param
                // only when parsing succeeds.
                metadataChild.setProperty("root", "root");
                // Elements whose data type is not "xml" (case-insensitive) add nothing to the
                // result.
                if ("xml".equalsIgnoreCase(elem.getDataType())) {
                    String type = elem.getType();
                    param.setDataLable(type);
                    // the mapping tool sorts a mapping into in or out by this property
                    param.setProperty("metadatatype", type);
                    // param is attached before parsing, so an element whose parse fails still
                    // appears with its label and metadatatype but without a child.
                    metadataS.addChild(param);
                    String id = serviceName + "_" + type;
                    FixMetadataParse parser = new FixMetadataParse();
                    String content;
                    content = (String) parser.conversion(elem);
                    XmlMetadata xml = new MBSDXmlMetadata();
                    try {
                        // The converted text is encoded as UTF-8 and parsed from memory. Any
                        // exception here sets "parse_error" on the child, and the type-to-id
                        // property is then not set on the root.
                        newb = content.getBytes("UTF-8");
                        xml.xmlToMetadata(new ByteArrayInputStream(newb),
                                metadataChild, type);
                        param.addChild(metadataChild);
                        metadataS.setProperty(type, id);
                    } catch (Exception e) {
                        metadataChild.setProperty("state", "parse_error");
                    }

                }

            }
            // serviceid and the label are set only when the service has elements. The whole tree
            // is logged as JSON at debug level.
            metadataS.setProperty("serviceid", serviceName);
            metadataS.setDataLable(serviceName);
            String str = metadataS.toJson();
            log.debug(str);

            return metadataS;
        } else {
            // With no elements the root gets state "no_result" and no serviceid.
            String state = "no_result";
            metadataS.setProperty("state", state);
        }
        return metadataS;
    }

    public IMetadataContainer queryServiceNames() {
        return queryServiceNames(null);
    }

    /**
     * A null or empty name lists every distinct service id. Otherwise the name is matched as a
     * substring, e.g. "FIN" is bound as "%FIN%". Each row becomes a MetadataService child carrying
     * a "serviceid" property. The state ends as "success", "conn_error" or "query_error".
     */
    public IMetadataContainer queryServiceNames(String name) {
        IMetadataContainer metadata = new MetadataContainer();
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet resultSet = null;
        @SuppressWarnings("unused")
		List nameList = new ArrayList();
        String state = "success";
        try {
            // If no connection is obtained, the method returns at once with "conn_error", before
            // any statement is prepared.
            conn = getConn();
        } catch (DBException e1) {
            state = "conn_error";
            metadata.setProperty("state", state);
            return metadata;
        }
        try {
            String sql = "select distinct service_id from metadata_manager";
            boolean filtered = name != null && !"".equals(name);
            if (filtered) {
                // The name is bound as a parameter rather than concatenated into the SQL, but any
                // % or _ inside it still acts as a LIKE wildcard.
                sql += " where service_id like ?";
            }
            st = conn.prepareStatement(sql);
            if (filtered) {
                st.setString(1, "%" + name + "%");
            }
            resultSet = st.executeQuery();
            while (resultSet.next()) {
                IMetadataService metadataSerivce = new MetadataService();
                String serviceid = resultSet.getString("service_id");
                metadataSerivce.setProperty("serviceid", serviceid);
                metadata.addChild(metadataSerivce);
            }// while

        } catch (SQLException e) {
            // The finally block still closes the resources before this return, and rows added
            // before the failure stay as children.
            state = "query_error";
            metadata.setProperty("state", state);
            return metadata;
        } finally {
            // Close failures are only logged and do not change the state.
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    if (log.isErrorEnabled())
                        log.error(e, e);
                }
            }
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    if (log.isErrorEnabled())
                        log.error(e, e);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    if (log.isErrorEnabled())
                        log.error(e, e);
                }
            }
        }// finally
        metadata.setProperty("state", state);
        return metadata;
    }
}
