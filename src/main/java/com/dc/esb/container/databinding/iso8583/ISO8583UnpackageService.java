/*
 * Parses an inbound ISO 8583 message from the context into a DataObject and identifies the service
 * it targets. invoke takes the raw message as bytes or a string and picks the rule file from the
 * bean for the current target id, or the default iso8583_rule.xml under the rule path. It builds a
 * MessageFactory from that file and parses the bytes. The parsed message is disassembled into a
 * DataObject and passed to ServiceIdentify.identify, which may replace the node; it is then
 * serialized back into the context's original data. Any failure along the way leaves msg null, so
 * an error code and message are set on the context instead.
 */
package com.dc.esb.container.databinding.iso8583;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.databinding.ServiceIdentify;
import com.dc.esb.container.databinding.iso8583.parse.ConfigParser;
import com.dc.esb.container.databinding.iso8583.util.ISO8583Message;
import com.dc.esb.container.databinding.iso8583.util.ISO8583Tool;
import com.dc.esb.container.databinding.iso8583.util.MessageFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.msgprocess.MsgProcessBean;
import com.dc.esb.container.msgprocess.MsgProcessManager;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sdo.impls.DataObjectHelperImpl;
import com.dc.esb.container.sdo.interfaces.DataObject;

import java.io.File;
import java.net.URL;

/**
 * ISO8583拆包工具
 *
 */
public class ISO8583UnpackageService implements IBaseService {
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            ISO8583UnpackageService.class);
    /**
     * Resolved once when the class loads, from the manager's rule path; it is used only when a
     * bean exists but names no rule of its own.
     */
    private static final String ISO8583RULE = MsgProcessManager.getInstance().getRulePath() + File.separator + "iso8583_rule.xml";
    private boolean started = false;

    public IServiceDataObject invoke(IServiceDataObject node,
                                     IBaseContext context) throws InvokeException {

        if (log.isDebugEnabled()) {
            log.debug("\u5f00\u59cb\u8c03\u7528ISO8583UnpackageService\u670d\u52a1");
        }

        byte[] origin = null;
        String msg = null;

        //=============== Message info from context ===============//
        String currentToid = String.valueOf(context
                .getLocalizedValue("currentid"));
        MsgProcessBean bean = MsgProcessManager.getInstance().getBean(currentToid);


        Object obj = context
                .getLocalizedValue("originalData");
        if (obj instanceof byte[]) {
            origin = (byte[]) obj;
        } else if (obj instanceof String) {
            // getBytes encodes with the platform default charset, so the bytes parsed later depend
            // on the host's default encoding.
            origin = String.valueOf(obj).getBytes();
        } else {
            log.error("\u975e\u6cd5\u7684ISO8583\u62a5\u6587");
        }

        if (origin != null) {
            // The default rule is substituted only when a bean exists with an empty or null rule;
            // with no bean the empty path is kept and the file check below decides the outcome.
            String ruleFile = "";
            if (bean != null) {
                ruleFile = bean.getProcessRule();
                if (ruleFile == null || "".equals(ruleFile)) {
                    ruleFile = ISO8583RULE;
                }

            }


            File file = new File(ruleFile);
            if (file.exists()) {
                URL url = null;
                try {
                    // The rule file is handed to ConfigParser as a URL; the MessageFactory it
                    // returns holds the field layout used to parse the bytes.
                    url = file.toURL();
                    MessageFactory mfact = ConfigParser.createFromUrl(url);
                    ISO8583Message iso8583Message = mfact.parseMessage(origin);

                    DataObject iso8583MetaSDO = ISO8583Tool.disassemble(iso8583Message);
                    // msg is set only when a bean exists, so a successful parse without a bean
                    // still ends in the failure branch.
                    if (iso8583MetaSDO != null) {
                        if (bean != null) {
                            // identify runs before serialization and its returned node is the one
                            // invoke hands back.
                            node = ServiceIdentify.identify(iso8583MetaSDO, bean, node, context);
                            msg = DataObjectHelperImpl.save(iso8583MetaSDO);
                        }
                    }

                } catch (Exception e) {
                    // Exceptions from parsing or identification are printed and not rethrown; msg
                    // stays null, so the context error path below reports the failure.
                    e.printStackTrace();
                }
            } else {
                log.error("\u627e\u4e0d\u5230ISO8583\u62c6\u5305\u89c4\u5219\u6587\u4ef6: " + file);
            }
        }

        if (msg == null) {
            String mess = "\u8c03\u7528ISO8583UnpackageService\u670d\u52a1\u5931\u8d25";
            log.error(mess);
            context.setDelocalizedValue("code", "ESB-E-000003");
            context.setDelocalizedValue("message", mess);
        } else {
            ContextDataHelper.injectOriginalData(context, msg);
            if (log.isDebugEnabled()) {
                log.debug("\u8c03\u7528ISO8583UnpackageService\u670d\u52a1\u6210\u529f");
            }
        }

        // node is returned on both paths; callers tell failure apart by the context's code value.
        return node;
    }


    public boolean isStarted() {
        return started;
    }

    public void start() throws ServiceMaintainException {
        started = true;
    }

    public void stop() throws ServiceMaintainException {
        started = false;
    }


}
