/*
 * Holds one route record for Gson serialization, where @Expose marks the fields kept when Gson is
 * told to exclude fields without that annotation. Setting url splits it on '#' into prop. From
 * then on, the JNDI factory, provider URL and connection factory getters read positions 0, 1 and 2
 * of that array instead of their own fields. toString joins those resolved values with id, queue
 * and service id into one semicolon-separated line.
 */
package com.dc.esb.monitor.dao.model;

import com.google.gson.annotations.Expose;

public class RouteRecord extends AbstractObject {

    @Expose
    private String serviceid;

    @Expose
    private String location; 	//服务ID@[IN]LocationNode(ESB.*.*) [OUT]路由点

    @Expose
    private String routerName;		//注册现对象[本地路由]  服务ID@路由点

    @Expose
    private String providerUrl;

    @Expose
    private String jndiFactory;

    @Expose
    private String connectionFactory;

    @Expose
    private String queueName; //队列名称.

    /**
     * Parts of url split on '#'. The field is null until setUrl runs, and while it is null the
     * three factory getters return their own fields.
     */
    private String[] prop;

    @Expose
    private String locationDepend;
    private String url;


    public void setRouterName(String routerName) {
        this.routerName = routerName;
    }

    public String getRouterName() {
        return routerName;
    }


    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        // url must not be null. For "j#p#c", prop is {j,p,c}, so the JNDI factory is j, the
        // provider URL is p and the connection factory is c.
        this.prop    = url.split("#");
        this.url     = url;
        // Copies the parsed parts into the plain fields; the getters keep reading prop for as long
        // as it is set.
        this.setConnectionFactory(this.getConnectionFactory());
        this.setProviderUrl(this.getProviderUrl());
        this.setJndiFactory(this.getJndiFactory());
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public String getServiceid() {
        return serviceid;
    }

    public void setConnectionFactory(String connectionFactory) {
        this.connectionFactory = connectionFactory ;
    }

    public String getConnectionFactory() {
        // split drops trailing empty parts, so "j#p#" yields {j,p}, and with fewer than three
        // parts the connection factory is null.
        return (this.prop==null ? this.connectionFactory : (this.prop.length>2 ? this.prop[2] : null));
    }

    public void setJndiFactory(String jndiFactory) {
        this.jndiFactory = jndiFactory;
    }

    /**
     * Reads prop when a url is set, otherwise the jndiFactory field. split never puts null in the
     * array.
     */
    public String getJndiFactory() {
        if (this.prop==null){
            return this.jndiFactory;
        }
        if (this.prop[0]==null){
            return null;
        }
        return this.prop[0];
    }
    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }
    public String getProviderUrl() {
        // A url with no '#', such as "j", gives prop {j}, so the provider URL is null while
        // getJndiFactory still returns "j".
        return (this.prop==null ? this.providerUrl : (this.prop.length>1 ? this.prop[1] : null));
    }
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id="+this.getId());
        sb.append(";Queue="+this.getQueueName());
        sb.append(";QueueConnFactory="+this.getConnectionFactory());
        sb.append(";JNDIContextFactory="+this.getJndiFactory());
        sb.append(";serviceId="+this.getServiceid());
        sb.append(";ProviderURL="+this.getProviderUrl());
        return sb.toString();
    }
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
    public String getQueueName() {
        return queueName;
    }

    public void setLocationDepend(String locationDepend) {
        this.locationDepend = locationDepend;
    }

    public String getLocationDepend() {
        return locationDepend;
    }
}
