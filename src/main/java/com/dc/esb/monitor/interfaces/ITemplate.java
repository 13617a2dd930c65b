/*
 * Contract over service configuration templates. It exposes bean and process-bean name maps,
 * template text by type, and the ESB and XPDL configuration text for each file. It also creates or
 * updates a file's configuration together with its sub-services and properties, lists registered
 * services by filter, and deletes services.
 */
package com.dc.esb.monitor.interfaces;

import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 服务配置列表的接口。
 */
public interface ITemplate {
	public final static String PROXY_SUBSVC_UNCHECKED = "PROXY_SUBSVC_UNCHECKED";
	/**
	 * 取得模板Bean映射
	 * @return
	 */
	public Map<String,String> getBeans();
	
	public Map<String,String> getProcessBeans();
	
	/**
	 * 取得模板
	 * @param type
	 * @return
	 */
	public String getTemplate(String type);
	
	/**
	 * 通过文件取得对应的模板xpdl文件串
	 * @param file
	 * @return
	 */
	public String getXpdlConfig(String file);
	
	/**
	 * 通过文件取得对应的模板esb串
	 * @param file
	 * @return
	 */
	public String getEsbConfig(String file);
	
	public boolean updateConfig(String file, String esbConfig, String xpdlConfig, List<String> subServices, Properties properties) throws Exception;
	
	public boolean createConfig(String file, String esbConfig, String xpdlConfig, List<String> subServices, Properties properties) throws Exception;
	
	public List<String> getRegService(String filter);
	
	public boolean deleteService(List<Service> services);
}
