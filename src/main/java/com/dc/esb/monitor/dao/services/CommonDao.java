/*
 * Builds paged query lists for route records, business services and channels. Each list is an
 * IbatisPaginatorList given a mapped statement name, this instance's page size and a HashMap of
 * parameters. Locations that are not passed in come from the GlobalParam singleton, and node ids
 * come from FacesUtils. The instance also keeps the last cost, the page size, a status map created
 * on first access and a route-record list. Setting the page size here also writes it to
 * GlobalParam, so a CommonDao created afterwards starts with that size.
 */
package com.dc.esb.monitor.dao.services;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.IbatisPaginatorList;
import com.dc.esb.monitor.components.PaginatorList;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.HashMap;
import java.util.List;

public class CommonDao {
    private static final MyLog log = MyLogHelper.getFactory().getLog(CommonDao.class);
    /**
     * Elapsed milliseconds measured by getRouteRecords(String); the other builders store the cost
     * the list reports instead.
     */
    private long cost;
    private HashMap<String,String> svcStatusMap;
    /**
     * Read from GlobalParam once, when the instance is created.
     */
    private int pageSize = GlobalParam.getInstance().getPageSize();
    /**
     * Assigned by getRouteRecords(String) and by setRouteRecords.
     */
    private List list;

    public PaginatorList getRouteRecords(String location) {
        // Timing spans only building the list and its parameter map, up to the next timestamp.
        long before = System.currentTimeMillis();
        IbatisPaginatorList list = new IbatisPaginatorList();
        list.setStatement("selectRouterRecords");
        list.setPageSize(this.getPageSize());
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("routername", location); //本地路由
        param.put("outlocation",GlobalParam.getInstance().getCurOutLoc());
        param.put("inlocation",GlobalParam.getInstance().getCurInLoc());
        list.setParameter(param);
        long next = System.currentTimeMillis();
        this.setCost(next-before);
        this.list = list;
        return list;
    }

    public PaginatorList getRouteRecords() {
        //-- 取得当前的注册的信息
        return this.getRouteRecords(GlobalParam.getInstance().getCurKernelLoc());
    }
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        // Also stored globally, which is where the field initializer of new instances reads it.
        GlobalParam.getInstance().setPageSize(pageSize);
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * 返回指定位置的业务服务列表
     */
    public PaginatorList getBussServiceList(String location) {
        IbatisPaginatorList list = new IbatisPaginatorList();
        list.setStatement("selectBussSevices");
        list.setPageSize(this.getPageSize());
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("location",location);
        param.put("nodeid",FacesUtils.getCurrentNode());
        list.setParameter(param);
        // Cost comes from the list right after it is configured, unlike getRouteRecords(String),
        // which measures its own elapsed time.
        this.setCost(list.getCost());
        return list;
    }

    public PaginatorList getBussServiceList() {
        return this.getBussServiceList(GlobalParam.getInstance().getCurOutLoc());
    }

    public static String getProviderURL(String stringBuff) {
        // Returns the text between the first and last '#': "j#p#c" gives "p". With no '#' the
        // bounds become 0 and -1, and with a single '#' the start passes the end, so substring
        // throws StringIndexOutOfBoundsException in both cases.
        return stringBuff.substring(stringBuff.indexOf("#")+1,stringBuff.lastIndexOf("#"));
    }

    public static String getConnectionFactory(String stringBuff) {
        // Returns the text after the last '#': "j#p#c" gives "c". A string with no '#' is returned
        // whole, because the start becomes 0.
        return stringBuff.substring(stringBuff.lastIndexOf("#")+1);
    }

    public static String getJNDIFactory(String stringBuff) {
        // Returns the text before the first '#': "j#p#c" gives "j". With no '#' the end is -1 and
        // substring throws.
        return stringBuff.substring(0,stringBuff.indexOf("#"));
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public long getCost() {
        return cost;
    }
    // -----------
    // 设置服务的状态...
    // -----------
    public void setSvcStatusMap(HashMap<String, String> svcStatusMap,String location) {
        this.svcStatusMap = svcStatusMap;
    }

    public HashMap<String, String> getSvcStatusMap(String location) {
        // Created on first access, so callers get a non-null map, and the same map is returned on
        // every later call.
        if (this.svcStatusMap == null){
            this.svcStatusMap = new HashMap<String, String>();
        }
        return svcStatusMap;
    }
    public HashMap<String, String> getSvcStatusMap() {
        return this.getSvcStatusMap(GlobalParam.getInstance().getCurOutLoc()) ;
    }


   /**
    * 返回系统当前配置的通道列表
    */
   public PaginatorList<Channel> getChannelList(String location) {
       IbatisPaginatorList list = new IbatisPaginatorList();
       list.setStatement("selectChannelList");
       list.setPageSize(this.getPageSize());
       HashMap<String, String> param = new HashMap<String, String>();
       param.put("location",location);
       param.put("nodeid",FacesUtils.getCurrentNode());
       list.setParameter(param);
       this.setCost(list.getCost());
       return list;
   }

   public PaginatorList<Channel> getChannelList(String location,String channelName) {
       IbatisPaginatorList list = new IbatisPaginatorList();
       list.setStatement("selectChannelList");
       list.setPageSize(this.getPageSize());
       HashMap<String, String> param = new HashMap<String, String>();
       param.put("location",location);
       param.put("nodeid",FacesUtils.getCurrentNode());
       // A null or empty name leaves the channelName key out of the map, which gives the same
       // parameters as getChannelList(String).
       if (channelName != null && !"".equals(channelName))
       param.put("channelName", channelName);
       list.setParameter(param);
       this.setCost(list.getCost());
       return list;
   }


    public PaginatorList getRouteRecords(String curKernelLoc,String svcName) {

        IbatisPaginatorList list = new IbatisPaginatorList();
        list.setStatement("selectRouterRecords");
        list.setPageSize(this.getPageSize());
        HashMap<String, String> param = new HashMap<String, String>();
        // The kernel location is sent under both location and routername.
        param.put("location", curKernelLoc);
        // A '%' is appended to the name, so "pay" is sent as "pay%" and a null svcName as "null%".
        param.put("name", svcName+"%");
        param.put("routername", curKernelLoc);
        param.put("outlocation",GlobalParam.getInstance().getCurOutLoc());
        param.put("inlocation",GlobalParam.getInstance().getCurInLoc());
        list.setParameter(param);
        this.setCost(list.getCost());

        return list;
    }
    public PaginatorList getRouteRecords(String curKernelLoc, String svcName,
        boolean isMistiness) {
        IbatisPaginatorList list = new IbatisPaginatorList();
        list.setStatement("selectRouterRecords");
        list.setPageSize(this.getPageSize());
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("location", curKernelLoc);
        // When isMistiness is true, the name gets the same '%' suffix as in the three-argument
        // overload; when false, svcName is passed unchanged.
        if (isMistiness) {
            param.put("name", svcName+"%");
        } else {
            param.put("name", svcName);
        }
        param.put("routername", curKernelLoc);
        param.put("outlocation",GlobalParam.getInstance().getCurOutLoc());
        param.put("inlocation",GlobalParam.getInstance().getCurInLoc());
        list.setParameter(param);
        this.setCost(list.getCost());
        return list;
    }

    public void setRouteRecords(List list) {
        // Replaces the stored list; the next call to getRouteRecords(String) overwrites it again.
        this.list = list;
    }
}
