/*
 * Copies a file from the ESB's own FTP file server to a target FTP server named in the request
 * data, then can pass the request on to the provider system through a client connector. invoke
 * checks the timeout, skips the copy when source and target hosts match, downloads with a transfer
 * implementation set up from the file server binding, then uploads with a binding built from
 * request fields. The fields esbBinding and remoteConfig are set by initFtpClient and read by the
 * upload and reconnect code. The download must run first, because the upload reads its timeouts
 * from esbBinding. A failed FTP setup is retried with a sleep between tries until it succeeds or
 * the thread is interrupted.
 */
package com.dc.esb.container.service;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBusinessService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.filetransfer.config.FileServerConfig;
import com.dc.esb.filetransfer.config.FileTransferXpath;
import com.dc.esb.filetransfer.config.UpLoadObject;
import com.dc.esb.filetransfer.impl.DCFtpTransfer;
import com.dc.esb.filetransfer.interfaces.IFileTransfer;

import java.io.File;
import java.io.IOException;

public class FileTransferBusinessService implements IBusinessService {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DefaultBusinessService.class);

	/**
	 * Starts true, so the service reports itself started before start() is ever called.
	 */
	private boolean isstarted = true;

	/**
	 * Set by loadTransferImpl to the transfer used for the latest download; loadUploadImpl uses a
	 * local of the same name and leaves this field alone.
	 */
	private IFileTransfer impl = null;
	/**
	 * Filled once from FileServerConfig on the first download setup, then reused; supplies the
	 * reconnect period and the timeouts copied into each target binding.
	 */
	private FTPBinding esbBinding = null;
	/**
	 * Overwritten with the target binding on every upload setup; the reconnect log reads its host
	 * and port.
	 */
	private FTPBinding remoteConfig = null;

	@Override
	public boolean isStarted() {
		return this.isstarted;
	}

	@Override
	public void start() throws ServiceMaintainException {
		this.isstarted = true;
	}

	@Override
	public void stop() throws ServiceMaintainException {
		this.isstarted = false;
	}

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {

		// If the total timeout has already run out, the error is set and data is returned before
		// any FTP work.
		if (AdaptorHelper.checkOvertime_total(context)) {
			AdaptorHelper.setError(context, "ESB-E-000052",
					"Container received a timeout message!");
			if (log.isErrorEnabled()) {
				log.error("ESB OUT container received a overtime message from in.");
			}
			return data;
		}

		context.setLocalizedValue("isReply", true);
		context.setLocalizedValue("isFromRouter", false);

		String serviceId = getServiceID(context);

		if (log.isDebugEnabled()) {
			log.debug("The request parameter is: \n" + LogHelper.logData(null, context));
		}

		// The source host is the file server's configured host; the target host comes from the
		// request's HOST field.
		FTPBinding binding = FileServerConfig.instance().getFtpBinding();
		String sourceAddress = binding.getHostName();
		String desAddress = (String) data.get(FileTransferXpath.HOST);

		//源ip和目标ip相同的时候不做文件搬运
		if (!compareAddress(sourceAddress, desAddress)) {
			// A download failure, or an interrupted reconnect, arrives as IllegalStateException
			// and becomes ESB-E-000002, and the request ends before any notification is sent.
			try {
				fileTranser(data);
			} catch (IllegalStateException e) {
				String message = "File transfer for service " + serviceId + " failed, caused by: " + e;
				log.error(message);
				AdaptorHelper.setError(context, "ESB-E-000002", message);
				return data;
			}
		}

		/**
		 *   是否需要通知生产子系统，子系统没有实现对应服务，这时不需要通知子系统
		 */
		Object isNotify = data.get(FileTransferXpath.IS_NOTIFY_SYS);
		// Only the text "true", in any case, goes on to notify the provider; null or any other
		// value returns once the file has been copied.
		if(!"true".equalsIgnoreCase((String)isNotify)){
			return data;
		}

		// The connector is looked up by the first protocol entry; a null config array or an
		// unmapped entry both lead to ESB-E-000005.
		String[] configs = this.protocolIdentify(context);
		IClientConnector conn =
				(IClientConnector) (configs == null ? null : ProtocolManagerContainer.getInstance()
						.getRuntimeConnector(configs[0]));
		if (conn == null) {
			String message = "No proper Client Connector mapping on " + serviceId;
			log.error(message);
			AdaptorHelper.setError(context, "ESB-E-000005", message);
			return data;
		}
		// In mode 0 only, the reply is checked and injected into the context; a null reply is
		// allowed there only when inputCheck is set, otherwise it becomes an IOException.
		int mode = (Integer) context.getLocalizedValue("mode");
		try {
			Object obj = conn.send(context);
			if (0 == mode) {
				if (obj == null && context.getLocalizedValue("inputCheck") == null) {
					throw new IOException("The received data is null");
				}
				ContextDataHelper.injectOriginalData(context, obj);
			}
			if (log.isDebugEnabled()) {
				switch (mode) {
					case ProtocolMode.SYNCHRONOUS:
						log.debug("Invoking business service " + serviceId +
								" in synchronous mode successfully.");
						log.debug("The response parameter is: \n"
								+ LogHelper.logData(null, context));
						break;
					case ProtocolMode.ASYNCHRONOUS:
						log.debug("Invoking business service " + serviceId +
								" in asynchronous mode successfully.");
						break;
					case ProtocolMode.PSEUDO_ASYNCHRONOUS:
						log.debug("Invoking business service " + serviceId +
								" in pseudo-asynchronous mode successfully.");
						break;
				}
			}

			// A second timeout check, after the provider has replied.
			if (AdaptorHelper.checkOvertime_total(context)) {
				AdaptorHelper.setError(context, "ESB-E-000052",
						"Container received a timeout message!");
				if (log.isErrorEnabled()) {
					log.error("ESB OUT container received a overtime message from provider.");
				}
				return data;
			}
		} catch (IOException e) {
			String message = "Invoking business service " + serviceId + " failed, caused by: \n"
					+ ExceptionHelper.fullPrintException(e);
			log.error(message);
			// The error is written only while the context still counts as successful, so an error
			// code set earlier, for example by the connector, is kept.
			if (ESBCodes.isSuccessful(context)) {
				AdaptorHelper.setError(context, "ESB-E-000002", message);
			}
		}
		return data;
	}

	/**
	 * @param data @desc 文件搬运
	 */
	private void fileTranser(IServiceDataObject data) {

		/**
		 * 下载到本地
		 */
		Object fileObj = _downloadFile2Local(data);

		// A null download result skips the upload.
		if (fileObj != null) {

			/**
			 * 上载到目标服务器
			 */
			_uploadFile2TargetServer(data, fileObj);
		}
	}

	/**
	 * @return
	 * @desc 下载文件到本地
	 */
	private Object _downloadFile2Local(IServiceDataObject data) {
		IFileTransfer esbTransfer = null;
		Object fileObj = null;
		// If the first setup fails, _reloadFtpImpl blocks and retries against the file server
		// until it connects.
		try {
			esbTransfer = loadTransferImpl(data);//加载转储数据
		} catch (IOException e) {
			/**
			 * 断开，重连
			 */
			esbTransfer = _reloadFtpImpl(data, null, true);
		}

		fileObj = __downloadFile(data, esbTransfer, fileObj);

		return fileObj;
	}

	/**
	 * @return fileObj
	 * @desc 从源服务器下载文件
	 */
	private Object __downloadFile(IServiceDataObject data, IFileTransfer esbTransfer, Object fileObj) {
		try {

			// Any download failure is wrapped in IllegalStateException so invoke's catch handles
			// it; the finally block releases the transfer on both paths.
			fileObj = esbTransfer.downLoadFile(data);

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			e.printStackTrace();
			throw new IllegalStateException(e);
		} finally {
			if (esbTransfer != null) {
				esbTransfer.releaseResource();
			}
		}
		return fileObj;
	}

	/**
	 * @param fileObj
	 * @desc 上载文件到目标服务器
	 */
	private void _uploadFile2TargetServer(IServiceDataObject data, Object fileObj) {
		/**
		 * 编码格式
		 */
		Object encodeValue = data.get(FileTransferXpath.ENCODING);
		// With no ENCODING field, utf-8 is used.
		String encoding = encodeValue == null ? "utf-8" : (String) encodeValue;

		/**
		 * 目标服务器
		 */
		String host = (String) data.get(FileTransferXpath.HOST);

		/**
		 * 端口号
		 */
		String portStr = (String) data.get(FileTransferXpath.PORT);

		// PORT must be a decimal string; a null or non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		int port = Integer.valueOf(portStr);
		/**
		 * userName
		 */
		String username = (String) data.get(FileTransferXpath.USER_NAME);

		/**
		 * password
		 */
		String password = (String) data.get(FileTransferXpath.PASSWORD);

		/**
		 * remotePath
		 */
		String remotePath = (String) data.get(FileTransferXpath.DEST_PATH);

		/**
		 * saveFile
		 */
		String saveFile = (String) data.get(FileTransferXpath.SAVE_FILE);

		/**
		 * fileName
		 */
		String filename = (String) data.get(FileTransferXpath.FILE_NAME);

		String orginalFileName = (String) data.get(FileTransferXpath.ORIGINAL_FILE_NAME);

		/**
		 * 是否允许覆盖目标文件夹中同名的文件
		 */
		boolean cover = FileServerConfig.instance().isCover();

		// When present, ORIGINAL_FILE_NAME replaces FILE_NAME as the name stored on the target.
		if (orginalFileName != null) {
			filename = orginalFileName;
		}

		/**
		 * 是否保存到本地
		 */
		boolean saveToFile = "true".equals(saveFile);

		/**
		 * 设置目标服务器的ftp配置
		 */
		FTPBinding desFtp = getFtpBinding(encoding, host, port, username, password, remotePath, cover, esbBinding.getConnectTimeout(), esbBinding.getDefaultTimeout());

		IFileTransfer desTransfer = null;

		// On a setup failure, the retry loop uses the target binding (isEsbFtp false), so its log
		// names the target host.
		try {
			desTransfer = loadUploadImpl(data, desFtp);//加载上载文件数据
		} catch (IOException e) {
			desTransfer = _reloadFtpImpl(data, desFtp, false);
		}

		UpLoadObject uploadObj = new UpLoadObject();

		uploadObj.setConfig(desFtp);

		uploadObj.setSaveToFile(saveToFile);

		uploadObj.setFileName(filename);

		// With SAVE_FILE "true", fileObj is cast to File and only its path is sent; otherwise it
		// is cast to byte[] and sent as content. The cast fails if the download produced the other
		// kind.
		if (saveToFile) {
			File file = (File) fileObj;
			uploadObj.setFilePath(file.getPath());
		} else {
			uploadObj.setFileContent((byte[]) fileObj);
		}

		// The target transfer is released even when the upload throws.
		try {
			desTransfer.upLoadFile(uploadObj);
		} finally {
			desTransfer.releaseResource();
		}
	}

	/**
	 * Builds a new binding for the target server from request values, with timeouts taken from the
	 * file server binding.
	 */
	private FTPBinding getFtpBinding(String encoding, String host, int port, String username, String password, String remotePath, boolean cover, String connectTimeout, String defaultTimeout) {

		FTPBinding desFtp = new FTPBinding();

		desFtp.setEncoding(encoding);

		desFtp.setHostName(host);

		desFtp.setPort(port);

		desFtp.setUserName(username);

		desFtp.setPassword(password);

		desFtp.setRemotePath(remotePath);

		desFtp.setCover(cover);

		desFtp.setDefaultTimeout(defaultTimeout);

		desFtp.setConnectTimeout(connectTimeout);

		return desFtp;
	}

	/**
	 * For a service whose cell marks it PROXY, the id comes from proxy_current_service; otherwise,
	 * or when no cell is found, it is immuneServiceid.
	 */
	private String getServiceID(IBaseContext context) {
		String serviceid = context.getDelocalizedValue("immuneServiceid");
		ServiceType serviceType = null;
		IServiceCell cell = LscManagerContainer.getInstance().getSrvCell(serviceid);
		if (cell != null) {
			serviceType = (ServiceType) cell.getServiceProperty("serviceType");
		}
		if (serviceType == ServiceType.PROXY) {
			serviceid = context.getDelocalizedValue("proxy_current_service");
		} else {
			serviceid = context.getDelocalizedValue("immuneServiceid");
		}
		return serviceid;
	}

	/**
	 * Resolves protocols by system and service first, then falls back to the service's own
	 * configuration when no system is known or no match is found. A null service id returns null.
	 */
	private String[] protocolIdentify(IBaseContext context) {
		String[] configs = null;
		String serviceId = getServiceID(context);
		String sys = context.getDelocalizedValue("realSystem");
		if (serviceId == null) {
			return configs;
		}
		if (sys == null) {
			configs = ProtocolManagerContainer.getInstance().getConfigOnService(serviceId);
			log.debug("服务系统名称为null, 使用业务服务中配置的协议");
		} else {
			log.debug("协议识别：系统名称=" + sys + "  服务名称=" + serviceId);
			configs = ProtocolIdentifyManager.getInstance().getProtocol(sys, serviceId);
			if (configs == null) {
				log.warn("系统名称=" + sys + "  服务名称=" + serviceId + ", 没有找到协议,使用业务服务中配置的协议");
				configs = ProtocolManagerContainer.getInstance().getConfigOnService(serviceId);
			}
		}
		// The log reads configs[0] and configs[1], so any non-null result must have at least two
		// entries.
		if (configs != null) {
			log.debug(new StringBuilder().append("协议识别结束：protocols = [")
					.append(configs[0]).append("] ").append(" [")
					.append(configs[1]).append("]").toString());
		}
		return configs;
	}

	/**
	 * Always set up against the file server binding; an IOException here sends the caller to the
	 * retry path.
	 */
	private IFileTransfer loadTransferImpl(IServiceDataObject task) throws IOException {
		impl = getiFileTransfer(task);
		initFtpClient(impl, null, true);
		return impl;
	}

	private IFileTransfer loadUploadImpl(IServiceDataObject task, FTPBinding ftpConfig) throws IOException {
		IFileTransfer impl = getiFileTransfer(task);
		initFtpClient(impl, ftpConfig, false);
		return impl;
	}

	/**
	 * A TRANSFER_CLASS value is mapped through FileServerConfig to a class name, which is loaded
	 * and created through its no-argument constructor. An unmapped name, a load failure or a
	 * failed cast all fall back to DCFtpTransfer, as does a missing value.
	 */
	private IFileTransfer getiFileTransfer(IServiceDataObject task) {
		/**
		 * 实现方式
		 */
		Object transferClassValue = task.get(FileTransferXpath.TRANSFER_CLASS);
		IFileTransfer impl = null;
		/**
		 * 如果未设值，使用默认的转储配置
		 */
		if (transferClassValue == null) {
			impl = new DCFtpTransfer();
		} else {
			String transferImplName = transferClassValue != null ? (String) transferClassValue : null;
			String implClassName = FileServerConfig.instance().getTransferImpl(transferImplName);
			if (implClassName != null) {
				Class<?> implClass = null;
				try {
					implClass = this.getClass().getClassLoader().loadClass(implClassName);
					impl = (IFileTransfer) implClass.newInstance();
				} catch (Exception e) {
					// The exception is printed and swallowed, so the code below falls back to
					// DCFtpTransfer.
					e.printStackTrace();
				}
			}
			if (impl == null) {
				impl = new DCFtpTransfer();
			}
		}

		return impl;
	}

	/**
	 * @param config isEsbFtp为true时，config为null，否则反之
	 */
	private IFileTransfer _reloadFtpImpl(IServiceDataObject task, FTPBinding config, boolean isEsbFtp) {

		// One instance is created here and the same one is set up again on every try.
		IFileTransfer fileTransfer = getiFileTransfer(task);

		while (true) {
			try {
				initFtpClient(fileTransfer, config, isEsbFtp);
				break;

			} catch (Exception e) {
				try {
					String reconnectPeriod = esbBinding.getReconnectPeriod();
					// The period is in seconds, 3 by default; for example "5" gives
					// Thread.sleep(5000). A non-numeric value throws NumberFormatException, which
					// the inner catch does not handle.
					int period = reconnectPeriod == null ? 3 : Integer.parseInt(reconnectPeriod);
					String hostName = isEsbFtp ? esbBinding.getHostName() : remoteConfig.getHostName();
					int port = isEsbFtp ? esbBinding.getPort() : remoteConfig.getPort();
					if (log.isErrorEnabled()) {
						log.error("Try to reconnect the FTP Server in "
								+ reconnectPeriod + "000 milliseconds whose ip is " + hostName + ":" + port);
					}
					Thread.sleep(period * 1000);

				} catch (InterruptedException e1) {
					// An interrupt ends the retries; invoke reports the transfer as failed.
					Thread.currentThread().interrupt();
					throw new IllegalStateException(e1);
				}

			}
		}

		return fileTransfer;
	}

	/**
	 * @param impl
	 * @param isEsbFtp true 为文件服务器的配置， false 为 远程ftp配置
	 * @throws IOException
	 */
	private void initFtpClient(IFileTransfer impl, FTPBinding config, boolean isEsbFtp) throws IOException {
		// With isEsbFtp true, the config argument is ignored and the cached file server binding is
		// used.
		if (isEsbFtp) {
			if (esbBinding == null) {
				esbBinding = FileServerConfig.instance().getFtpBinding();
			}
			_initFtpClient(impl, esbBinding);
		} else if (!isEsbFtp) {
			remoteConfig = config;
			_initFtpClient(impl, remoteConfig);
		}

	}

	/**
	 * Any setup exception is logged and turned into a new IOException with no cause, which the
	 * loaders pass on to start a retry.
	 */
	private void _initFtpClient(IFileTransfer impl, FTPBinding binding) throws IOException {
		try {
			impl.init(binding);

			if (log.isDebugEnabled()) {
				log.debug(binding.getHostName() + " : " + binding.getPort() + " 初始化FTPClient成功!");
			}
		} catch (Exception e) {
			log.error(binding.getHostName() + " : " + binding.getPort() + " 初始化FTPClient失败!", e);
			throw new IOException();
		}
	}

	private boolean compareAddress(String addr1, String addr2) {
		if (addr1.equals(addr2)) {
			return true;
		}
		if ("localhost".equals(addr1)) {
			if (addr1.equals(addr2) || "127.0.0.1".equals(addr2)) {
				return true;
			}
		} else if ("localhost".equals(addr2)) {
			if (addr1.equals(addr2) || "127.0.0.1".equals(addr1)) {
				return true;
			}
		}
		return false;
	}

}
