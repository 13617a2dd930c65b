/*
 * Turns a JSON batch of service validity-period settings into ServicePeriod entries and inserts
 * them into the ClientServicePeriodCheck singleton. autoRun decodes the body as UTF-8 and reads
 * the "stateArray" entries. For each entry it builds a strategy list from the non-empty
 * expressions, then picks one of five dimensions from which of service, channel, channelSystem and
 * system are filled in. Beans from all entries are gathered first and handed over in a single
 * updateServicePeriod("insert", ...) call after the loop, so a failure on any entry means nothing
 * from the batch is inserted. Every outcome, including errors, returns ICompInvoker.SUCCESS.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.ClientServicePeriodCheck;
import com.dc.esb.container.serviceperiod.PeriodStrategy;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.container.serviceperiod.impl.DateIntervalStrategy;
import com.dc.esb.container.serviceperiod.impl.DayStrategy;
import com.dc.esb.container.serviceperiod.impl.MonthStrategy;
import com.dc.esb.container.serviceperiod.impl.WeekStrategy;
import com.dc.esb.container.serviceperiod.impl.YearStrategy;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadPeriodsInvoker extends AbstractAutoRunInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(LoadPeriodsInvoker.class);

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {

        try {

            String jsonResult = new String(body, "utf-8");
            if (log.isDebugEnabled()) {
                log.debug("有效期管理报文获取成功:" + jsonResult);
            }
            // getJSONArray and getString throw a JSONException when a key is absent, so each entry
            // must carry all eleven string keys read below; otherwise the catch at the end drops
            // the whole batch.
            JSONObject resultParam = new JSONObject(jsonResult);
            JSONArray paramArray = resultParam.getJSONArray("stateArray");
            List<ServicePeriod> beanList = new ArrayList<ServicePeriod>();
            if (paramArray != null && paramArray.length() > 0) {
                for (int index = 0; index < paramArray.length(); index++) {
                    JSONObject obj = (JSONObject) paramArray.get(index);
                    String channel = obj.getString("channel");
                    String channelSystem = obj.getString("channelSystem");
                    String system = obj.getString("system");
                    String svcInSys = obj.getString("svcInSys");
                    String service = obj.getString("service");
                    String dateExpression = obj.getString("dateExpression");
                    String monthExpression = obj.getString("monthExpression");
                    String dayExpression = obj.getString("dayExpression");
                    String weekExpression = obj.getString("weekExpression");
                    String timeExpression = obj.getString("timeExpression");
                    String enable = obj.getString("enable");

                    // Gets one strategy per non-empty expression, in date, day, month, week, time
                    // order; an entry whose five expressions are all empty gets an empty list.
                    List<PeriodStrategy> strategyList = new ArrayList<PeriodStrategy>();

                    //解析具体的策略实例
                    if (!"".equals(dateExpression)) {
                        DateIntervalStrategy date = new DateIntervalStrategy(dateExpression);
                        strategyList.add(date);
                    }
                    if (!"".equals(dayExpression)) {
                        DayStrategy day = new DayStrategy(dayExpression);
                        strategyList.add(day);
                    }
                    if (!"".equals(monthExpression)) {
                        MonthStrategy month = new MonthStrategy(monthExpression);
                        strategyList.add(month);
                    }
                    if (!"".equals(weekExpression)) {
                        WeekStrategy week = new WeekStrategy(weekExpression);
                        strategyList.add(week);
                    }
                    if (!"".equals(timeExpression)) {
                        YearStrategy year = new YearStrategy(timeExpression);
                        strategyList.add(year);
                    }
                    //剩下五个维度的解析
                    if (!"".equals(service) && "".equals(channel) && "".equals(channelSystem) && "".equals(system)) {
                        //a)	服务名
                        ServicePeriod periodBean = new ServicePeriod();
                        // Service only: type "1", no channel id, and the bean is named by the
                        // service itself.
                        periodBean.setServiceType("1");
                        periodBean.setChannelId("");
                        periodBean.setServiceName(service);
                        periodBean.setRealChannel(false);
                        periodBean.SetStrategys(strategyList);
                        beanList.add(periodBean);

                    } else if ("".equals(service) && "".equals(channel) && "".equals(channelSystem) && !"".equals(system)) {
                        //b)	系统名
                        String[] split = svcInSys.split("~");
                        // svcInSys lists the system's services joined by "~". For example, "S1~S2"
                        // gives two type "1" beans named S1 and S2, and every bean of this entry
                        // shares the same strategyList instance. The system value itself only
                        // selects this branch.
                        for (int i=0; i < split.length; i++) {
                            ServicePeriod periodBean = new ServicePeriod();
                            periodBean.setServiceType("1");
                            periodBean.setChannelId("");
                            periodBean.setServiceName(split[i]);
                            periodBean.setRealChannel(false);
                            periodBean.SetStrategys(strategyList);
                            beanList.add(periodBean);
                        }
                    } else if (!"".equals(service) && !"".equals(channel) && "".equals(channelSystem) && "".equals(system)) {
                        //c)	渠道名的服务
                        ServicePeriod periodBean = new ServicePeriod();
                        // Service within a channel: type "4", and the channel value becomes the
                        // channel id.
                        periodBean.setServiceType("4");
                        periodBean.setChannelId(channel);
                        periodBean.setRealChannel(false);
                        periodBean.setServiceName(service);
                        periodBean.SetStrategys(strategyList);
                        beanList.add(periodBean);
                    } else if (!"".equals(service) && "".equals(channel) && !"".equals(channelSystem) && "".equals(system)) {
                        //d)	渠道系统的服务
                        ServicePeriod periodBean = new ServicePeriod();
                        // Service within a channel system: type "5", and the channelSystem value
                        // becomes the channel id.
                        periodBean.setServiceType("5");
                        periodBean.setChannelId(channelSystem);
                        periodBean.setRealChannel(false);
                        periodBean.setServiceName(service);
                        periodBean.SetStrategys(strategyList);
                        beanList.add(periodBean);
                    } else if ("".equals(service) && "".equals(channel) && !"".equals(channelSystem) && "".equals(system)) {
                        //e)	渠道系统
                        ServicePeriod periodBean = new ServicePeriod();
                        // Channel system alone: type "3", and the channelSystem value goes into
                        // the service name while the channel id stays empty.
                        periodBean.setServiceType("3");
                        periodBean.setChannelId("");
                        periodBean.setRealChannel(false);
                        periodBean.setServiceName(channelSystem);
                        periodBean.SetStrategys(strategyList);
                        beanList.add(periodBean);
                    } else {
                        // Any other mix yields no bean for this entry, and the loop moves on to
                        // the next one. Examples are service together with system, or channel
                        // without service.
                        if (log.isErrorEnabled()) {
                            log.error("this period demension is not existing...");
                        }
                    }
                }
            }
            ClientServicePeriodCheck client = ClientServicePeriodCheck.getInstance();
            // The insert runs only when at least one bean was built, so an empty array or one
            // where every entry was rejected leaves the checker untouched.
            if (beanList != null && !beanList.isEmpty()) {
                client.updateServicePeriod("insert", beanList);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                // Only the exception's string form is logged, without a stack trace, and beans
                // built before the failure are discarded too.
                log.error("load service periods failed: " + e);
            }
        }

        // SUCCESS is returned even after a failure, so the result does not tell the caller whether
        // any periods were loaded.
        return ICompInvoker.SUCCESS;
    }
}
