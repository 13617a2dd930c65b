/*
 * Converts between a message's data object and flat headers whose names join an object name, "@"
 * and a data path, and merges one data object into another. saveSDO walks a data object
 * recursively and writes each leaf as a header named like "aaa@" plus the leaf's path. loadSDO and
 * loadSDOExchangeMessage read headers with that prefix back into a new data object, and process
 * does the same for the prefix given to loadVars. headerPersistent writes header-section leaves
 * into a transferable context instead, and margeSDO copies leaves from one object into another at
 * full paths.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.proxyservice.extend.ExtendedProcess;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.governance.metadata.impls.SDO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransformToSDO implements ExtendedProcess{
    /**
     * Key prefix that process matches. It stays empty until loadVars sets it, and an empty prefix
     * accepts every key that contains "@".
     */
    private String proxy_prefix = "";
    /**
     * headerPersistent writes nothing unless sdoName starts with this text.
     */
    private static final String prefix = "sdoheader:";

    @Override
    public void loadVars(String ss) {
        this.proxy_prefix = ss;
    }

    @Override
    public ExchangeMessage process(ExchangeMessage exchangeMessage) {
        ContainerExchangeMessage cem = (ContainerExchangeMessage)exchangeMessage;
        IServiceDataObject targetsdo = DataFactory.newServiceDataObject();
        Map<String,PropertyBean> beans = cem.getAllBeans();
        // Only keys with an "@" after at least one character are used, and the text after the
        // first "@" is the data path: header "aaa@/sdoroot/code" sets /sdoroot/code. Unlike the
        // static loaders, this prefix need not be followed directly by "@".
        for(String key : beans.keySet()){
            int index = key.indexOf("@");
            if(key.startsWith(proxy_prefix) && index > 0){
                String sdoPath = key.substring(index + 1);
                String value = beans.get(key).getValue();
                targetsdo.set(sdoPath,value);
            }
        }
        // The rebuilt object replaces the message data outright, so whatever data the message held
        // before is dropped.
        cem.setData(targetsdo);
        return cem;
    }

    /**
     * Same as process, but only the headers saved under the caller's sdoName ("sdoName@path")
     * are read, and the rebuilt data replaces the message data.
     */
    public static ExchangeMessage loadSDOExchangeMessage(String sdoName,ExchangeMessage exchangeMessage){
        ContainerExchangeMessage cem = (ContainerExchangeMessage)exchangeMessage;
        IServiceDataObject targetsdo = DataFactory.newServiceDataObject();
        Map<String,PropertyBean> beans = cem.getAllBeans();
        for(String key : beans.keySet()){
            int index = key.indexOf("@");
            // Requiring sdoName followed by "@" keeps "aa" from matching headers saved under
            // "aaa".
            if(key.startsWith(sdoName + "@") && index > 0){
                String sdoPath = key.substring(index + 1);
                String value = beans.get(key).getValue();
                targetsdo.set(sdoPath,value);
            }
        }
        cem.setData(targetsdo);
        return cem;
    }

    /**
     * Rebuilds the object saved under sdoName from headers without changing the message.
     * SetReturns and SetVariable use it to read one path of such an object.
     */
    public static IServiceDataObject loadSDO(String sdoName,ExchangeMessage exchangeMessage){
        ContainerExchangeMessage cem = (ContainerExchangeMessage)exchangeMessage;
        IServiceDataObject targetsdo = DataFactory.newServiceDataObject();
        Map<String,PropertyBean> beans = cem.getAllBeans();
        for(String key : beans.keySet()){
            int index = key.indexOf("@");
            if(key.startsWith(sdoName + "@") && index > 0){
                String sdoPath = key.substring(index + 1);
                String value = beans.get(key).getValue();
                targetsdo.set(sdoPath,value);
            }
        }
        return targetsdo;
    }

    /**
     * Flattens data into global-variable headers on the message and returns the message. Data that
     * is null or not an SDO leaves the message unchanged. Headers are named so that loadSDO with
     * the same sdoName can rebuild the object.
     */
    public static ExchangeMessage saveSDO(String sdoName,ExchangeMessage exchangeMessage,IServiceDataObject data){
        ContainerExchangeMessage cem = (ContainerExchangeMessage)exchangeMessage;
        if(data != null && data instanceof SDO){
            SDO sdo =  (SDO)data;
            try {
                HashMap objects = sdo.getMap() ;
                Iterator i = objects.keySet().iterator();
                while(i.hasNext()) {
                    String path = (String)i.next();
                    int index = sdoName.indexOf("@");
                    Object value = objects.get(path) ;
                    StringBuffer keyName = new StringBuffer();
                    // The first call has no "@" in sdoName, so one is inserted between the name
                    // and the path. Recursive calls pass keys that already contain it, and the
                    // child path is appended directly; for example, a list under path P yields
                    // keys like aaa@P[0] followed by each child's path.
                    if(index == -1){
                        keyName.append(sdoName).append("@").append(path);
                    }else{
                        keyName.append(sdoName).append(path);
                    }
                    if(value instanceof SDO) {
                        cem = (ContainerExchangeMessage)saveSDO(keyName.toString(),cem,(SDO)value);
                    } else if(value instanceof List) {
                        List ls = (List)value;
                        int size = ls.size();
                        for (int j = 0; j < size; j++) {
                            StringBuffer subKey = new StringBuffer();
                            subKey.append(keyName).append("[").append(j).append("]");
                            cem = (ContainerExchangeMessage)saveSDO(subKey.toString(),cem,(SDO)ls.get(j));
                        }
                    }else {
                        // Leaves are stored as text through String.valueOf, so a null leaf becomes
                        // "null".
                        cem.setHeader(keyName.toString(),String.valueOf(value), PropertyType.RGLOBALVAR);
                    }
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return cem;
    }

    /**
     * Writes leaves of data into the context as global values named sdoName followed by the path,
     * with no "@" added, and returns the context.
     */
    public static IBaseContext headerPersistent(String keyWord,String sdoName,IBaseContext context,IServiceDataObject data){
        if(data != null && data instanceof SDO){
            SDO sdo =  (SDO)data;
            // The filter word is fixed to "sys-header" whatever keyWord is passed, and that value
            // is what the recursive calls receive.
            keyWord = "sys-header";
            try {
                Map objects = sdo.getMap() ;
                Iterator i = objects.keySet().iterator();
                while(i.hasNext()) {
                    String path = (String)i.next();
                    // && binds before ||. A leaf is skipped when sdoName lacks the "sdoheader:"
                    // prefix, or when sdoName is exactly "sdoheader:" and the path lacks
                    // "sys-header". So at the top level only sys-header entries pass (a path like
                    // "/sys-header" is kept and "/body" is skipped), while nested calls, whose
                    // names are longer, keep everything below.
                    if(path.indexOf(keyWord) == -1 && "sdoheader:".equals(sdoName) || !sdoName.startsWith(TransformToSDO.prefix)){
                        continue;
                    }
                    Object value = objects.get(path) ;
                    StringBuffer keyName = new StringBuffer();
                    keyName.append(sdoName).append(path);
                    if(value instanceof SDO) {
                        context = headerPersistent(keyWord,keyName.toString(),context,(SDO)value);
                    } else if(value instanceof List) {
                        List ls = (List)value;
                        int size = ls.size();
                        for (int j = 0; j < size; j++) {
                            StringBuffer subKey = new StringBuffer();
                            subKey.append(keyName).append("[").append(j).append("]");
                            context = headerPersistent(keyWord,subKey.toString(),context,(SDO)ls.get(j));
                        }
                    }else {
                        ((ITransferableContext)context).setDelocalizedValue(keyName.toString(), String.valueOf(value),PropertyType.RGLOBALVAR);
                    }
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

        }
        return context;
    }



    /**
     * Copies every leaf of data into sourceData at its full path, overwriting values already there
     * and keeping the rest, and returns sourceData. parentPath is null at the top and carries the
     * accumulated path in recursive calls.
     */
    public static IServiceDataObject margeSDO(String parentPath,IServiceDataObject sourceData,IServiceDataObject data){
        if(data != null && data instanceof SDO){
            SDO sdo =  (SDO)data;
            try {
                HashMap objects = sdo.getMap() ;
                Iterator i = objects.keySet().iterator();
                while(i.hasNext()) {
                    StringBuffer path = new StringBuffer();
                    if(parentPath != null){
                        path.append(parentPath);
                    }
                    path.append((String)i.next());
                    Object value = null;
                    if(parentPath != null){
                        // The child object is read with the key relative to itself, while the full
                        // path is kept for nested calls and for writing into sourceData.
                        String setPath = path.toString().substring(parentPath.length());
                        value = sdo.get(setPath) ;
                    }else{
                        value = sdo.get(path.toString()) ;
                    }
                    if(value instanceof IServiceDataObject) {
                        sourceData = margeSDO(path.toString(),sourceData,(IServiceDataObject)value);
                    } else if(value instanceof List) {
                        List ls = (List)value;
                        int size = ls.size();
                        for (int j = 0; j < size; j++) {
                            StringBuffer subPath = new StringBuffer();
                            subPath.append(path).append("[").append(j).append("]");
                            // List elements are merged under the list path with their index, e.g.
                            // P[1] followed by each child's path.
                            sourceData = margeSDO(subPath.toString(),sourceData,(IServiceDataObject)ls.get(j));
                        }
                    }else {
                        sourceData.set(path.toString(),value);
                    }
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

        }
        return sourceData;
    }

    /**
     * Builds a nested sample with lists of child objects, merges it into an empty object and
     * prints both.
     */
    public static void main_bak(String ... strings){
        try{
            SDO ssdo = new SDO();
            SDO a0 = new SDO();
            a0.set("/A","A0");
            a0.set("/B","B0");
            SDO c0 = new SDO();
            c0.set("/E","E00");
            c0.set("/F","F00");
            SDO c1 = new SDO();
            c1.set("/E","E01");
            c1.set("/F","F01");
            a0.set("/C[0]",c0);
            a0.set("/C[1]",c1);
            ssdo.set("/sdoroot/a[0]",a0);

            a0 = new SDO();
            a0.set("/A","A1");
            a0.set("/B","B1");
            c0 = new SDO();
            c0.set("/E","E10");
            c0.set("/F","F10");
            c1 = new SDO();
            c1.set("/E","E11");
            c1.set("/F","F11");
            a0.set("/C[0]",c0);
            a0.set("/C[1]",c1);
            ssdo.set("/sdoroot/a[0]",a0);
            ssdo.set("/sdoroot/aa/H","H");


            SDO target = new SDO();
            target = (SDO)margeSDO(null,target,ssdo);
            System.out.println(ssdo);
            System.out.println("============================================================================");
            System.out.println(target);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sample run: merges a list-bearing object into a flat one, flattens the result into headers
     * under "aaa", and prints each header name and the context. It needs a working adaptor frame
     * to create the context.
     */
    public static void main(String ... strings){
        try {
            SDO ssdo = new SDO();
            ssdo.set("/sdoroot/business_no","000001");
            ssdo.set("/sdoroot/totalcount","22");
            for(int i = 0;i < 3;i++){
                SDO sdo = new SDO();
                sdo.set("/item/rtn_paymth","20100"+(i+1));
                sdo.set("/item/rtn_decrs","0");
                sdo.set("/item/rtn_svdate","20110609");
                sdo.set("/item/rtn_blnc","9500");
                sdo.set("/item/rtn_svictype","11");
                sdo.set("/item/rtn_incrs","500");
                ssdo.set("/sdoroot/msg["+i+"]",sdo);
            }

            SDO source = new SDO();
            source.set("/sdoroot/startdate", "2011-09-09");
            source.set("/sdoroot/accfundcode", "999900000");
            source.set("/sdoroot/pservice_id","5");
            source.set("/sdoroot/credentialcode", "89389ew98ew98");
            source.set("/sdoroot/message", "服务流水记录成功");
            source.set("/sdoroot/code", "000000");
            source.set("/sdoroot/userservice_id", "9815f410a2b806daa1a279ab5b996145");
            source.set("/sdoroot/terminalapp_id", "5555555555555555");
            source.set("/sdoroot/user_id", "1000000000");
            source.set("/sdoroot/querypwd", "33333333");
            source.set("/sdoroot/serial_id", "ff20f778be057fc8bcac02cd0c164f11");
            source.set("/sdoroot/enddate", "2011-09-09");

            source = (SDO)margeSDO(null,source,ssdo);
            System.out.println(ssdo);
            System.out.println("============================================================================");
            System.out.println(source);

            IBaseContext context = AdaptorFactory.getAdaptorFrame().createContext();
            ContainerExchangeMessage cem = new ContainerExchangeMessage(0,context, new SDO());

            cem = (ContainerExchangeMessage)saveSDO("aaa",cem,source);
            Map beans = cem.getAllBeans();
            Iterator ii = beans.keySet().iterator();
            while(ii.hasNext()){
                String name = ii.next().toString();
                System.out.println("============>::"+name);
            }

            System.out.println(cem.getContext());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
