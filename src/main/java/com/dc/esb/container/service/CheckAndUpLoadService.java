/*
 * Moves an oversized input off to an FTP store and leaves a reference in its place. invoke asks
 * the context's InputCheck whether the input overflows. If it does, invoke configures an FTPStore,
 * creates a reference, writes the input stream under it, and publishes the reference as the global
 * "inputReferenceID". That is the same key the download service reads back. It also replaces the
 * original data with the reference string. Every failure inside the try is recorded with an error
 * code and rethrown as an InvokeException.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.common.impls.FTPStore;
import com.dc.esb.container.protocol.common.interfs.InputCheck;
import com.dc.esb.container.protocol.common.interfs.InputStore;

import java.io.InputStream;

public class CheckAndUpLoadService implements IService {
    /**
     * Toggled only by start and stop; invoke runs whatever its value.
     */
    private boolean isStarted = false;
    private static MyLog log = MyLogHelper.getFactory().getLog(CheckAndUpLoadService.class);
    

    @Override
    public IServiceDataObject invoke(IServiceDataObject data,
            IBaseContext context) throws InvokeException {
        // Expects an InputCheck under "inputCheck". If none is present, the call on the next line
        // fails inside the try and is reported like any other failure.
        InputCheck ic = (InputCheck)context.getLocalizedValue("inputCheck");
        try {
            if(ic.overflow()){
                if(log.isDebugEnabled()){
                    log.debug("Package OverFlow ... ");
                }
                InputStore store = new FTPStore();
                // The store is configured from the flow attributes before any store call is made;
                // a bad port value fails here and is caught below.
                decrote((FTPStore)store,context);
                InputStream in = ic.getInput();
                // The store generates the reference. The stream is written under that reference,
                // and the same value is then stored in the context and injected as original data,
                // so later steps carry the reference instead of the payload.
                String rfid = store.createReference();
                store.write(rfid, in);
                ((ITransferableContext)context).setDelocalizedValue("inputReferenceID", rfid, PropertyType.RGLOBALVAR);
                //NOTE:clear the bytes of original data for storing the references instead of original data
                ContextDataHelper.injectOriginalData(context, rfid);
                if(log.isDebugEnabled()){
                    log.debug("Store package finish, generating referenceid " + rfid);
                }
            }else{
                // Without overflow, neither the context nor the data is changed.
                if(log.isDebugEnabled()){
                    log.debug("Package is not overFlow ... ");
                }
            }
        } catch (Exception e) {
            // The error code is set on the context before rethrowing, so callers can see it even
            // though the exception propagates.
            e.printStackTrace();
            AdaptorHelper.setError(context, "ESB-E-000003", e.getLocalizedMessage());
            throw new InvokeException(e);
        }
        // The data object is returned as received; only the context reflects the upload.
        return data;
    }
    
    /**
     * Reads address, port, remotePath, userName, password and encoding for the service keyed by
     * "currentid", from the flow named by "flowname". The port must parse as an integer.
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
