/*
 * Builds flow-control request payloads, saves the live token configuration to disk, and reads JSON
 * replies. getContainerRequest turns a list of dimension beans into a nested Properties request.
 * save reads the priority order and each dimension's keyword token limits from the shared token
 * container. It builds them into an in-memory XML tree and writes it as pretty-printed UTF-8 under
 * the install root. isSuccess and getMsg read the "status" and "message" fields of a JSON reply
 * string.
 */
package com.dc.esb.flowcontrol.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.DimensionalTokenList;
import com.dc.esb.flowcontrol.impl.MultiDimensionalTokenContainer;
import com.dc.esb.flowcontrol.impl.TokenDimension;
import com.dc.esb.flowcontrol.impl.TokenManager;
import com.dc.esb.flowcontrol.impl.TokenPeriod;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlDataBean;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class FlowUtil {
    private static MyLog log = MyLogHelper.getFactory().getLog(FlowUtil.class);
    public static String NOTIFY_UPDATE_DIMENSION = "UPDATE_LOCAL_FLOWCTRL_DIMENSION";

    /**
     * The top level carries the table name, process type and the given method; each bean becomes a
     * nested Properties stored under its zero-based list position, so three beans give keys "0",
     * "1" and "2".
     */
    public static Properties getContainerRequest(
            List<MultiFlowCtrlDataBean> arrFlowCtrl, MultiFlowCtrlDataBean item,
            String method) {
        Properties body = new Properties();
        body.setProperty(TokenKeywords.TABLENAME, TokenKeywords.DIMENSION);
        body.setProperty(TokenKeywords.PROCESSTYPE,
                TokenKeywords.PARAMETERUPDATEPRO);
        body.setProperty(TokenKeywords.TABLEPROTYPE, method);
        Properties allDimension = new Properties();
        int i = 0;
        for (MultiFlowCtrlDataBean bean : arrFlowCtrl) {
            Properties subBody = new Properties();
            // The nested entries are stored with put, not setProperty, because their values are
            // Properties objects; readers must use get, since getProperty returns null for any
            // non-String value.
            subBody.setProperty("DIMENSION", bean.getDimensionForCN());
            subBody.setProperty("PRIORITY", bean.getPriority());
            subBody.setProperty("USED", bean.getUsed());
            // The key is spelled TPYE, and readers must match that spelling exactly.
            subBody.setProperty("TPYE", bean.getType());
            allDimension.put("" + (i++), subBody);
        }
        body.put("dimensionInfos", allDimension);
        return body;
    }

    /**
     * 将当前的维度优先级及令牌配置保存到 autobak 目录下的 XML 文件
     */
    public static void save() {
        // The whole document is built in memory first and written to disk in one pass at the end.
        Document doc = DocumentHelper.createDocument();
        MultiDimensionalTokenContainer container = TokenServerContainerFactory.getInstance().getTokenServerContainer();
        TokenManager manager = container.getTokenManager();
        Map<String, TokenDimension> allTokens = manager.getAllTokens();

        StringBuilder builder = new StringBuilder();
        // The priority array becomes "name|available" entries joined by ";": beans A (available)
        // and B (not available) give "A|true;B|false" once the trailing ";" is removed below.
        DimensionBean[] priority = manager.getTokenPriority();
        String priorityStr = "";
        if (priority != null) {
            for (DimensionBean p : priority) {
                String priorityEntry = p.getName() + "|" + p.isAvailable();
                builder.append(priorityEntry).append(";");
            }
            // This guard keeps an empty array from calling deleteCharAt(-1), which would throw; a
            // null or empty priority list leaves the element text as "".
            if (builder.length() > 0) {
                priorityStr = builder.deleteCharAt(builder.length() - 1).toString();
            }
        }
        Set<Map.Entry<String, TokenDimension>> entrySet = allTokens.entrySet();
        // 添加根节点
        doc.addElement("conf");
        // The root must already exist here, because getRootElement returns null on a document
        // without one.
        doc.getRootElement().addElement("priority").setText(priorityStr);
        // The dimensions element is built detached and attached only after the loop, so in the
        // file it follows the priority element.
        Element dimensions = DocumentHelper.createElement("dimensions");
        // 遍历所有维度
        for (Map.Entry<String, TokenDimension> entry : entrySet) {
            String dimensionName = entry.getKey();
            Element dimensionNode = DocumentHelper.createElement("dimension");
            dimensionNode.addAttribute("name", dimensionName);
            TokenDimension tokenDimension = entry.getValue();
            Map<String, DimensionalTokenList> dimensionTokens = tokenDimension.getAllTokenDimension();
            // 遍历每个维度中的所有“关键字”
            for (Map.Entry<String, DimensionalTokenList> keyWordTokens : dimensionTokens.entrySet()) {
                String keyword = keyWordTokens.getKey();
                DimensionalTokenList tokenList = keyWordTokens.getValue();
                int tokenTotal = tokenList.getMaxNum();
                TokenPeriod period = tokenList.getTokenPeriod();
                Element keywordNode = DocumentHelper.createElement("keyword");
                keywordNode.addAttribute("name", keyword);
                keywordNode.addElement("tokenTotal").setText(String.valueOf(tokenTotal));
                // All five period children are always written, with empty text when the period or
                // one of its fields is null, so every keyword node has the same shape for readers.
                if (period != null) {
                    keywordNode.addElement("MultiDate").setText(period.getMultiDate() == null ? "" : period.getMultiDate());
                    keywordNode.addElement("Date").setText(period.getDate() == null ? "" : period.getDate());
                    keywordNode.addElement("Week").setText(period.getWeek() == null ? "" : period.getWeek());
                    keywordNode.addElement("Month").setText(period.getMonth() == null ? "" : period.getMonth());
                    keywordNode.addElement("Year").setText(period.getYear() == null ? "" : period.getYear());
                } else {
                    keywordNode.addElement("MultiDate").setText("");
                    keywordNode.addElement("Date").setText("");
                    keywordNode.addElement("Week").setText("");
                    keywordNode.addElement("Month").setText("");
                    keywordNode.addElement("Year").setText("");
                }

                dimensionNode.add(keywordNode);
            }
            dimensions.add(dimensionNode);

        }
        doc.getRootElement().add(dimensions);
        FileOutputStream baos = null;
        Writer outwriter = null;
        XMLWriter writer = null;
        try {
            // The target is <installRoot>/conf/flowcontrol/autobak/flowctrl_conf.xml, and
            // FileOutputStream truncates it, so each save replaces the previous file.
            String autobakDir = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf"
                    + File.separator + "flowcontrol" + File.separator + "autobak";
            File fileDir_bak = new File(autobakDir);
            if (!fileDir_bak.exists()) {
                fileDir_bak.mkdirs();
            }
            OutputFormat formater = OutputFormat.createPrettyPrint();
            // The declared encoding matches the writer's "utf8" charset, which is Java's alias for
            // UTF-8, so the XML header agrees with the bytes.
            formater.setEncoding("utf-8");
            baos = new FileOutputStream(autobakDir
                    + File.separator + "flowctrl_conf.xml");
            outwriter = new OutputStreamWriter(baos, "utf8");
            writer = new XMLWriter(outwriter, formater);
            writer.write(doc);
            writer.flush();
        } catch (Exception e) {
            log.error(e, e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }
    /**
     * Returns true only for a non-null reply whose JSON "status" reads exactly "success":
     * {"status":"success"} gives true, {"status":"SUCCESS"} gives false. Text that is not a JSON
     * object makes the parser throw, and that is not caught here.
     */
    public static boolean isSuccess(String returnMsg) {
        if (returnMsg != null) {
            if (JSONObject.fromObject(returnMsg).get("status") != null
                    && JSONObject.fromObject(returnMsg).get("status").toString().equals("success")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the "message" text whenever a "status" key exists, whatever its value, so failure
     * replies yield their message too; a null reply or one without "status" gives null.
     */
    public static String getMsg(String returnMsg) {
        if (returnMsg != null) {
            if (JSONObject.fromObject(returnMsg).get("status") != null) {
                return JSONObject.fromObject(returnMsg).get("message")
                        .toString();
            }
        }
        return null;
    }
}
