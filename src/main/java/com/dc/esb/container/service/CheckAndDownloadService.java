/*
 * Restores a stored message into the invocation context when the context holds a reference ID.
 * invoke reads "inputReferenceID". If that value is present and is not the text "null", invoke
 * builds an FTPStore, configures it through decrote and injects the store object itself as the
 * context's original data. Otherwise the context is left as it is. The isStarted flag changes only
 * in start and stop, and invoke never reads it.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.common.impls.FTPStore;
import com.dc.esb.container.protocol.common.interfs.InputStore;

public class CheckAndDownloadService implements IService {
    /**
     * Changed only by start and stop; invoke does not check it.
     */
    private boolean isStarted = false;
    private static MyLog log = MyLogHelper.getFactory().getLog(CheckAndDownloadService.class);
    @Override
    public IServiceDataObject invoke(IServiceDataObject data,
            IBaseContext context) throws InvokeException {
        String refid = context.getDelocalizedValue("inputReferenceID");
        // The value is trimmed and compared without regard to case, so " NULL " counts as absent,
        // just like a missing value.
        if(refid!=null && !refid.trim().equalsIgnoreCase("null")){
            if(log.isDebugEnabled()){
                log.debug("Should load package frmo store with referenceid " + refid);
            }
            InputStore store = new FTPStore();
            // The store must be configured before it is injected. A missing flow or a port that is
            // not numeric throws here, outside the try, so no error code is set for it.
            decrote((FTPStore)store,context);
            try {
                // The configured store itself becomes the original data, not bytes read from it.
                // Any failure is recorded on the context with an error code and then rethrown as
                // an InvokeException.
                ContextDataHelper.injectOriginalData(context, store);
                if(log.isDebugEnabled()){
                    log.debug("Restore package with referenceid " + refid + "from store finish.");
                    log.debug("Package will be read sectionally from inputStream by protocol.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                AdaptorHelper.setError(context, "ESB-E-000003", e.getLocalizedMessage());
                throw new InvokeException(e);
            } 
        }else{
            if(log.isDebugEnabled()){
                log.debug("There is no referenceid in context.");
            }
        }
        
        // Both branches return the input data unchanged; only the context is modified.
        return data;
    }

    
    /**
     * Finds the adaptor flow named by the context's "flowname". From it, reads this service's
     * settings, keyed by the localized "currentid", for address, port, remotePath, userName,
     * password and encoding. The port must parse as a decimal integer.
     */
    private void decrote(FTPStore store,IBaseContext context){
        String baseServiceID = (String)context.getLocalizedValue("currentid");
        String flowName = context.getDelocalizedValue("flowname");
        IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowName);
        store.setHost(flow.getAttribute().getSpecificAttr(baseServiceID, "address"));
        store.setPort(Integer.parseInt(flow.getAttribute().getSpecificAttr(baseServiceID, "port")));
        store.setRemoteDir(flow.getAttribute().getSpecificAttr(baseServiceID, "remotePath"));
        store.setUserName(flow.getAttribute().getSpecificAttr(baseServiceID, "userName"));
        store.setPass(flow.getAttribute().getSpecificAttr(baseServiceID, "password"));
        store.setEncoding(flow.getAttribute().getSpecificAttr(baseServiceID, "encoding"));
    }
    
    
    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void start() throws ServiceMaintainException {
        isStarted = true;
    }

    @Override
    public void stop() throws ServiceMaintainException {
        isStarted = false;
    }

}
