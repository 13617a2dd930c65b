/*
 * Answers a LOAD_BINDDEFINE admin request with every binding type definition known to the protocol
 * manager, packed as a CompositeData. The request body is the caller's location in UTF-8. Each
 * definition becomes one struct of four string fields inside the array "defines". With no
 * definitions, or if the body cannot be decoded, the packed result is an empty CompositeData
 * rather than an error. main runs the invoker standalone against a local configuration.
 */
package com.dc.esb.monitor.view.dualAsyn.invoker;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.InvokerDesc;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 加载绑定类型定义
 */
@InvokerDesc(
        code = "LOAD_BINDDEFINE",
        type = "Server",
        description = "Load BindingDefine")
public class DualAsynLoadBindDefine implements ICompInvoker {


    private static final MyLog log = MyLogHelper.getFactory().getLog(DualAsynLoadBindDefine.class);


    /**
     *
     * @param body
     *        Bytes of the Reload Client location
     *
     * @param headers
     * @return
     *      返回已加载的绑定类型定义包
     * @throws com.renribex.interfaces.esb.AdminServiceException
     */
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        // The result is created before the try so that the encoding-failure branch still returns a
        // packed, possibly empty result.
        CompositeData result = new CompositeData();
        try {
            // Only the body is decoded into the location; headers are not read.
            String location = new String(body, "utf8");
            DBProcessHelper.getNodeType(location);
            Map<String, BindingDefine> defineMap = ProtocolManager.getInstance().getBindTypeDefine();
            Array array = new Array();
            // The "defines" array is added only when at least one definition exists, so a receiver
            // must treat that key as optional.
            if (defineMap != null && defineMap.size() > 0) {
                Iterator<BindingDefine> it = defineMap.values().iterator();
                while (it.hasNext()) {
                    BindingDefine define = it.next();
                    CompositeData item = new CompositeData();
                    Field invokerF = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
                    Field bindingDefineF =  new Field(new FieldAttr(FieldType.FIELD_STRING,10));
                    Field configF =  new Field(new FieldAttr(FieldType.FIELD_STRING,10));
                    Field processorF =  new Field(new FieldAttr(FieldType.FIELD_STRING,10));
                    invokerF.setValue(define.getInvokerImpl());
                    bindingDefineF.setValue(define.getName());
                    configF.setValue(define.getConfigImpl());
                    processorF.setValue(define.getParserImpl());
                    // The receiver reads these fixed keys. processorimpl carries the parser
                    // implementation, and two definitions, for example, yield a "defines" array of
                    // two structs.
                    item.addField("invokerimpl", invokerF);
                    item.addField("configimpl", configF);
                    item.addField("processorimpl", processorF);
                    item.addField("bindingDefineName", bindingDefineF);

                    array.addStruct(item);
                }
                result.addArray("defines", array);
            }

        } catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(result);
        }

        // Packing happens even after a decode failure, so the caller gets bytes in both cases.
        return new NewConvertUtil().pack(result);
    }

    public static void main(String ... args) {

        try {
            // Sets the install path system property and initialises DBConnection before invoke,
            // passing null headers, which invoke does not read.
            System.setProperty("com.dc.install_path", "C:\\SmartESB\\StandAlone\\configs\\console_conf");
            DBConnection.init();
            DualAsynLoadBindDefine bd = new DualAsynLoadBindDefine();
            bd.invoke("comsumer".getBytes("UTF-8"), null);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
