/*
 * Admin command that unpacks the request body into a CompositeData and hands its "AdapterList"
 * array to a new DataAdapterManager for registration, answering with a serialized ResultData. The
 * result starts as SUCCESS and is switched to ERROR with a message when the body is null or empty,
 * when unpacking returns null, or when any step throws.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.util.DataAdapterManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class AddAdapterInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            AddAdapterInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {

        ResultData rd = new ResultData();
        rd.setResultType("SUCCESS");

        if (body != null && body.length > 0) {
            try {
                NewConvertUtil util = new NewConvertUtil();
                CompositeData cd = util.unpack(body);
                if (cd != null) {
                    Array array = cd.getArray("AdapterList");
                    DataAdapterManager daManager = new DataAdapterManager();
                    // The array is passed as read; a body without an "AdapterList" field reaches
                    // the manager with whatever getArray returns for a missing field.
                    daManager.registerDataAdapter(array);
                } else {
                    rd.setResultMessage("无效的请求适配器配置");
                    rd
                            .setResultType("ERROR");
                }
            } catch (Exception e) {
                log.error(e, e);
                // The exception text is appended directly to the fixed prefix, so a null message
                // shows as "null".
                rd.setResultMessage("受控端添加适配器失败" + e.getMessage());
                rd.setResultType("ERROR");
            }
        } else {
            rd.setResultMessage("无效的请求报文");
            rd.setResultType("ERROR");
        }
        return rd.toByteArray();
    }

}
