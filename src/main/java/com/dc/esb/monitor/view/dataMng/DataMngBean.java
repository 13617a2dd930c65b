/*
 * Backs the metadata management screen. It keeps a table of metadata entries that loads itself
 * from MetadataManSvc whenever its data is null, filters that table by name and type, deletes
 * checked rows, and adds new entries from an uploaded XML file. Adding goes through the lazily
 * built DataService, whose addNew saves the entry, reloads the table and steps back one page.
 * Progress events from the upload component update fileProgress, which the page reads back. Every
 * change ends by putting a fresh list into the same DataTable, so the view shows what the service
 * has stored.
 */
package com.dc.esb.monitor.view.dataMng;

import com.dc.esb.monitor.impls.service.MetadataManSvc;
import com.dc.esb.monitor.impls.util.MetadataUtil;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataService;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.InputFileData;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.Util;
import com.icesoft.faces.component.inputfile.InputFile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

/**
 * 元数据管理主界面
 */

public class DataMngBean extends Pages
{
    public static final String BEANID = "dataMngBean";
    public static final String NODEID = "panelBorderNode1";
    /**
     * The name must match as a whole string, so "order_01" passes and "order-01" fails on the
     * hyphen.
     */
    private final static Pattern pattern_uploadname=Pattern.compile("[a-zA-Z_0-9]+");

    private Metadata queryObj;

    /**
     * 默认的数据页面为元数据列表页面
     *
     */
    public DataMngBean()
    {
        // Page paths are built from this base: first.jspx here, and new.jspx in getAddPage.
        pagesPath = "/WEB-INF/includes/esbconsole/dataMng/dataMain";
        firstPage = new Page(
            pagesPath + "/first.jspx");
        toFirstPage();
    }

    /**
     * 根据查询条件查询元数据列表
     *
     * @param ev
     */
    public void query(ActionEvent ev)
    {
        String metaName = queryObj.getName();
        String metaType = queryObj.getType();

        // Both criteria empty stops the query with a prompt; one filled criterion is enough.
        if (Util.isNull(metaName) && Util.isNull(metaType))
        {
            Util.showMsg("请给出查询条件");
            return;
        }
        // Clearing first means that if getMetadatas throws, the table is left with null data, and
        // its getData reloads the full list on the next read.
        getDataList().setData(null);
        List<Metadata> metadatas = MetadataUtil.getMetadatas(metaName, metaType);
        getDataList().setData(metadatas);
    }

    protected int fileProgress;
    protected InputFileData currentFile;

    public void fileUploadProgress(EventObject event)
    {
        InputFile ifile;
        ifile = (InputFile) event.getSource();

        // getPercent is the upload progress, which is kept here for getFileProgress to report.
        fileProgress = ifile.getFileInfo().getPercent();
    }

    public void uploadFile(ActionEvent event)
    {
        // The name is checked before the file, so an invalid name skips saving even a fully
        // uploaded file.
        if(!pattern_uploadname.matcher(curObject.getName()).matches())
        {
            Util.showMsg("部署名称不合法:"+curObject.getName());
            return ;
        }

        InputFile inputFile = (InputFile) event.getSource();
        // Only a file the component reports as SAVED is stored; for any other status nothing is
        // added, but the progress is still reset below.
        if (inputFile.getStatus() == InputFile.SAVED)
        {
            Metadata md=(Metadata)curObject;
            md.setXmlfile(inputFile.getFile());
            md.setName(curObject.getName());
            // dataService is the field that getDataService fills on its first call, so this relies
            // on that getter having run before.
            dataService.addNew(md);
        }
        fileProgress=0;
    }

    public InputFileData getCurrentFile()
    {
        return currentFile;
    }

    public int getFileProgress()
    {
        return fileProgress;
    }

    public DataObject newObject()
    {
        Metadata g=new Metadata();
        // The newguy flag marks the object as not yet stored.
        g.setNewguy(true);
        return g;
    }

    public DataObject getCurObject()
    {
        if (curObject == null)
        {
            // Created on first read, so callers never receive null.
            curObject = newObject();
        }
        return curObject;
    }

    public Page getAddPage()
    {
        if(addPage==null)
        {
            addPage = new Page(pagesPath
                    + "/new.jspx");
        }
        return addPage;
    }
    public void delete(
        ActionEvent ev)
    {
        List<Metadata> svcs = dataList.getData();
        List<Metadata> deleteList = new ArrayList<Metadata>();
        // Only rows with the check flag set are collected; with none checked the method does
        // nothing and shows no message.
        for (Metadata metadata : svcs)
        {
            if (metadata.isCheck())
            {
                deleteList.add(metadata);
            }
        }

        if (deleteList.size() > 0)
        {
            MetadataManSvc metadataManSvc = new MetadataManSvc();
            if (metadataManSvc.deleteMetadata(deleteList))
            {
                Util.showUiMessage("删除成功:" + deleteList.size() + "");
                // After a successful delete the table is replaced by what getMetadataList returns,
                // not refiltered by the last query.
                dataList.setData(new MetadataManSvc().getMetadataList());
            }
            else
            {
                // On failure the table keeps its rows, checked ones included, and shows the
                // service's own message.
                Util.showUiMessage("删除失败,被引用的数据不能被删除:" + metadataManSvc.getMessage());
            }
        }
    }

    public DataService getDataService()
    {
        if (dataService == null)
        {
            dataService = new DataService()
            {

                public boolean addNew(DataObject newObject)
                {
                    try
                    {
                        MetadataManSvc metadataManSvc = new MetadataManSvc();
                        Metadata md=(Metadata)newObject;
                        // A false result shows the service's message, and an exception is shown
                        // and logged; both paths return false.
                        if (metadataManSvc.addMetadata(md.getName(),md.getType(),md.getXmlfile()))
                        {
                            Util.showUiMessage("元数据添加成功", FacesMessage.SEVERITY_INFO, null);
                            DataMngBean.this.dataList.setData(new MetadataManSvc().getMetadataList());
                            // previousPage(null) leaves the add page only after a successful save.
                            DataMngBean.this.previousPage(null);
                            return true;
                        }
                        else
                        {
                            Util.showUiMessage(metadataManSvc.getMessage());
                        }
                    }
                    catch (Exception e)
                    {
                        Util.showUiMessage(e.getMessage());
                        if(Pages.logger.isErrorEnabled())
                        {
                            Pages.logger.error("添加元数据失败:", e);
                        }
                    }
                    return false;
                }

                @Override
                public void delete(List deleteList)
                {
                    super.delete(deleteList);
                }

                @Override
                public List getAll()
                {                    
                    // A new MetadataManSvc is built on each call; the loaded list is kept only in
                    // the DataTable's data field.
                    return new MetadataManSvc().getMetadataList();
                }
            };
        }
        return dataService;
    }

    public DataTable getDataList()
    {
        if (dataList == null)
        {
            dataList = new DataTable()
            {
                public List getData()
                {
                    if (data == null)
                    {
                        // Null data is the reload signal: callers clear the table with
                        // setData(null), and the next read fetches everything through getAll.
                        data = DataMngBean.this.getDataService().getAll();
                    }
                    return data;
                }
            };
        }
        return dataList;
    }

    public Metadata getQueryObj()
    {
        if (queryObj == null)
        {
            queryObj = new Metadata();
        }
        return queryObj;
    }

    public void setQueryObj(Metadata queryObj)
    {
        this.queryObj = queryObj;
    }

}
