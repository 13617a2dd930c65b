/*
 * Stores a metadata element's node tree in the monitor database and rebuilds it from there, scoped
 * by service ID and by the current node that FacesUtils reports. Each write is a DBGhost built
 * from a statement key and a parameter map. Writes are queued on one DBHelper per public call and
 * committed together, or rolled back when a step fails. Saving walks the tree depth-first and
 * queues each node row, then that node's limit rows, then its children. Loading reads node rows
 * keyed by path plus attribute rows and hangs each node under the parent it finds from its path.
 * Import history and removal, by element or by whole service, follow the same queue-then-commit
 * pattern.
 */
package com.dc.esb.monitor.impls.metadata.daoprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.metadata.model.FixMedataNode;
import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.impls.metadata.model.MetadataLimits;
import com.dc.esb.monitor.impls.metadata.model.MetadataNode;
import com.dc.esb.monitor.impls.metadata.utils.MetadataUtils;
import com.dc.esb.monitor.interfaces.metadata.daoprocess.IMetadataElementDAOProcess;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataLimits;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no connection or transaction state. Each public method creates its own DBHelper, and the
 * private helpers write to the one they are handed, so everything queued during one call commits
 * or rolls back as a unit.
 */
public class MetadataElementManager implements IMetadataElementDAOProcess {
    private static MyLog log = MyLogHelper.getFactory()
            .getLog(MetadataElementManager.class);

    /**
     * Key for the service-level row, queued by insertMetadataElementToDB only when
     * metadata_manager has no row for this service and current node.
     */
    private final String addElement = "add_metadata";

    /**
     * Key for the metadata_type row that describes one element: its type, file type, operation and
     * order flag.
     */
    private final String addMElement = "add_metadata_element";

    /**
     * Key for one tree node row, queued for the root and, through setChild, for every descendant.
     */
    private final String addElementNode = "add_metadata_node";

    /**
     * Key for one limit row of a node, written by the batching setAttribute.
     */
    private final String addNodeAttri = "add_metadata_attribure";

    /**
     * Read key for node rows. queryMetadataEleFromDB appends "2" to it for ordered elements, so a
     * separate statement with that suffixed key serves that case.
     */
    private final String selectElementNode = "select_metadata_node";

    /**
     * Read key for all attribute rows of one element; the result is later looked up by node path.
     */
    private final String selectNodeAttri = "select_metadata_attribute";

    /**
     * Read key listing the element rows of a service. Both queryMetadataElementFromDB and the
     * service-wide removal iterate over its result.
     */
    private final String selectElement = "select_element";

    /**
     * Delete keys for the attribute, node and type rows of one element. Both removal overloads
     * queue them in that order, the reverse of the order in which the insert queues them.
     */
    private final String dma = "delete_metadata_attribure";

    private final String dmn = "delete_metadata_node";

    private final String dmt = "delete_metadata_type";

    /**
     * Key for the import-history row that insertImportHistory commits before it writes the file
     * bytes into it.
     */
    private final String amh = "add_metadata_history";

    /**
     * Key that removes the service row. It is queued after every per-element delete and is given
     * both service_id and nodeid.
     */
    private final String del = "remove_metadata";

    /**
     * 根据元数据树中的元数据元素类型获取信息后，将对应节点的属性设置到数据库中
     * 
     * @param xsdNode
     * @param elementName
     * @throws DBException
     */
    private void setAttribute(DBHelper helper, MetadataNode xsdNode,
            String elementName, String serviceID)
            throws DBException {
        IMetadataLimits limits = xsdNode.getLimits();
        // Each limit key becomes its own row carrying the node path, so a node with three limits
        // queues three rows; nothing runs until the caller commits the helper.
        List keylist = limits.getLimitsKey();
        Iterator iter = keylist.iterator();
        try {
            while (iter.hasNext()) {
                String key = iter.next().toString();
                String value = limits.getLimiteValue(key);
                Map map = new HashMap();
                map.put("metadata_name", elementName);
                map.put("node_attr_name", key);
                map.put("node_attr_value", value);
                map.put("service_id", serviceID);
                String nodePath = xsdNode.getCurrentNodePath();
                map.put("node_path", nodePath);
                DBGhost ghost = new DBGhost(addNodeAttri, map);
                helper.addBatch(ghost);
            }
        } catch (DBException e) {
            throw new DBException(e.getMessage());
        }
    }

