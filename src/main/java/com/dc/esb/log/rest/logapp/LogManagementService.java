/*
 * Serves JAX-RS endpoints under /Logapp that change and control the log collector. Two config
 * endpoints take form or JSON input and build a Properties set from it. They then merge in every
 * other key from conf/mxsd_process.properties under the install root and write the merged set back
 * to that file. Next they reload ESBConfig and call reLoad on the first LogAutoBackPreLoader in
 * PreLoaderManager's list. Two other endpoints find that same preloader to start or stop its
 * scanner, or to report whether it runs. The file path, the merge-then-write order and the
 * preloader lookup are repeated across the methods, so a change to one must be made in all.
 */
package com.dc.esb.log.rest.logapp;

import com.dc.esb.container.launcher.preload.IPreLoader;
import com.dc.esb.container.launcher.preload.PreLoaderManager;
import com.dc.esb.log.LogAutoBackPreLoader;
import com.dc.esb.log.conf.Collectors;
import com.dc.esb.log.rest.entity.LogRequest;
import com.dc.esb.log.rest.entity.LogResponse;
import com.dc.esb.log.rest.entity.RequestConstants;
import com.dc.esb.log.rest.entity.ResponseConstants;
import com.renribex.impls.esb.ESBConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import net.sf.json.JSONObject;

@Path("/Logapp")
public class LogManagementService {

	/**
	 * Used only by ModifyLogCollectorConfig to parse requestJson into a LogRequest.
	 */
	private Gson gson = new Gson();

	/**
	 * Milliseconds in a minute, used to turn incoming millisecond form values into whole minutes.
	 */
	private static final long ONE_MINUTE = 1 * 60 * 1000;

	/**
	 * Takes durations in milliseconds and stores them converted: scanTime in seconds,
	 * logFileLimitTime and deleteCycle in minutes. Returns the cluster name from
	 * LogAutoBackPreLoader followed by -0 on success, or by -1 when reading or writing the file
	 * fails. A missing or non-numeric duration throws NumberFormatException before the properties
	 * file is touched.
	 */
	@POST
	@Path("/AddCollector")
	@Produces("text/plain")
	public String addCollector(@FormParam("deleteCycle") String deleteCycle,
			@FormParam("logFileLimitTime") String logFileLimitTime,
			@FormParam("deleteStrategyStype") String deleteStrategyStype,
			@FormParam("scanTime") String scanTime,
			@FormParam("plantformlogDisk") String plantformlogDisk,
			@FormParam("businesslogDisk") String businesslogDisk) {
		String respJson = "";
		// Disk settings are passed on only when the platform log disk is non-empty. The business
		// log disk is then forwarded as given, even if it is null or empty.
		if (null != plantformlogDisk && plantformlogDisk.length() > 0) {
			Collectors.update(businesslogDisk, plantformlogDisk);
		}
		Properties prop = new Properties();
		int st = Integer.parseInt(scanTime);
		// Integer division truncates, so a scanTime of 5500 is stored as 5.
		prop.setProperty(RequestConstants.SCAN_TIME, (st / 1000) + "");
		prop.setProperty(RequestConstants.LOG_DELETE_STRATEGY,
				deleteStrategyStype);
		int limitTime = Integer.parseInt(logFileLimitTime);
		// An int divided by the long constant gives a long. 150000 ms becomes 2 minutes, with the
		// remainder dropped.
		prop.setProperty(RequestConstants.LOG_LIMIT_TIME, (limitTime / ONE_MINUTE) + "");
		int dc = Integer.parseInt(deleteCycle);
		prop.setProperty("esb.log.deleteCycle",(dc/ONE_MINUTE)+"");
		FileOutputStream fos = null;
		try {
			// Merging must come before the FileOutputStream opens, because opening it truncates
			// the file that _merge reads. In the reverse order every key not sent would be lost.
			_merge(prop);
			fos = new FileOutputStream(new File(ESBConfig.getConfig().getInstallRoot()
					+  File.separator + "conf", "mxsd_process.properties"));
			prop.store(fos, "update at " + new Date().getTime());
			// Reloading lets ESBConfig and then the preloader pick up the values just written.
			ESBConfig.getConfig().reload();
			List<IPreLoader> loaders = PreLoaderManager.getInstance()
					.getPreLoaders();
			Iterator iter = loaders.iterator();
			while (iter.hasNext()) {
				IPreLoader preLoader = (IPreLoader) iter.next();
				// Only the first LogAutoBackPreLoader found is reloaded.
				if (preLoader instanceof LogAutoBackPreLoader) {
					LogAutoBackPreLoader load = (LogAutoBackPreLoader) preLoader;
					load.reLoad();
					break;
				}
			}
			respJson = LogAutoBackPreLoader.getESBCluster() + "-" + 0;
			return respJson;
		} catch (IOException e) {
			e.printStackTrace();
			respJson = LogAutoBackPreLoader.getESBCluster() + "-" + 1;
		}
		return respJson;

	}

