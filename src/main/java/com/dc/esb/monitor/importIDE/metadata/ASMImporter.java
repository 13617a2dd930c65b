/*
 * Turns an ASM message-definition XML tree into metadata rows stored through MetadataImportDao:
 * one service record, one type record with a root node, and one node row per nested element.
 * doImport stamps the import time and passes the document element to parseAsASM. parseAsASM
 * derives the service id from the root's from/to attributes and chooses request or response from
 * the same attributes. It then walks the element tree inside one transaction that is committed on
 * success, rolled back on any exception and closed either way. The dateStr and serviceId fields
 * carry state between these steps.
 */
package com.dc.esb.monitor.importIDE.metadata;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.importIDE.metadata.dao.MetadataImportDao;
import com.dc.esb.monitor.importIDE.metadata.model.MetadataInfo;
import com.dc.esb.monitor.importIDE.metadata.model.MetadataNode;
import com.dc.esb.monitor.importIDE.metadata.model.MetadataType;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析ASM元数据
 */

public class ASMImporter {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            SDAImporter.class);

    /**
     * Import timestamp set by doImport and copied into each description written during that
     * import.
     */
    private String dateStr;
    /**
     * Service id shared by every record of an import; it is only replaced when parseSvcId finds
     * one, so otherwise it keeps its earlier value.
     */
    private String serviceId;

    // 解析ASM input doc DOM Document
    public void doImport(Document doc) throws Exception {
        // The default SimpleDateFormat uses a locale-dependent short pattern, so the text differs
        // between machines.
        this.dateStr = new SimpleDateFormat().format(new Date());
        // The document element is taken as the message root, and its attributes decide
        // the service id and type.
        Node root = doc.getDocumentElement();
        parseAsASM(root);
    }

    // 解析ASM input node node Node
    private void parseAsASM(Node root) throws Exception {

        MetadataInfo info = new MetadataInfo();
        // A local variable shadows the field here; it is null when the root's attributes name no
        // non-sdo side, and the field is then left as it was.
        String serviceId = parseSvcId(root);
        if (serviceId != null)
            setServiceId(serviceId);

        info.setServiceId(getServiceId());
        info.setDescription("Imported by ASMImporter:" + this.dateStr);
        info.setNodeId(FacesUtils.getCurrentNode());

        try {
            // Checking first keeps a repeated import of the same service from adding a second info
            // row.
            if (!new MetadataImportDao().isExsitMdtInfo(info))
                new MetadataImportDao().importMdtInfo(info);

            // 插入type发送request or response
            insertRootNode(root, _computeRootType(root), false);

            String type = _computeRootType(root);
            String metadataName = getServiceId() + "_" + type + ".xml";
            NodeList nl = root.getChildNodes();
            // j counts only element children, so whitespace text nodes between elements don't
            // leave gaps in the numbering.
            int j = 0;
            int len = nl.getLength();
            for (int i = 0; i < len; i++) {
                Node n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    parseTypeNode("", n, type, getServiceId(), j++);
                }
            }
            // The commit comes only after every row from this document has been written, so a
            // failure part way through leaves nothing behind.
            TransactionManagerFactory.getInstance().getTransactionManager()
                    .currentTransaction().commit();
        } catch (Exception e) {
            TransactionManagerFactory.getInstance().getTransactionManager()
                    .currentTransaction().rollback();
            // Rethrowing after the rollback lets doImport's caller see the failure; the finally
            // block still closes the transaction.
            throw e;
        } finally {
            TransactionManagerFactory.getInstance().getTransactionManager()
                    .currentTransaction().close();
        }
    }

    // 解析serviceId
    public String parseSvcId(Node root) {
        NamedNodeMap nnm = root.getAttributes();
        // Builds "<sdo side>_<other side>". For example, fromtype="channel" from="CH1"
        // totype="sdo" to="S01" gives "S01_CH1". If totype isn't sdo, the result is just "_CH1".
        StringBuffer sb = new StringBuffer();
        if (nnm.getNamedItem("fromtype") != null
                && nnm.getNamedItem("from") != null) {
            String fromType = nnm.getNamedItem("fromtype").getNodeValue();
            String from = nnm.getNamedItem("from").getNodeValue();
            if (!"sdo".equalsIgnoreCase(fromType)) {
                if (nnm.getNamedItem("totype") != null
                        && nnm.getNamedItem("to") != null) {
                    String toType = nnm.getNamedItem("totype").getNodeValue();
                    String to = nnm.getNamedItem("to").getNodeValue();
                    if ("sdo".equalsIgnoreCase(toType)) {
                        sb.append(to);
                    }
                }
                sb.append("_");
                sb.append(from);
                return sb.toString();
            }
        }
        // Reached when fromtype is sdo or either from attribute is missing. For example,
        // fromtype="sdo" from="S01" totype="system" to="SYS" gives "S01_SYS". If both sides are
        // sdo, the method returns null.
        if (nnm.getNamedItem("totype") != null
                && nnm.getNamedItem("to") != null) {
            String fromType = nnm.getNamedItem("totype").getNodeValue();
            String from = nnm.getNamedItem("to").getNodeValue();
            if (!"sdo".equalsIgnoreCase(fromType)) {
                if (nnm.getNamedItem("fromtype") != null
                        && nnm.getNamedItem("from") != null) {
                    String toType = nnm.getNamedItem("fromtype").getNodeValue();
                    String to = nnm.getNamedItem("from").getNodeValue();
                    if ("sdo".equalsIgnoreCase(toType)) {
                        sb.append(to);
                    }
                }
                sb.append("_");
                sb.append(from);
                return sb.toString();
            }
        }
        return null;
    }

    // 解析节点，包括第二级子节点
    private int parseTecHeaders(Node root, Node node, String serviceId,
            String metadataName, String type, int cursor) {
        // Numbers the root's element children whose names differ from type, starting at 0, and
        // recurses into each. It returns how many it numbered.
        NodeList nl = root.getChildNodes();// 根节点input下的子节点
        int index = 0;
        int len = nl.getLength();
        for (int i = 0; i < len; i++) {
            Node n = nl.item(i);
            if (Node.ELEMENT_NODE == n.getNodeType()) {
                String nodeName = n.getNodeName();
                if (!nodeName.equalsIgnoreCase(type)) {
                    recursiveNode("", n, serviceId, metadataName, cursor++,
                            index++, type);
                }
            }
        }
        return index;
    }

    private Node findAndInsertTypeNode(Node root) {
        NodeList nl = root.getChildNodes();// 根节点下的第一层节点
        int len = nl.getLength();
        for (int i = 0; i < len; i++) {
            Node node = nl.item(i);
            if (Node.ELEMENT_NODE == node.getNodeType()
                    && "request".equalsIgnoreCase(node.getNodeName())
                    || "response".equalsIgnoreCase(node.getNodeName())) {
                insertRootNode(root, _computeRootType(root), false);
                return node;
            }
        }
        return null;
    }

    // 插入根节点，表名，元节点
    private void insertRootNode(Node root, String typeName, boolean isSdo) {
        MetadataType mdtType = new MetadataType();
        mdtType.setFileType("xml");
        mdtType.setType(typeName);
        mdtType.setDescription("Imported by ASMImporter:" + dateStr);
        mdtType.setIsOrder("1");
        mdtType.setServiceId(getServiceId());
        // Gives names like "S01_CH1_request.xml"; parseTypeNode and recursiveNode build the same
        // name, which ties their nodes to this type.
        String metadataName = getServiceId() + "_" + typeName + ".xml";
        mdtType.setMetadataName(metadataName);
        new MetadataImportDao().importMdtType(mdtType);
        // 增加对ASM输入输出的根元数据
        MetadataNode metadataNode = new MetadataNode();
        // The root row has cursor 0 and path "/", so the numbering in parseTypeNode starts at 1
        // below it.
        metadataNode.setCursor(0);
        String parentPath = "/";
        metadataNode.setNodeLable(root.getNodeName());
        metadataNode.setNodepath(parentPath);
        metadataNode.setServiceId(serviceId);
        metadataNode.setMetadataName(metadataName);
        new MetadataImportDao().importMdtNode(metadataNode);
    }

    // 解析类型节点 如：MsgHead,AppHead...
    private void parseTypeNode(String parentPath, Node typeNode, String type,
            String serviceId, int cursor) {
        // This is the name of one MetadataType row for each service and direction; insertRootNode
        // must already have created that row.
        String metadataName = serviceId + "_" + type + ".xml";

        // 插入第一层节点信息
        MetadataNode metadataNode = new MetadataNode();
        // The stored cursor is one higher than the position, while the path index uses the
        // position. For example, cursor 0 and MsgHead give cursor 1 and "/MsgHead[0]".
        metadataNode.setCursor(cursor + 1);
        metadataNode.setNodeLable(typeNode.getNodeName());
        parentPath = "/" + typeNode.getNodeName() + "[" + cursor + "]";
        metadataNode.setNodepath(parentPath);
        metadataNode.setServiceId(serviceId);
        cursor++;
        metadataNode.setMetadataName(metadataName);
        new MetadataImportDao().importMdtNode(metadataNode);

        // 插入第一级别节点属性信息
        _impNodeAttrs(parentPath, typeNode, serviceId, metadataName, cursor);

        NodeList nodeList = typeNode.getChildNodes();// 第二层子节点
        int index = 0;
        if (nodeList.getLength() > 0) {
            int len = nodeList.getLength();
            for (int i = 0; i < len; i++) {
                Node node = nodeList.item(i);
                if (Node.ELEMENT_NODE == node.getNodeType()) {
                    // Each element child gets the parent's cursor plus its 1-based order among
                    // element siblings. The first child of MsgHead gets cursor 2 and
                    // "/MsgHead[0]/Field[0]".
                    cursor++;
                    recursiveNode(parentPath, node, serviceId, metadataName,
                            cursor, index++, type);
                }
            }

        }

    }

    /**
     * 递归"元结构"节点，插入每个节点的信息（名称为typeName的节点本身跳过，但继续处理其子节点）
     * 
     * @param parentPath
     *            String 父节点路径
     * @param node
     *            当前节点
     * @param serviceId
     *            String 服务号
     * @param metadataName
     *            String 元数据名
     * @param cursor
     *            int 游标
     * @param index
     *            int 在同级节点中的序号
     * @param typeName
     *            String 类型名
     */
    private void recursiveNode(String parentPath, Node node, String serviceId,
            String metadataName, int cursor, int index, String typeName) {
        String nodeName = node.getNodeName();
        // An element named like the type, compared without case, gets no row and leaves parentPath
        // unchanged. Its children are therefore filed directly under the enclosing path.
        if (!nodeName.equalsIgnoreCase(typeName)) {
            // 插入每个节点值信息
            MetadataNode metadataNode = new MetadataNode();
            metadataNode.setCursor(cursor);
            metadataNode.setNodeLable(nodeName);
            parentPath = parentPath + "/" + node.getNodeName() + "[" + index
                    + "]";
            metadataNode.setNodepath(parentPath);
            metadataNode.setServiceId(serviceId);
            metadataNode.setMetadataName(metadataName);
            new MetadataImportDao().importMdtNode(metadataNode);

            // 插入当前属性节点的属性信息
            _impNodeAttrs(parentPath, node, serviceId, metadataName, cursor);
        }

        // The child list is read again on each pass and only element nodes are counted. Text and
        // comments don't advance the cursor or the sibling index.
        int len = node.getChildNodes().getLength();
        if (len > 0) {
            // Cursor values are computed per level, not over the whole tree, so nodes in different
            // subtrees can carry the same cursor.
            int newCoursor = cursor;
            int newIndex = 0;
            for (int i = 0; i < len; i++) {
                Node n = node.getChildNodes().item(i);
                if (Node.ELEMENT_NODE == n.getNodeType()) {
                    newCoursor = newCoursor + 1;
                    recursiveNode(parentPath, n, serviceId, metadataName,
                            newCoursor, newIndex++, typeName);
                }
            }

        }
    }

    private void _impNodeAttrs(String path, Node node, String serviceId,
            String metadataName, int cursor) {
    }

    // 计算发送方式
    private String _computeRootType(Node root) {
        // Values are compared case-sensitively here, while parseSvcId ignores case.
        // fromtype="channel" gives request, and fromtype="sdo" with totype="system" also gives
        // request. Anything else, such as fromtype="system" with totype="sdo", gives response.
        NamedNodeMap nnm = root.getAttributes();
        new StringBuffer();
        if (nnm.getNamedItem("fromtype") != null
                && "channel".equals(nnm.getNamedItem("fromtype").getNodeValue())) {
            return "request";
        } else if (nnm.getNamedItem("fromtype") != null
                && "sdo".equals(nnm.getNamedItem("fromtype").getNodeValue())
                && nnm.getNamedItem("totype") != null
                && "system".equals(nnm.getNamedItem("totype").getNodeValue())) {
            return "request";
        } else {
            return "response";
        }

    }

    /**
     * parseAsASM also calls this when the root yields an id, so a value set from outside is
     * overwritten in that case.
     */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public static void main(String[] args) {
        try {
            new SDAImporter().doImport(new File("D:/Builder/POCmetadata.zip"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
