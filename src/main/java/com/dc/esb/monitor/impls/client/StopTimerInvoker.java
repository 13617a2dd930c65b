/*
 * Deletes named timers from the timer service and reports the outcome for each one. The body is
 * unpacked into a CompositeData whose timerlist array holds one struct per timer, each with a name
 * field. The reply is a CompositeData with a ret_str array of string messages, packed back to
 * bytes on every path. The TimerManager comes from the LscManagerContainer cell registered as
 * TimerService.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.techservice.timer.TimerManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class StopTimerInvoker implements ICompInvoker {
    private final MyLog log = MyLogHelper.getFactory().getLog(StopTimerInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties environment) throws AdminServiceException {
        final NewConvertUtil newConvertUtil = new NewConvertUtil();
        final CompositeData cd = newConvertUtil.unpack(body);
        final CompositeData retCd = new CompositeData();
        com.dc.eai.data.Array retArray = new com.dc.eai.data.Array();
        // ret_str is attached before any work, so a null unpacked request still gets a reply
        // holding an empty array.
        retCd.addArray("ret_str", retArray);
        if (cd != null) {
            TimerManager timerManager = (TimerManager) LscManagerContainer.getInstance().getSrvCell("TimerService").getService();
            com.dc.eai.data.Array list = cd.getArray("timerlist");
            // When the cell yields no TimerManager, one error message is returned and no timer is
            // touched.
            if (timerManager == null) {
                com.dc.eai.data.Field retField = new com.dc.eai.data.Field(new com.dc.eai.data.FieldAttr(com.dc.eai.data.FieldType.FIELD_STRING, 20));
                retField.setValue("初始化TimerManager错误");
                retArray.addField(retField);
            } else {
                if (list.size() > 0) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        CompositeData timer = list.getStruct(i);
                        String name = timer.getField("name").strValue();
                        // Each timer is deleted on its own: a failure is logged and recorded as
                        // its own message, and the loop carries on. A list of three timers with
                        // one failure therefore gives three messages in list order.
                        try {
                            timerManager.deleteTimer(name);
                            com.dc.eai.data.Field retField = new com.dc.eai.data.Field(new com.dc.eai.data.FieldAttr(com.dc.eai.data.FieldType.FIELD_STRING, 20));
                            retField.setValue("定时器[" + name + "]成功停止");
                            retArray.addField(retField);
                        } catch (Throwable e) {
                            if (log.isErrorEnabled()) {
                                log.error("停止定时器时失败 :" + e.getMessage());
                            }
                            com.dc.eai.data.Field retField = new com.dc.eai.data.Field(new com.dc.eai.data.FieldAttr(com.dc.eai.data.FieldType.FIELD_STRING, 20));
                            retField.setValue("定时器[" + name + "]停止失败");
                            retArray.addField(retField);
                        }
                    }
                }
            }
        }
        return new NewConvertUtil().pack(retCd);
    }
}
