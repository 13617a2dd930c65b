/*
 * Page controller for metadata transformation configurations, running a list page, an edit page, a
 * file page and a broadcast page. The list table is built lazily from a query that uses queryObj
 * as the filter, and clear() drops it so the next access reloads it. curObject is the record being
 * edited: toAddPage sets it, generator validates it, assigns an ID, rebuilds its files through
 * ImportText and stores it, and then save, broadcast and toFilePage act on that same object and
 * its files. Page methods return navigation outcome strings, with an empty string when an error
 * message has been shown.
 */
package com.dc.esb.monitor.view.metadataTrans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.exceltometadata.impls.metaman.excel.AllMetaData;
import com.dc.esb.exceltometadata.impls.metaman.excel.ImportText;
import com.dc.esb.monitor.impls.beans.MetadataConfig;
import com.dc.esb.monitor.impls.beans.MetadataFile;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.MetadataConfigSvc;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

public class MetadataTransformerMng implements ICommonAction {
	public static final MyLog logger = MyLogHelper.getFactory().getLog(
			MetadataTransformerMng.class);
	public static final String BEANID = "routeMngBean";
	public static final String NODEID = "routeMngNode";
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";
	public static final String File_PAGE = "filePage";
    public static final String BROAD_PAGE = "broadPage";

	/**
	 * Null until first read through getDataList and reset to null by clear(), which forces a fresh
	 * query.
	 */
	protected DataTable dataList;
	protected MetadataTransFormerBean curObject;
    /**
     * Filter used by getAll; created on demand as a new, empty object.
     */
    private MetadataTransFormerBean queryObj;
    private MetadataFile curFile;

    /**
     * Replaces the table rows with a fresh getAll result, so edits to queryObj take effect without
     * a full reset.
     */
    public void query(ActionEvent ev){
        this.getDataList().setData(getAll());
    }

    private MetadataConfigSvc configSvc = new MetadataConfigSvc();

    public MetadataFile getCurFile() {
        return curFile;
    }

    public void setCurFile(MetadataFile curFile) {
        this.curFile = curFile;
    }

    /**
     * Deletes the selected rows one at a time and stops at the first row the service rejects,
     * reporting its 1-based position. Rows deleted before that one stay deleted, and the table is
     * not reset. The table is cleared only when every row succeeds.
     */
    public void delete(ActionEvent ev) {
		List svcs = dataList.getSelectedItem();
		try {
			for (int i = 0; i < svcs.size(); i++) {
                MetadataTransFormerBean g = (MetadataTransFormerBean) svcs.get(i);
                String s = configSvc.deleteMetadataConfig(g.toMetadataConfig());
                if (s != null) {
					Util.logAndshowUiErrMessage("第" + (i + 1)
							+ "个,删除失败：" + s);
					return;
				}
			}
			this.clear();
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("removeIPAddress:", e);
		}
	}

    int i = 0;

    /**
     * The order matters. Validation runs first so nothing is generated from an incomplete form,
     * and the ID must exist before fillFiles because each file copies the config ID. After a
     * successful store the object is no longer new, so a second generation keeps the same ID
     * instead of minting another.
     */
    public String generator() {
        String s = curObject.validate();
        if (s != null) {
            Util.showUiMessage(s, FacesMessage.SEVERITY_ERROR, null);
            return "";
        }

        if (curObject.isNewguy())
            curObject.setConfigId(UUID.randomUUID().toString());
        curObject = fillFiles(curObject);

        try {
            s = configSvc.updateMetadataConfig(curObject.toMetadataConfig());
            if (s == null) {
                Util.showUiMessage("转换元数据文件成功", FacesMessage.SEVERITY_INFO, null);
                curObject.setNewguy(false);
                return BROAD_PAGE;
            } else
                Util.showUiMessage(s);
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            logger.error(e, e);
        }
        return "";
    }

    /**
     * Picks the file whose name equals the objectId request parameter; if none matches, curFile
     * stays null. The lookup reads the files produced by the last generation.
     */
    public String toFilePage() {
        String objId = FacesUtils.getRequestParameter("objectId");
        setCurFile(null);
        for ( MetadataFile file : curObject.getMetadataFiles())
             if (file.getName().equals(objId)) {
                 setCurFile(file);
                 break;
             }
        return File_PAGE;
    }

    /**
     * Clearing first makes the list page reload its rows from the service.
     */
    public String back() {
        clear();
        return LIST_PAGE;

    }

    /**
     * Stores the files currently held by curObject, which are normally those just built by
     * generator, and moves to the broadcast page on success.
     */
    public String save() {
        try {
            String s = configSvc.addMetadataFile(curObject.toMetadataConfig().getMetadataFiles());
            if (s == null) {
                Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
                return BROAD_PAGE;
            } else
                Util.showUiMessage(s);
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
        }
        return "";
    }

    public String toBroadcastPage() {
        return BROAD_PAGE;
    }

    public String backToInfoPage() {
        return INFO_PAGE;
    }

