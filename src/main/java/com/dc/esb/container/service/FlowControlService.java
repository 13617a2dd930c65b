/*
 * Applies for a flow-control token before a request is served, but only when ContainerConfig
 * reports that tokens are open. invoke builds a Properties request from dimension values read out
 * of the context. It uses the priority list held by the shared FlowControlServerManager, or the
 * manager's local list when that is null, and then asks ClientDispatch for a token. A granted
 * token id is stored in the context under "tokenID", and a reply without one marks the context
 * with an error. getFlowDimension fills the manager's list over HTTP, with contructDimesion
 * turning the JSON into DimensionBeans. Failures either refuse the request with an error or let it
 * through, depending on the flow.exception.dealmode setting.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.client.ClientDispatch;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.FlowControlServerManager;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlDataBean;
import com.renribex.impls.esb.ESBConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FlowControlService implements IBaseService{

    /**
     * Starts as true, so isStarted reports true even before start is called.
     */
    private boolean started = true;
    private static final MyLog log = MyLogHelper.getFactory().getLog(FlowControlService.class);
    /**
     * Shared singleton: contructDimesion writes its priority list and invoke reads it, so a list
     * loaded by one instance is seen by every instance.
     */
    private FlowControlServerManager manager =  FlowControlServerManager.getInstance();
    /**
     * Per-instance field that invoke writes on every call, so concurrent calls on one instance
     * share and overwrite it.
     */
    private DimensionBean priority[]  ;
    /**
     * Only its length is used, and it gives getFlowDimension two HTTP attempts.
     */
    private  static String flows[] = new String[]{"mainDataIP","subDataIp"};

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
    	if(ContainerConfig.getInstance().isTokenOpen()) {
            Properties reqProp = new Properties();//通过多个维度的优先级以及关键字构造请求的属性
            // The field is reset from the manager on the next line, so it stays null for as long
            // as the manager has no list, and every such call retries the HTTP load.
            if(priority == null){
                this.priority = getFlowDimension();
            }
            String value = null;
            // From here on, the manager's array picks the branch: non-null uses the remote list,
            // and null falls back to the local list.
            this.priority = manager.getPriority();
            if(priority != null){//可以远程服务器可以请求
                for(DimensionBean bean : this.priority){
                    String key = bean.getName();//维度的名字
                    // Dimensions with a blank name are skipped rather than looked up.
                    if(key == null || "".equals(key)){
                        continue;
                    }
                    // A compound dimension has comma-separated names; each one is looked up and
                    // the values are joined with commas, skipping nulls. For example, "a,b" with
                    // a="X" and b missing gives "X", and with both missing it gives null.
                    if(key.indexOf(",")!=-1){
                        StringBuilder builder = new StringBuilder();
                        String complexDimension[] = key.split(",");
                        for(String dimension : complexDimension){
                            String temp = context.getDelocalizedValue(dimension);
                            if(temp != null)
                                builder.append(temp).append(",");
                        }
                        // Removes the comma that follows the last appended value.
                        value = builder.length() == 0 ? null : builder.deleteCharAt(builder.length()-1).toString();
                    }else{
                        value = context.getDelocalizedValue(key);//维度的值
                    }
                    // A missing value for an available dimension is always logged. The default
                    // mode "allow" carries on without that key, while "refuse" sets ESB-E-000000
                    // and returns data before any token is requested.
                    if(value == null && bean.isAvailable())
                    {
                        String messsage = "维度" + key + "对应的关键字为：" + value;
                        if(log.isErrorEnabled())
                            log.error(messsage);
                        if("refuse".equals(
                                ESBConfig.getConfig().getProperty("flow.exception.dealmode", "allow"))){
                            AdaptorHelper.setError(context, "ESB-E-000000",messsage);
                            return data;
                        }
                    }
                    else if(value != null && bean.isAvailable()){//维度在明细表中而且可用
                        reqProp.setProperty(key,value);
                    }
                }
            }else{//远程服务器无法请求或者服务器超时
                // On this branch the local list is fetched from the manager again on every call.
                DimensionBean localPriority[] = manager.getLocalPriority();//在这里调用了本地空缺策略,每次都要
                reqProp = new Properties();
                if(localPriority != null){
                    for(DimensionBean bean : localPriority){
                        String key = bean.getName();//维度的名字
                        if(key == null || "".equals(key)){
                            continue;
                        }
                        if(key.indexOf(",")!=-1){//处理复合维度
                            StringBuilder builder = new StringBuilder();
                            String complexDimension[] = key.split(",");
                            for(String dimension : complexDimension){
                                String temp = context.getDelocalizedValue(dimension);
                                if(temp != null)
                                    builder.append(temp).append(",");
                            }
                            value = builder.length() == 0 ? null : builder.deleteCharAt(builder.length()-1).toString();
                        }else{
                            value = context.getDelocalizedValue(key);//维度的值
                        }

                        if(value == null && bean.isAvailable())
                        {
                            String messsage = "维度" + key + "对应的关键字为：" + value;
                            if(log.isErrorEnabled())
                                log.error(messsage);
                            if("refuse".equals(
                                    ESBConfig.getConfig().getProperty("flow.exception.dealmode", "allow"))){
                                AdaptorHelper.setError(context, "ESB-E-000000",messsage);
                                return data;
                            }
                        }
                        else if(value != null){//维度在明细表中
                            reqProp.setProperty(key,value);
                        }
                    }
                }
                // Set after the loop, so the marker is sent even when localPriority is null and
                // the request is otherwise empty.
                reqProp.setProperty(TokenKeywords.ISCLIENT,TokenKeywords.ISCLIENT);//在token服务器端判断是否是本地缓存的客户端
            }

            String message = null;
            // A start time is only taken when debug logging is on; the same check guards the
            // elapsed-time log below, so the zero value is never used in a calculation.
            long timeBeforeToken = 0L;
            if(log.isDebugEnabled()){
                timeBeforeToken = System.currentTimeMillis();
            }
            String tokenID = null;
            if(log.isDebugEnabled())
                log.debug("Start to achieve token ");
            Properties properties = null;
            try {
                // Any exception lands in the catch below, including the NullPointerException
                // raised by getProperty if getTokenProps returns null.
                properties = ClientDispatch.getInstance().getTokenProps(reqProp);
                tokenID = properties.getProperty(TokenKeywords.TOKENID);
                if(log.isDebugEnabled())
                    log.debug("tokenID:" + tokenID);
            } catch (Exception e) {
                // In "refuse" mode, ESB-E-000000 is set and the request stops. In the default
                // "allow" mode the exception is only logged, and the request goes on with tokenID
                // and properties both still null.
                if("refuse".equals(
                        ESBConfig.getConfig().getProperty("flow.exception.dealmode", "allow"))){
                    message = "获取流控令牌发生异常";
                    if(log.isErrorEnabled())
                        log.error(message,e);
                    AdaptorHelper.setError(context, "ESB-E-000000",message);
                    return data;
                } else{
                    if(log.isErrorEnabled())
                        log.error(e.getMessage(),e);
                }
            }
            // A reply that lacks TOKENID means no token was granted, and it is reported as
            // ESB-E-000011. When properties is null (the allow-mode exception path) this check
            // does not fire, and execution goes on to store the null tokenID in the context.
            if(tokenID == null && properties!=null){
                //说明返回的是匹配规则（优先级及关键字）
                message = "超出ESB吞吐量，ESB启用流量控制";
                if(log.isErrorEnabled())
                    log.error(message + "  " + "申请令牌结果properties:" + properties);
                AdaptorHelper.setError(context, "ESB-E-000011", message);
                if(log.isDebugEnabled()){
                    long timeAfterToken = System.currentTimeMillis();
                    long time = timeAfterToken - timeBeforeToken;
                    log.debug("FlowControlService" + "申请令牌耗时：" + time + "ms");
                }
                return data;
            }
            ((ITransferableContext)context).setDelocalizedValue("tokenID",tokenID, PropertyType.CONSTANT);
        }else{
            if(log.isInfoEnabled()) {
                log.info("Flow control is not open. Skip applying for token.");
            }
        }
        return data;
    }

    private DimensionBean[] getFlowDimension() {
        boolean isDbOperateFlag = false;
        String result = null;
        DimensionBean [] dims = null;
        // A single client serves both attempts and is shut down after the loop.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        for(int i=0;i<flows.length;i++){
            Gson gson = new Gson() ;
            List<MultiFlowCtrlDataBean> list = new ArrayList<>();
            String loopIp = ESBConfig.getConfig().getProperty("mainDataIP");
            String port = "8771";
            if(i==1){
                port = "8772";
                loopIp =   ESBConfig.getConfig().getProperty("subDataIP");
            }
            String prefixUrl = new StringBuilder().append("http://")
                .append(loopIp).append(":").append(port).append("/").append("flowdim")
                .append("/").append("getDim")
                .toString();
            if(!isDbOperateFlag){
            	HttpGet get = new HttpGet(prefixUrl);
                HttpUriRequest httpost = get;
                HttpResponse response = null;
                try {
                    response = httpclient.execute(httpost);
                    HttpEntity entity = response.getEntity();
                    EntityUtils.getContentCharSet(entity);
                    String body = EntityUtils.toString(entity);
                    // The anonymous TypeToken keeps the generic element type, so Gson builds
                    // MultiFlowCtrlDataBean objects rather than maps.
                    list = gson.fromJson(body, new TypeToken<List<MultiFlowCtrlDataBean>>(){}.getType());
                    //构造dim
                    contructDimesion(list);
                }catch (Exception e) {
                   // An error from either server is logged and swallowed, with i choosing the
                   // message: 0 for the main server, 1 for the backup.
                   if(log.isErrorEnabled()){
                       String message = "";
                       if(i==0)
                           message = "从主流空服务器获取数据失败";
                       else
                           message = "从备流控服务器获取数据失败";
                       log.error(message);
                   }
                }
            }
        }
        // Releases the client's connections once both attempts are over, whether or not they
        // succeeded.
        httpclient.getConnectionManager().shutdown();
        return dims;
    }

    /**
     * Maps each MultiFlowCtrlDataBean to a DimensionBean holding the dimension name, priority, the
     * used flag converted with Boolean.valueOf, and the type. The list order is kept, and the
     * array replaces the manager's priority. A null or empty list leaves the manager's current
     * list in place.
     */
    private void contructDimesion(List<MultiFlowCtrlDataBean> list) {
        FlowControlServerManager instance = FlowControlServerManager.getInstance();
        if(list != null && list.size() > 0){
            int j = 0;
            DimensionBean[] dimensions = new DimensionBean[list.size()];
            for(MultiFlowCtrlDataBean multiflow : list){
                DimensionBean dimensionBean = new DimensionBean(multiflow.getDimension(),
                        multiflow.getPriority(),Boolean.valueOf(multiflow.getUsed()),
                        multiflow.getType());
                dimensions[j++] = dimensionBean;
            }
            instance.setPriority(dimensions);
        }
    }

    /**
     * invoke replaces this field with the manager's array on each call, so a value set here only
     * affects whether the next call tries the HTTP load.
     */
    public void setPriority(DimensionBean priority[]){
        this.priority = priority;
    }
    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public void start() throws ServiceMaintainException {
        this.started = true;
    }

    @Override
    public void stop() throws ServiceMaintainException {
        this.started = false;
    }

}
