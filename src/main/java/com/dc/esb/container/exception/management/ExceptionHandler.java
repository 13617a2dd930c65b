/*
 * Handles a failed ESB request after the fact. The single shared handler returns the data
 * untouched when the context reports success. Otherwise it logs the error and, unless the module
 * is closed, asks ExceptionHelper for the configured process matching the context's channel,
 * service and error code. An "xml" policy fills a template file and stores it in the context as
 * originalData, and a "service" policy runs a named custom service on the same data and context.
 * Other types, a failed step or no match fall to the default, which either waits the configured
 * timeout and returns or throws a Throwable built from the context's code and message.
 */
package com.dc.esb.container.exception.management;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.sdo.impls.DataObjectHelperImpl;
import com.dc.esb.container.sdo.interfaces.DataObject;
import com.dc.esb.exception.Expression;
import com.dc.esb.exception.Policy;

import java.io.File;
import java.io.FileInputStream;

public class ExceptionHandler {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ExceptionHandler.class);

    /**
     * Created lazily by getInstance, whose synchronization keeps a single instance even when
     * several threads call it first at once.
     */
    private static ExceptionHandler handler = null;

    /**
     * 是否关闭了异常处理模块，停止使用
     */
    private boolean closed = false;

    /**
     * The closed flag is read from ExceptionConfig only here, so a config change after the first
     * getInstance call does not reach the shared instance.
     */
    private ExceptionHandler() {
        if (ExceptionConfig.getInstance().isClosed()) {
            this.closed = true;
        }
    }

    /**
     * 处理器为单例模式，获取处理器实例
     * 
     * @return 异常处理器实例
     */
    public synchronized static ExceptionHandler getInstance() {
        if (handler == null) {
            handler = new ExceptionHandler();
        }
        return handler;
    }

    /**
     * 在ESB中拦截所有request请求，如果发生异常，则执行异常处理机制，否则不做处理; 执行异常默认方案
     * 
     * @param data 服务请求数据包
     * @param context 服务请求上下文
     * @return 服务请求数据包
     * @throws Throwable 异常处理机制在各种策略下或抛出异常或返回正常的IServiceDataObject实例
     */
    public IServiceDataObject execute(IServiceDataObject data, IBaseContext context) throws Throwable {
        // A successful call skips logging and all processing, so execute is cheap on the normal
        // path.
        if (ESBCodes.isSuccessful(context)) {
            return data;
        }

        // The error is logged before the closed check, so failures are recorded even when the
        // module is switched off.
        if (log.isErrorEnabled()) {
            String profixMsg = "UniqueFlowNo=" + context.getDelocalizedValue("UniqueFlowNo");
            log.error(profixMsg + ";" + "Code=" + context.getDelocalizedValue("code") + "; Message="
                    + context.getDelocalizedValue("message"));
        }

        if (isClosed()) {
            if (log.isDebugEnabled()) {
                log.debug("没有启动异常处理功能模块");
            }
            return data;
        }

        // May throw, either from handleDefault or from a custom service, so execute either returns
        // data or propagates that Throwable.
        data = invokeProcesser(data, context);

        return data;
    }

    /**
     * 执行在配置文件中找到的异常处理类
     */
    private IServiceDataObject invokeProcesser(IServiceDataObject data, IBaseContext context) throws Throwable {
        // Null here covers no matching entry, an empty process list and any exception inside the
        // lookup; all of these take the default path.
        com.dc.esb.exception.Process process = ExceptionHelper.getProcess(context);
        if (process != null) {
            // 开始按照配置文件的要求启动异常处理机制
            data = startProcess(process, data, context);
        } else {
            // 执行默认的异常处理方式
            if (log.isDebugEnabled()) {
                log.debug("没有配置 [channelid=" + context.getDelocalizedValue("immuneChannelid") + "; serviceid="
                        + context.getDelocalizedValue("immuneServiceid") + "; errorCode="
                        + context.getDelocalizedValue("code") + "] 所对应的异常处理机制");
            }
            // Throws unless a timeout is configured; with a timeout it waits and the original data
            // is returned.
            handleDefault(context);
        }
        return data;
    }

    /**
     * 开始按照配置文件的要求启动异常处理机制
     * 
     * @param process 异常处理配置文件配置<process></process>节点，对应到Process对象
     * @param data 服务环节请求数据包
     * @param context 服务环节请求上下文
     * @return 返回理想的服务环节请求数据包IServiceDataObject
     * @throws Throwable 或者抛出容器异常
     */
    private IServiceDataObject startProcess(com.dc.esb.exception.Process process, IServiceDataObject data,
            IBaseContext context) throws Throwable {
        if (log.isInfoEnabled()) {
            log.info("开始启动异常处理");
            log.info("[channelid=" + context.getDelocalizedValue("immuneChannelid") + "; serviceid="
                    + context.getDelocalizedValue("immuneServiceid") + "; errorCode="
                    + context.getDelocalizedValue("code") + "]");
        }

        // These are the matched entry's own keys and may hold the "default" wildcard rather than
        // the context's values; they are used only for logging.
        String chid = process.getCh();
        String sid = process.getSid();
        String ecode = process.getEcode();

        Policy policy = process.getPolicy();
        // The type is compared case-insensitively, so "XML" and "xml" select the same branch.
        String type = policy.getType();

        if (log.isDebugEnabled()) {
            log.debug("采用异常处理机制");
            log.debug("[channelid=" + chid + "; serviceid=" + sid + "; errorCode=" + ecode + "; type=" + type + "]");
        }

        // 判断异常处理机制是哪种类型
        if ("xml".equalsIgnoreCase(type)) {
            // The policy text is a file name resolved under the configured data path by handleXML.
            String xmlFilename = policy.newCursor().getTextValue();
            // 是否有xpath
            Expression exp = process.getExpression();
            String xml = handleXML(xmlFilename, exp, context);
            // handleXML yields "" when the file is missing or the XPath fill fails, so both cases
            // reach handleDefault here.
            if (xml == null || xml.length() == 0) {
                if (log.isDebugEnabled()) {
                    log.debug("返回xml类型异常报文失败");
                }
                // When a timeout is configured this returns after waiting and control continues to
                // the next statement.
                handleDefault(context);
            }
            // The filled XML goes into the context rather than into data; the data object itself
            // is returned unchanged.
            context.setLocalizedValue("originalData", xml);
        } else if ("service".equalsIgnoreCase(type)) {
            // Trimmed so whitespace around the id in the policy text does not break the registry
            // lookup.
            String eServiceid = policy.newCursor().getTextValue().trim();
            if (ServiceContainer.getInstance().getService(eServiceid) == null) {
                if (log.isDebugEnabled()) {
                    log.debug("不存在自定义异常服务 " + eServiceid + "采用默认处理方式");
                }
                // When a timeout is configured, handleDefault returns and data goes back unchanged,
                // as with no matching process.
                handleDefault(context);
                return data;
            }
            // The custom service's result replaces the data returned to the caller.
            data = handleService(data, context, eServiceid);
            if (log.isDebugEnabled()) {
                log.debug("调用自定义异常处理服务结束");
            }
        } else if ("sdo".equalsIgnoreCase(type)) {
            // The "sdo" and "class" types are accepted as names but are handled the same way as an
            // unknown type.
            handleDefault(context);
        } else if ("class".equalsIgnoreCase(type)) {
            handleDefault(context);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("没有找到相应的异常处理类型 [type=" + type + "]");
            }
            handleDefault(context);
        }
        return data;
    }

    private Object handleClass(String classname, Expression exp, IBaseContext context) {
        return null;
    }

    private DataObject handleSDO(String xmlAndxsd, Expression exp, IBaseContext context) {
        if (xmlAndxsd == null || xmlAndxsd.length() == 0) {
            return null;
        }

        DataObject dataObj = null;
        // 表示xml和xsd
        String[] names = xmlAndxsd.split(";");
        if (names.length == 2) {
            String xmlFilePath = ExceptionConfig.getInstance().getDataPath() + File.separator + names[0];
            String expression = "";
            try {
                dataObj = DataObjectHelperImpl.load(new FileInputStream(xmlFilePath));
                // 检查是否有xpath表达式
                if (exp != null) {
                    expression = exp.newCursor().getTextValue();
                    if (expression != null && expression.trim().length() > 0) {
                        dataObj = ExceptionHelper.insertByXpath(dataObj, expression.trim(), context);
                    }
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("从 [ XMLFile=" + names[0] + "; XSDFile=" + names[1] + "; " + "Expression=" + expression + "] 创建SDO失败");
                }
                e.printStackTrace();
                dataObj = null;
            }
        }

        return dataObj;
    }

    /**
     * 若在配置文件中配置该POLICY为SERVICE, 则调用此方法处理异常
     * 
     * @param data 服务环节请求数据包
     * @param context 服务环节请求上下文
     * @param serviceid 自定义异常处理服务ID
     * @return 自定义异常处理服务运行后的IServiceDataObject
     * @throws Throwable 运行自定义异常处理服务期间对应的异常
     */
    private IServiceDataObject handleService(IServiceDataObject data, IBaseContext context, String serviceid) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("开始调用自定义异常处理服务:" + serviceid);
        }
        // currentid is set to the custom service id on the shared context before the invocation.
        context.setLocalizedValue("currentid", serviceid);
        // Any Throwable from the custom service propagates out of execute unchanged.
        data = LscManagerContainer.getInstance().getSrvCell(serviceid).getService().invoke(data, context);
        return data;
    }

    /**
     * 当POLICY为"xml"时，采用此方法对请求的context信息对异常报文进行填充
     * 
     * @param xmlFilename
     * @param exp Expression可用来标识xpath表达式，可以定位到XML中的固定结点，将IBaseContext中的信息填充进去
     * @param context
     * @return 使用IBaseContext对异常报文填充之后的String
     */
    private String handleXML(String xmlFilename, Expression exp, IBaseContext context) {
        // Starting from "" means a missing file returns an empty string rather than null.
        String returnedXML = "";
        String xmlFilePath = ExceptionConfig.getInstance().getDataPath() + File.separator + xmlFilename;
        File xmlFile = new File(xmlFilePath);
        if (!xmlFile.exists()) {
            if (log.isDebugEnabled()) {
                log.debug(xmlFilePath + " 不存在");
            }
            return returnedXML;
        }

        // Without a usable expression this raw text, each line ending in "\n", is the result.
        returnedXML = ExceptionHelper.getFileContent(xmlFilePath);

        // 检查是否有xpath表达式
        if (exp != null) {
            String expression = exp.newCursor().getTextValue();
            // The file is parsed again from disk by insertByXpath, whose output replaces the raw
            // text; an empty file is never parsed.
            if (expression != null && expression.trim().length() > 0 && returnedXML.length() > 0) {
                returnedXML = ExceptionHelper.insertByXpath(xmlFile, expression.trim(), context);
            }
        }
        return returnedXML;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * 采用默认的异常处理方式，即抛出异常或按照配置中设置的timeout进行超时
     * 
     * @param context 服务环节请求上下文，若没有timeout值，抛出容器本身异常
     * @throws Throwable 按照默认方式处理时，无超时时间，则抛出异常
     */
    private void handleDefault(IBaseContext context) throws Throwable {
        // The timeout is in milliseconds; zero selects throwing instead of waiting.
        int timeout = ExceptionConfig.getInstance().getTimeout();
        if (timeout != 0) {
            if (log.isDebugEnabled()) {
                log.debug("此次调用按超时处理,超时时间 " + timeout + "ms");
            }
            try {
                // A thread joining itself cannot finish while it waits, so this sleeps the full
                // timeout and then returns normally to the caller.
                Thread.currentThread().join(timeout);
                if (log.isDebugEnabled()) {
                    log.debug("超时结束 ");
                }
            } catch (InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("超时中断", e);
                }
                // An interrupt during the wait ends it early and turns it into the default
                // exception.
                throwESBExcpetion(context);
            }
        } else { // 抛出异常
            throwESBExcpetion(context);
        }
    }

    /**
     * 抛出ESB内部异常
     * 
     * @param context 服务环节请求上下文，当发生异常时，取出其中发生异常时的错误代码、错误信息
     * @throws Throwable 内部异常，由异常错误代码和异常信息组成
     */
    private void throwESBExcpetion(IBaseContext context) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("采用默认异常处理方式，抛出异常");
        }
        // For code "E01", message "bad" and flow number "7", the message reads "ESB encounters an
        // error during invocation! [ UniqueFlowNo=7; ErrorCode=E01; ErrorMessage = bad ]".
        String ecode = context.getDelocalizedValue("code");
        String message = context.getDelocalizedValue("message");
        String profixMsg = "UniqueFlowNo=" + context.getDelocalizedValue("UniqueFlowNo");
        throw new Throwable("ESB encounters an error during invocation! [ " + profixMsg + "; "
                + "ErrorCode=" + ecode + "; " + "ErrorMessage = " + message + " ]");
    }

}
