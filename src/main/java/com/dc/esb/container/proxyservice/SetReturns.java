/*
 * Copies values between a message's data object, its headers and its beans, following rules that
 * RuleHelper parses from the text given to loadVars. process changes nothing until rules are
 * loaded.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.proxyservice.extend.ExtendedProcess;
import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.List;

public class SetReturns implements ExtendedProcess  {
    private List<VarInfo> vars;
    private static final String context = "context";
    private static final String sdo = "sdo";
    private static final String dh = "=";

    @Override
    public void loadVars(String ss) {
        vars = RuleHelper.getVarInfos(ss);
    }

    @Override
    public ExchangeMessage process(ExchangeMessage exchangeMessage) {
        ContainerExchangeMessage cem = (ContainerExchangeMessage)exchangeMessage;
        if(vars != null){
            for(VarInfo vinfo : vars){
                // Untyped rules write parameter-variable headers; a given type is upper-cased and
                // looked up by name in PropertyType.
                PropertyType type = vinfo.getType() == null ? PropertyType.PARAMVAR : PropertyType.valueOf(vinfo.getType().toUpperCase());
                // From "sdo": with a path, that data value becomes header proxyKey; without one,
                // saveSDO flattens all the data into proxyKey@path headers. Rules naming any other
                // source are ignored.
                if(vinfo.getFrom().equals(sdo)){
                    if(vinfo.getPath() != null && !"".equals(vinfo.getPath())){
                        cem.setHeader(vinfo.getProxyKey(), (String)cem.getData().get(vinfo.getPath()), type);
                    }else{
                        cem = (ContainerExchangeMessage)TransformToSDO.saveSDO(vinfo.getProxyKey(), cem, cem.getData());
                    }
                }else if(vinfo.getFrom().equals(context)){
                    // From "context": with a path, the object saved under proxyKey is rebuilt from
                    // headers and the path's value is stored as header proxyKey; otherwise the
                    // value of bean serviceKey is copied there.
                    if(vinfo.getPath() != null && !"".equals(vinfo.getPath())){
                        IServiceDataObject sdo = TransformToSDO.loadSDO(vinfo.getProxyKey(), cem);
                        cem.setHeader(vinfo.getProxyKey(), sdo.get(vinfo.getPath()).toString(), type);
                    }else{
                        cem.setHeader(vinfo.getProxyKey(), cem.getBean(vinfo.getServiceKey()).getValue(), type);
                    }
                }
            }
        }
        return cem;
    }
}
