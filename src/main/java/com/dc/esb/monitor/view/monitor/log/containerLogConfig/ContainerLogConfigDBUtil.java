/*
 * Stores container log settings as rows of location, parameter name, value, description and node
 * id, running each named statement through DBProcessHelper with a DBGhost. The paramname picks the
 * setting: log_save_path holds the path, buss_info_status holds the switch, and each buss_key or
 * adaptor row holds one key or one adaptor. addData rewrites one location's rows for the current
 * node in a single batch. The two getAll methods fold rows back into one ContainerLogConfigBean
 * per location, and getKeys lists stored key values for a select box.
 */
package com.dc.esb.monitor.view.monitor.log.containerLogConfig;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.model.SelectItem;

public class ContainerLogConfigDBUtil {
    /**
     * Used only by addData; the read methods print stack traces instead.
     */
    protected final static MyLog log = MyLogHelper.getFactory().getLog(ContainerLogConfigDBUtil.class);
    /**
     * Returns null on success and a failure message when a DBException is caught. The batch holds
     * a delete of the location's rows on the current node, a path row, a switch row, and then key
     * and adaptor rows. A bean that is on with 2 keys and 1 adaptor queues 6 statements, while one
     * that is off queues 3, so saving it off drops its stored keys and adaptors.
     */
    public static String addData(ContainerLogConfigBean bean){
        DBProcessHelper db = new DBProcessHelper();
        String mes =null;
        String deleteSql="delContainerLogConfig";
        String addSql="addContainerLogConfig";
        Map<String,Object> dparm = new HashMap<String,Object>();
        dparm.put("location", bean.getLocation());
        dparm.put("nodeid", FacesUtils.getCurrentNode());
        try {
            // The old rows are deleted in the same batch as the inserts, so both are submitted
            // together.
            db.addBatch(new DBGhost(deleteSql,dparm));

            Map<String,Object> pathParm = new HashMap<String, Object>();
            pathParm.put("location", bean.getLocation());
            pathParm.put("paramname", "log_save_path");
            pathParm.put("paramvalue",bean.getPath());
            pathParm.put("description","");
            pathParm.put("nodeid",FacesUtils.getCurrentNode());
            db.addBatch(new DBGhost(addSql,pathParm));

            Map<String,Object> openParm = new HashMap<String, Object>();
            openParm.put("location", bean.getLocation());
            openParm.put("paramname", "buss_info_status");
            // The switch goes in as a boolean rather than a string; getAll reads it back with
            // Boolean.parseBoolean, so only a value reading true, in any case, loads as on.
            openParm.put("paramvalue", bean.isOpenFlag());
            openParm.put("description", "");
            openParm.put("nodeid", FacesUtils.getCurrentNode());
            db.addBatch(new DBGhost(addSql, openParm));

            // Key and adaptor rows are written only when the switch is on and at least one key
            // exists. Adaptor rows are skipped when no adaptors are selected.
            if(bean.isOpenFlag()&&bean.getKeyConfig().getData().size()>0) {
                List<Param> list1 = bean.getKeyConfig().getData();
                List<String> adpList = bean.getSelectedAdptors()==null?null:bean.getSelectedAdptors().getData();
                if (list1.size() > 0) {
                    for (Param p : list1) {
                        Map<String, Object> parm = new HashMap<String, Object>();
                        parm.put("location", bean.getLocation());
                        parm.put("paramname", "buss_key");
                        // The key's name is stored as paramvalue and its value as description;
                        // getAll maps them back the same way into Param name and value.
                        parm.put("paramvalue", p.getName());
                        parm.put("description", p.getValue());
                        parm.put("nodeid", FacesUtils.getCurrentNode());
                        db.addBatch(new DBGhost(addSql, parm));
                    }
                }
                if (adpList != null && adpList.size() > 0) {
                    for (String p : adpList) {
                        Map<String, Object> parm = new HashMap<String, Object>();
                        parm.put("location", bean.getLocation());
                        parm.put("paramname", "adaptor");
                        parm.put("paramvalue", p);
                        parm.put("description", "");
                        parm.put("nodeid", FacesUtils.getCurrentNode());
                        db.addBatch(new DBGhost(addSql, parm));
                    }
                }
            }
            // Runs the queued statements; if a DBException is thrown anywhere in this try block,
            // mes is set and returned in place of null.
            db.submit();
        } catch (DBException e) {
            mes="新增失败";
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return mes;
    }


    /**
     * Reads every row for the current node and groups the rows by location into beans, ordering
     * beans by their first row and keeping query order for keys and adaptors. Rows (L1,
     * log_save_path, /a), (L1, buss_key, K) and (L2, adaptor, X) give two beans: L1 with path /a
     * and key K, and L2 with one selected adaptor. Each row needs a non-null paramname, since it
     * is compared with pname.equals. On DBException the trace is printed and the list built so far
     * is returned.
     */
    public static List<ContainerLogConfigBean> getAll(){
        String mes =null;
        String sql="getContainerLogConfig";
        List<ContainerLogConfigBean> list = new ArrayList<ContainerLogConfigBean>();
        Map<String,Object> parm = new HashMap<String,Object>();
        parm.put("nodeid",FacesUtils.getCurrentNode());
        try {
            List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,parm));
            for(Map<String,String> item:result) {
                ContainerLogConfigBean beans = new ContainerLogConfigBean();
                String location = item.get("location");
                String pname = item.get("paramname");
                String pvalue = item.get("paramvalue");
                // Looks for an existing bean with the same location; found is true when none
                // exists and a new bean must be added. A null location matches only a null location.
                if(list.size()>0){
                    boolean found  =true;
                        for(ContainerLogConfigBean bean:list){
                            if(location==null?bean.getLocation()==null:location.equals(bean.getLocation())){
                                beans = bean;
                                found =false;
                                break;
                            }
                        }
                    // A new bean gets an empty key table so that buss_key rows can be added to it;
                    // the first-row branch below does the same.
                    if(found){
                        DataTable table = new DataTable();
                        table.setData(new ArrayList<Param>());
                        beans.setKeyConfig(table);
                        list.add(beans);
                    }
                }else{
                    DataTable table = new DataTable();
                    table.setData(new ArrayList<Param>());
                    beans.setKeyConfig(table);
                    list.add(beans);
                }
                // Sets the location on a new bean; on a found bean it writes the same value again.
                beans.setLocation(location);
                if(pname.equals("log_save_path")){
                    beans.setPath(item.get("paramvalue"));
                }
                if(pname.equals("buss_info_status")){
                    beans.setOpenFlag(Boolean.parseBoolean(item.get("paramvalue")));
                }
                if(pname.equals("buss_key")){
                    String key = item.get("paramvalue");
                    String des = item.get("description");
                    Param p = new Param();p.setName(key);p.setValue(des);
                    beans.getKeyConfig().getData().add(p);
                }
                if(pname.equals("adaptor")){
                    // The adaptor table is created on the first adaptor row, so a location with no
                    // adaptor rows keeps selectedAdptors null, which addData allows for.
                    if(beans.getSelectedAdptors()==null){
                        DataTable table = new DataTable();
                        table.setData(new ArrayList<String>());
                        beans.setSelectedAdptors(table);
                    }
                    String key = item.get("paramvalue");
                    beans.getSelectedAdptors().getData().add(key);
                }
            }
        }catch (DBException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Groups rows the same way as getAll, but for an explicit node id, and it turns a null
     * location into "", so null and empty locations fold into one bean.
     */
    public static List<ContainerLogConfigBean> getAll(String nodeid){
        String mes =null;
        String sql="getContainerLogConfig";
        List<ContainerLogConfigBean> list = new ArrayList<ContainerLogConfigBean>();
        Map<String,Object> parm = new HashMap<String,Object>();
        parm.put("nodeid",nodeid);
        try {
            List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,parm));
            for(Map<String,String> item:result){
                ContainerLogConfigBean beans = new ContainerLogConfigBean();
                String location = item.get("location")==null?"":item.get("location");
                String pname = item.get("paramname");
                String pvalue = item.get("paramvalue");
                if(list.size()>0){
                    boolean found  =true;
                    for(ContainerLogConfigBean bean:list){
                        // Every bean in the list had its location set from the normalized value,
                        // so getLocation here is never null.
                        if(bean.getLocation().equals(location)){
                            beans = bean;
                            found =false;
                            break;
                        }
                    }
                    if(found){
                        DataTable table = new DataTable();
                        table.setData(new ArrayList<Param>());
                        beans.setKeyConfig(table);
                        list.add(beans);
                    }
                }else{
                    DataTable table = new DataTable();
                    table.setData(new ArrayList<Param>());
                    beans.setKeyConfig(table);
                    list.add(beans);
                }
                // Each bean keeps its own location, with a null location stored as "".
                beans.setLocation(location);
                if(pname.equals("log_save_path")){
                    beans.setPath(item.get("paramvalue"));
                }
                if(pname.equals("buss_info_status")){
                    beans.setOpenFlag(Boolean.parseBoolean(item.get("paramvalue")));
                }
                if(pname.equals("buss_key")){
                    String key = item.get("paramvalue");
                    String des = item.get("description");
                    Param p = new Param();p.setName(key);p.setValue(des);
                    beans.getKeyConfig().getData().add(p);
                }
                if(pname.equals("adaptor")){
                    if(beans.getSelectedAdptors()==null){
                        DataTable table = new DataTable();
                        table.setData(new ArrayList<String>());
                        beans.setSelectedAdptors(table);
                    }
                    String key = item.get("paramvalue");
                    beans.getSelectedAdptors().getData().add(key);
                }
            }
        }catch (DBException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Appends one item per stored key to the caller's list and returns that same list, using each
     * paramvalue as both value and label. Without a current node it runs the all-keys statement
     * with no parameters; otherwise it runs the keys statement filtered by node id. Duplicates are
     * not removed here, and on DBException the trace is printed and the items added so far are
     * kept.
     */
    public static List<SelectItem> getKeys(List<SelectItem> selectItems_keyWord){
        String sql="getContainerLogConfigKeys";
        String sqlLogAnalysis="getContainerLogConfigAllKeys";
        Map<String,Object> parm = new HashMap<String,Object>();
        String nodeid = FacesUtils.getCurrentNode();
        if(nodeid==null){
            try {
                List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sqlLogAnalysis, parm));
                for (Map<String, String> item : result) {
                    String value = item.get("paramvalue");
                    selectItems_keyWord.add(new SelectItem(value, value));
                }
            } catch (DBException e) {
                e.printStackTrace();
            }
        }else{
            parm.put("nodeid",nodeid);
            try {
                List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, parm));
                for (Map<String, String> item : result) {
                    String value = item.get("paramvalue");
                    selectItems_keyWord.add(new SelectItem(value, value));
                }
            } catch (DBException e) {
                e.printStackTrace();
            }
        }
        return selectItems_keyWord;
    }

}
