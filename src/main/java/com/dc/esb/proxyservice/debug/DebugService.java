/*
 * Container service that captures the current call state and ships it to the debug server instead
 * of producing a result. It packs the context's delocalized properties into an encoded embedded
 * context and appends that onto the context's stack. It then serializes the stack list and sends
 * it, together with the data bytes, through ContainerDebugHandler. BrokenPointCallBacckProcess
 * later reads that list back, which is why only Strings and java.util collections are written.
 */
package com.dc.esb.proxyservice.debug;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.sclite.ScliteFactory;
import com.dc.esb.container.sclite.trans.ContextCoderDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

/**
 * 容器调试服务
 */
public class DebugService implements IService {

    /**
     * Changed only by start and stop; invoke runs whatever its value.
     */
    private boolean started = false;
    private String immuneServiceid;
    private String nodeId;

    public DebugService(String immuneServiceid, String nodeId) {
        this.immuneServiceid = immuneServiceid;
        this.nodeId = nodeId;
    }

    @Override
    public IServiceDataObject invoke(IServiceDataObject sdo, IBaseContext context) throws InvokeException {
        byte[] bcontext = null;
        byte[] bsdo = null;
        //整理context
        Map<String, PropertyBean> delocalized = ((ITransferableContext) context).getDelocalizedBeans();
        IEmbeddedContext top = ScliteFactory.newEmbeddedContext();
        for (String key : delocalized.keySet()) {
            PropertyBean pb = delocalized.get(key);
            top.setValue(key, pb);
        }
        String str = ContextCoderDecoder.encode(top);
        List<String> stacks = ((ITransferableContext) context).getStack();
        // This adds the encoded top frame to the list that getStack returns, so the receiving side
        // can pop it back off.
        stacks.add(str);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(stacks);
            oos.flush();
            bcontext = baos.toByteArray();
            baos.close();
            oos.close();
            // If serialization throws, the context bytes or data bytes may still be null when they
            // are sent below.
            bsdo = ByteHelper.getByteFromSDO(sdo);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ContainerDebugHandler.showDebugInfo(bcontext, bsdo, immuneServiceid, nodeId);

        // No service data comes back; the caller receives null.
        return null;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() throws ServiceMaintainException {
        this.started = true;
    }

    @Override
    public void stop() throws ServiceMaintainException {
        this.started = false;
    }
}
