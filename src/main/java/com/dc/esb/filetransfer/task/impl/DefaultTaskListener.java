/*
 * Handles one queued task on the worker thread, in one of two ways. When the task's split flag is
 * the string "true", it downloads the file through a transfer implementation chosen per task. It
 * then cuts the content into blocks with a split processor and pushes each block through the
 * adaptor frame in its own context, which carries the block count and index, pausing between
 * blocks by a configured delay. Otherwise it sends only the remote path joined to the file name as
 * the message data. createContext copies channel, service, system and connection handles from the
 * task into the context.
 */
package com.dc.esb.filetransfer.task.impl;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.http.server.HTTPServerConnector;
import com.dc.esb.container.protocol.ws.server.WSServerConnector;
import com.dc.esb.filetransfer.config.FileServerConfig;
import com.dc.esb.filetransfer.config.FileTransferConstants;
import com.dc.esb.filetransfer.config.FileTransferXpath;
import com.dc.esb.filetransfer.impl.DCFtpTransfer;
import com.dc.esb.filetransfer.impl.FileContextSplitProcessor;
import com.dc.esb.filetransfer.interfaces.IFileSplitProcessor;
import com.dc.esb.filetransfer.interfaces.IFileTransfer;
import com.dc.esb.filetransfer.task.IFileTaskListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 默认文件任务监听器
 * 
 * 1、下载文件
 * 2、按拆分标签切割后逐块送入ESB框架
 */
public class DefaultTaskListener implements IFileTaskListener{
    
    private static final MyLog log = MyLogHelper.getFactory().getLog(DefaultTaskListener.class);
    
