/*
 * Supplies static helpers for exception handling: choosing the configured process that best fits a
 * context's channel, service and error code, filling error details into XML template files or data
 * objects at XPath locations, and formatting exception stack traces. Process lookup reads the list
 * from ExceptionConfig on each call and scores every entry with validate, keeping the lowest
 * score. The file filler parses a template with dom4j and prefixes XPath steps when the root uses
 * an unprefixed namespace. It then writes placeholder-derived text into each selected node and
 * serializes the document back to a string. Properties loaded from ExceptionConfig's path are
 * cached in a static field.
 */
package com.dc.esb.container.exception.management;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sdo.interfaces.DataObject;
import com.dc.esb.container.util.file.XMLPrintHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ExceptionHelper {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ExceptionHelper.class);
    /**
     * Placeholder values in an expression: the whole-message form, the error code and the mapped
     * error message; each is compared case-insensitively against the complete value.
     */
    private static String DEFAULTESBERROR = "%esb_error%";
    private static String DEFAULTESBERRORCODE = "%esb_error_code%";
    private static String DEFAULTESBERRORMSG = "%esb_error_msg%";
    private static String DEFAULT_LABEL = "default";

    /**
     * Declared as the encoding of the serialized XML output; the output itself is a Java String.
     */
    private static String ENCODING = "UTF-8";

    /**
     * Must equal the prefix bound in the file version of insertByXpath, because assemblizingXpath
     * inserts this one while the namespace map uses that one.
     */
    private static String prefix = "esb";
    /**
     * Matches each slash followed by optional whitespace and a word character, that is each step
     * that names an element.
     */
    private static String regex = "/(?=\\s*\\w+)";
    private static Pattern pattern = Pattern.compile(regex);

    private static Properties prop = null;

    public static Properties getExceptionProperties() {
        // Not synchronized; the Properties object is cached before loading, so a failed load
        // leaves an empty set that later calls return without retrying.
        if (prop == null) {
            prop = new Properties();
            String propertiesPath = ExceptionConfig.getInstance().getPropertiesPath();
            try {
                prop.load(new FileInputStream(new File(propertiesPath)));
            } catch (FileNotFoundException e) {
                if (log.isDebugEnabled()) {
                    log.debug("配置文件不存在: " + propertiesPath);
                }
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                if (log.isDebugEnabled()) {
                    log.debug("无法读取配置文件: " + propertiesPath);
                }
            }

        }
        return prop;
    }

    /**
     * 根据给定的文件路径获取文本内容
     * 
     * @param filePath 路径
     * @return 文件内容的字符串形式
     */
    public static String getFileContent(String filePath) {
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try {
            // The reader uses the platform default charset, not ENCODING.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));

            String line = "";
            while ((line = br.readLine()) != null) {
                // Every line, the last included, ends in "\n", so CRLF endings come out as "\n"
                // and a non-empty file never yields "".
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            // On a read error the text read so far is returned, possibly "".
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * 按xpath表达式在给定的DataObject中插入上下文中的错误信息，默认xpath表达式以/开头
     * 
     * @param dataObj 原始DataObject
     * @param expression xpath表达式
     * @param context 服务环节上下文
     * @return 被插入信息的DataObject
     */
    public static DataObject insertByXpath(DataObject dataObj, String expression, IBaseContext context) {
        DataObject returnedDataObj = null;
        // The parsed map pairs each XPath with the value to write there; null or empty means the
        // expression is rejected and null is returned.
        Map<String, String> expressionMap = ExpressionParser.parse(expression);
        if (expressionMap != null && expressionMap.size() != 0) {
            Iterator<String> it = expressionMap.keySet().iterator();
            String xpathValue = "";
            String text = "";
            while (it.hasNext()) {
                xpathValue = it.next();
                text = expressionMap.get(xpathValue);
                // The full-error, code and message placeholders are replaced as in the file path.
                if (DEFAULTESBERROR.equalsIgnoreCase(text)) { // 等于默认异常信息
                    String ecode = context.getDelocalizedValue("code");
                    String message = context.getDelocalizedValue("message");
                    // Unlike throwESBExcpetion, this text carries no UniqueFlowNo.
                    text = "ESB encounters an error during invocation! [ ErrorCode=" + ecode + "; message=" + message + " ]";
                } else if (DEFAULTESBERRORCODE.equalsIgnoreCase(text)) {
                    text = context.getDelocalizedValue("code");
                } else if (DEFAULTESBERRORMSG.equalsIgnoreCase(text)) {
                    text = ExceptionHelper.getErrorMsg(context);
                }

                try {
                    // The object is changed in place, so when a later path fails and null is
                    // returned, earlier paths have already been written.
                    dataObj.setString(xpathValue, text);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // The same object passed in is returned, now updated.
            returnedDataObj = dataObj;
        } else {
            if (log.isErrorEnabled()) {
                log.error("表达式 [" + expression + "] 无法解析");
            }
        }
        return returnedDataObj;
    }

    /**
     * 根据错误代码取错误信息
     * 
     * @param context 服务环节上下文
     * @return 错误信息
     */
    public static String getErrorMsg(IBaseContext context) {
        String errCode = context.getDelocalizedValue("code");
        // The message comes from ESBErrorMapping by code, not from the context's message value.
        return ESBErrorMapping.getErrorMsg(errCode);

    }

    /**
     * 按xpath表达式在给定的XML文件中插入上下文中的错误信息，默认xpath表达式以/开头
     * 
     * @param file 指定XML文件
     * @param expression xpath表达式
     * @param context 服务环节上下文
     * @return 被插入信息的新String
     */
    public static String insertByXpath(File file, String expression, IBaseContext context) {
        // Stays "" on a rejected expression, a missing node or any parse or write error, which
        // handleXML treats as failure.
        String output = "";
        Map<String, String> expressionMap = ExpressionParser.parse(expression);
        if (expressionMap == null || expressionMap.size() == 0) {
            if (log.isErrorEnabled()) {
                log.error("表达式 [" + expression + "] 无法解析");
            }
        } else {
            StringWriter sw = null;
            XMLWriter writer = null;
            try {
                SAXReader reader = new SAXReader();
                // 禁止解析外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = reader.read(file);

                Iterator<String> it = expressionMap.keySet().iterator();
                String xpathValue = "";
                String text = "";
                Node node = null;

                // An unprefixed default namespace on the root cannot be matched by plain XPath
                // names, so it is bound to a prefix below.
                Namespace ns = doc.getRootElement().getNamespace();
                Map<String, String> map = new HashMap<String, String>();
                String prefix = ns.getPrefix();
                String value = ns.getStringValue();
                // A root with its own prefix, or with no namespace, leaves the map empty and the
                // paths are used as written.
                if (value.length() > 0 && prefix.length() == 0) { // 前缀为空,需要加上一个
                    prefix = "esb";
                    map.put(prefix, value);
                }

                while (it.hasNext()) {
                    xpathValue = it.next();
                    text = expressionMap.get(xpathValue);

                    if (map.size() == 0) {
                        // 没有额外的namespace，直接选择子节点
                    } else {
                        // 需要加上前缀名称
                        xpathValue = assemblizingXpath(xpathValue);
                    }

                    XPath xPath = DocumentHelper.createXPath(xpathValue);
                    xPath.setNamespaceURIs(map);

                    // Only the first matching node is filled per path.
                    node = xPath.selectSingleNode(doc);

                    if (node == null) {
                        if (log.isErrorEnabled()) {
                            log.error(file + " 中没有找到 xpath=" + xpathValue + " 所对应的节点");
                        }
                        // One unmatched path abandons the whole document; nodes already set are
                        // discarded because nothing has been serialized yet.
                        return "";
                    }

                    if (DEFAULTESBERROR.equalsIgnoreCase(text)) {
                        String ecode = context.getDelocalizedValue("code");
                        String message = context.getDelocalizedValue("message");
                        node.setText("ESB encounters an error during invocation! [ ErrorCode=" + ecode + "; message=" + message + " ]");
                    } else if (DEFAULTESBERRORCODE.equalsIgnoreCase(text)) {
                        String ecode = context.getDelocalizedValue("code");
                        node.setText(ecode);
                    } else if (DEFAULTESBERRORMSG.equalsIgnoreCase(text)) {
                        String message = ExceptionHelper.getErrorMsg(context);
                        node.setText(message);
                    } else {
                        node.setText(text);
                    }
                }

                // Pretty printing re-indents the document, so whitespace in the output can differ
                // from the template file.
                OutputFormat formater = OutputFormat.createPrettyPrint();
                formater.setEncoding(ENCODING);
                sw = new StringWriter();
                writer = new XMLWriter(sw, formater);
                writer.write(doc);
                output = sw.toString();

            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("按表达式 [" + expression + "] 组建异常返回报文出错");
                }
                e.printStackTrace();
            } finally {
                // Both writers are closed; a close error is only printed.
                try {
                    if (sw != null) {
                        sw.close();
                    }
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return output;
    }

    public static void createLocalFile(String content, String filepath) {
        // Missing parent directories are created before XMLPrintHelper writes the file.
        new File(filepath).getParentFile().mkdirs();
        XMLPrintHelper.prettyPrint(content, filepath);
    }

    public static void deleteLocalXML(String xmlFilePath) {
        if (log.isDebugEnabled()) {
            log.debug("开始删除文件: " + xmlFilePath);
        }
        File f = new File(xmlFilePath);
        if (!f.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("文件 " + xmlFilePath + " 不存在，删除失败");
            }
        } else {
            // The outcome of the delete is only logged; callers get no result.
            String status = f.delete() ? "成功" : "失败";
            if (log.isDebugEnabled()) {
                log.debug("删除文件 " + xmlFilePath + " " + status);
            }
        }
    }

    /**
     * 在xpath每一级元素名前插入对应的namespace前缀
     */
    private static String assemblizingXpath(String xpath) {
        Matcher m = pattern.matcher(xpath);
        int start = -1;
        int found = -1;
        StringBuffer sb = new StringBuffer(xpath);
        while (m.find()) {
            found++;
            start = m.start();
            // Each earlier insertion shifts the string by prefix length plus one, 4 here. For
            // "/a/b" the matches are at 0 and 2: the first insert lands at 1 giving "/esb:a/b",
            // the second at 2+1+4=7 giving "/esb:a/esb:b".
            sb.insert(start + 1 + found * (prefix.length() + 1), prefix + ":");
        }
        return sb.toString();
    }

    /**
     * 输出异常(包括cause)的详细信息
     * 
     * @param e 异常
     * @return 输出异常的详细信息
     */
    public static String fullPrintException(Throwable e) {
        // Produces the same layout as Throwable.printStackTrace, but as a String, including the
        // chain of causes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(baos);
        try {
            writer.println(e);
            StackTraceElement[] trace = e.getStackTrace();
            for (int i = 0; i < trace.length; i++)
                writer.println("\tat " + trace[i]);
            Throwable cause = e.getCause();
            if (cause != null)
                printCause(cause, writer, trace);
        } finally {
            writer.close();
        }
        // Bytes are written and decoded with the platform default charset, so the round trip keeps
        // the text.
        return new String(baos.toByteArray());
    }

    /**
     * 输出cause的详细信息,cause本身,cause的cause等等
     * 
     * @param cause 原因异常
     * @param writer 输出文件句柄
     * @param trace 上一层异常的栈信息
     */
    private static void printCause(Throwable cause, PrintWriter writer, StackTraceElement[] trace) {
        // 计算与上一层异常相同的栈帧数
        StackTraceElement[] causeTrace = cause.getStackTrace();
        // Frames are compared from the bottom of both traces to count the shared outermost calls.
        int causeIndex = causeTrace.length - 1;
        int traceIndex = trace.length - 1;
        for (; causeIndex >= 0 && traceIndex >= 0; causeIndex--, traceIndex--)
            if (!causeTrace[causeIndex].equals(trace[traceIndex]))
                break;
        // With a cause trace of 5 frames whose last 3 equal the parent's last 3, causeIndex stops
        // at 1: frames 0 and 1 are printed and "... 3 more" follows.
        int framesInCommon = causeTrace.length - 1 - causeIndex;
        writer.println("Caused by: " + cause);
        for (int i = 0; i <= causeIndex; i++)
            writer.println("\tat " + causeTrace[i]);
        if (framesInCommon != 0)
            writer.println("\t... " + framesInCommon + " more");

        // Recurse if we have a cause
        Throwable nextCause = cause.getCause();
        if (nextCause != null)
            printCause(nextCause, writer, causeTrace);
    }

    /**
     * 获取某一句柄下的process对象
     * 
     * @param context 句柄对象
     * @return 处理该句柄的process对象
     */
    public static com.dc.esb.exception.Process getProcess(IBaseContext context) {
        com.dc.esb.exception.Process process = null;
        try {
            String fromid = context.getDelocalizedValue("immuneChannelid");
            String toid = context.getDelocalizedValue("immuneServiceid");
            String errCode = context.getDelocalizedValue("code");
            // Empty or null keys become "default", so they match entries written with the wildcard
            // and count as exact matches in validate.
            fromid = (fromid == null || fromid.length() == 0) ? DEFAULT_LABEL : fromid;
            toid = (toid == null || toid.length() == 0) ? DEFAULT_LABEL : toid;
            errCode = (errCode == null || errCode.length() == 0) ? DEFAULT_LABEL : errCode;
            List<com.dc.esb.exception.Process> processesList = ExceptionConfig.getInstance().getProcessesList();
            if (processesList == null || processesList.size() == 0) {
                process = null;
            } else {
                process = searchForProcess(fromid, toid, errCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            process = null;
        }
        return process;
    }

    /**
     * 遍历整个process列表,找到优先级最高的匹配Process对象
     * 
     * @param fromid 渠道ID
     * @param toid 服务ID
     * @param errCode 错误代码
     * @return 从配置文件读到的配置对象Process
     */
    private static com.dc.esb.exception.Process searchForProcess(String fromid, String toid, String errCode) {
        com.dc.esb.exception.Process returnedProcess = null;
        if (fromid == null) {
            fromid = DEFAULT_LABEL;
        }
        // 最优处理机制优先级 channel, serviceid, ecode为同一域中的,相互间有高低,其中域间优先级同样有高低
        String channel = "";
        String serviceid = "";
        String ecode = "";
        int priority = -1;
        // Start above any possible score, the highest being 12, so the first qualifying entry is
        // always taken.
        int currentPriority = 100;
        com.dc.esb.exception.Process tempPro = null;

        List<com.dc.esb.exception.Process> processesList = ExceptionConfig.getInstance().getProcessesList();
        for (int i = 0; i < processesList.size(); i++) {
            tempPro = processesList.get(i);
            channel = tempPro.getCh();
            serviceid = tempPro.getSid();
            ecode = tempPro.getEcode();
            priority = validate(channel, serviceid, ecode, fromid, toid, errCode);
            // Strict less-than keeps the earliest entry in the list when two entries score the
            // same.
            if (priority != -1 && priority < currentPriority) {
                returnedProcess = tempPro;
                currentPriority = priority;
            }
        }

        return returnedProcess;
    }

    /**
     * 验证条件是否匹配，并计算优先级
     */
    private static int validate(String channel, String serviceid, String ecode, String fromid, String toid, String errCode) {
        // Lower is better. Scores: exact 0, error code wildcard 3, channel wildcard 4, service
        // wildcard 5, channel and code 7, service and code 8, channel and service 9, all three 12;
        // -1 means no match.
        int defaultNums = 0; // default的个数
        int plus = 0;
        int priority = -1; // 若返回-1,表示不符合
        boolean isQualified = false;

        // channel
        if (!channel.equals(fromid)) {
            if (!isDefault(channel)) {
                return priority; // 有一个条件不符合,本条件不符合
            }
            defaultNums++;
            // Channel adds 1 and service adds 2 beyond the 3 per wildcard, so a code wildcard is
            // preferred over either id wildcard.
            plus++; // 加上本域的优先级
        }

        // serviceid
        if (!serviceid.equals(toid)) {
            if (!isDefault(serviceid)) {
                return priority; // 有一个条件不符合,本条件不符合
            }
            defaultNums++;
            plus += 2; // 加上本域的优先级
        }

        // ecode
        if (!ecode.equals(errCode)) {
            if (!isDefault(ecode)) {
                return priority; // 有一个条件不符合,本条件不符合
            }
            defaultNums++;
        }

        priority = 3 * defaultNums + plus;

        return priority;
    }

    private static boolean isDefault(String value) {
        return DEFAULT_LABEL.equalsIgnoreCase(value);
    }

    public static void main(String[] args) {

    }
}
