/*
 * Encodes a list of ThreadBean records as a CompositeData message that NewConvertUtil packs to
 * bytes. The top level carries the current time, this node's location and cluster identify value,
 * plus an array with one struct per thread holding its name, type, a description and its infos map
 * as string fields. Descriptions come from conf/threadPoolDesc.properties under the install root;
 * the file is read once in the constructor and looked up by thread name.
 */
package com.dc.esb.container.parametermonitor.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.parametermonitor.ThreadBean;
import com.dc.esb.log.handler.FileUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ThreadInfoFormat implements IParamFormat {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ThreadInfoFormat.class);
	private String loop = ESBConfig.getConfig().getProperty("cluster.identify");
	private String location = ESBConfig.getConfig().getProperty("com.renribex.esb.client.location");
	private Properties desc = null;
	
	public ThreadInfoFormat() {
		desc = loadProp();
	}
	@Override
	public byte[] format(Object data) {
		// Returns null for null input, so the collector sends a null body.
		if(null == data){
			log.error("data is null !");
			return null;
		}
		// Unchecked cast: callers must pass a List of ThreadBean, as ThreadParaGather does.
		List<ThreadBean> threadBeans = (List<ThreadBean>)data;
		CompositeData cd = new CompositeData();
		long time = (new Date()).getTime();
		Field timeField = new Field(new FieldAttr(FieldType.FIELD_LONG, 20));
		timeField.setValue(time);
		Field loopField = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
		Field locationField = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
		locationField.setValue(location);
		loopField.setValue(loop);
		cd.addField("time", timeField);
		cd.addField("location", locationField);
		cd.addField("loop", loopField);
		cd.addArray("threadInfos", pack(threadBeans));
		return new NewConvertUtil().pack(cd);
	}

	private Array pack(List<ThreadBean> list) {
		Array array = new Array();
		for(ThreadBean bean : list){
			CompositeData cd = new CompositeData();
			Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			nameField.setValue(bean.getName());
			cd.addField("name", nameField);
			Field typeField = new Field(new FieldAttr(FieldType.FIELD_INT, 1));
			typeField.setValue(bean.getType());
			cd.addField("type", typeField);
			Field dscField = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
			String dsc = "";
			// A thread with no description line gets an empty string rather than a missing field.
			Object object = desc.get(bean.getName());
			if (object != null) {
				dsc = object.toString();
			}
			dscField.setValue(dsc);
			cd.addField("dsc", dscField);
			CompositeData infos = new CompositeData();
			Map<String , String> prop = bean.getInfos();
			// Each infos entry becomes a string field named by its key.
			for(Map.Entry<String, String> entry : prop.entrySet()){
				Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				field.setValue(entry.getValue());
				infos.addField(entry.getKey(), field);
			}
			cd.addStruct("infos", infos);
			array.addStruct(cd);
		}
		return array;
	}
	private Properties loadProp() {
		Properties propConfig = new Properties();
		InputStream inputStream = null;
		String rootPath = ESBConfig.getConfig().getInstallRoot();
		try {
			File file = new File(rootPath+"/conf/threadPoolDesc.properties");
			// Creating the file when it is absent means a first run gets an empty description
			// table instead of an IOException.
			if (!file.exists()) {
				file.createNewFile();
			}
			inputStream = new FileInputStream(file);
			Reader reader = new InputStreamReader(inputStream, "utf-8");
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line = null;
			while((line = bufferedReader.readLine())!=null){
				// Only lines that split into exactly two parts are kept: a=b=c gives three parts
				// and "a=" gives one, since split drops trailing empty strings, so both are
				// skipped.
				String[] keyvalue = line.split("=");
				if(keyvalue.length == 2){
					propConfig.setProperty(keyvalue[0], keyvalue[1]);
				}
			}
		} catch (IOException e) {
			// On a read error, whatever was read so far is still returned.
			log.error(e);
		} finally {
			FileUtil.close(inputStream);
		}
		return propConfig;
	}

}