    /**
     * Builds the file list with ImportText from the configuration text. The "in" direction runs
     * for COMMON or IN and the "out" direction for COMMON or OUT, each tagged with the matching
     * location from GlobalParam. For example, type "common" produces all inbound files followed by
     * all outbound ones, while "OUT" produces only outbound files. Any other type leaves an empty
     * list.
     */
    private MetadataTransFormerBean fillFiles(MetadataTransFormerBean config) {
        ImportText trans = new ImportText();
        List<MetadataFile> files = new ArrayList<MetadataFile>();
        // The constant is the receiver, so a null type simply fails the test instead of throwing.
        if ("COMMON".equalsIgnoreCase(config.getType()) || "IN".equalsIgnoreCase(config.getType())) {
            ArrayList<AllMetaData> metaFiles = trans.getMetaData(config.getMetadataConfig(),
                    config.getGroupName(), "in", config.getChannel(),
                    config.getService(), config.getServiceSystem(), "UTF-8", config.getMessageType());

            for (AllMetaData metaFile : metaFiles) {
                final MetadataFile file = new MetadataFile();
                file.setConfigId(config.getConfigId());
                file.setName(metaFile.getFileName());
                file.setContent(metaFile.getFileContent());
                file.setLocation(GlobalParam.getInstance().getCurInLoc());
                files.add(file);
            }
        }
        if ("COMMON".equalsIgnoreCase(config.getType()) || "OUT".equalsIgnoreCase(config.getType())) {
            final ArrayList<AllMetaData> metaFiles = trans.getMetaData(config.getMetadataConfig(),
                    config.getGroupName(), "out", config.getChannel(),
                    config.getService(), config.getServiceSystem(), "UTF-8", config.getMessageType());

            for (AllMetaData metaFile : metaFiles) {
                final MetadataFile file = new MetadataFile();
                file.setConfigId(config.getConfigId());
                file.setName(metaFile.getFileName());
                file.setContent(metaFile.getFileContent());
                file.setLocation(GlobalParam.getInstance().getCurOutLoc());
                files.add(file);
            }
        }

        config.setMetadataFiles(files);
        return config;
    }

    /**
     * Sends the current configuration to the container with the action "update"; failures only
     * produce a UI message.
     */
    public void broadcast(ActionEvent ev) {
        try {
            configSvc.notifyContainer(curObject.toMetadataConfig(), "update");
            Util.showUiMessage("下发成功", FacesMessage.SEVERITY_INFO, null);
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
        }
    }

    public DataTable getDataList() {
        if (dataList == null) {
            // Anonymous subclass whose init() loads its rows from this controller's getAll.
            dataList = new DataTable() {
                @Override
                protected void init() {
                    super.init();
                    this.data = MetadataTransformerMng.this.getAll();
                }
            };
        }
        return dataList;
    }

	/**
	 * Queries with queryObj turned into a MetadataConfig as the filter and maps each result back
	 * to a form bean.
	 */
	public List<MetadataTransFormerBean> getAll() {
        MetadataConfigSvc svc = new MetadataConfigSvc();
        final List<MetadataTransFormerBean> result = new ArrayList<MetadataTransFormerBean>();
        final List<MetadataConfig> temp = svc.queryMetadataConfig(getQueryObj().toMetadataConfig());
        for (MetadataConfig config : temp)
            result.add(config.toMetadataTransFormerBean());
		return result;
	}

    public MetadataTransFormerBean getQueryObj() {
        if (queryObj == null)
            queryObj = newObject();
        return queryObj;
    }

    public void setQueryObj(MetadataTransFormerBean queryObj) {
        this.queryObj = queryObj;
    }

    /**
     * New objects are flagged so that generator assigns them an ID.
     */
    public MetadataTransFormerBean newObject() {
		MetadataTransFormerBean g = new MetadataTransFormerBean();
		g.setNewguy(true);
		return g;
	}

	public MetadataTransFormerBean getCurObject() {
		return curObject;
	}

	public void setCurObject(MetadataTransFormerBean curObject) {
		this.curObject = curObject;
	}

	/**
	 * A blank objectId opens an empty form. Otherwise the row is looked up in the field dataList,
	 * which must already have been built by the list page, and then reloaded in full from the
	 * service, so the form shows stored data rather than the table copy.
	 */
	public String toAddPage() {
		String objId = FacesUtils.getRequestParameter("objectId");
		if (Util.isNull(objId))
			curObject = newObject();
		else {
            curObject = (MetadataTransFormerBean) dataList.getObjectById(objId);
            curObject = configSvc.getMetadataConfig(curObject.toMetadataConfig()).toMetadataTransFormerBean();
        }

		return INFO_PAGE;
	}

	/**
	 * Shows the message as well as returning it; null means the object is valid.
	 */
	public String validate() {
		String s = curObject.validate();
		if (s != null)
			Util.showUiMessage(s);
		return s;
	}

	/**
	 * Registers this controller with ConfirmBean only when at least one row is selected; otherwise
	 * it only shows a prompt.
	 */
	public void confirmDelete(ActionEvent ev) {
		if (dataList.getSelectedItem().size() > 0)
			ConfirmBean.setExecutor(this);
		else
			Util.showMsg("请选中要删除的记录");
	}

	public void clear() {
		dataList = null;
	}

}
