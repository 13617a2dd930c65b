/*
 * Client side of the FTP protocol, which sends payloads out by FTP upload. start loads the
 * file-transfer class named in the config, falling back to DCFtpTransfer, and initialises it. It
 * then builds a FilePackage on the binding's local path whose callback uploads each file the
 * package writes. send reads the payload from the context's "originalData" and either hands it to
 * that FilePackage or uploads it directly. start must run before send or stop, because both use
 * the transfer and package that start creates.
 */
package com.dc.esb.container.protocol.ftp.client;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.split.FileMessageObj;
import com.dc.esb.bigfileprocess.split.FilePackage;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ftp.FTPConstants;
import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;
import com.dc.esb.container.protocol.ftp.fileProcess.UpLoadObject;
import com.dc.esb.container.protocol.ftp.fileProcess.impl.transfer.DCFtpTransfer;
import com.dc.esb.container.protocol.ftp.fileProcess.interfaces.IFileTransfer;
import com.dc.esb.filetransfer.config.FileTransferConstants;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class FTPClientConnector implements IClientConnector {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			FTPClientConnector.class);
	private FTPProtocolConfig config = null;
	private int mode = 0;
  private boolean isStarted = false;
  private IFileTransfer transfer;
  private FilePackage filePackage;

	public void setConfig(ProtocolConfig config) {
		this.config = (FTPProtocolConfig) config;
	}

	public ProtocolConfig getConfig() {
		return this.config;
	}

	public void start() throws ConnectException {
    // 初始化传输功能
    transfer = loadFtileTransfer();
    try {
      // An init failure is only printed; start carries on and builds the FilePackage around the
      // same transfer instance.
      transfer.init(config);
    } catch (Exception e) {
      e.printStackTrace();
    }
    FTPBinding binding = config.getCommonConfig();
    String localPath = binding.getLocalPath();
    // The callback shares this transfer, so split uploads and direct uploads go through one
    // transfer object.
    filePackage = new FilePackage(localPath, new FTPUpLoadCallBack(transfer, binding));
	}

  public void stop() throws ConnectException {
    transfer.releaseResource();
  }

  public boolean isStarted() {
		return this.isStarted;
	}

	public int getProtocolMode() {
		return this.mode;
	}

  public Object receive(IBaseContext context) throws IOException {
    return null;
  }

  /**
   * 客户端主调函数，分包
   * @param context the context information of protocol and binding.
   */
	public Object send(IBaseContext context) throws IOException {
    UpLoadObject object = new UpLoadObject();
    FTPBinding binding = config.getCommonConfig();
    object.setConfig(binding);
    String filename = context.getDelocalizedValue(FileTransferConstants.FTP_PROTOCOL_FILE_NAME);
    String isSplit = context.getDelocalizedValue("ESB_SEND_FILE_SPLIT");

    Object obj = context.getLocalizedValue("originalData");
    // Only the exact string "true" selects the split path; null or any other value uploads
    // directly. On the split path the payload must be a byte[], and the upload happens later, when
    // FilePackage invokes FTPUpLoadCallBack.
    if ("true".equals(isSplit)) {
      FileMessageObj messageObj = new FileMessageObj((byte[]) obj);
      filePackage.writeToFile(messageObj);
    } else {
      if (obj instanceof byte[]) {
        byte[] content = (byte[]) obj;
        object.setFileContent(content);
        // In-memory content needs a remote name, so a missing file name becomes "default.xml".
        object.setFileName(filename==null?"default.xml":filename);
        object.setSaveToFile(false);
      } else {
        // Any payload that is not a byte[] is cast to File and uploaded from its path; no file
        // name is set on this branch.
        File file = (File) obj;
        object.setFilePath(file.getPath());
        object.setSaveToFile(true);

      }
      transfer.upLoadFile(object);
    }

		// The same fixed reply bytes are returned on both paths, whether or not an upload has
		// already run.
		return "file transfered!".getBytes();
	}

  private IFileTransfer loadFtileTransfer() {
    String transfer = config.getFileTransferClass();
    IFileTransfer processor = null;
    if (StringUtils.isNotEmpty(transfer)) {
      try {
        if (log.isDebugEnabled()) {
          log.debug("value of [" + FTPConstants.TRANSFER_CLASS + "] is " + transfer);
        }
        // Reflective creation needs a public no-argument constructor; any failure, including a
        // failed cast, leaves processor null and only logs a warning.
        processor = (IFileTransfer) Class.forName(transfer).newInstance();
      } catch (Exception e) {
        log.warn("没有找到匹配处理实现，将使用默认实现");
      }
    }
    if (null == processor) {
      processor = new DCFtpTransfer();
    }
    return processor;
  }

}