    /**
     * 递归将子节点信息导入数据库中
     * 
     * @param xsdNode
     * @param elementName
     * @param cursor
     * @throws DBException
     */
    private void setChild(DBHelper helper, MetadataNode xsdNode,
            String elementName, int cursor, boolean isOrder, String serviceID)
            throws DBException {
        // A leaf queues nothing here, because its own row was already queued by whoever called for
        // it.
        if (xsdNode.hasChildNodes()) {
            try {
                for (int i = 0; i < xsdNode.getChildLength(); i++) {
                    if (isOrder) {
                        // cursor is an int passed by value, so increments made inside a child's
                        // recursion do not carry back to its siblings. In an ordered tree with
                        // root 0, children A and B, and A1 under A, A gets 1, A1 gets 2 and B gets
                        // 2. Unordered trees keep 0 on every row.
                        cursor++;
                    }
                    MetadataNode node = (MetadataNode) xsdNode.getChild(i);
                    // Defaults to an empty string when the node holds no value.
                    String value = "";
                    if (node.hasValue()) {
                        value = node.getMetadataValue();
                    }
                    Map map = new HashMap();
                    map.put("metadata_name", elementName);
                    map.put("node_path", node.getCurrentNodePath());
                    map.put("node_lable", node.getNodeName());
                    map.put("service_id", serviceID);
                    map.put("metadata_value", value);
                    map.put("cursor", cursor);
                    DBGhost ghost = new DBGhost(addElementNode, map);
                    // The node's row is queued before its limit rows and before its children, so
                    // in the batch every parent row comes ahead of its descendants.
                    helper.addBatch(ghost);
                    if (node.hasLimits()) {
                        setAttribute(helper, node, elementName, serviceID);
                    }
                    setChild(helper, node, elementName, cursor, isOrder,
                            serviceID);
                }
            } catch (DBException e) {
                throw new DBException(e.getMessage());
            }
        }
    }

