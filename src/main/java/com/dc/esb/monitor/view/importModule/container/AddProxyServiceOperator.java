/*
 * Saves a composite proxy service taken from the ServiceModel at position 0 of the request list.
 * It checks the name and engine configuration, sets the proxy type to "out" and the service ID,
 * and validates the config with ProxyService.checkValidate. It then inserts or updates the proxy
 * config, validates and saves the service through the service manager adaptor, and finally marks
 * the serviceinfo row as a PROXY service that is not prepared. Each failure is returned as a
 * Message string instead of being thrown.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.resource.ProxyService;
import com.dc.esb.rest.util.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddProxyServiceOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        ProxyService ps =  new ProxyService();
        List reqList = (List) bean;
        ServiceModel model = (ServiceModel)reqList.get(0);
        try{
            Service curService = model.morhp2Service(false);
            if(curService.getName()==null || ! NamingUtil.isValid(curService.getName())){
                return Message.buildExceptionMessage("服务名称不合法");
            }
            if(model.getConf() == null){
                return Message.buildExceptionMessage("组合服务配置信息未找到");
            }
            // A null or empty engine config gives the same message as a missing config.
            if(model.getConf().getEngineConfig() == null || "".equals(model.getConf().getEngineConfig())){
                return Message.buildExceptionMessage("组合服务配置信息未找到");
            }

            //初始服务配置类型
            model.getConf().setProxyType("out");
            model.getConf().setServiceId(model.getName());

            //1.校验代理服务配置信息
            String msg = ps.checkValidate(model.getConf());
            if(msg != null){
                return Message.buildFieldMessage(msg);
            }

            //2.保存代理服务定义文件
            ProxyServiceSvc proxySvc = new ProxyServiceSvc();
            //2.1保存代理服务
            boolean result = false;
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("serviceid", curService.getName());
            // If the getProxyConfig query finds a row for this service name, the config is
            // updated; otherwise it is added, so importing the same service again updates it
            // instead of adding a second one.
            if(DBProcessHelper.execute(new DBGhost("getProxyConfig",map)).size()>0){
                result = proxySvc.updateProxyConfig(model.getConf());
            }else{
                result = proxySvc.addProxyConfig(model.getConf());
            }
            if(!result){
                // The proxy config is written before the service is validated, so a later
                // validation or update failure still leaves the stored config in place.
                return Message.buildFieldMessage(proxySvc.getMessage());
            }
            msg = curService.validate();
            try{
                if(msg != null){
                    return Message.buildFieldMessage(msg);
                }

                msg = Util.getSvcMngAdaptor().updateSevice(curService);
                if(msg == null){
                    //服务不用初始化,更新实际的服务类型
                    DBProcessHelper helper = new DBProcessHelper();
                    // Only the row matching both the service name and the current outbound
                    // location from GlobalParam is changed.
                    helper.addBatch("update serviceinfo set servicetype='PROXY',prepared='false' where serviceid ='"+ quoteLiteral(curService.getName()) +
                            "' and location='" + quoteLiteral(GlobalParam.getInstance().getCurOutLoc()) + "'");
                    helper.submit();
                    return Message.buildSuccessMessage("组合服务保存成功");
                } else{
                    return Message.buildFieldMessage(msg);
                }
            }catch (Exception e1){
                return Message.buildExceptionMessage(e1);
            }

        }catch(Exception e){
            // Unlike the inner catch, this one prints the stack and returns only the exception's
            // message text.
            e.printStackTrace();
            return Message.buildExceptionMessage(e.getMessage());
        }
    }

    /**
     * quoteLiteral doubles each single quote, so O'Neil becomes O''Neil and stays inside the SQL
     * string literal. A null value stays null and is joined into the SQL as the text null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