    @Override
    public void dealTask(IServiceDataObject sdo) {
        String isSplit = (String)sdo.get(FileTransferXpath.IS_SPLIT);
        // Any other value, including null, takes the path-only branch below.
        if("true".equals(isSplit)){
            IFileTransfer fileTransfer = this.loadTransferImpl(sdo);
            Object fileObj = null;
            try {
                fileObj = fileTransfer.downLoadFile(sdo);
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Released in finally, so the transfer's resources are freed whether or not the
                // download throws.
                fileTransfer.releaseResource();
            }
            // A failed download leaves fileObj null, because the exception above is only printed;
            // the task is then dropped with an error log.
            if(fileObj == null){
                log.error("download file failed, task skipped.");
                return;
            }

            InputStream inputStream = null;
            if(fileObj instanceof File){
                File file = (File)fileObj;
                try {
                    inputStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }else{
                // Any non-File result is cast to byte[].
                byte[] data = (byte[])fileObj;
                inputStream = new ByteArrayInputStream(data);
            }
            // All blocks are collected in memory before any is sent, so the total count is known
            // when each context is built.
            List<byte[]> allBlock = splitData(inputStream,sdo);
            int count = 0;
            for(byte[] block : allBlock){
                // count is 1-based: with three blocks the contexts carry total 3 and indexes 1, 2
                // and 3.
                count ++;

                // A fresh context per block; only the first one receives the task's connection
                // handles, because createContext clears them on the task after copying.
                IBaseContext context = createContext(sdo);
                ((ITransferableContext)context).setDelocalizedValue(FileTransferConstants.SPLIT_TOTAL_BLOCK, String.valueOf(allBlock.size()), PropertyType.RGLOBALVAR);
                ((ITransferableContext)context).setDelocalizedValue(FileTransferConstants.SPLIT_CURBLOCK_INDEX, String.valueOf(count), PropertyType.RGLOBALVAR);

                try {
                    FTPBinding ftpBinding = FileServerConfig.instance().getFtpBinding(false);
                    // The delay string from the FTP binding is parsed as milliseconds and applied
                    // before every block, the first included.
                    Thread.sleep(Long.parseLong(ftpBinding.getSpilitSendDelay()));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                enterEsbFrame(block,context,sdo);
            }
        }else{
            String remotePath = (String)sdo.get(FileTransferXpath.REMOTE_PATH);
            String fileName = (String)sdo.get(FileTransferXpath.FILE_NAME);

            // Example: remote path /in and name a.txt give /in, the platform separator, then
            // a.txt, sent as bytes in the platform default charset.
            String file = remotePath + File.separator + fileName;
            enterEsbFrame(file.getBytes(),createContext(sdo),sdo);
        }
    }

    /**
     * Drives the split processor: init with the stream and the task's split tag, then next until
     * it returns null; an IOException stops reading and keeps the blocks collected so far.
     */
    private List<byte[]> splitData(InputStream inputStream,IServiceDataObject task){
        List<byte[]> allBlock = new LinkedList<byte[]>();

        IFileSplitProcessor splitPro = this.loadSplitImpl(task);

        String splitTag = (String)task.get(FileTransferXpath.SPLIT_TAG);

        splitPro.init(inputStream, splitTag);

        byte[] dataBlock = null;
        try {
            while((dataBlock = splitPro.next()) != null){
                if (log.isDebugEnabled()) {
                    log.debug("split data: [" + new String(dataBlock) + "]");
                }
                if(dataBlock != null){
                    allBlock.add(dataBlock);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        splitPro.releaseResource();	
        // An empty result is only warned about, with the tag XML-unescaped for the message; the
        // caller then sends nothing.
        if(allBlock.size() <= 0){
            String tag = StringEscapeUtils.unescapeXml(splitTag);
            log.warn("未能找到" + tag + "！请检查splittag。");
        }
        return allBlock;
    }

    /**
     * Marks the context to skip the inbound protocol flow and attaches the bytes as original data.
     * It then passes the context to the frame together with the task and the mode that
     * createContext stored.
     */
    private void enterEsbFrame(byte[] data,IBaseContext context,IServiceDataObject sdo){

        AdaptorHelper.skipInProtocolFlow((ITransferableContext)context);
        IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
        ContextDataHelper.injectOriginalData( context, data );
        // The mode was stored as an Integer by createContext, so this unboxing cast matches it.
        int mode = (Integer)context.getLocalizedValue("mode");
        frame.incomming(context, sdo, mode);
    }

    private IBaseContext createContext(IServiceDataObject sdo){
        String channelID = (String)sdo.get(FileTransferXpath.CHANNLEID);
        String serverID =  (String)sdo.get(FileTransferXpath.SERVERID);
        String sysID = (String)sdo.get(FileTransferXpath.SYSTEMID);

        IAdaptorFrame frame =  AdaptorFactory.getAdaptorFrame();
        Object modeObj = sdo.get(FileTransferXpath.MODE);
        IBaseContext newContext = null;
        // A missing mode counts as 0; modes 0 and 1 both get a plain context and mode 2 a cached
        // one.
        int mode = 0;
        if(modeObj != null){
            mode = (Integer)modeObj;
        }
        switch (mode) {
        case 0:
        case 1:
            newContext = frame.createContext();
            break;
        case 2:
            newContext = frame.createCachedContext();
            break;
        default:
            break;
        }

        AdaptorHelper.setLogicChannel(newContext,channelID);
        AdaptorHelper.setServiceid(newContext,serverID );
        newContext.setLocalizedValue("mode", mode);		

        Object connector = sdo.get(FileTransferXpath.CONNECTOR);
        if(connector != null) {
            newContext.setLocalizedValue("connector",connector);
            newContext.setLocalizedValue("socket",sdo.get(FileTransferXpath.SOCKET));

            // The handles are cleared on the task after copying, so a later createContext for the
            // same task does not copy them again.
            sdo.set(FileTransferXpath.CONNECTOR,null);
            sdo.set(FileTransferXpath.SOCKET,null);

            // Only HTTP and web-service server connectors also carry the lock and response
            // objects, which are moved off the task the same way.
            if(connector instanceof HTTPServerConnector || connector instanceof WSServerConnector) {
                newContext.setLocalizedValue("httpLock",sdo.get("/root/httpLock"));
                newContext.setLocalizedValue("httpResponse",sdo.get("/root/httpResponse"));
                sdo.set("/root/httpResponse",null);
                sdo.set("/root/httpLock",null);
            }
        }

        // The system ID is set as both the real and the logic system, each as a constant property.
        if(sysID != null) {
            ((ITransferableContext)newContext).setDelocalizedValue("realSystem", sysID, PropertyType.CONSTANT);
            ((ITransferableContext)newContext).setDelocalizedValue("logicSystem", sysID, PropertyType.CONSTANT);
        }		

        return newContext;
    }

    /**
     * Falls back to DCFtpTransfer when the task names no transfer class, when configuration maps
     * the name to nothing, or when loading or instantiating the mapped class fails.
     */
    private IFileTransfer loadTransferImpl(IServiceDataObject task){
        IFileTransfer impl = null;

        Object transfI =task.get(FileTransferXpath.TRANSFER_CLASS);
        if(transfI == null){
            impl = new DCFtpTransfer();
        }else{
            String transfImpl = transfI != null ? (String)transfI : null;
            String transfer = FileServerConfig.instance().getTransferImpl(transfImpl);
            if(transfer != null){
                Class<?> clas = null;
                try {
                    clas = this.getClass().getClassLoader().loadClass(transfer);
                    impl = (IFileTransfer)clas.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                } 
            }
            if(impl == null){
                impl = new DCFtpTransfer();
            }
        }

        // Every implementation is initialised with the shared FTP binding; an init failure is only
        // printed and the instance is still returned.
        FTPBinding binding = FileServerConfig.instance().getFtpBinding();
        try {
            impl.init(binding);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return impl;
    }

    /**
     * The task's split class name, possibly null, is resolved through configuration; a class that
     * is not found or cannot be instantiated falls back to FileContextSplitProcessor.
     */
    private IFileSplitProcessor loadSplitImpl(IServiceDataObject task){
        Object obj = task.get(FileTransferXpath.SPLIT_CLASS);
        String splitImpl = obj != null ? (String)obj : null;
        String splitS = FileServerConfig.instance().getSplitProcessor(splitImpl);
        Class<?> clas = null;
        IFileSplitProcessor impl = null;

        try {
            clas = this.getClass().getClassLoader().loadClass(splitS);
            impl = (IFileSplitProcessor)clas.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch(InstantiationException e){
            e.printStackTrace();
        } catch(IllegalAccessException e){
            e.printStackTrace();
        }

        if(impl == null){
            impl = new FileContextSplitProcessor();
        }
        return impl;
    }	
}
