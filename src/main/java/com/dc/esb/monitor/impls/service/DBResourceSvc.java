/*
 * Stores database resource records through a MyBatis SqlSession and sends the stored content to
 * two locations. saveOrUpdate inserts a row when none matches the name, current node and project,
 * then writes the content bytes over a separate JDBC connection in its own transaction. That
 * transaction is committed only after doNotify succeeds. deleteResource, getAll and query each
 * open their own session and close it in a finally block. doNotify sends the content first to the
 * outgoing location and then to the incoming one, using headers from createHeader, and stops at
 * the first failure.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.DBResourceModel;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;

public class DBResourceSvc {
    private static final MyLog log = MyLogHelper.getFactory().getLog(DBResourceSvc.class);

    /**
     * Returns null on success and a message string on failure. The insert, when it happens, is
     * committed at once and does not depend on the content update that follows.
     */
    public String saveOrUpdate(DBResourceModel model) {
        SqlSession session = DAOFactory.getInstance().getSqlSession();
        Connection con = null;
        try {
            Map<String,String> map = new HashMap<String,String>();
            map.put("name",model.getDbResourceName());
            map.put("nodeid",FacesUtils.getCurrentNode());
            map.put("projectid", model.getProjectid());
            // The lookup filters by name, current node and project. An empty result means no row
            // exists yet, so a new id is generated and the row is inserted.
            List<?> queryList = session.selectList("getAllDbResource", map);
            if(queryList.isEmpty()) {
                model.setId(UUID.randomUUID().toString());
                model.setNodeid(FacesUtils.getCurrentNode());
                session.insert("addNew",model);
                session.commit();
            }
            // Autocommit is switched off so the content update stays uncommitted until both
            // notifications succeed.
            con = DBConnection.getIndependentConnection("esbmonitor");
            con.setAutoCommit(false);
            // The content bytes are written with a plain prepared statement rather than through a
            // mapper statement, matched on the same three keys used in the lookup.
            PreparedStatement st = con.prepareStatement("update ESB_DBRESOURCE set CONTENT=? where dbresourcename=? and projectid=? and nodeid=?");
            st.setBytes(1,model.getContent());
            st.setString(2,model.getDbResourceName());
            st.setString(3,model.getProjectid());
            st.setString(4,FacesUtils.getCurrentNode());
            st.executeUpdate();
            // If notification fails, the method returns before commit and the finally block closes
            // the connection with the update still uncommitted.
            if(!doNotify(model)) {
                return "下发数据源失败";
            }
            con.commit();
            return null;
        } catch (Exception e) {
            // Any failure, including a NullPointerException from createHeader when the name or
            // project id is null, lands here and rolls back the content update.
            if(log.isErrorEnabled()) log.error("更新失败,开始回滚数据",e);
            if(session!=null) {
                session.close();
            }
            if(con!=null) {
                try {
					con.rollback();
				} catch (Exception e1) {
					
				}
            }
            return e.getMessage();
        } finally{
            if (session != null) {
                session.close();
            }
            if(con!=null){
                try{
                    con.close();
                }catch(Exception e){
                }
            }
        }

    }
    
    /**
     * The current node is always part of the filter. The name and project id are put in the map
     * only when Util.isNull reports them present. Returns true after commit, or false after a
     * rollback.
     */
    public boolean deleteResource(String sourceName,String projectid) {
        SqlSession session = DAOFactory.getInstance().getSqlSession();
        Map<String,String> map = new HashMap<String,String>();
        try {
        	map.put("nodeid",FacesUtils.getCurrentNode());
        	if(!Util.isNull(sourceName))map.put("name", sourceName);
        	if(!Util.isNull(projectid))map.put("projectid", projectid);
            session.delete("deleteByName",map);
            session.commit();
            return true;
        } catch (Exception e) {
            session.rollback();
            e.printStackTrace();
            log.error("删除数据源异常：["+projectid+"]"+e.getMessage());
        }finally{
            if (session != null) {
                session.close();
            }
        }
        return false;
    }
    
    /**
     * 获取数据源
     * @return
     */
    public List<DBResourceModel> getAll() {
        // Returns an empty list when the query throws, so callers never receive null.
        List<DBResourceModel> list = new ArrayList<DBResourceModel>();
        SqlSession session = DAOFactory.getInstance().getSqlSession();
        try {
            Map<String, String> map = new HashMap<String, String>();
            // The empty map applies no filter.
            list = session.selectList("getAllDbResource", map);
        } catch (Exception e) {
            log.debug(e.getMessage());
            e.printStackTrace();
            session.rollback();
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return list;
    }
    
    /**
     * Unlike saveOrUpdate, this lookup does not filter by node. If several rows match, the first
     * one is returned; if none match, null is returned.
     */
    public DBResourceModel query(String name,String projectid){
        List<DBResourceModel> list = new ArrayList<DBResourceModel>();
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            Map<String, String> map = new HashMap<String, String>();
            map.put("name",name);
            map.put("projectid",projectid);
            list = session.selectList("getDbResourceByName", map);
        } catch (Exception e) {
            log.debug(e.getMessage());
            e.printStackTrace();
            session.rollback();
        }finally {
            if (session != null) {
                session.close();
            }
        }
        return list.size()>0?list.get(0):null;
    }
    
    /**
     * Returns true only when both calls to process succeed as judged by ESBNotifyHelper.isSuccess.
     * A failure on the outgoing location skips the incoming one.
     */
    private boolean doNotify(DBResourceModel model) {
        Properties head = createHeader(model, "UPDATE_DBRESOURCE");
        // If process throws on the first call, the notification counts as failed.
        byte[] rev =  ICompInvoker.SUCCESS;
        head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
        try {
            rev = ManagerFactory.getManager().process(model.getContent(), head);
        } catch (Exception e) {
            e.printStackTrace();
            log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
            return false;
        }
        if (ESBNotifyHelper.isSuccess(rev)) {
            log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知成功");
        } else {
            log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
            return false;
        }
        // A new header is built so the target of the first call is not reused. If the second call
        // throws, the notification counts as failed.
        head = createHeader(model, "UPDATE_DBRESOURCE");
        head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
        try {
            rev = ManagerFactory.getManager().process(model.getContent(), head);
        } catch (Exception e) {
            e.printStackTrace();
            log.debug(GlobalParam.getInstance().getCurInLoc() + " 通知失败");
            return false;
        }
        if (ESBNotifyHelper.isSuccess(rev)) {
            log.debug(GlobalParam.getInstance().getCurInLoc() + " 通知成功");
        } else {
            log.debug(GlobalParam.getInstance().getCurInLoc() + " 通知失败");
            return false;
        }
        return true;
    }

    /**
     * 构建head
     *
     * @param subType
     * @return
     */
    private  Properties createHeader(DBResourceModel model, String subType) {
        // Properties rejects null values, so a null resource name or project id throws here. The
        // target key MXSD_DISTINCT_TO is added by the caller.
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", subType);
        prop.setProperty("MXSD_DATASOURCENAME", model.getDbResourceName());
        prop.setProperty("MXSD_PROJECT", model.getProjectid());
        return prop;
    }

}
