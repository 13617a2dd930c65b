/*
 * Reads the version attribute of the first element in the XML held in the context's
 * "originalData". When that version is "2.0", it stores a metadata channel ID or system ID, made
 * from a context value with "123" appended, according to the node type read at class load. The
 * service data object passes through unchanged. main is a standalone demonstration of the
 * quote-stripping step.
 */
package com.dc.esb.container.databinding.baseService;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelectChannelService implements IBaseService {
    private static MyLog log = MyLogHelper.getFactory().getLog(MessageUnpackService.class);
    /**
     * The node type is read once, when the class is initialised, so every invoke uses that value.
     */
    private static int nodetype = ESBConfig.getConfig().getNodeType();
    private AtomicBoolean isStarted = new AtomicBoolean();

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
        // Precondition: "originalData" must hold a byte array, because this cast has no guard and
        // invoke catches nothing around it.
        byte[] attch = (byte[]) context.getLocalizedValue("originalData");
        String originalData = null;
        try {
            originalData = new String(attch, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Skips past the prolog, if present, and takes the next tag's contents, expecting its second
        // space-separated token to be version="...". For example, <?xml ...?><root version="2.0">
        // gives the token version="2.0", and then 2.0 once the quotes are stripped.
        int index = originalData.trim().startsWith("<?") ? originalData.indexOf('>') : -1;
        // Without a prolog, index is -1, so the substring starts at 0 and keeps the whole text.
        String tempStr = originalData.substring(index + 1, originalData.length());
        //找到参数版本号version=""
        index = tempStr.indexOf('<');
        // This is the first '>' in the remaining text; the check below requires it to come after
        // the first '<'.
        int index2 = tempStr.indexOf('>');
        // Data that is no XML, or a tag without attributes, has no version and leaves the context unchanged.
        if (index < 0 || index2 < index || tempStr.substring(index + 1, index2).trim().indexOf(' ') < 0) {
            return data;
        }
        tempStr = tempStr.substring(index + 1, index2);
        // The second space-separated token is taken, so for `root version="2.0" id="7"` the token
        // is version="2.0"; the code does not check the attribute's name.
        String version = tempStr.trim().split(" ")[1];
        //准备参数
        int versionIndex = version.indexOf('=');
        version = version.substring(versionIndex + 1, version.length());
        version = version.substring(1, version.length() - 1);
        // Only the two known node types act, and each one acts only for a version of exactly 2.0;
        // any other case leaves the context unchanged.
        switch (nodetype) {
            case ContainerConstants.ESB_IN_NODE:
                if (version.equals("2.0")) {
                    // The inbound node builds METADATA_CHANNEL from the "LogicChannel" value plus
                    // the suffix.
                    String tempId = context.getDelocalizedValue("LogicChannel");
                    context.setDelocalizedValue("METADATA_CHANNEL", tempId + "123");
                }
                break;
            case ContainerConstants.ESB_OUT_NODE:
                if (version.equals("2.0")) {
                    // The outbound node builds METADATA_SYSTEM from the "logicSystem" value plus
                    // the suffix.
                    String tempId = context.getDelocalizedValue("logicSystem");
                    context.setDelocalizedValue("METADATA_SYSTEM", tempId + "123");
                }
                break;
            default:
                break;
        }
        return data;
    }

    @Override
    public boolean isStarted() {
        return isStarted.get();
    }

    @Override
    public void start() throws ServiceMaintainException {
        // compareAndSet makes a repeated start a no-op, so only the first call logs.
        if (isStarted.compareAndSet(false, true)) {
            if (log.isDebugEnabled()) {
                log.debug("start base service with name [SelectChannelService] finished...");
            }
        }
    }

    @Override
    public void stop() throws ServiceMaintainException {
        if (isStarted.compareAndSet(true, false)) {
            if (log.isDebugEnabled()) {
                log.debug("stop base service with name [SelectChannelService] finished...");
            }
        }
    }

    /**
     * Prints 2.0, showing that removing the first and last character of "2.0" with its quotes
     * leaves the bare version, as invoke does with the token.
     */
    public static void main(String[] args) {
        String str = "\"2.0\"";
        String tempStr = str.substring(1, str.length() - 1);
        System.out.println(tempStr);

    }
}