    /**
     * 将单个元数据元素保存到esb的数据库中
     * 
     * @param element
     */
    @Override
    public void insertMetadataElementToDB(IMetadataElement element,
            String serviceID) throws DBException {
        // One helper collects every statement of this import, so the service row, type row and
        // node rows commit together.
        DBHelper helper = new DBHelper();
        try {
            // 确定服务或者代码段在数据库中metadata_manager
            String sql = "select * from metadata_manager where nodeid = '"
                    + FacesUtils.getCurrentNode() + "' and  service_id='"
                    + escapeLiteral(serviceID) + "'";
            // hasServiceID serves as an existence check on the query. The service row is queued
            // only when none exists, which keeps repeated imports for one service from adding a
            // second row.
            if (!helper.hasServiceID(sql)) {
                Map mapS = new HashMap();
                mapS.put("service_id", serviceID);
                mapS.put("description", "");
                mapS.put("nodeid", FacesUtils.getCurrentNode());
                DBGhost ghostS = new DBGhost(addElement, mapS);
                helper.addBatch(ghostS);
            }

            // 导入服务或代码段的元数据类型，先判断元数据名称和类型是否已经存在
            String sql1 = "select * from metadata_type where service_id='"
                    + escapeLiteral(serviceID) + "' and metadata_name='"
                    + escapeLiteral(element.getElementName()) + "' ";
            // Duplicate guard: if this element name already exists for the service, no tree rows
            // are written at all.
            if (!helper.hasServiceID(sql1)) {

                // The root always gets cursor 0; ordered children count up from it in setChild.
                int cursor = 0;
                String elementName = element.getElementName();
                String fileType = element.getDataType();
                // 将元数据类型导入数据库中
                Map map = new HashMap();
                map.put("service_id", serviceID);
                String type = "";
                if (element.getType() != null) {
                    type = element.getType();
                }
                map.put("type", type);
                map.put("metadata_name", elementName);
                map.put("description", "");
                map.put("filetype", fileType);
                String operation = "";
                // Only wsdl elements store an operation; other data types store "". A null data
                // type throws here and ends in the rollback branch.
                if (element.getDataType().equals("wsdl")) {
                    operation = element.getOperation();

                }
                map.put("operation", operation);

                // Stored as "1" or "0". queryMetadataElementFromDB trims it and compares it with
                // "1" when reading it back.
                String order = element.isOrder() ? "1" : "0";
                map.put("isorder", order);
                DBGhost ghost = new DBGhost(addMElement, map);
                helper.addBatch(ghost);

                // 此处导入rootNode，将rootNode的信息导入数据库
                MetadataNode rootNode = (MetadataNode) element
                        .getRootMetadataNode();
                // The root path is set to "/" before its row is written. getParentNodePath returns
                // "/" for top-level paths such as "/a/".
                rootNode.setCurrentNodePath("/");

                String value = "";
                if (rootNode.hasValue()) {
                    value = rootNode.getMetadataValue();
                }
                map = new HashMap();
                map.put("metadata_name", elementName);
                map.put("node_path", rootNode.getCurrentNodePath());
                map.put("node_lable", rootNode.getNodeName());
                map.put("service_id", serviceID);
                map.put("metadata_value", value);
                map.put("cursor", cursor);
                ghost = new DBGhost(addElementNode, map);
                helper.addBatch(ghost);
                if (rootNode.hasLimits()) {
                    setAttribute(helper, rootNode, elementName, serviceID);
                }
                // setChild checks for children again itself; the guard here only skips the call.
                if (rootNode.hasChildNodes()) {
                    setChild(helper, rootNode, elementName, cursor, element
                            .isOrder(), serviceID);
                }
                helper.commit();
                helper.close();
            } else {
                log.error("记录已存在无需导入！");
                // Even when the element exists, the commit still persists a service row that may
                // have been queued above.
                helper.commit();
                helper.close();
            }

        } catch (Exception e) {
            // Any exception, including runtime ones thrown by the model objects, rolls back
            // everything queued. The rethrown DBException carries only the message text.
            helper.rollback();
            helper.close();
            throw new DBException(e.getMessage());
        }
    }

    public List<String> queryAllService() throws DBException {
        List<String> serviceList = null;
        String sql = "select service_id from metadata_manager where nodeid = '"
                + FacesUtils.getCurrentNode() + "'";
        DBHelper helper = new DBHelper();
        serviceList = helper.queryService(sql);
        return serviceList;
    }

    public List<String> queryService(String serviceID) throws DBException {
        String sql = "";
        // A null or empty serviceID returns all services of the node. Otherwise the match is a
        // case-insensitive prefix: "ab" becomes upper('ab%') and matches "ABC01".
        if (serviceID != null && !serviceID.equals("")) {
            // 转义单引号，防止拼接的查询条件被篡改
            sql = "select service_id from metadata_manager where nodeid = '"
                    + FacesUtils.getCurrentNode()
                    + "' and upper(service_id) like upper('"
                    + serviceID.replace("'", "''")
                    + "%')";
        } else {
            sql = "select service_id from metadata_manager where nodeid = '"
                    + FacesUtils.getCurrentNode() + "'";
        }
        List<String> serviceList = null;
        DBHelper helper = new DBHelper();
        serviceList = helper.queryService(sql);
        return serviceList;
    }

