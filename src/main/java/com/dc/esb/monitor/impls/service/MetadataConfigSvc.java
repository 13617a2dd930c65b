/*
 * Stores metadata configurations and their metadata files through MyBatis sessions from
 * DAOFactory, and sends configuration changes to the inbound and outbound containers as admin
 * messages. Each write method opens its own SqlSession, runs its statements, commits, and closes
 * the session in finally. It returns null on success and a failure message on error, so callers
 * check for null instead of catching exceptions. Deletion reads the stored record, removes its
 * rows, then calls notifyContainer, which packs a per-container request with getRequest and passes
 * it to ManagerFactory's manager.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.MetadataConfig;
import com.dc.esb.monitor.impls.beans.MetadataFile;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.Util;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

//元数据配置信息操作类
public class MetadataConfigSvc {
    private static final MyLog log = MyLogHelper.getFactory().getLog(MetadataConfigSvc.class);

    /**
     * The config row is inserted before its files in the same session. An exception on any insert
     * skips the commit, so nothing from this call is committed.
     */
    public String addMetadataConfig(MetadataConfig metadataConfig) {
        SqlSession ss = null;
        try {
            ss = DAOFactory.getInstance().newSqlSession();
            ss.insert("addMetadataConfig", metadataConfig);
            // A null file list saves only the config row.
            if(metadataConfig.getMetadataFiles() != null)
                for(MetadataFile mf : metadataConfig.getMetadataFiles()){
                    ss.insert("addMetadataFile", mf);
                }
            ss.commit();
            log.error("保存元数据配置信息成功！");
            return null;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "保存元数据配置信息失败";
        } finally {
            if (ss != null) {
                ss.close();
            }
        }
    }

    /**
     * Replaces stored files by running deleteMetadataFile once, with the first list element as its
     * parameter, and then inserting every element. For example, three files give one delete and
     * three inserts. A null or empty list only commits an empty session.
     */
    public String addMetadataFile(List<MetadataFile> metadataFiles) {
        SqlSession ss = null;
        try {
            ss = DAOFactory.getInstance().newSqlSession();
            if(metadataFiles != null)
            {
            	int i=0;
            	for(MetadataFile mf : metadataFiles){
            		// i is only incremented inside this branch, so the delete runs for the first
            		// element alone.
            		if(i==0 )
            		{
            			ss.delete("deleteMetadataFile", mf);
            			i++;
            		}
                    ss.insert("addMetadataFile", mf);
                }           		
            }
            ss.commit();
            log.error("保存元数据配置文件成功！");
            return null;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "保存元数据文件信息失败";
        } finally {
            if (ss != null) {
                ss.close();
            }
        }
    }

    /**
     * The parameter is used only as a lookup key. The file list comes from the stored record. If
     * no record is found, getMetadataFiles throws NullPointerException and the failure message is
     * returned.
     */
    public String deleteMetadataConfig(MetadataConfig pmetadataConfig) {
        SqlSession ss = null;
        try {
            MetadataConfig metadataConfig = getMetadataConfig(pmetadataConfig);
            ss = DAOFactory.getInstance().newSqlSession();
            if(metadataConfig.getMetadataFiles() != null){
             	int i=0;
                for(MetadataFile mf : metadataConfig.getMetadataFiles()){
                	// Here i increases on every pass, but only the first file is passed to the
                	// delete.
                	if(i==0)
                		ss.delete("deleteMetadataFile", mf);
                	i++;                    	
                }
            }
            ss.delete("deleteMetadataConfig", metadataConfig);
            ss.commit();
            log.error("删除元数据配置信息成功！");
            // Runs after the commit. If notification throws, the rows are already deleted but the
            // method still returns the failure message.
            notifyContainer(metadataConfig, "delete");
            return null;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "删除元数据配置信息失败";
        } finally {
            if (ss != null) {
                ss.close();
            }
        }
    }

    /**
     * Performs the update as delete-then-reinsert in one session: the caller's files, then the
     * config row, are deleted, and then the files and the config are inserted again. Unlike
     * deletion, this method does not notify the containers.
     */
    public String updateMetadataConfig(MetadataConfig metadataconfig) {
        SqlSession ss = null;
        try {
            ss = DAOFactory.getInstance().newSqlSession();
            if(metadataconfig.getMetadataFiles() != null)
                for(MetadataFile mf : metadataconfig.getMetadataFiles()){
                    ss.delete("deleteMetadataFile", mf);
                }
            ss.delete("deleteMetadataConfig", metadataconfig);
            if(metadataconfig.getMetadataFiles() != null)
                for(MetadataFile mf : metadataconfig.getMetadataFiles()){
                    ss.insert("addMetadataFile", mf);
                }
            ss.insert("addMetadataConfig", metadataconfig);
            ss.commit();
            log.error("更新元数据配置信息成功！");
            return null;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "更新元数据配置信息失败";
        } finally {
            if (ss != null) {
                ss.close();
            }
        }
    }

    /**
     * Normalises the caller's object in place. A null parameter becomes a blank MetadataConfig,
     * and empty channel or service strings become null, so an empty filter is sent the same as an
     * unset one. Any error is logged and an empty list is returned.
     */
    public List<MetadataConfig> queryMetadataConfig(MetadataConfig param) {
        SqlSession ss = null;
        if (param == null)
            param = new MetadataConfig();
        if ("".equals(param.getChannel()))
            param.setChannel(null);
        if ("".equals(param.getService()))
            param.setService(null);
        try {
            ss = DAOFactory.getInstance().newSqlSession();
            String reqTemplate = "queryMetadataConfigList";
            return ss.selectList(reqTemplate, param);
        } catch (Exception ex) {
            if (log.isErrorEnabled())
                log.error(ex.getMessage(), ex);
        } finally {
            if (ss != null) {
                ss.close();
            }
        }
        return new ArrayList<MetadataConfig>();
    }

    /**
     * Returns null both when no row matches and when the query fails, so callers cannot tell the
     * two cases apart.
     */
    public MetadataConfig getMetadataConfig(MetadataConfig param) {
        SqlSession ss = null;
        MetadataConfig metadataConfig = null;
        try {
            ss = DAOFactory.getInstance().newSqlSession();
            String reqTemplate = "getMetadataConfig";
            metadataConfig = (MetadataConfig) ss.selectOne(reqTemplate, param);
            return metadataConfig;
        } catch (Exception ex) {
            if (log.isErrorEnabled())
                log.error(ex.getMessage(), ex);
        } finally {
            if (ss != null) {
                ss.close();
            }
        }
        return null;
    }

    /**
     * Type COMMON notifies both containers, IN only the inbound one, and OUT only the outbound
     * one. Any other type sends nothing. The method string goes into MXSD_ADD_METADATA_METHOD,
     * while the sub-type stays ADD_METADATA_CONFIG_FILE even for deletes.
     */
    public void notifyContainer(MetadataConfig config, String method) throws Exception {
        if ("COMMON".equalsIgnoreCase(config.getType()) || "IN".equalsIgnoreCase(config.getType())) {
            log.debug("开始通知接入容器");

            // A missing location throws before sending. For COMMON, a missing outbound location is
            // detected only after the inbound message has already gone out.
            if (Util.isNull(GlobalParam.getInstance().getCurInLoc()))
                throw new Exception("没有指定接入容器");

            Properties prop = new Properties();
            prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            prop.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
            prop.setProperty("MXSD_ADD_METADATA_METHOD", method);
            prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_METADATA_CONFIG_FILE");
            // Each container gets its own request, holding only the files whose location matches
            // that container.
            ManagerFactory.getManager().process(getRequest(config, GlobalParam.getInstance().getCurInLoc()), prop);
            log.debug("通知接入容器完成");
        }
        if ("COMMON".equalsIgnoreCase(config.getType()) || "OUT".equalsIgnoreCase(config.getType())) {
            log.debug("开始通知接出容器");
            if (Util.isNull(GlobalParam.getInstance().getCurOutLoc()))
                throw new Exception("没有指定接出容器");

            Properties prop = new Properties();
            prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            prop.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
            prop.setProperty("MXSD_ADD_METADATA_METHOD", method);
            prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_METADATA_CONFIG_FILE");
            ManagerFactory.getManager().process(getRequest(config, GlobalParam.getInstance().getCurOutLoc()), prop);
            log.debug("通知接出容器完成");
        }
    }

    /**
     * Builds a CompositeData with four 50-character string fields, plus a "files" array that is
     * packed to bytes by NewConvertUtil.
     */
    private byte[] getRequest(MetadataConfig config, String toLocation) {
        CompositeData cd = new CompositeData();
        Field service = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
        Field channel = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
        Field groupName = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
        Field serviceSys = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
        service.setValue(config.getService());
        channel.setValue(config.getChannel());
        groupName.setValue(config.getGroupName());
        serviceSys.setValue(config.getServiceSystem());

        cd.addField("service", service);
        cd.addField("channel", channel);
        cd.addField("groupName", groupName);
        cd.addField("serviceSys", serviceSys);

        cd.addArray("files", new Array());
        // A null file list throws NullPointerException here, which notifyContainer passes on to
        // its caller.
        for (MetadataFile file : config.getMetadataFiles()) {
            CompositeData fcd = new CompositeData();
            // Only files located at toLocation are added, and a file with a null location is
            // skipped. For example, files at A, B and A with toLocation A produce two structs.
            if (toLocation.equals(file.getLocation())) {
                Field fileName = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
                // The content field is declared with length 4000, unlike the 50 used for the other
                // fields.
                Field content = new Field(new FieldAttr(FieldType.FIELD_STRING, 4000));
                Field location = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
                fileName.setValue(file.getName());
                content.setValue(file.getContent());
                location.setValue(file.getLocation());

                fcd.addField("fileName", fileName);
                fcd.addField("content", content);
                fcd.addField("location", location);

                // The array is looked up again by name on each pass, so the structs land in the
                // array that was registered under "files".
                cd.getArray("files").addStruct(fcd);
            }
        }

        NewConvertUtil convertUtil = new NewConvertUtil();
        return convertUtil.pack(cd);
    }
}
