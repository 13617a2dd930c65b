/*
 * Parses a UTF-8 JSON body holding a "stateArray" of service groups and turns each entry into a
 * priority bean with mode 1. Each group is then registered with the shared ServicePriorityConfig
 * singleton, and a background thread runs ConfigSaver on it. A null body only logs a warning, and
 * encoding or JSON failures are logged or printed. The method still returns SUCCESS rather than an
 * error in those cases.
 */
package com.renribex.impls.esb.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadPrioritiesInvoker extends AbstractAutoRunInvoker
{
    private final static MyLog log = MyLogHelper.getFactory().getLog(LoadPrioritiesInvoker.class);

    @Override
    public byte[] autoRun(byte[] body, Properties headers)
    {
        // 通过消息接口事项优先级的首次添加，单独处理
        if (body != null) {
            try {
                String jsonResult = new String(body, "utf-8");
                // An empty string skips parsing entirely, so no groups are registered and no save
                // thread starts.
                if (!"".equals(jsonResult) && null != jsonResult) {
                    JSONObject resultParam = new JSONObject(jsonResult);
                    // Without a "stateArray" key nothing is changed and nothing is saved.
                    if (resultParam.has("stateArray")) {
                        JSONArray paramArray = resultParam.getJSONArray("stateArray");
                        List<ServicePriorityBean> beanList = new ArrayList<ServicePriorityBean>();

                        // 首先获取一次优先级配置的实例，最后写文件的操作将被放入独立的IO线程中
                        ServicePriorityConfig configMan = ServicePriorityConfig.getInstance();
                        // 此处加载的均为服务组（mode为1）
                        if (paramArray != null && paramArray.length() > 0) {
                            for (int index = 0; index < paramArray.length(); index++) {
                                ServicePriorityBean bean = new ServicePriorityBean();
                                // Each array element must be a JSON object, otherwise the cast
                                // fails.
                                JSONObject obj = (JSONObject) paramArray.get(index);
                                String name = obj.getString("name");
                                // getString throws JSONException when the key is absent. Every
                                // entry must therefore carry a description, or the whole message
                                // is rejected before any group is registered.
                                obj.getString("description");
                                ArrayList<String> svcList = new ArrayList<String>();

                                // The "services" key is optional; without it the group is
                                // registered with an empty service list.
                                if (obj.has("services")) {
                                    JSONArray svcArray = obj.getJSONArray("services");
                                    for (int i = 0; i < svcArray.length(); i++) {
                                        JSONObject svc = (JSONObject) svcArray.get(i);
                                        svcList.add(svc.getString("service"));
                                    }
                                }
                                bean.setServices(svcList);
                                // Both sizes are required and are read as strings, so a missing
                                // key aborts the message the same way as a missing description.
                                String threadCount = obj.getString("threadCount");
                                String bufferSize = obj.getString("bufferSize");
                                bean.setServiceId(name);
                                bean.setBufferSize(bufferSize);
                                bean.setThreadPoolSize(threadCount);
                                // Mode 1 marks a service group, which matches the registration
                                // below: it always goes through addServiceGroupInfo.
                                bean.setMode(1);
                                beanList.add(bean);
                            }
                        }

                        if (log.isDebugEnabled()) log.debug("优先级报文获取成功:" + jsonResult);

                        // 更新内存中的服务优先级信息
                        List<ServicePriorityBean> list = beanList;
                        // Registration starts only after every entry has parsed, so a bad entry
                        // anywhere leaves the in-memory configuration untouched.
                        for (ServicePriorityBean sb : list) {
                            Properties prop = new Properties();
                            prop.setProperty("groupname", sb.getServiceId());
                            // These three property keys are the ones ServicePriorityConfig
                            // receives per group. The same keys are built in
                            // PriorityManageInvoker.
                            prop.setProperty("threadPoolSize", String.valueOf(sb.getThreadPoolSize()));
                            prop.setProperty("messageBufferSize", String.valueOf(sb.getBufferSize()));
                            configMan.addServiceGroupInfo(sb.getServiceId(), prop, sb.getServices());
                        }
                        // Persisting runs on a new thread so file IO does not block the caller.
                        // One thread is started per successful message.
                        new Thread(new ConfigSaver(configMan)).start();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // Parse errors are logged but not reported to the sender, since the method still
                // returns SUCCESS below.
                if (log.isErrorEnabled()) log.error("json报文解析报错");
                e.printStackTrace();
            }
        }else {
            if (log.isWarnEnabled()) log.warn("管理监控服务器无响应");
        }
    return ICompInvoker.SUCCESS;
    }
}
