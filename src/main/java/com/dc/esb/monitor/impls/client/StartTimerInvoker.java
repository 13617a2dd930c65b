/*
 * Handles an admin request to start timers. The request bytes are unpacked into a CompositeData.
 * Each struct in its "timerlist" array becomes a TimerData that is handed to the TimerService's
 * TimerManager, and one result string per entry is collected in a "ret_str" array. The reply is
 * packed back to bytes with NewConvertUtil. A date that fails to parse affects only its own entry,
 * and later entries are still processed.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.techservice.timer.TimerManager;
import com.dc.esb.container.techservice.timer.data.TimerData;
import com.dc.esb.monitor.impls.beans.TimerBean;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

public class StartTimerInvoker implements ICompInvoker {
    private final MyLog log = MyLogHelper.getFactory().getLog(StartTimerInvoker.class);

    /**
     * When the body unpacks to null or the list is empty, retCd never gets a "ret_str" array, so
     * an empty composite is packed and returned.
     */
    @Override
    public byte[] invoke(byte[] body, Properties environment) throws AdminServiceException {
        final NewConvertUtil newConvertUtil = new NewConvertUtil();
        final CompositeData cd = newConvertUtil.unpack(body);
        final CompositeData retCd = new CompositeData();
        if (cd != null) {

            // The manager is looked up once per call, before the loop, and every entry in the
            // request goes to this same manager.
            TimerManager timerManager = (TimerManager) LscManagerContainer.getInstance().getSrvCell("TimerService").getService();
            com.dc.eai.data.Array list = cd.getArray("timerlist");
            if (list.size() > 0) {
                com.dc.eai.data.Array retArray = new com.dc.eai.data.Array();
                // The array is attached before it is filled, so fields added in the loop appear in
                // the reply in the same order as the request entries.
                retCd.addArray("ret_str", retArray);
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    CompositeData timer = list.getStruct(i);
                    String name = timer.getField("name").strValue();
                    String serviceid = timer.getField("serviceid").strValue();
                    String timerType = timer.getField("timerType").strValue();

                    try {
                        // Both times are parsed with the JVM default locale's date-time format, so
                        // the text must match that form exactly. A ParseException on either one
                        // skips creating this timer.
                        Date startTime = DateFormat.getDateTimeInstance().parse(timer.getField("startTime").strValue());
                        Date endTime = DateFormat.getDateTimeInstance().parse(timer.getField("endTime").strValue());
                        String scheduler = timer.getField("scheduler").strValue();
                        int interval = timer.getField("interval").intValue();
                        int repeatTimes = timer.getField("repeatTimes").intValue();
                        String className = timer.getField("className").strValue();
                        TimerData td = new TimerData(name, serviceid, timerType, startTime, endTime, scheduler, interval, repeatTimes, className);
                        TimerBean timerBean = new TimerBean(td);
                        if (log.isDebugEnabled()) {
                            log.debug("启动定时器:" + timerBean.getName());
                        }
                        // The success string is appended only after addTimer returns. Any
                        // exception other than ParseException propagates out of invoke and ends
                        // the whole batch.
                        timerManager.addTimer(td);
                        com.dc.eai.data.Field retField = new com.dc.eai.data.Field(new com.dc.eai.data.FieldAttr(com.dc.eai.data.FieldType.FIELD_STRING, 20));
                        retField.setValue(name + "启动成功");
                        retArray.addField(retField);
                    } catch (ParseException e) {
                        if (log.isErrorEnabled()) {
                            log.error(e, e);
                        }
                        if (log.isErrorEnabled()) {
                            log.error("启动定时器时失败 :" + e.getMessage());
                        }
                        com.dc.eai.data.Field retField = new com.dc.eai.data.Field(new com.dc.eai.data.FieldAttr(com.dc.eai.data.FieldType.FIELD_STRING, 20));
                        retField.setValue("启动定时器时失败 :" + e.getMessage());
                        retArray.addField(retField);
                    }
                }
            }
        }
        return new NewConvertUtil().pack(retCd);
    }
}
