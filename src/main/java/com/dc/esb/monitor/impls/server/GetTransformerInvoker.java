/*
 * Returns the format-transformer configuration for the service id in the UTF-8 body.
 * LoadTransformersInvoker.loadSingle fills an Array, which goes under the key "tranformers" in a
 * CompositeData that NewConvertUtil packs to bytes. Null is returned only when UTF-8 decoding
 * fails.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class GetTransformerInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(GetTransformerInvoker.class);
    
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        try {
            String svcid = new String(body,"utf-8");
            if (log.isDebugEnabled()) {
                // The MXSD_DISTINCT_FROM header is used here only to name the caller in the debug
                // log.
                log.debug("客户端[" + headers.getProperty("MXSD_DISTINCT_FROM") + "]请求获取格式转换配置["+svcid+"]");
            }
            CompositeData cd = new CompositeData();
            Array array = new Array();
            new LoadTransformersInvoker().loadSingle(svcid, array);
            cd.addArray("tranformers", array);
            return new NewConvertUtil().pack(cd);
        } catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return null;
    }

}
