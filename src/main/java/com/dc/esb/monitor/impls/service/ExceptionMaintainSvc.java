/*
 * Keeps exception-handling configurations in the database, caches the current node's rows in
 * memory, and publishes additions, updates and deletions to cluster locations as serialized lists.
 * A full load fills two parallel static lists: the beans, and an MD5 key built from each bean's
 * service, error code, channel and location. Existence checks and lookups by key read those lists,
 * and the dirty flag marks when they must be rebuilt. Adding writes the main row first, then
 * patches its extend contents and file names and stores file bodies in exceptiondata. Each change
 * then reloads the cache and sends the stored rows to the container.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.security.keystore.KeyUtil;
import com.dc.esb.container.exception.CodeDesc;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import org.apache.commons.io.IOUtils;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class ExceptionMaintainSvc extends AbstractPageService {

    /**
     * Shared by the singleton and its inner Handler for debug, info and error output.
     */
    private static final MyLog log = MyLogHelper.getFactory().getLog(ExceptionMaintainSvc.class);

    /**
     * The single instance, created lazily by getInstance under the class lock.
     */
    private static ExceptionMaintainSvc instance;

    /**
     * All loaded beans for the current node, in load order; position i lines up with position i of
     * cacheIndex.
     */
    private static List<ExceptionBean> cacheMap;

    /**
     * When true, the next call to getExceptionConfigIndexs rebuilds both caches from the database.
     */
    private boolean isDirty;

    /**
     * MD5 keys from md5(ExceptionBean), appended in step with cacheMap so indexOf on a key gives
     * the bean's position in cacheMap.
     */
    private static List<String> cacheIndex;

    /**
     * Private so instances come only from getInstance.
     */
    private ExceptionMaintainSvc()
    {
        _load();
    }

    private void _load()
    {
    }

    /**
     * Marks the cache stale; no database work happens until a later call finds the flag set.
     */
    public void reload() {
        setDirty(true);
    }

    /**
     * The two cache lists are created only here, once, right after the first instance is built, so
     * other methods assume getInstance has run.
     */
    public static synchronized ExceptionMaintainSvc getInstance()
    {
        if(instance==null){
            instance = new ExceptionMaintainSvc();
            cacheMap = new ArrayList<ExceptionBean>();
            cacheIndex = new ArrayList<String>();
        }
        return instance;
    }

    public synchronized List<ExceptionBean> getExceptionConfigs(String serviceId, String channelId){
        cacheMap.clear();
        if(isDirty || cacheMap.isEmpty()){
            getExceptionConfigs();
        }

        List<ExceptionBean> list = new ArrayList<ExceptionBean>();
        return list;

    }
    public synchronized List<ExceptionBean> getCHExceptionConfigs(String channelId){
        cacheMap.clear();
        if(isDirty || cacheMap.isEmpty()){
            getExceptionConfigs();
        }

        List<ExceptionBean> list = new ArrayList<ExceptionBean>();
        return list;

    }
    public synchronized List<ExceptionBean> getSvcExceptionConfigs(String serviceId){
        cacheMap.clear();
        if(isDirty || cacheMap.isEmpty()){
            getExceptionConfigs();
        }

        List<ExceptionBean> list = new ArrayList<ExceptionBean>();
        return list;

    }

    /**
     * 根据条件获取异常配置信息
     */
    public synchronized List<ExceptionBean> getExceptionConfigs(ExceptionBean condition,boolean hazily)
    {
        // Clearing the cache before the check makes the emptiness test hold, so every call reloads
        // all rows from the database before filtering.
        List<ExceptionBean> list = new ArrayList<ExceptionBean>();
        cacheMap.clear();

        if(isDirty || cacheMap.isEmpty()){
            getExceptionConfigs();
        }

        // A null or empty condition field matches every bean. With hazily set, a bean passes when
        // its field starts with the condition, ignoring case; otherwise the two must be equal,
        // ignoring case. For example, a condition channel of "ch" keeps a bean with channel "CH01"
        // only in hazy mode.
        for(ExceptionBean bean : cacheMap){
            if(hazily){
                if(condition.getChannelid() != null && !"".equals(condition.getChannelid()) && !bean.getChannelid().toLowerCase().startsWith(condition.getChannelid().toLowerCase())){
                    continue;
                }
                if(condition.getServiceid() != null && !"".equals(condition.getServiceid()) && !bean.getServiceid().toLowerCase().startsWith(condition.getServiceid().toLowerCase())){
                    continue;
                }
                if(condition.getErrorcode() != null && !"".equals(condition.getErrorcode()) && !bean.getErrorcode().toLowerCase().startsWith(condition.getErrorcode().toLowerCase())){
                    continue;
                }
                list.add(bean);
            }else{
                if(condition.getChannelid() != null && !"".equals(condition.getChannelid()) && !condition.getChannelid().equalsIgnoreCase(bean.getChannelid())){
                    continue;
                }
                if(condition.getServiceid() != null && !"".equals(condition.getServiceid()) && !condition.getServiceid().equalsIgnoreCase(bean.getServiceid())){
                    continue;
                }
                if(condition.getErrorcode() != null && !"".equals(condition.getErrorcode()) && !condition.getErrorcode().equalsIgnoreCase(bean.getErrorcode())){
                    continue;
                }
                list.add(bean);
            }
            //取出符合条件的结果
        }

        if(log.isDebugEnabled()){
            log.debug("符合条件记录:"+list.size());
        }
        return list;
    }

    /**
     * Null arguments leave the matching condition field unset, so that field is not used to
     * filter, and the match is exact.
     */
    public synchronized List<ExceptionBean> getExceptionConfig(String serviceId, String channelId, String errorCode){
        cacheMap.clear();
        if(isDirty || cacheMap.isEmpty()){
            getExceptionConfigs();
        }
        ExceptionBean bean = new ExceptionBean() ;
        if(serviceId != null){
            bean.setServiceid(serviceId);
        }
        if(channelId != null){
            bean.setChannelid(channelId);
        }
        if(errorCode != null){
            bean.setErrorcode(errorCode);
        }
        return getExceptionConfigs(bean,false);
    }


    /**
     * 获取系统默认的异常码
     */
    public List<CodeDesc> getSystemEcode(){
        // The list always starts with a DEFAULT entry, followed by one entry per annotated public
        // field of ESBCodes.
        List<CodeDesc> list = new ArrayList<CodeDesc>();
        // An anonymous implementation of the annotation interface, so the default entry has the
        // same type as the ones read by reflection.
        CodeDesc defaultErrorCode  = new CodeDesc() {
            public Class<? extends Annotation> annotationType() {
                return CodeDesc.class;
            }

            public String code() {
                return "DEFAULT";
            }

            public String description() {
                return "DEFAULT";
            }
        };
        list.add(defaultErrorCode);

        // getFields returns public fields only, in no guaranteed order, so the order of the codes
        // after DEFAULT is not fixed.
        Field[] fields = ESBCodes.class.getFields();
        if(fields != null){
            // j counts annotated fields for the debug log only; the list does not depend on it.
            int j=1;
            for(int i = 0; i<fields.length; i++){
                CodeDesc an = fields[i].getAnnotation(CodeDesc.class);
                if(an != null){
                    if(log.isDebugEnabled()){
                        log.debug("Annotation["+ (j++) +"] : " + an.code());
                    }
                    list.add(an);
                }
            }
        }
        return list;
    }

    /**
     *删除异常配置
     */
    public boolean delete(List<ExceptionBean> list)
    {
        // Each bean is deleted on its own, so one failure does not stop the rest; only beans whose
        // delete succeeded are published.
        clearMessage();
        List<ExceptionBean> sList = new ArrayList<ExceptionBean>();
        int s = 0;//成功
        int f = 0;//失败
        for (ExceptionBean bean :list) {

            String sql = "deleteExceptionBean";
            Map<String,Object> param = new HashMap<String,Object>();
            param.put("channelid",bean.getChannelid());
            param.put("serviceid",bean.getServiceid());
            param.put("errorcode",bean.getErrorcode());
            param.put("location",bean.getLocation());
            // Rows are matched on the current node, so only this node's copy of a configuration is
            // deleted.
            param.put("nodeid", FacesUtils.getCurrentNode());
            try {
                DBProcessHelper.execute(new DBGhost(sql,param));
                sList.add(bean);
                s++;
            } catch (DBException e) {
                if (log.isErrorEnabled()) {
                    log.error(e, e);
                }
                f++;
            }

        }
        // Published as DEL even when sList is empty, in which case each location receives an empty
        // list.
        send2Container(false, sList, "DEL");
        if(log.isInfoEnabled()){
            log.info("共删除配置["+s+"]条/失败["+f+"]");
        }
        putMessage("共删除配置["+s+"]条/失败["+f+"]");
        // True only when no delete failed; an empty input list gives true.
        return f == 0;
    }

    /**
     * 获取所有异常处理配置信息
     */
    public synchronized List<ExceptionBean> getExceptionConfigs(){
        // The returned list and cacheMap receive the same beans, but only cacheMap and cacheIndex
        // stay shared after the call.
        List<ExceptionBean> list = new ArrayList<ExceptionBean>();
        if(cacheMap != null){
            cacheMap.clear();
        }
        if(cacheIndex != null){
            cacheIndex.clear();
        }
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        InputStream inStream = null;
        try {
            // Reads every row for all nodes through the named query; rows of other nodes are not
            // kept.
            List<Map<String, String>> retList = DBProcessHelper.execute(new DBGhost("getAllExceptionBean",new HashMap<String, Object>()));
            String nodeid = FacesUtils.getCurrentNode();
            for (Map<String, String> map : retList) {
                ExceptionBean ec = new ExceptionBean();
                ec.setChannelid(map.get("channelid"));
                ec.setServiceid(map.get("serviceid"));
                ec.setErrorcode(map.get("errorcode"));
                ec.setLocation(map.get("location"));
                ec.setExpr(map.get("expr"));
                ec.setType(map.get("type"));
                ec.setNodeid(map.get("nodeid"));
                // The blob column is read with a direct JDBC query because the row map from the
                // named query does not carry extendcontents.
                if (ec.getNodeid().equals(nodeid)) {
                    // A new connection is opened and closed for each row of this node, so a load
                    // costs one extra query per kept row.
                    conn = DBConnection.getConnection();
                    String sql = "select  extendcontents from exceptionconfig where channelid=? and serviceid=? and nodeid=? and errorcode=? and location=?";
                    st = conn.prepareStatement(sql);
                    st.setString(1, map.get("channelid"));
                    st.setString(2, map.get("serviceid"));
                    st.setString(3, nodeid);
                    st.setString(4, map.get("errorcode"));
                    st.setString(5, map.get("location"));
                    rs = st.executeQuery();
                    // Stays empty when no row or no blob is found, so beans never carry a null
                    // extend content from this load.
                    String extendsContents = "";
                    if (rs.next()) {
                        Blob blob = rs.getBlob("extendcontents");
                        if (blob != null) {
                            inStream = blob.getBinaryStream();
                            // The buffer is sized from the blob length cast to int, and the bytes
                            // are decoded as UTF-8, matching how addExtContents writes them.
                            byte[] bytes = new byte[(int) blob.length()];
                            IOUtils.read(inStream, bytes);
                            inStream.close();
                            inStream = null;
                            extendsContents = new String(bytes, "utf-8");
                        }
                    }
                    // Each resource is set to null after closing so the finally block does not
                    // close it a second time.
                    rs.close();
                    rs = null;
                    st.close();
                    st = null;
                    conn.close();
                    conn = null;

                    // For xml the response file body is fetched from exceptiondata by file name;
                    // for sdo both the xml and the xsd bodies are fetched.
                    if(ec.getType().equalsIgnoreCase("xml")){
                        ec.setXmlFileName(map.get("xmlfilename"));
                        ec.setXmlContents(getExtends(map.get("xmlfilename")));
                    }else if(ec.getType().equalsIgnoreCase("sdo")){
                        ec.setXmlFileName(map.get("xmlfilename"));
                        ec.setXmlContents(getExtends(map.get("xmlfilename")));
                        ec.setXsdFileName(map.get("xsdfilename"));
                        ec.setXsdContents(getExtends(map.get("xsdfilename")));
                    }
                    ec.setExtendContents(extendsContents);
                    if (log.isDebugEnabled()) {
                        log.debug(ec);
                    }
                    // Adding to cacheMap and cacheIndex together keeps their positions aligned,
                    // which getExceptionConfigByIndex relies on.
                    list.add(ec);
                    cacheMap.add(ec);
                    cacheIndex.add(md5(ec));
                } else {
                    list.remove(ec);
                    cacheMap.remove(ec);
                    cacheIndex.remove(md5(ec));
                }
            }
        } catch (DBException e) {
            if(log.isErrorEnabled()){
                log.error(e,e);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes whatever a failure left open mid-row; close errors here are ignored.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ex) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException ex) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                }
            }
        }
        // The flag is cleared even when loading stopped on an exception, so a partial cache is
        // then treated as current.
        setDirty(false);
        return list;
    }

    /**
     * Returns the exceptiondata column of the first row found for the reference id, or null when
     * there is no row or the query fails.
     */
    private String getExtends(String refId){
        String getRef = "getRefXML";
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("refid",refId);
        try {
            List<Map<String, String>> retList = DBProcessHelper.execute(new DBGhost(getRef,param));
            for (Map<String, String> map : retList) {
                String exceptionData = map.get("exceptiondata");
                return exceptionData;
            }
        } catch (DBException e) {
            if(log.isErrorEnabled()){
                log.error(e,e);
            }
        }
        return null;
    }

    /**
     * 添加异常配置
     * @return 成功返回true/失败false
     */
    public synchronized boolean addExceptionConfig(ExceptionBean ec)
    {
        // Duplicate detection uses the MD5 key, so a bean with the same service, error code,
        // channel and location is refused.
        if(hasExists(ec)){
            putMessage("服务已存在");
            return false;
        }
        // Set before the insert so the next index lookup reloads even if later steps fail.
        setDirty(true);
        HashMap<String,Object> params = new HashMap<String, Object>();
        String nodeid = FacesUtils.getCurrentNode();
        try {
            params.put("channelid",ec.getChannelid());
            params.put("serviceid",ec.getServiceid());
            params.put("errorcode",ec.getErrorcode());
            params.put("type",ec.getType());
            params.put("expr",ec.getExpr());
            params.put("location",ec.getLocation());
            params.put("nodeid",nodeid);
            // 0 means no file type, 1 means xml and 2 means sdo; the value picks the follow-up
            // update in the switch below.
            int type = 0;
            if("xml".equalsIgnoreCase(ec.getType())){
                params.put("xmlfilename",ec.getXmlFileName());
                params.put("xmlcontents",ec.getXmlContents());
                type = 1;
            }else if("sdo".equalsIgnoreCase(ec.getType())){
                params.put("xmlfilename",ec.getXmlFileName());
                params.put("xmlcontents",ec.getXmlContents());
                params.put("xsdfilename",ec.getXsdFileName());
                params.put("xsdcontents",ec.getXsdContents());
                type = 2;
            }
            // The main row must exist first because addExtContents, addXmlType and addSdoType all
            // update it by its key columns.
            DBProcessHelper.execute(new DBGhost("addExceptionBean",params));
            // The node id is stored on the bean only in this branch, before addExtContents uses it
            // in its where clause.
            if(ec.getExtendContents() != null){
                ec.setNodeid(nodeid);
                addExtContents(ec);
            }
            switch(type){
                case 0:
                    break;
                case 1:
                    addXmlType(ec,params);
                    break;
                case 2:
                    addSdoType(ec,params);
                    break;
            }
            //把添加的内容放到container
            send2Container(ec);
            return true;
        } catch (DBException e) {
            if(log.isErrorEnabled()){
                log.error(e,e);
            }
            putMessage("添加服务失败：" + e.getMessage());
            return false;
        }
    }




    /**
     * Reloads the whole cache and publishes one bean as ADD; used after both an add and an update.
     */
    private void send2Container(ExceptionBean ec){
        // the row as stored, with its files' contents of exceptiondata, as the console's own load reads it
        getExceptionConfigs();
        // The key is computed from the caller's bean, so the lookup finds the stored copy when the
        // four key fields are equal.
        ExceptionBean stored = getExceptionConfigByIndex(md5(ec));
        ArrayList<ExceptionBean> list = new ArrayList<ExceptionBean>();
        list.add(stored == null ? ec : stored);
        send2Container(false,list,"ADD");
    }


    /**
     * 更新扩展内容
     */
    private void addExtContents(ExceptionBean ec) throws DBException {
        // Writes only the extend contents of an existing row; it does not insert.
        String serviceid = ec.getServiceid();
        String errorcode = ec.getErrorcode();
        String channelid = ec.getChannelid();
        String location =  ec.getLocation();
        String extContents = ec.getExtendContents();

        // Autocommit is turned off so the update is committed or rolled back as one unit.
        Connection conn = DBConnection.getConnection();
        PreparedStatement st = null;
        try {
            conn.setAutoCommit(false);
            String sql1 = "update exceptionConfig set extendcontents = ? where serviceid=? and channelid = ? and errorcode = ? and location=? and nodeid=?";
            st = conn.prepareStatement(sql1);
            // Stored as UTF-8 bytes, which the load decodes back with the same charset. A null
            // extend content fails here and is rolled back.
            st.setBytes(1, extContents.getBytes("utf8"));
            st.setString(2, serviceid);
            st.setString(3, channelid);
            st.setString(4, errorcode);
            st.setString(5, location);
            String nodeid = FacesUtils.getCurrentNode();
            // Falls back to the current node when the bean carries no node id.
            st.setString(6,ec.getNodeid() == null ? nodeid : ec.getNodeid());
            st.executeUpdate();
            conn.commit();

        } catch (Exception e1) {
            // Any failure is printed and rolled back and not rethrown, so callers such as update
            // still report success.
            e1.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e2) {
            }
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException ex) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    if (log.isErrorEnabled()) {
                        log.error(ex,ex);
                    }

                }
            }
        }
    }

    /**
     * Compares against the cached key list, which is rebuilt first only if the dirty flag is set.
     */
    private boolean hasExists(ExceptionBean ec){
        List<String> indexs = getExceptionConfigIndexs();
        return indexs.contains(md5(ec));

    }

    /**
     * Builds the cache key from the four identifying fields; node id, type and contents are not
     * part of it.
     */
    private String md5(ExceptionBean ec){
        String serviceID = ec.getServiceid();
        String errorCode = ec.getErrorcode();
        String channelId = ec.getChannelid();
        String location = ec.getLocation();

        StringBuffer sb = new StringBuffer();
        // Each field is followed by its hash code. Objects.hashCode gives 0 for null, and
        // StringBuffer appends "null", so null fields still yield a stable key. For example,
        // service "S1" adds "S12622", since 'S'*31 + '1' = 83*31 + 49.
        sb.append(serviceID).append(Objects.hashCode(serviceID));
        sb.append(errorCode).append(Objects.hashCode(errorCode));
        sb.append(channelId).append(Objects.hashCode(channelId));
        sb.append(location).append(Objects.hashCode(location));

        try {
            // MD5 gives 16 bytes, which KeyUtil.byteArr2HexStr turns into the string key.
            byte[] array = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("utf-8"));
            String key =KeyUtil.byteArr2HexStr(array);
            if(log.isDebugEnabled()){
                log.debug(ec+" MD >>" +key);
            }
            return key;
        } catch (NoSuchAlgorithmException e) {
            if(log.isErrorEnabled()){
                log.error(e,e);
            }
        } catch (UnsupportedEncodingException e) {
            if(log.isErrorEnabled()){
                log.error(e,e);
            }
        } catch (IOException e) {
            if(log.isErrorEnabled()){
                log.error(e,e);
            }
        }
        // Reached only after a logged failure; a null key is then stored or looked up like any
        // other value.
        return null;
    }

    /**
     * Reloads only when marked dirty, so the caller sees cacheIndex as of the last load.
     */
    private List<String> getExceptionConfigIndexs(){
        if(isDirty()){
            getExceptionConfigs();
        }
        return cacheIndex;
    }

    /**
     * Plain unsynchronized field write; readers rely on the synchronized methods that call it.
     */
    public void setDirty(boolean b){
        isDirty = b;
    }

    public boolean isDirty(){
        return isDirty;
    }
    /**
     * 添加异常配置/异常类型是xml
     */
    private void addXmlType(ExceptionBean ec,HashMap<String,Object> params) throws DBException{

        // Updates the row's xml file name and stores the file body under that name, both in one
        // transaction.
        Connection conn = DBConnection.getConnection();
        PreparedStatement st = null;
        String xmlFileName = (String) params.get("xmlfilename");
        String xmlContents = (String) params.get("xmlcontents");

        String serviceid = ec.getServiceid();
        String channelid = ec.getChannelid();
        String errorcode = ec.getErrorcode();
        String location = ec.getLocation();
        String nodeid = ec.getNodeid();
        try {
            conn.setAutoCommit(false);
            String sql1 = "update exceptionConfig set xmlfilename = ? where serviceid=? and channelid = ? and errorcode = ? and location=? and nodeid=?";
            st = conn.prepareStatement(sql1);
            st.setString(1, xmlFileName);
            st.setString(2, serviceid);
            st.setString(3, channelid);
            st.setString(4, errorcode);
            st.setString(5, location);
            st.setString(6,nodeid);
            st.executeUpdate();

            // A file body is stored once per file name, so configurations that share a file name
            // share one exceptiondata row; the existing body is kept.
            if (!DBProcessHelper.hasExist("refid",xmlFileName,"exceptiondata")) {
                String sql2 = "insert into  exceptiondata(refid,exceptiondata) values(?,?)";
                st = conn.prepareStatement(sql2);
                st.setString(1, xmlFileName);
                st.setBytes(2, getDataFromFile(xmlFileName));
                st.executeUpdate();
            } else {
                if(log.isInfoEnabled()){
                    log.info("异常响应报文已存在:" + xmlFileName);
                }
                putMessage("异常响应报文已存在:" + xmlFileName);
            }
            // The row update and the optional insert commit together; any exception rolls both
            // back and is printed, not thrown.
            conn.commit();
        } catch (Exception e1) {
            e1.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e2) {
            }
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException ex) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    if (log.isErrorEnabled()) {
                        log.error(ex,ex);
                    }
                }
            }
        }

    }

    /**
     * Reads a whole file from the local file system by path and returns its bytes, or null on any
     * failure.
     */
    private byte[] getDataFromFile(String xmlFileName) {
        FileInputStream fis = null;
        FileChannel fc = null;
        try{
            fis = new FileInputStream(xmlFileName);
            fc = fis.getChannel();
            // The buffer is sized from available(), and a single channel read fills it.
            ByteBuffer bb = ByteBuffer.allocate(fis.available());
            fc.read(bb);
            fc.close();
            byte[] stream = bb.array();
            return stream;
        }catch(Exception e){
            if(log.isWarnEnabled()){
                log.warn("发布服务失败",e);
            }
            // Failures are appended to the page message buffer inherited from the base class
            // instead of being thrown.
            msg.append("发布服务失败");
            msg.append(e.getMessage());
        }finally{

            if(fc != null) {
                try{fc.close();}catch(IOException e){}
            }
            if(fis != null) {
                try{fis.close();}catch(IOException e){}
            }
        }
        return null;

    }



    /**
     * Like addXmlType but for two files; both are read from disk before the transaction starts.
     */
    private void addSdoType(ExceptionBean ec, HashMap<String, Object> params) throws DBException {
        Connection conn = DBConnection.getConnection();
        PreparedStatement st = null;

        // A file that cannot be read gives null bytes, which are then inserted as that
        // exceptiondata body.
        String xmlFileName = (String) params.get("xmlfilename");
        byte[] xmlContents = getDataFromFile(xmlFileName);
        String xsdFileName = (String)params.get("xsdfilename");
        byte[] xsdContents = getDataFromFile(xsdFileName);

        String serviceid = ec.getServiceid();
        String channelid = ec.getChannelid();
        String errorcode = ec.getErrorcode();
        String location = ec.getLocation();
        String nodeid = ec.getNodeid();
        try {
            conn.setAutoCommit(false);
            String sql1 = "update exceptionConfig set xmlfilename = ?,xsdfilename=? where serviceid=? and channelid = ? and errorcode = ? and location=? and nodeid=?";
            st = conn.prepareStatement(sql1);
            st.setString(1, xmlFileName);
            st.setString(2, xsdFileName);
            st.setString(3, serviceid);
            st.setString(4, channelid);
            st.setString(5, errorcode);
            st.setString(6, location);
            st.setString(7,nodeid);
            st.executeUpdate();

            if (!DBProcessHelper.hasExist("refid",xmlFileName,"exceptiondata")) {
                String sql2 = "insert into  exceptiondata(refid,exceptiondata) values(?,?)";
                st = conn.prepareStatement(sql2);
                st.setString(1, xmlFileName);
                st.setBytes(2, xmlContents);
                st.executeUpdate();
            } else {
                if(log.isInfoEnabled()){
                    log.info("异常响应报文[xml]已存在:" + xmlFileName);
                }
                putMessage("异常响应报文[xml]已存在:" + xmlFileName);
            }
            // The xsd body is stored under its own file name with the same store-once rule as the
            // xml body.
            if (!DBProcessHelper.hasExist("refid",xsdFileName,"exceptiondata")) {
                String sql2 = "insert into  exceptiondata(refid,exceptiondata) values(?,?)";
                st = conn.prepareStatement(sql2);
                st.setString(1, xsdFileName);
                st.setBytes(2, xsdContents);
                st.executeUpdate();
            } else {
                if(log.isInfoEnabled()){
                    log.info("异常响应报文[xsd]已存在:" + xsdFileName);
                }
                putMessage("异常响应报文[xsd]已存在:" + xsdFileName);
            }
            // The row update and both optional inserts commit together or are all rolled back.
            conn.commit();
        } catch (Exception e1) {
            e1.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e2) {
            }
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException ex) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    if (log.isErrorEnabled()) {
                        log.error(ex,ex);
                    }
                }
            }
        }
    }

    /**
     * 发布配置到集群的marshal上
     */
    public void send2Container(boolean isDispart,List<ExceptionBean> beans,String procType)
    {
        // Two location lists are merged so no location is sent to twice.
        List<String> locations = LocationUtil.getLocationList(1);
        List<String> locations2 = LocationUtil.getLocationList(2);
        // Walking backward keeps the indexes of unvisited entries stable while removing. For
        // example, with [A, B] and [B, C], the second list becomes [C].
        for(int i = locations2.size() -1; i >-1; i--){
            if(locations.contains(locations2.get(i))){
                locations2.remove(locations2.get(i));
            }
        }
        try{
            // Each location is sent once, even when its filtered list is empty.
            for(String location : locations){
                List<ExceptionBean> list = new ArrayList<ExceptionBean>();
                for(ExceptionBean eb : beans){
                    // A bean whose location is ESB_PUBLIC_SVC, in any case, goes to every
                    // location; any other bean goes only to the location that equals its own
                    // exactly.
                    if(eb.getLocation().equalsIgnoreCase("ESB_PUBLIC_SVC") || eb.getLocation().equals(location)){
                        list.add(eb);
                    }
                }
                _send(location,list,isDispart,procType);
            }

            for(String location : locations2){
                List<ExceptionBean> list = new ArrayList<ExceptionBean>();
                for(ExceptionBean eb : beans){
                    if(eb.getLocation().equalsIgnoreCase("ESB_PUBLIC_SVC") || eb.getLocation().equals(location)){
                        list.add(eb);
                    }
                }
                _send(location,list,isDispart,procType);
            }
        }catch(IOException ioe){
            if(log.isErrorEnabled()){
                log.error("序列化异常处理配置失败:"+ioe,ioe);
            }
        }
    }

    /**
     * Serializes the list and tags it as an exception-config admin message, with the process type
     * and the target location.
     */
    public void _send(String location,List<ExceptionBean> beans2,boolean isDispart,String procType) throws IOException{

        byte[] data = pack(beans2);
        Properties appHeaders = new Properties();
        appHeaders.setProperty("MXSD_MSG_TYPE",
                "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE",
                "EXCEPTION_CONFIG");
        appHeaders.setProperty("MXSD_PROC_TYPE",
                procType);
        appHeaders.setProperty("MXSD_DISTINCT_TO",location);
        // In the non-dispart branch the packed bytes and headers are handed to the manager's
        // process call; the dispart branch sets the maximum length and dispart headers.
        if(isDispart){
            long MAX_SIZE = GlobalParam.getInstance().getMaxPacketLength();
            appHeaders.setProperty("MXSD_MAX_LEN", String.valueOf(MAX_SIZE));
            appHeaders.setProperty("MXSD_DISPART","true");
        }else{
            ManagerFactory.getManager().process(data, appHeaders);
        }


    }


    /**
     * Uses Java serialization, so every bean in the list must be serializable or writeObject
     * throws an IOException.
     */
    public byte[] pack(List<ExceptionBean> results) throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(results);
        oos.flush();
        return bos.toByteArray();
    }

    /**
     * Only an existing configuration, found by its MD5 key, is updated; otherwise false is
     * returned with no message.
     */
    public synchronized boolean update(ExceptionBean bean)
    {
        if(hasExists(bean)){
            try {
                // Rewrites only the extend contents; type, expression and file fields of the
                // stored row are left as they are.
                addExtContents(bean);
                putMessage("更新完成:"+bean);

                send2Container(bean);
                return true;
            } catch (DBException e) {
                if(log.isErrorEnabled()){
                    log.error(e,e);
                }
                putMessage("更新失败:"+bean,e);
            }
        }
        return false;
    }


    /**
     * Returns the cached bean whose key equals id, or null for a null or unknown key.
     */
    public synchronized ExceptionBean getExceptionConfigByIndex(String id) {
        if(cacheIndex == null){
            getExceptionConfigs();
        }
        if(id != null){
            // indexOf finds the first match, and the aligned position in cacheMap gives the bean.
            if(cacheIndex.contains(id)){
                int i = cacheIndex.indexOf(id);
                return cacheMap.get(i);
            }
        }
        return null;
    }

    /**
     * Runs the same per-location publishing as send2Container from its own fields, for use as a
     * Runnable.
     */
    final class Handler implements Runnable {
        private boolean isDispart;
        private List<ExceptionBean> beans;
        private String procType;

        public Handler(boolean isDispart,List<ExceptionBean> beans,String procType){
            this.isDispart = isDispart;
            this.beans = beans;
            this.procType = procType;

        }

        /**
         * Merges the two location lists and filters beans per location exactly as send2Container
         * does; serialization failures are logged, not thrown.
         */
        public void run() {
            // 取服务池坐标
            List<String> locations = LocationUtil.getLocationList(1);
            List<String> locations2 = LocationUtil.getLocationList(2);
            for(int i = locations2.size() -1; i >-1; i--){
                if(locations.contains(locations2.get(i))){
                    locations2.remove(locations2.get(i));
                }
            }
            try{
                for(String location : locations){
                    List<ExceptionBean> list = new ArrayList<ExceptionBean>();
                    for(ExceptionBean eb : beans){
                        if(eb.getLocation().equalsIgnoreCase("ESB_PUBLIC_SVC") || eb.getLocation().equals(location)){
                            list.add(eb);
                        }
                    }
                    _send(location,list);
                }

                for(String location : locations2){
                    List<ExceptionBean> list = new ArrayList<ExceptionBean>();
                    for(ExceptionBean eb : beans){
                        if(eb.getLocation().equalsIgnoreCase("ESB_PUBLIC_SVC") || eb.getLocation().equals(location)){
                            list.add(eb);
                        }
                    }
                    _send(location,list);
                }
            }catch(IOException ioe){
                if(log.isErrorEnabled()){
                    log.error("序列化异常处理配置失败:"+ioe,ioe);
                }
            }
        }

        /**
         * Builds the same headers as the outer _send, using this handler's process type and
         * dispart flag, and packs the list with the outer pack.
         */
        private void _send(String location, List<ExceptionBean> beans2) throws IOException{

            byte[] data = pack(beans2);
            Properties appHeaders = new Properties();
            appHeaders.setProperty("MXSD_MSG_TYPE",
                    "ADMIN_MESSAGE");
            appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE",
                    "EXCEPTION_CONFIG");
            appHeaders.setProperty("MXSD_PROC_TYPE",
                    procType);
            appHeaders.setProperty("MXSD_DISTINCT_TO",location);
            if(isDispart){
                long MAX_SIZE = GlobalParam.getInstance().getMaxPacketLength();
                appHeaders.setProperty("MXSD_MAX_LEN", String.valueOf(MAX_SIZE));
                appHeaders.setProperty("MXSD_DISPART","true");
            }else{
                ManagerFactory.getManager().process(data, appHeaders);
            }


        }
    }

}
