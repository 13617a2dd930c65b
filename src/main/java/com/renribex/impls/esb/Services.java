/*
 * Keeps a process-wide registry that maps service names to IServiceAddress entries in a HashMap,
 * reached through a static instance. addService, removeService and the snapshot in getAllService
 * are synchronized on the instance, while getIServiceAddress and contains read the map without
 * locking. getAllService returns copies made by deepCopy, which rebuilds every inbound and
 * outbound address from its properties, so callers can change the copies without touching the
 * registered entries.
 */
package com.renribex.impls.esb;

import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.impls.esb.client.util.MessageBundleFactory;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IServices;
import com.renribex.interfaces.esb.client.IServiceAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Services implements IServices {

    private Map<String, IServiceAddress> map = new HashMap<String, IServiceAddress>();

    /**
     * Shared instance returned by getInstance; the constructor is package-private, so outside code
     * reaches the registry through this field.
     */
    public static Services service = new Services();

    Services() {

    }

    /**
     * Returns the shared instance; only when the field is null does it return a fresh, empty
     * registry, and that registry is not stored.
     */
    public static Services getInstance() {
        if (service == null)
            return new Services();
        else {
            return service;
        }
    }

    public IServiceAddress getIServiceAddress(String serviceName) {
        return map.get(serviceName);
    }

    public synchronized void addService(String serviceName,
            IServiceAddress address) {
        map.put(serviceName, address);
    }

    public boolean contains(String serviceName){
        return map.containsKey(serviceName);
    }

    /**
     * A name whose copy throws is printed and left out, so the returned map can hold fewer entries
     * than the registry.
     */
    public synchronized Map<String, IServiceAddress> getAllService(){
        Map<String,IServiceAddress> temp = new HashMap<String,IServiceAddress>();
        Set<String> keySet = map.keySet();
        Iterator<String> item = keySet.iterator();
        while(item.hasNext()){
            String serviceName = item.next();
            try {
                temp.put(serviceName, deepCopy(serviceName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return temp;
    }
    /**
     * 深度拷贝指定服务的地址对象，供getAllService()使用
     * @param serviceName
     * @return
     * @throws Exception
     */
    private IServiceAddress deepCopy(String serviceName) throws Exception{
        // A blank or unknown name raises an Exception built from a bundled message, which
        // getAllService catches for that entry.
        if(serviceName == null || "".equals(serviceName.trim())){
            throw new Exception(MessageBundleFactory.getErrMsg(4002));
        }
        IServiceAddress serviceAddress = map.get(serviceName);
        if(serviceAddress == null){
            throw new Exception(MessageBundleFactory.getErrMsg(4003) + serviceName +"]");
        }
        serviceAddress.getInAddress();
        ArrayList<IAddress> outbox_temp = null ,inbox_temp = null;
        ArrayList<IAddress> outbox = serviceAddress.getOutboxSet();
        ArrayList<IAddress> inboxs = serviceAddress.getInboxSet();
        // A null inbox or outbox list stays null in the copy rather than becoming an empty list.
        if(outbox!=null){
            outbox_temp = deepCopyOutbox(outbox);
        }
        if(inboxs!=null){
            inbox_temp = deepCopyInbox(inboxs);
        }
        // The copy is a new ServiceAddress whose lists hold new Address objects, so changing it
        // leaves the registered address untouched.
        IServiceAddress temp = new ServiceAddress();
        temp.setInAddress(inbox_temp);
        temp.setOutAddress(outbox_temp);
        return temp;
    }
    private ArrayList<IAddress> deepCopyOutbox(ArrayList<IAddress> outbox){
        ArrayList<IAddress> temp = new ArrayList<IAddress>();
        for(int i = 0 ;i<outbox.size(); i++){
            temp.add(deepCopyIAddress(outbox.get(i)));
        }
        return temp;
    }
    private ArrayList<IAddress> deepCopyInbox(ArrayList<IAddress> inbox){
        ArrayList<IAddress> temp = new ArrayList<IAddress>();
        for(int i = 0 ;i<inbox.size(); i++){
            temp.add(deepCopyIAddress(inbox.get(i)));
        }
        return temp;
    }
    private IAddress deepCopyIAddress(IAddress box){
        // Properties rejects null values, so each of these four getters must return non-null;
        // otherwise setProperty throws NullPointerException and getAllService drops that service.
        Properties prop = new Properties();
        prop.setProperty("JNDIContextFactory", box.getJNDIContextFactory());
        prop.setProperty("QueueConnectionFactory", box.getQueueConnectionFactory());
        prop.setProperty("ProviderURL", box.getProviderURL());
        prop.setProperty("QueueName", box.getQueueName());
        // The session count is stored as its decimal text, so 5 becomes "5".
        prop.setProperty("SessionCount", String.valueOf(box.getSessionCount()));
        String serviceName = box.getServiceName();
        if(serviceName != null)
            prop.setProperty("ServiceName", serviceName);
        String deliveryMode = box.getDeliveryMode();
        if(deliveryMode != null)
            prop.setProperty("DeliveryMode", deliveryMode);
        // LocationDepend is written only when true, so a false flag shows up as the key being
        // absent.
        if(box.isLocationDepend())
            prop.setProperty("LocationDepend", "true");
        return new Address(prop);
    }

    /**
     * 删除服务链接
     *
     * @param serviceName
     */
    public synchronized void removeService(String serviceName) {
        if (map.containsKey(serviceName)) {
            map.remove(serviceName);
        }
    }

}
