/*
 * Builds an outbound ISO 8583 byte message from structured data held in the invocation context.
 * invoke uses the current target id to look up the message-processing bean. It takes the original
 * data either as a DataObject or as a serialized string that it loads, and assembles it with the
 * bean's process rule. On success the packed bytes replace the context's original data; otherwise
 * invoke logs, sets an error code and message on the context and returns the node unchanged. The
 * started flag is only toggled by start and stop, and invoke does not read it.
 */
package com.dc.esb.container.databinding.iso8583;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.databinding.iso8583.util.ISO8583Message;
import com.dc.esb.container.databinding.iso8583.util.ISO8583Tool;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.msgprocess.MsgProcessBean;
import com.dc.esb.container.msgprocess.MsgProcessManager;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sdo.impls.DataObjectHelperImpl;
import com.dc.esb.container.sdo.interfaces.DataObject;

import java.nio.ByteBuffer;

/**
 * ISO8583组包工具
 *
 */
public class ISO8583PackageService implements IBaseService {
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            ISO8583PackageService.class);

    private boolean started = false;

    public IServiceDataObject invoke(IServiceDataObject node,
                                     IBaseContext context) throws InvokeException {

        if (log.isDebugEnabled()) {
            log.debug("\u5f00\u59cb\u8c03\u7528ISO8583PackageService\u670d\u52a1");
        }

        byte[] msg = null;
        DataObject xmldata = null;

        // String.valueOf turns a missing id into the text "null", so getBean is never handed a
        // null key.
        String currentToid = String.valueOf(context
                .getLocalizedValue("currentid"));
        MsgProcessBean bean = MsgProcessManager.getInstance().getBean(currentToid);


        Object obj = context
                .getLocalizedValue("originalData");
        // Only a DataObject or a string is accepted; any other value leaves xmldata null, which
        // sends control to the failure branch below.
        if (obj instanceof DataObject) {
            xmldata = (DataObject) obj;
        } else if (obj instanceof String) {
            String sdo = String.valueOf(obj);

            xmldata = DataObjectHelperImpl.load(sdo);

        } else {
            log.error("\u975e\u6cd5\u7684ISO8583\u7ec4\u5305\u62a5\u6587");
        }
        if (xmldata != null && bean != null) {
            String rulePath = bean.getProcessRule();
            ISO8583Message iso8583Message = ISO8583Tool.assemble(rulePath, xmldata);
            ByteBuffer byteBuffer = iso8583Message.writeToBuffer(0);
            // array() returns the buffer's whole backing array rather than just the written
            // region, so msg's length follows the buffer's capacity.
            msg = byteBuffer.array();
        }

        // msg stays null when either the data or the bean is missing; the node is still returned,
        // so callers must read the context code to see the failure.
        if (msg == null) {
            String mess = "\u8c03\u7528ISO8583PackageService\u670d\u52a1\u5931\u8d25";
            log.error(mess);
            context.setDelocalizedValue("code", "ESB-E-000003");
            context.setDelocalizedValue("message", mess);
            return node;
        }
        // Stores the packed bytes as the context's original data, overwriting the DataObject or
        // string read above.
        ContextDataHelper.injectOriginalData(context, msg);

        if (log.isDebugEnabled()) {
            log.debug("\u8c03\u7528ISO8583PackageService\u670d\u52a1\u6210\u529f");
        }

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