	@POST
	@Path("/StartOrStopLogCollector")
	@Produces("text/plain")
	public String StartOrStopLogCollector(
			@FormParam("requestJson") String requestJson) {
		// The single-argument URLDecoder.decode uses the platform default charset.
		String reqJson = URLDecoder.decode(requestJson);
		JSONObject reqObj = JSONObject.fromObject(reqJson);
		JSONObject bodyObj = reqObj.getJSONObject("body");
		String flagStr=bodyObj.getString(RequestConstants.START_FLAG);
		// A blank or empty startflag answers status 1, with the message in the body rather than
		// the header, and leaves the collector untouched.
		if(null==flagStr||flagStr.trim().length()==0){
			LogResponse response = new LogResponse();
			response.addHeader(ResponseConstants.STATUS, "1");
			response.addBody(ResponseConstants.MESSAGE, "请求参数未指明:"
					+ RequestConstants.START_FLAG);
			return response.toJson();
		}
		LogResponse response = new LogResponse();
		// Boolean.valueOf is true only for "true" in any letter case. Any other text, such as
		// "yes", takes the stop branch.
		boolean flag = Boolean.valueOf(flagStr);
		LogAutoBackPreLoader logAutoBackPreloader = null;
		List<IPreLoader> preloaders = PreLoaderManager.getInstance()
				.getPreLoaders();
		// This expects a LogAutoBackPreLoader to be registered, since the start and stop calls
		// below use the one found here.
		for (IPreLoader preloader : preloaders) {
			if (preloader instanceof LogAutoBackPreLoader) {
				logAutoBackPreloader = (LogAutoBackPreLoader) preloader;
				break;
			}
		}
		// 开启动作
		if (flag) {
			// A start request for a scanner already running is answered as success without calling
			// start again.
			if (!logAutoBackPreloader.isScannerRunning()) {
				logAutoBackPreloader.start();
			}
			response.addHeader(ResponseConstants.MESSAGE, "启动LogAPP成功.");
		}
		// 停止动作
		else {
			// Stop is called whether or not the scanner is running.
			logAutoBackPreloader.stop();
			response.addHeader(ResponseConstants.MESSAGE, "停止LogAPP成功.");
		}
		response.addHeader(ResponseConstants.STATUS, "0");
		return response.toJson();
	}

	/**
	 * Reads scanTime, the delete strategy, the file limit time and backLibraryAddress from the
	 * request body, under the same key names the properties file uses. It stores them as sent,
	 * without the unit conversion addCollector does. The response gets status 1 only on an
	 * IOException; on success it carries no status entry.
	 */
	@POST
	@Path("/ModifyLogCollectorConfig")
	@Produces("text/plain")
	public String ModifyLogCollectorConfig(
			@FormParam("requestJson") String requestJson) {
		LogResponse response = new LogResponse();
		// Gson leaves body null when the JSON has no body object, and the lookups below then throw
		// NullPointerException.
		LogRequest request = gson.fromJson(requestJson, LogRequest.class);
		String scanTime = request.getValueFromBody(RequestConstants.SCAN_TIME);
		String deleteStrategyStype = request
				.getValueFromBody(RequestConstants.LOG_DELETE_STRATEGY);
		String logLimitTime = request
				.getValueFromBody(RequestConstants.LOG_LIMIT_TIME);
		String backLibraryAddress = request.getValueFromBody("backLibraryAddress");
		// the settings sent; _merge keeps the file's value of each one left out
		Properties prop = new Properties();
		String[] names = { "backLibraryAddress", RequestConstants.SCAN_TIME,
				RequestConstants.LOG_DELETE_STRATEGY, RequestConstants.LOG_LIMIT_TIME };
		String[] values = { backLibraryAddress, scanTime, deleteStrategyStype, logLimitTime };
		// Properties, being a Hashtable, throws NullPointerException on a null value, so settings
		// absent from the body are skipped.
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				prop.setProperty(names[i], values[i]);
			}
		}
		FileOutputStream fos = null;
		try {
			_merge(prop);
			fos = new FileOutputStream(new File(ESBConfig.getConfig()
					.getInstallRoot()
					+  File.separator + "conf",
					"mxsd_process.properties"));
			prop.store(fos, "update at " + new Date().getTime());
			ESBConfig.getConfig().reload();
			List<IPreLoader> loaders = PreLoaderManager.getInstance()
					.getPreLoaders();
			Iterator iter = loaders.iterator();
			while (iter.hasNext()) {
				IPreLoader preLoader = (IPreLoader) iter.next();
				if (preLoader instanceof LogAutoBackPreLoader) {
					LogAutoBackPreLoader load = (LogAutoBackPreLoader) preLoader;
					load.reLoad();
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			response.addHeader(ResponseConstants.STATUS, "1");
		}
		return response.toJson();
	}

	/**
	 * Adds to prop every key of conf/mxsd_process.properties that prop does not already hold, so
	 * values passed in win over the file's. For example, file scanTime=10 against prop scanTime=5
	 * keeps 5, while a file-only key such as esb.log.deleteCycle is copied in. Throws IOException
	 * if the file cannot be read.
	 */
	private void _merge(Properties prop) throws IOException {
		Properties localprop = new Properties();
		localprop.load(new FileInputStream(new File(ESBConfig.getConfig()
				.getInstallRoot()
				+  File.separator + "conf",
				"mxsd_process.properties")));
		Enumeration en = localprop.keys();
		while (en.hasMoreElements()) {
			String propName = (String) en.nextElement();
			if (prop.getProperty(propName) == null) {
				prop.setProperty(propName, localprop.getProperty(propName));
			}
		}
	}

	/**
	 * Answers "1" as plain text while the scanner runs and "0" otherwise. Like the start and stop
	 * endpoint, it expects a LogAutoBackPreLoader to be registered.
	 */
	@GET
	@Path("/DetectLogCollector")
	@Produces("text/plain")
	public String DetectLogCollector() {
		String response = "";
		LogAutoBackPreLoader logAutoBackPreloader = null;
		List<IPreLoader> preloaders = PreLoaderManager.getInstance()
				.getPreLoaders();
		for (IPreLoader preloader : preloaders) {
			if (preloader instanceof LogAutoBackPreLoader) {
				logAutoBackPreloader = (LogAutoBackPreLoader) preloader;
				break;
			}
		}
		if (!logAutoBackPreloader.isScannerRunning()) {
			response = "0";
		} else {
			response = "1";
		}
		return response;
	}

}
