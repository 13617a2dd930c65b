package com.dc.esb.container.databinding.sdo;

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

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * <p/>
 * SDO到SDO的转换：源报文(originalData，SDO或其XML)按映射填入目标实例，结果XML放回originalData
 */
public class SDO2SDOService implements IBaseService {
    private static final MyLog log = MyLogHelper.getFactory().getLog(SDO2SDOService.class);

    private boolean started = false;

    public IServiceDataObject invoke(IServiceDataObject data,IBaseContext context) throws InvokeException {
        Object originalData = context.getLocalizedValue("originalData");
        String result = null;
        if(log.isDebugEnabled()){
        	log.debug("开始调用SDO2SDOService服务");
        }
        String toid = String.valueOf(context.getLocalizedValue("currentid"));

        TransformConfig transformConfig = TransformConfig.getInstance();
        List<Transform> transforms = transformConfig.getTransforms(toid);
        if (transforms.size() > 0) {
            // 映射引擎的SDO2SDOService从originalData取源SDO
            DataObject sourceSDO = null;
            if (originalData instanceof DataObject) {
                sourceSDO = (DataObject) originalData;
            } else if (originalData instanceof byte[]) {
                sourceSDO = DataObjectHelperImpl.load(new ByteArrayInputStream((byte[]) originalData));
            } else if (originalData != null) {
                sourceSDO = DataObjectHelperImpl.load(String.valueOf(originalData));
            }
            if (sourceSDO == null) {
                log.error("非法的源SDO");
            } else {
                ContextDataHelper.injectOriginalData(context, sourceSDO);
                MappingEngine mappingEngine = new MappingEngine();
                mappingEngine.setMappingRules(MappingRules.MultiOnOne);
                mappingEngine.setMappingProcessors(MappingProcessors.SDO2SDO);
                mappingEngine.setMappingTypes(MappingTypes.SDO2SDOService);
                DataObject targetSDO = mappingEngine.startMapping(data, context, transforms);
                if (targetSDO == null) {
                    log.error("SDO2SDO映射失败");
                } else {
                    result = DataObjectHelperImpl.save(targetSDO);
                }
            }
        } else {
            log.error("服务" + toid + "没有配置Transform");
        }

        if (result == null) {
            String errmsg = "调用SDO2SDOService服务失败";
            log.error(errmsg);
            context.setDelocalizedValue("code", "ESB-E-000003");
            context.setDelocalizedValue("message", errmsg);
            ContextDataHelper.injectOriginalData(context, originalData);
        } else {
            ContextDataHelper.injectOriginalData(context,result);
            if (log.isDebugEnabled()) {
                log.debug("调用SDO2SDOService服务成功\n" + result);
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
