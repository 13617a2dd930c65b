/*
 * Answers LOAD_BINDDEFINE by listing the binding definitions that apply to one node. The body
 * holds the node location, DBProcessHelper maps it to a node type, and ProtocolManager supplies
 * all binding definitions keyed by name. Each definition whose container type equals the node type
 * becomes a struct holding its invoker, config and parser class names plus its name.
 * NewConvertUtil packs the structs into the reply.
 */
package com.dc.esb.monitor.impls.server;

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
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.InvokerDesc;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

@InvokerDesc(code = "LOAD_BINDDEFINE", type = "Server", description = "Load BindingDefine")
public class LoadBindDefine implements ICompInvoker{
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadBindDefine.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        CompositeData cd = new CompositeData();
        try {
            String location = new String(body, "utf8");
            // A negative type means the location is not known, and the reply is then a packed
            // empty CompositeData.
            int locationType = DBProcessHelper.getNodeType(location);
            if (locationType > -1) {
                Map<String,BindingDefine> defineMap = new ProtocolManager().getBindTypeDefine();
                Array array = new Array();
                if (defineMap != null && defineMap.size() > 0) {
                    Iterator<BindingDefine> it = defineMap.values().iterator();
                    while (it.hasNext()) {
                        BindingDefine define = it.next();
                        // For example, with node type 1 and definitions of container types 1, 2
                        // and 1, the array gets two structs.
                        if (define.getContainerType() != locationType) continue;
                        CompositeData cd2 = new CompositeData();
                        Field invokerF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
                        Field bindingDefineF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
                        Field configF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
                        Field processorF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
                        invokerF.setValue(define.getInvokerImpl());
                        bindingDefineF.setValue(define.getName());
                        configF.setValue(define.getConfigImpl());
                        processorF.setValue(define.getParserImpl());
                        // The parser implementation is sent under the key processorimpl.
                        cd2.addField("invokerimpl", invokerF);
                        cd2.addField("configimpl", configF);
                        cd2.addField("processorimpl", processorF);
                        cd2.addField("bindingDefineName", bindingDefineF);
                        // projectName is added only when the definition has a project id, so
                        // readers must allow for it being absent.
                        if (define.getProjectid() != null) {
                            Field projectName = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
                            projectName.setValue(define.getProjectid());
                            cd2.addField("projectName", projectName);
                        }
                        array.addStruct(cd2);
                    }
                    // Added whenever the map is non-empty, even if no definition matched, so the
                    // caller may get an empty "defines" array; an empty map leaves the key out.
                    cd.addArray("defines", array);
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        // Packing happens on every path, including a decoding failure, so the caller always gets a
        // reply.
        return new NewConvertUtil().pack(cd);
	}

}