    @Override
    public IMetadataElement[] queryMetadataElementFromDB(String serviceID) {
        // Builds one element per row of select_element. The array length is resultMap.size(), and
        // its order follows the map's key iteration order.
        Map map = new HashMap();
        map.put("service_id", serviceID);
        DBGhost ghost = new DBGhost(selectElement, map);
        DBHelper helper = new DBHelper();
        Map resultMap = null;
        try {
            resultMap = helper.queryElement(ghost.getSql());
        } catch (DBException e) {
            e.printStackTrace();
        }
        Iterator iterA = resultMap.keySet().iterator();
        IMetadataElement[] element = new IMetadataElement[resultMap.size()];
        int n = 0;
        while (iterA.hasNext()) {
            String key = iterA.next().toString();
            Map map1 = (Map) resultMap.get(key);
            String type = map1.get("type").toString();
            String elementName = map1.get("metadata_name").toString();
            String fileType = map1.get("filetype").toString();
            String order = map1.get("isorder").toString();
            // A null operation column becomes "", so setOperation never receives null from here.
            String operation = (map1.get("operation") == null ? "" : map1.get(
                    "operation").toString());
            boolean isOrder = false;
            // Any isorder value other than "1", after trimming, counts as unordered; " 1 " is read
            // as ordered.
            if (order.trim().equalsIgnoreCase("1")) {
                isOrder = true;
            }
            // Each element's tree is rebuilt by a separate query with its own DBHelper. Type, file
            // type, order flag, operation and name are then set from the metadata_type row.
            IMetadataElement ele = queryMetadataEleFromDB(elementName, isOrder,
                    serviceID);
            ele.setType(type);
            ele.setDataType(fileType);
            ele.setOrder(isOrder);
            ele.setOperation(operation);
            ele.setName(elementName);
            element[n] = ele;
            n++;
        }
        return element;
    }

