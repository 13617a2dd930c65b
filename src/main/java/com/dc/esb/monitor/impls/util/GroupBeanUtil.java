/*
 * Reads group definitions from the database through named statements run by
 * DBProcessHelper.execute; each call takes a parameter map and returns rows as string maps.
 * getGroup assembles a GroupBean from the first matching row, adding its service ids from a second
 * query, its adapter and protocol settings, and its in and out addresses. The service-id lookups
 * first resolve a service to its group name and then reuse getGroup. Overloads without a location
 * use GlobalParam's current output location. Database errors are swallowed and become null, false
 * or an empty list, so callers cannot tell a missing row from a failed query.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.GroupBean;
import com.dc.esb.monitor.impls.beans.GroupConfig;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.AdapterParamSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateManager;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupBeanUtil {


  /**
   * Looks up a group in the current output location.
   */
  public static GroupBean getGroup(String groupName) {
      
      String location = GlobalParam.getInstance().getCurOutLoc();
        
      return getGroup(groupName , location);
      
  }  

  /**
   * Filters by node, location and name. The row's own groupname, not the argument, keys every
   * later lookup.
   */
  public static GroupBean getGroup(String groupName, String location) {
      // sqlid
      String sql = "getGroupByLoc";
      
      // param
      Map <String, Object> param = new HashMap<String, Object> ();
      param.put("nodeid", FacesUtils.getCurrentNode());
      param.put("location", location);

      // This check comes after the map is filled, so a null name still reads the current node but
      // runs no query.
      if (groupName == null)
          return null;

      param.put("groupname", groupName);
      
      //execute
      try{
          List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));

          Iterator<Map<String, String>> iterator = result.iterator();
          if(!iterator.hasNext())return null; 
          
          // only the first row is used
          Map<String, String> map = iterator.next();
          
          // Each call runs a separate query; the ids come back in row order, with duplicates kept.
          List<String> svcList = getSvcsByGroup(map.get("groupname"),location);
          GroupBean groupBean = new GroupBean(map.get("groupname"), svcList, map.get("description"));
          
          GroupConfig g = groupBean.getConfig();
          
          String adapterTemplate = map.get("dataadapter");
          groupBean.getConfig().setAdapterTemplate( adapterTemplate );
          
          String adapters = map.get("adapters");
          String type = map.get("type");
          
          // Only for groups whose type is "OUT", in any case, is the adapters string rewritten by
          // replaceDefaultService with the group name. Other types keep it unchanged.
          if( "OUT".equalsIgnoreCase( type ))
              adapters = AdapterTemplateManager.replaceDefaultService(adapters , map.get("groupname"));
          
          // The adapter bean is always built with type "OUT", whatever type the row holds.
          DataAdapterBean ab = new DataAdapterBean(groupBean.getName(), "OUT", adapters);
          ab.setAdapterTemplate(adapterTemplate);
          groupBean.getConfig().setAdapter( ab );
          
          // protocol adapter of the group
          String strProtocolAdapters= map.get("protocoladapter");
          List<IProtocolBind> protocolAdapter = new ArrayList<IProtocolBind>();
          // The list stays empty when the column is null or empty; otherwise it holds the single
          // protocol that ProtocolManager returns for that name.
          if(strProtocolAdapters!=null&&!"".equals(strProtocolAdapters))
        	  protocolAdapter.add(ProtocolManager.getInstance().getProtocol(strProtocolAdapters));
          groupBean.getConfig().setProtocolAdapter(protocolAdapter);
                  
          g.setNodeid( map.get("nodeid"));
          
          Address inAddr = (Address)DBProcessHelper.getInnerAddr( map.get("inaddressid") );
          // A missing sessioncount gives 0 on the in-address and on the group config further
          // down.
          if(map.get("sessioncount") != null)
              inAddr.setSessionCount(Integer.parseInt(map.get("sessioncount")));
          else inAddr.setSessionCount(0);            
          g.setIn( inAddr );
                    
          Address address = (Address)DBProcessHelper.getInnerAddr( map.get("outaddressid") );
          // The delivery mode is copied both onto the out address and, below, onto the group
          // config.
          address.setDeliverymode(map.get("deliverymode"));
          g.setOut( address );
          g.setSessionCount(map.get("sessioncount") != null ? Integer.parseInt(map.get("sessioncount")) : 0);
          g.setDeliveryMode(map.get("deliverymode"));
          g.setLocation(location);
          
          return groupBean;          
          }catch(DBException e){
              return null;
          }
     }
  
  /**
   * Returns an empty list, never null, when there are no rows or a DBException occurs. Like
   * getGroup, it filters by the current node.
   */
  public static List<String> getSvcsByGroup(String groupID,String location){
      
      List<String> svcList = new ArrayList<String>(); 
      
      String sql = "getGroup03";
        
      Map<String, Object> param  = new HashMap<String, Object>();
      param.put("location", location);
      param.put("groupID", groupID);
      param.put("nodeid", FacesUtils.getCurrentNode());
      
      try{
          
          List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(sql,param));
          
          for (Map<String, String> item : rest) {
              svcList.add(item.get("serviceid"));
          }
      }catch(DBException e){
      }

      
      return svcList;
    }  
  
  public static GroupBean getGroupBySvcID(String svcID) {
      return getGroupBySvcID(svcID,GlobalParam.getInstance().getCurOutLoc());
  }   
  
  
  /**
   * Works in two steps: "getGroup02" finds the service's group name, then getGroup builds the full
   * bean for that name in the same location. The result is null when the service belongs to no
   * group.
   */
  public static GroupBean getGroupBySvcID(String svcID,String location) {
      // sqlid
      String sql = "getGroup02";
      
      // param
      Map <String, Object> param = new HashMap<String, Object> ();
      param.put("serviceid", svcID);
      param.put("location",location);
      param.put("nodeid", FacesUtils.getCurrentNode());
      
      //execute
      try{
          List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));

          Iterator<Map<String, String>> iterator = result.iterator();
          if(!iterator.hasNext())return null; 
          
          // only the first row is used
          Map<String, String> map = iterator.next();
          
          return getGroup(map.get("groupname"),location);          
      }catch(DBException e){
          return null;
      }
  } 

  /**
   * Runs the same statement as getGroupBySvcID but stops at the name, so no bean or address
   * lookups are made.
   */
  public static String getGroupName(String svcID,String location) {
      // sqlid
      String sql = "getGroup02";
      
      // param
      Map <String, Object> param = new HashMap<String, Object> ();
      param.put("serviceid", svcID);
      param.put("location",location);
      param.put("nodeid", FacesUtils.getCurrentNode());
      
      //execute
      try{
          List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));

          Iterator<Map<String, String>> iterator = result.iterator();
          if(!iterator.hasNext())return null; 
          
          // only the first row is used
          Map<String, String> map = iterator.next();
          
          return map.get("groupname");          
      }catch(DBException e){
          return null;
      }
  } 
  
  
  public static List<String> getSvcsByGroup(String groupID){
      return getSvcsByGroup(groupID,GlobalParam.getInstance().getCurOutLoc());
    }  
  
  /**
   * Splits a comma separated string into a list, skipping empty entries.
   */
  public static List<String> toList(String string) {
    if (string == null || "null".equals(string))
      return null;
    String svc[] = string.split(",");
    List<String> list = new ArrayList<String>();
    int size = svc.length;
    for (int i = 0; i < size; i++) {
      if (svc[i] == null || "".equals(svc[i]))
        continue;
      list.add(svc[i]);
    }
    return list;
  }
  
  /**
   * Every element gets a trailing comma, including the last: [a, b] gives "a,b,", which toList
   * splits back into [a, b]. An empty list gives "".
   */
  public static String toContents(List<String> list) {
    if (list == null)
      return null;
    StringBuffer sb = new StringBuffer();
    for (String svc : list) {
      sb.append(svc).append(",");
    }
    return sb.toString();
    
  }
  
  /**
   * Returns the address of the first service in the group that is a ServiceMappingBean with a
   * non-null service, or null if none qualifies. Both lookups use the current output location.
   */
  public static IPAddress getAddrByGroup(String groupName) {
      List<String> svcs = getSvcsByGroup(groupName);

      for (String name : svcs) {
          AbstractService sb = DBProcessHelper.getSvcByID(name, GlobalParam.getInstance().getCurOutLoc());

          if (sb instanceof ServiceMappingBean) {
              if (((ServiceMappingBean) sb).getService() != null) {
                  return ((ServiceMappingBean) sb).getService().getAddress();
              }
          }
      }
      return null;
  }
  
  
  //get groupName
    public static String getGroupName(String svcID) {
        // sqlid
        String sql = "getGroupBySvc";
        
        // param
        Map <String, Object> params = new HashMap<String, Object> ();
        params.put("serviceid", svcID);
        
        //execute
        try{
            List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, params));

            Iterator<Map<String, String>> iterator = result.iterator();
            if(!iterator.hasNext())return null; 
            
            // only the first row is used
            Map<String, String> item = iterator.next();
            
            return item.get("groupname");          
        }catch(DBException e){
            return null;
        }
    }   
    
    /**
     * Looked up by id alone. The bean's type is lowercase "out", unlike the "OUT" that getGroup
     * uses, and its parameters come from AdapterParamSvc for the current output location.
     */
    public static DataAdapterBean getAdapterByGroup(String groupName) {
        // sqlid
        String sql = "getGroup";
        
        // param
        Map <String, Object> params = new HashMap<String, Object> ();
        params.put("id", groupName);
        
        //execute
        try{
            List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, params));

            Iterator<Map<String, String>> iterator = result.iterator();
            if(!iterator.hasNext())return null; 
            
            // only the first row is used
            Map<String, String> item = iterator.next();
            
            String id = groupName;
            String svcs = item.get("dataadapter");
            String type = "out";
            DataAdapterBean bean = new DataAdapterBean(id, type, svcs);
               
            List<Param> paramsList = ( new AdapterParamSvc() ).getAdapterParam(id, GlobalParam.getInstance().getCurOutLoc(), true);
            bean.setAdapterParam(paramsList);
            
            
            return bean;          
        }catch(DBException e){
            return null;
        }
    } 
    
    /**
     * Entries whose name equals the current data adapter id are renamed to name, then the id
     * itself is changed. The bean is freshly read by getAdapterByGroup, so only the returned copy
     * is altered here. The result is null when there is no group or no adapter list.
     */
    public static DataAdapterBean cloneConfigs(String groupName, String name) {
        DataAdapterBean sb = GroupBeanUtil.getAdapterByGroup(groupName);
        
        if (sb != null && sb.getDataAdapter() != null) {
            for (Service ada : sb.getDataAdapter()) {
                if(ada.getName().equals( sb.getDataAdapterID()) ) ada.setName(name);
            }
            sb.setDataAdapterID(name);
        }else return null;
        
        return sb;
    }    
    
    /*
     * Returns the out address id of the group.
     */
    public static String getOutAddrIDByGroup(String groupName) {
        // sqlid
        String sql = "getGroupOut";
        
        // param
        Map <String, Object> params = new HashMap<String, Object> ();
        params.put("id", groupName);
        
        //execute
        try{
            List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, params));

            Iterator<Map<String, String>> iterator = result.iterator();
            if(!iterator.hasNext())return null; 
            
            // only the first row is used
            Map<String, String> item = iterator.next();
            
            return item.get("outaddressid");          
        }catch(DBException e){
            return null;
        }
    }    
    
    /**
     * Mirrors getOutAddrIDByGroup, but runs "getGroupIn" and reads the inaddressid column of the
     * first row.
     */
    public static String getInAddrIDByGroup(String groupName) {
    	// sqlid
    	String sql = "getGroupIn";

    	// param
    	Map <String, Object> params = new HashMap<String, Object> ();
    	params.put("id", groupName);

    	//execute
    	try{
    		List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, params));

    		Iterator<Map<String, String>> iterator = result.iterator();
    		if(!iterator.hasNext())return null; 

    		// only the first row is used
    		Map<String, String> item = iterator.next();

    		return item.get("inaddressid");          
    	}catch(DBException e){
    		return null;
    	}
    }
  
    /**
     * Uses the same statement as getGroup but passes no nodeid. Any row at all counts as existing;
     * a DBException is printed and gives false.
     */
    public static boolean hasExist(String groupName){
      // sqlid
      String sql = "getGroupByLoc";
      // param
      Map <String, Object> params = new HashMap<String, Object> ();
      params.put("groupname", groupName);
      params.put("location",  GlobalParam.getInstance().getCurOutLoc());
      try{
          List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, params));
          if(result.size() <=0 )return false;              
          return true;
      }catch(DBException e){
          e.printStackTrace();
          return false;
      }
    }
    
    /**
     * Sets the install path system property and creates an instance; nothing else runs.
     */
    public static final void main (String[] args){
        System.setProperty("com.dc.install_path", "d:\\test");
        new GroupBeanUtil();
    }

    /**
     * Builds a full GroupBean just to test it for null, so this runs every query that getGroup
     * does.
     */
    public static boolean inGroup(String name, String location) {
        return getGroupBySvcID(name, location) != null;
    }    
    

}
