/*
 * Reports every service deployed in the local container together with whether it is started.
 * invoke reads all service cells from LscManagerContainer and builds one struct per cell with the
 * string fields name and started. It collects these in an array named components and returns the
 * result packed into bytes by NewConvertUtil.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class GetSvcListInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(GetSvcListInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties prop) {
        CompositeData cd = new CompositeData();
        Array array = new Array();

        try {
            IServiceCell[] components = LscManagerContainer.getInstance().getAllServices();
            for (IServiceCell cell : components) {
                CompositeData component = new CompositeData();
                Field isstarted = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
                Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
                // started holds the text "true" or "false" produced by String.valueOf.
                isstarted.setValue(String.valueOf(cell.isStarted()));
                nameField.setValue(cell.getServiceName());
                component.addField("name", nameField);
                component.addField("started", isstarted);
                array.addStruct(component);
            }
        } catch (ManagementException e1) {
            // The reply still goes out after a ManagementException. It holds the structs built so
            // far, or none if getAllServices itself failed.
            e1.printStackTrace();
        }
        // The components array is added even when empty, so a reader always finds the key.
        cd.addArray("components", array);
        if(log.isDebugEnabled()){
        	// The debug message gives the number of services and the array contents.
        	log.debug("容器中包含服务:"+array.size()+"\n"+array);
        }
        return new NewConvertUtil().pack(cd);
    }
}
