/*
 * Holds the fields of a service or channel definition received over REST and turns them into a
 * validated Service (bus or proxy) or Channel. Each conversion method checks the name and fills
 * defaults for location and routing type. It then resolves queue names against the address list
 * from PAddressSvc, confirms the adapter template exists, and resolves protocol names against
 * ProtocolMngAdaptor. The first failing check throws an Exception with a message. Defaults chosen
 * during conversion are written back into this model's location and routerType fields, so a later
 * call sees them as if they had been given.
 */
package com.dc.esb.rest.model;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.PAddressSvc;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.ServiceProtocolHelper;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateManager;
import com.dc.esb.monitor.view.adaptor.ProtocolMngAdaptor;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceModel {
    private static MyLog log = MyLogHelper.getFactory().getLog(ServiceModel.class);
    @Expose
    private String name;
    @Expose
    private String status;
    @Expose
    private String routerType;
    @Expose
    private String location;
    @Expose
    private String system;
    @Expose
    private String adapter;
    @Expose
    private String protocol;
    @Expose
    private String description;
    /**
     * Read only when routerType is N, where it supplies the in and out queue names, the delivery
     * mode and the session count.
     */
    @Expose
    private RouterInfo router;
    @Expose
    private ProxyConfig conf;
    private String group;
    /**
     * Starts as an empty string rather than null and is copied to the Service as is.
     */
    private String serviceImpl = "";

    /**
     * Copied unchanged to both the Service and the Channel.
     */
    private String projectid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRouterType() {
        return routerType;
    }
    public void setRouterType(String routerType) {
        this.routerType = routerType;
    }
    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public String getGroup() {
        return group;
    }
    public void setGroup(String group) {
        this.group = group;
    }
    public String getSystem() {
        return system;
    }
    public void setSystem(String system) {
        this.system = system;
    }
    public String getAdapter() {
        return adapter;
    }
    public void setAdapter(String adapter) {
        this.adapter = adapter;
    }
    public String getProtocol() {
        return protocol;
    }
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    public RouterInfo getRouter() {
        return router;
    }
    public void setRouter(RouterInfo router) {
        this.router = router;
    }

    /**
     * Builds a bus Service (isBusService true, type BUSS) or a proxy Service (type PROXY). Checks
     * run in this order: name, location, route type, queues, adapter, adapter config, and then
     * protocol for bus services only. The first failing check throws, so no partial Service is
     * returned.
     */
    public Service morhp2Service(boolean isBusService) throws Exception{
        Service s=new Service();
        s.setServiceImpl(getServiceImpl());
        s.setProjectid(projectid);
        s.setDescription(description);
        // provider.in is the inbound queue name for default routing, and OUT is the adapter
        // template type searched further down.
        String pin="provider.in";
        String loc="OUT";
        if(CommonValidator.isNull(name)){
            throw new Exception("name 未指定");
        }else{
            s.setName(name);
        }
        // An empty location takes the current out container from GlobalParam and is stored back in
        // this model.
        if(CommonValidator.isNull(location)){
            location= GlobalParam.getInstance().getCurOutLoc();
        }
        s.setLocation(location);

        if(isBusService){
            s.setType("BUSS");
        }else{
            s.setType("PROXY");
        }
        if(!CommonValidator.isNull(system)){
            s.setServiceSys(new ServiceSys(system));
        }
        // An empty routerType becomes Y (default routing) and is stored back, and any value other
        // than Y or N is rejected. The comparison is case-sensitive, so y fails.
        if(CommonValidator.isNull(routerType)){
            routerType="Y";
        }else if(!routerType.equals("Y") && !routerType.equals("N")){
            throw new Exception("routerType 必须指定为Y或者N,Y表示默认路由，N表示分区路由");
        }
        s.setRouteType(routerType);
        // An empty filter map asks PAddressSvc for all addresses, and the same list serves both
        // routing branches.
        Map<String,String> m=new HashMap<String,String>();
        List<MyPAddress> list=MyPAddress.importPAddressList(new PAddressSvc().query(m));
        if(routerType.equals("N")){
            // Any exception in this block, such as a null router or routein, a bad delivery mode
            // or an unknown queue, is replaced by the single router message in the catch. The
            // specific message thrown inside is therefore not passed on.
            try{
                String in=router.getRoutein().getName();
                String out=router.getRouteout().getName();
                // The delivery mode must be the string 1 or 2. A null mode throws a
                // NullPointerException, which the catch also turns into the router message.
                if(!router.getDeliverymode().equals("1") && !router.getDeliverymode().equals("2")){
                    throw new Exception("deliverymode 必须指定为1或者1,1表示非持久化，2表示持久化");
                }
                s.setPublishMode(router.getDeliverymode());
                s.setSessionCount(router.getSessioncount());
                // Queues are matched by exact name, and when several addresses share a name the
                // last one wins. MyPAddress ends as whichever matched address comes later in the
                // list.
                for(MyPAddress mp:list){
                    if(mp.getName().equals(in)){
                        s.setRouteInid(mp.getID()) ;
                        s.setRouteIn(mp.getName()+" "+mp.getProviderURL()) ;
                        s.setMyPAddress(mp);
                    }
                    if(mp.getName().equals(out)){
                        s.setRouteOutid(mp.getID());
                        s.setRouteOut(mp.getName()+" "+mp.getProviderURL());
                        s.setMyPAddress(mp);
                    }
                }
                // The route IDs stay empty unless a name matched, and that is how a missing queue
                // is detected.
                if(CommonValidator.isNull(s.getRouteInid())){
                    throw new Exception("队列["+in+"]不存在");
                }
                if(CommonValidator.isNull(s.getRouteOutid())){
                    throw new Exception("队列["+out+"]不存在");
                }
            }catch(Exception e){
                throw new Exception("router 参数指定不合法");
            }
        }else{
            // Default routing binds provider.in and default.out, fixes publish mode 2 and 20
            // sessions, and never reads router.
            for(MyPAddress mp:list){
                if(mp.getName().equals(pin)){
                    s.setRouteInid(mp.getID()) ;
                    s.setRouteIn(mp.getName()+" "+mp.getProviderURL()) ;
                    s.setMyPAddress(mp);
                }
                if(mp.getName().equals("default.out")){
                    s.setRouteOutid(mp.getID());
                    s.setRouteOut(mp.getName()+" "+mp.getProviderURL());
                    s.setMyPAddress(mp);
                }
            }
            if(CommonValidator.isNull(s.getRouteInid())){
                throw new Exception("指定的默认队列["+pin+"]不存在");
            }
            if(CommonValidator.isNull(s.getRouteOutid())){
                throw new Exception("指定的默认队列[default.out]不存在");
            }
            s.setPublishMode("2");
            s.setSessionCount(20);

        }
        if(CommonValidator.isNull(adapter)){
            throw new Exception("adapter 未指定");
        }else{
            // The adapter must exist as a template of type OUT with this exact name. Only its
            // existence is checked; the templates found are not used further.
            AdapterTemplate queryObj=new AdapterTemplate();
            queryObj.setName(adapter);
            queryObj.setType(loc);
            List<AdapterTemplate> ad=new AdapterTemplateSvc().queryforAdapterTemplate(queryObj);
            if(ad==null || ad.size()==0){
                throw new Exception("指定的adapter 不存在");
            }else{
                s.setAdapterTemplate(adapter);
            }
        }

        //处理适配器配置
		AdaptorConfig ac=new AdapterTemplateManager().getAdaptorConfig("",AdapterTemplateManager.OUT,"");
		// Adapter parameters and destinations come from a config fetched with empty keys, not from
		// the template looked up above.
		s.setAdapterParam(ac.getAdapterParam());
		s.setAdaptor(ac.getDestList());
		s.setAdapterTemplate(adapter);

        // Protocols are validated only for bus services that name one. For proxies, or when
        // protocol is empty, protocolAdaptor is left unset.
        if(isBusService  && !CommonValidator.isNull(protocol)){
            // The text is split on a literal pipe. A|B gives two names, and A|B|C is rejected. A|
            // splits to one element, so the whole text A| is looked up as a single name and fails
            // unless a protocol has exactly that name.
            String[] paray=protocol.split("\\|");
            //重复指定协议
            if(protocol.contains("|") && paray.length>2){
                throw new Exception("protocol 指定不合法");
            }
            List<Protocol> plist= new ProtocolMngAdaptor().retreive();
            List<Protocol> protocolAdaptor=new ArrayList<Protocol>();
            if(protocol.contains("|") && paray.length==2){
                // A single pass collects either name. If both names are equal, the first matching
                // protocol is added twice in one iteration and the size check passes.
                for(Protocol p : plist){
                    if(p.getName().equals(paray[0])){
                        protocolAdaptor.add(p);
                    }
                    if(p.getName().equals(paray[1])){
                        protocolAdaptor.add(p);
                    }
                    if(protocolAdaptor.size()==2){
                        break;
                    }
                }
                if(protocolAdaptor.size()!=2){
                    throw new Exception("指定的protocol 不存在");
                }
            }else{
                for(Protocol p : plist){
                    if(p.getName().equals(protocol)){
                        protocolAdaptor.add(p);
                        break;
                    }
                }
                if(protocolAdaptor.size()!=1){
                    throw new Exception("指定的protocol 不存在");
                }
            }
            s.setProtocolAdaptor(protocolAdaptor);
            // Only the first protocol is checked. A non-null mode from matchProtocolMode is the
            // mode this service requires, and the error shows its label.
            if(s.getProtocolAdaptor()!=null && s.getProtocolAdaptor().size()>0){
                Protocol p=s.getProtocolAdaptor().get(0);
                String mod= ServiceProtocolHelper.getInstance().matchProtocolMode(name,p.getID(),"");
                if(mod!=null){
                    throw new Exception(name+"必须适配模式为:["+getModeLable(mod)+"]的协议");
                }
            }
        }
        return s;
    }

    /**
     * Builds a Channel (type CHANNEL) on the consumer side with the same steps as morhp2Service.
     * The differences are that the location must be the current in container, the adapter template
     * type is IN, and a protocol is required.
     */
    public Channel morhp2Channel() throws Exception{
        Channel s=new Channel();
        String pin="consumer.in";
        String loc="IN";
        if(CommonValidator.isNull(name)){
            throw new Exception("name 未指定");
        }else{
        	s.setProjectid(projectid);
            s.setName(name);
        }
        if(CommonValidator.isNull(description)){
        	s.setDescription("");
        }else{
        	s.setDescription(description);
        }

        // An empty location defaults to the current in container, so the equality check below
        // fails only when a different location is given explicitly.
        if(CommonValidator.isNull(location)){
            location= GlobalParam.getInstance().getCurInLoc();
        }
        if( !GlobalParam.getInstance().getCurInLoc().equals(location)){
        	throw new Exception("指定的location不是一个合法的接入容器");
        }
        s.setLocation(location);

        s.setType("CHANNEL");
        if(!CommonValidator.isNull(system)){
            s.setServiceSys(new ServiceSys(system));
        }
        if(CommonValidator.isNull(routerType)){
            routerType="Y";
        }else if(!routerType.equals("Y") && !routerType.equals("N")){
            throw new Exception("routerType 必须指定为Y或者N,Y表示默认路由，N表示分区路由");
        }
        s.setRouteType(routerType);
        Map<String,String> m=new HashMap<String,String>();
        List<MyPAddress> list=MyPAddress.importPAddressList(new PAddressSvc().query(m));
        if(routerType.equals("N")){
            try{
                String in=router.getRoutein().getName();
                String out=router.getRouteout().getName();
                if(!router.getDeliverymode().equals("1") && !router.getDeliverymode().equals("2")){
                    throw new Exception("deliverymode 必须指定为1或者1,1表示非持久化，2表示持久化");
                }
                s.setPublishMode(router.getDeliverymode());
                s.setSessionCount(router.getSessioncount());
                for(MyPAddress mp:list){
                    if(mp.getName().equals(in)){
                        s.setRouteInid(mp.getID()) ;
                        s.setRouteIn(mp.getName()+" "+mp.getProviderURL()) ;
                        s.setMyPAddress(mp);
                    }
                    if(mp.getName().equals(out)){
                        s.setRouteOutid(mp.getID());
                        s.setRouteOut(mp.getName()+" "+mp.getProviderURL());
                        s.setMyPAddress(mp);
                    }
                }
                if(CommonValidator.isNull(s.getRouteInid())){
                    throw new Exception("队列["+in+"]不存在");
                }
                if(CommonValidator.isNull(s.getRouteOutid())){
                    throw new Exception("队列["+out+"]不存在");
                }
            }catch(Exception e){
                throw new Exception("router 参数指定不合法");
            }
        }else{
            // Default routing here binds consumer.in instead of provider.in, with the same
            // default.out, publish mode 2 and 20 sessions.
            for(MyPAddress mp:list){
                if(mp.getName().equals(pin)){
                    s.setRouteInid(mp.getID()) ;
                    s.setRouteIn(mp.getName()+" "+mp.getProviderURL()) ;
                    s.setMyPAddress(mp);
                }
                if(mp.getName().equals("default.out")){
                    s.setRouteOutid(mp.getID());
                    s.setRouteOut(mp.getName()+" "+mp.getProviderURL());
                    s.setMyPAddress(mp);
                }
            }
            if(CommonValidator.isNull(s.getRouteInid())){
                throw new Exception("指定的默认队列["+pin+"]不存在");
            }
            if(CommonValidator.isNull(s.getRouteOutid())){
                throw new Exception("指定的默认队列[default.out]不存在");
            }
            s.setPublishMode("2");
            s.setSessionCount(20);

        }
        if(CommonValidator.isNull(adapter)){
            throw new Exception("adapter 未指定");
        }else{
            AdapterTemplate queryObj=new AdapterTemplate();
            queryObj.setName(adapter);
            queryObj.setType(loc);
            List<AdapterTemplate> ad=new AdapterTemplateSvc().queryforAdapterTemplate(queryObj);
            if(ad==null || ad.size()==0){
                throw new Exception("指定的adapter 不存在");
            }else{
                s.setAdapterTemplate(adapter);
            }
        }
        //处理适配器配置
        AdaptorConfig ac=new AdapterTemplateManager().getAdaptorConfig("",AdapterTemplateManager.IN,"");
		s.setAdapterParam(ac.getAdapterParam());
		s.setAdaptor(ac.getDestList());
		s.setAdapterTemplate(adapter);

        if(CommonValidator.isNull(protocol)){
            throw new Exception("protocol 未指定");
        }else{
            String[] paray=protocol.split("\\|");
            //重复指定协议
            if(protocol.contains("|") && paray.length>2){
                throw new Exception("protocol 指定不合法");
            }
            List<Protocol> plist= new ProtocolMngAdaptor().retreive();
            List<Protocol> protocolAdaptor=new ArrayList<Protocol>();
            // Unlike the bus path, each half of A|B is searched in its own loop, so A|A adds the
            // same protocol twice. No protocol mode check follows.
            if(protocol.contains("|") && paray.length==2){
                for(Protocol p : plist){
                    if(p.getName().equals(paray[0])){
                        protocolAdaptor.add(p);
                        break;
                    }
                }
                for(Protocol p : plist){
                    if(p.getName().equals(paray[1])){
                        protocolAdaptor.add(p);
                        break;
                    }
                }
                if(protocolAdaptor.size()!=2){
                    throw new Exception("指定的protocol 不存在");
                }
            }else{
                for(Protocol p : plist){
                    if(p.getName().equals(protocol)){
                        protocolAdaptor.add(p);
                        break;
                    }
                }
                if(protocolAdaptor.size()!=1){
                    throw new Exception("指定的protocol 不存在");
                }
            }
            s.setProtocolAdaptor(protocolAdaptor);
        }
        return s;
    }

    /**
     * Maps a mode code to its display label. 0 gives the synchronous label, 1 the asynchronous
     * label, and any other value, including null, the pseudo-asynchronous one.
     */
    public String getModeLable(String mod){
        String lable="";
        if("0".equals(mod)){
            lable="同步";
        }else if("1".equals(mod)){
            lable="异步";
        }else{
            lable="伪异步";
        }
        return lable;
    }

    public void setConf(ProxyConfig conf) {
        this.conf = conf;
    }

    public ProxyConfig getConf() {
        return conf;
    }

    public String getServiceImpl() {
        return serviceImpl;
    }

    public void setServiceImpl(String serviceImpl) {
        this.serviceImpl = serviceImpl;
    }

    public String getProjectid() {
        return projectid;
    }

    public void setProjectid(String projectid) {
        this.projectid = projectid;
    }
}
