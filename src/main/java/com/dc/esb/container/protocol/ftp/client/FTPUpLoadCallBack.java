/*
 * Callback given to FilePackage that uploads each file the package finishes writing. It uses the
 * transfer and binding supplied at construction, and names the remote file after the local file's
 * name.
 */
package com.dc.esb.container.protocol.ftp.client;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.split.FileWriterHandle;
import com.dc.esb.bigfileprocess.split.IFileWriterCallBack;
import com.dc.esb.container.protocol.ftp.fileProcess.UpLoadObject;
import com.dc.esb.container.protocol.ftp.fileProcess.interfaces.IFileTransfer;

import java.io.File;

/**
 * 自定义上传实现
 */
public class FTPUpLoadCallBack implements IFileWriterCallBack {
  private IFileTransfer transfer;
  private FTPBinding binding;

  public void callBack(FileWriterHandle fileWriterHandle) {
    File file = fileWriterHandle.getFile();    // 获取需要上传的文件
    UpLoadObject object = new UpLoadObject();
    object.setConfig(binding);
    object.setFilePath(file.getPath());
    // The upload is marked as file-based, as in the File branch of FTPClientConnector.send.
    object.setSaveToFile(true);
    object.setFileName(file.getName());
    transfer.upLoadFile(object);
  }

  public FTPUpLoadCallBack(IFileTransfer transfer, FTPBinding binding) {
    this.transfer = transfer;
    this.binding = binding;
  }
}
