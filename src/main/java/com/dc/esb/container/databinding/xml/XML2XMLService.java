/*
 * Maps the current request's data onto a target structure, using the transforms configured for the
 * service id stored under the context key "currentid", and then serializes the mapped object to
 * XML. A MappingEngine is set up for many-to-one rules with SDO-to-SDO processing, then run over
 * the incoming data, the context and those transforms. The XML produced is handed back into the
 * context as the new original data, while invoke itself always returns the data it was given. If
 * there are no transforms or the mapping yields nothing, an error code and message go into the
 * context instead.
 */
package com.dc.esb.container.databinding.xml;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.databinding.MappingEngine;
import com.dc.esb.container.databinding.MappingProcessors;
import com.dc.esb.container.databinding.MappingRules;
import com.dc.esb.container.databinding.MappingTypes;
import com.dc.esb.container.databinding.TransformConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sdo.impls.DataObjectHelperImpl;
import com.dc.esb.container.sdo.interfaces.DataObject;
import com.dc.esb.sdo.transforms.Transform;

import java.util.List;

/**
 * <p/>
 * XML到XML的转换
 */
public class XML2XMLService implements IBaseService {
    private static final MyLog log = MyLogHelper.getFactory().getLog(XML2XMLService.class);

    private boolean started = false;

    public IServiceDataObject invoke(IServiceDataObject data,IBaseContext context) throws InvokeException {
        Object originalData = context.getLocalizedValue("originalData");
        String result = null;
        if(log.isDebugEnabled()){
        	log.debug("开始调用XML2XMLService服务");
        }
        // String.valueOf turns a missing id into the text "null", which is then used as the lookup
        // key.
        String toid = String.valueOf(context.getLocalizedValue("currentid"));

        TransformConfig transformConfig = TransformConfig.getInstance();
        List<Transform> transforms = transformConfig.getTransforms(toid);
        if (transforms.size() > 0) {
            // The source text is used only for the debug log; the mapping itself works on data and
            // context.
            String sourceXML = String.valueOf(originalData);
            if(log.isDebugEnabled()){
            	log.debug("源xml\n" + sourceXML);
            }
            MappingEngine mappingEngine = new MappingEngine();
            mappingEngine.setMappingRules(MappingRules.MultiOnOne);
            mappingEngine.setMappingProcessors(MappingProcessors.SDO2SDO);
            mappingEngine.setMappingTypes(MappingTypes.XML2SDOService);
            // A null result means the mapping failed; result then stays null, so the shared
            // failure branch below reports it.
            DataObject targetSDO = mappingEngine.startMapping(data, context, transforms);
            if (targetSDO == null) {
                log.error("XML2XML映射失败");
            } else {
                result = DataObjectHelperImpl.save(targetSDO);
            }
        } else {
            log.error("服务" + toid + "没有配置Transform");
        }

        if (result == null) {
            String errmsg = "调用XML2XMLService服务失败";
            log.error(errmsg);
            context.setDelocalizedValue("code", "ESB-E-000003");
            context.setDelocalizedValue("message", errmsg);
        } else {
            // The converted XML goes to ContextDataHelper as the context's original data; this is
            // the only place the output goes, since invoke returns its input unchanged.
            ContextDataHelper.injectOriginalData(context,result);
            if (log.isDebugEnabled()) {
                log.debug("调用XML2XMLService服务成功\n" + result);
            }
        }

        return data;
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