    public void insertImportHistory(String serviceID, String elementType,
            byte[] metadataFile) throws DBException {
        DBHelper helper = new DBHelper();
        Map map = new HashMap();
        map.put("service_id", serviceID);
        map.put("file_type", elementType);
        map.put("import_time", MetadataUtils.getCurrentDate());
        DBGhost ghost = new DBGhost(amh, map);
        Connection conn = null;
        Statement st = null;
        OutputStream inStream = null;
        ResultSet rs = null;
        try {
            // The history row is committed through the helper before the independent connection
            // looks it up, so it is visible to the SELECT there.
            helper.addBatch(ghost);
            helper.commit();
            // This second connection has its own transaction, which is committed by conn.commit()
            // after the blob is written.
            conn = DBConnection.getIndependentConnection("esbmonitor");
            // FOR UPDATE locks the matched history row until the commit or rollback on this
            // connection.
            PreparedStatement ps = conn
                    .prepareStatement("select file_info from import_metadata_history where service_id=?"
                            + " and file_type=? for update");
            st = ps;
            ps.setString(1, serviceID);
            ps.setString(2, elementType);
            rs = ps.executeQuery();
            // Only the first matching row receives the bytes. If no row matches, nothing is
            // written, but the committed history row remains.
            if (rs.next()) {
                Blob inblob = rs.getBlob("file_info");
                // JDBC Blob positions are 1-based, so position 1 writes from the first byte,
                // overwriting existing content from there.
                inStream = inblob.setBinaryStream(1L);
                byte[] in = metadataFile;
                inStream.write(in, 0, in.length);
                inStream.flush();
                inStream.close();
            }
            conn.commit();
        } catch (Exception e) {
            // On failure the blob connection is rolled back and helper.rollback is called; the
            // original exception becomes the cause of the DBException.
            try {
                if (conn != null) {
                    conn.rollback();
                }
                helper.rollback();
            } catch (SQLException e1) {
                throw new DBException("", e);
            }
            throw new DBException("", e);
        } finally {
            // Closes the stream, then the statement, then the helper and the connection. The
            // helper and connection are closed only when the connection was actually opened.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    throw new DBException("", e);
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    throw new DBException("", e);
                }
            }
            if (conn != null) {
                try {
                    helper.close();
                    conn.close();
                } catch (SQLException e) {
                    throw new DBException("", e);
                }
            }
        }
    }

    public void removeMetadataElementFromDB(String serviceID)
            throws DBException {
        // This map is reused: nodeid is added to it later, so the remove_metadata statement sees
        // both service_id and nodeid.
        Map map = new HashMap();
        map.put("service_id", serviceID);
        DBGhost ghost = new DBGhost(selectElement, map);
        DBHelper helper = new DBHelper();
        Map resultMap = null;
        try {
            resultMap = helper.queryElement(ghost.getSql());

            // Each element row queues its three deletes on the shared helper. Nothing executes
            // until the single commit, so all elements and the service row are removed in one
            // transaction.
            Iterator iterA = resultMap.keySet().iterator();

            while (iterA.hasNext()) {
                String key = iterA.next().toString();
                Map map1 = (Map) resultMap.get(key);
                String elementName = map1.get("metadata_name").toString();
                removeMetadataElementFromDB(elementName, serviceID, helper);
            }
            map.put("nodeid", FacesUtils.getCurrentNode());
            DBGhost ghost1 = new DBGhost(del, map);
            helper.addBatch(ghost1);
            helper.commit();
            helper.close();
        } catch (Exception e) {
            helper.rollback();
            helper.close();
            throw new DBException("", e);
        }
    }

    /**
     * Queues without committing; the caller owns commit, rollback and close of the helper passed
     * in.
     */
    private void removeMetadataElementFromDB(String element, String serviceID,
            DBHelper helper) throws DBException {
        Map mapDMA = new HashMap();
        mapDMA.put("metadata_name", element);
        mapDMA.put("service_id", serviceID);
        DBGhost ghostDMA = new DBGhost(dma, mapDMA);
        helper.addBatch(ghostDMA);
        Map mapDMN = new HashMap();
        mapDMN.put("metadata_name", element);
        mapDMN.put("service_id", serviceID);
        DBGhost ghostDMN = new DBGhost(dmn, mapDMN);
        helper.addBatch(ghostDMN);
        Map mapDMT = new HashMap();
        mapDMT.put("metadata_name", element);
        mapDMT.put("service_id", serviceID);
        DBGhost ghostDMT = new DBGhost(dmt, mapDMT);
        helper.addBatch(ghostDMT);
    }

    @Override
    public void removeMetadataElementFromDB(String element, String serviceID)
            throws DBException {
        // Removes a single element with its own helper and commits at once; the service row in
        // metadata_manager is left untouched.
        DBHelper helper = new DBHelper();
        Map mapDMA = new HashMap();
        mapDMA.put("metadata_name", element);
        mapDMA.put("service_id", serviceID);
        DBGhost ghostDMA = new DBGhost(dma, mapDMA);
        helper.addBatch(ghostDMA);
        Map mapDMN = new HashMap();
        mapDMN.put("metadata_name", element);
        mapDMN.put("service_id", serviceID);
        DBGhost ghostDMN = new DBGhost(dmn, mapDMN);
        helper.addBatch(ghostDMN);
        Map mapDMT = new HashMap();
        mapDMT.put("metadata_name", element);
        mapDMT.put("service_id", serviceID);
        DBGhost ghostDMT = new DBGhost(dmt, mapDMT);
        helper.addBatch(ghostDMT);
        try {
            helper.commit();
            helper.close();
        } catch (DBException e) {
            // On a failed commit the queued deletes are rolled back and logged, and the failure is
            // rethrown with its cause.
            helper.rollback();
            if (log.isErrorEnabled()) {
                log.error("元数据元素删除异常！", e);
            }
            throw new DBException("", e);
        }
    }

    private static String escapeLiteral(String value) {
        // Doubles single quotes so the value stays inside a quoted SQL literal, for example a'b
        // becomes a''b. Null stays null, and concatenating it into a query yields the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private String getParentNodePath(String nodePath) {
        // Drops the last character, then cuts at the last "/". "/a/b/" becomes "/a/b" and then
        // "/a"; "/a/" becomes "/a", whose only slash is at index 0, so the result is "/". An empty
        // path throws StringIndexOutOfBoundsException.
        nodePath = nodePath.substring(0, nodePath.length() - 1);
        int index = nodePath.lastIndexOf("/");
        if (index > 0) {
            nodePath = nodePath.substring(0, index);
        } else {
            nodePath = "/";

        }
        return nodePath;
    }

    private void setAttribute(IMetadataNode childNode, Map attriMap,
            String nodePath) {
        // A node whose path has no entry in attriMap keeps its current limits. Otherwise it gets a
        // new MetadataLimits built from trimmed names and values, with a null value stored as "".
        if (attriMap.containsKey(nodePath)) {
            IMetadataLimits limits = new MetadataLimits();
            Map aMap = (Map) attriMap.get(nodePath);
            Iterator iterA = aMap.keySet().iterator();
            while (iterA.hasNext()) {
                String attriName = iterA.next().toString().trim();
                String attriValue = "";
                if (aMap.get(attriName) != null) {
                    attriValue = aMap.get(attriName).toString().trim();
                }
                limits.addLimit(attriName, attriValue);
            }
            childNode.setLimits(limits);
        }
    }

    /**
     * 从数据库中读取元数据元素的节点及属性，重建元数据树
     * 
     * @return IMetadataElement
     */
    public IMetadataElement queryMetadataEleFromDB(String elementName,
            boolean isOrder, String serviceID) {
        Map mapE = new HashMap();
        mapE.put("metadata_name", elementName);
        mapE.put("service_id", serviceID);
        String sql = "";
        DBGhost ghost;
        if (isOrder) {
            // Ordered elements read through the "2" variant of the node statement.
            ghost = new DBGhost(selectElementNode + "2", mapE);
            sql = ghost.getSql();
        } else {
            ghost = new DBGhost(selectElementNode, mapE);
            sql = ghost.getSql();
        }
        DBHelper helper = new DBHelper();
        Map nodeMap = null;
        Map attriMap = null;
        try {
            // Both queries run on the same helper. If either fails, the stack trace is printed and
            // the method carries on with what was assigned.
            nodeMap = helper.queryElementNode(sql);
            Map mapA = new HashMap();
            mapA.put("metadata_name", elementName);
            mapA.put("service_id", serviceID);
            DBGhost ghostA = new DBGhost(selectNodeAttri, mapA);
            attriMap = helper.queryNodeAttribute(ghostA.getSql());
        } catch (DBException e) {
            e
                    .printStackTrace();
        }
        MetadataElement element = new MetadataElement();
        element.setElementName(elementName);
        String[] keyS = (String[]) nodeMap.keySet().toArray(
                new String[attriMap.keySet().size()]);
        IMetadataNode rootNode = null;
        if (isOrder) {
            rootNode = new FixMedataNode();
            rootNode.setNodeName((String) ((Map) nodeMap.get(keyS[0]))
                    .get("node_lable"));
            element.setRootMeatadataNode(rootNode);
        } else {
            rootNode = element.createRootMetadataNode((String) ((Map) nodeMap
                    .get(keyS[0])).get("node_lable"));
        }

        // Index 0 is the root, so the loop starts at 1. element.getPath must already find each
        // parent, so every path has to come after its parent's path in the key order.
        for (int i = 1; i < keyS.length; i++) {
            String nodePath = keyS[i];
            IMetadataNode parentnode = element
                    .getPath(getParentNodePath(nodePath));
            Map info = (Map) nodeMap.get(nodePath);
            String nodeName = info.get("node_lable").toString().trim();
            IMetadataNode childNode = null;
            if (isOrder) {
                childNode = new FixMedataNode();

            } else {
                childNode = new MetadataNode();
            }
            // The value is set only when the row map has a metadata_value key.
            if (info.containsKey("metadata_value")) {
                childNode.setMetadataValue((String) info.get("metadata_value"));
            }
            childNode.setNodeName(nodeName);
            childNode.setParentNode(parentnode);
            // Limits are attached before the child joins its parent.
            setAttribute(childNode, attriMap, nodePath);
            parentnode.addMetadataNode(childNode);
        }
        // The root's limits are applied last, from the attribute entry under keyS[0].
        setAttribute(rootNode, attriMap, keyS[0]);
        return element;
    }

}
