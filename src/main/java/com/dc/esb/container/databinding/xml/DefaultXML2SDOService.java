/*
 * Turns the raw XML kept under the context key "originalData" into a service data object. invoke
 * accepts that XML either as bytes or as a String, which it first encodes as UTF-8, and loads it
 * through the shared SDO helper from DataFactory. On any failure it writes an error code and
 * message into the context and hands back the incoming data unchanged. start and stop only flip
 * the started flag.
 */
package com.dc.esb.container.databinding.xml;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DefaultXML2SDOService implements IBaseService {

    private static final MyLog log = MyLogHelper.getFactory().getLog(DefaultXML2SDOService.class);

    /**
     * Set by start and cleared by stop; invoke does not consult it.
     */
    private boolean started = false;

    public IServiceDataObject invoke(IServiceDataObject data,IBaseContext context) throws InvokeException {

        Object originalData = context.getLocalizedValue("originalData");
        if(log.isDebugEnabled()){
            log.debug("开始调用DefaultXML2SDOService服务");
        }
        String errmsg = null;
        //申明一个SDO变量
        IServiceDataObject d = null;
        if (originalData instanceof byte[]) {
            try {
                // Parse errors are only printed, leaving d null so the failure branch below
                // reports them.
                d = DataFactory.getSDOHelper().load((byte[]) originalData,null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (originalData instanceof String) {
            String srcXML = (String) originalData;
            try {
                d = DataFactory.getSDOHelper().load(srcXML.getBytes("UTF-8"),null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        } else {
            log.error("非法的源XML");
        }

        // One check covers every failure path: an unsupported input type, an encoding or parse
        // error, or a loader that returns null.
        if (d==null) {
            errmsg = "调用DefaultXML2SDOService服务失败";
            log.error(errmsg);
            context.setDelocalizedValue("code", "ESB-E-000003");
            context.setDelocalizedValue("message", errmsg);
        } else {
        	if(log.isDebugEnabled()){
        		log.debug("调用DefaultXML2SDOService服务成功\n");
        	}
        }

        // On failure the caller gets its own input back, so the error is visible only through the
        // code and message set above.
        return d == null ? data : d;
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
