/*
 * Declares resource-type keys and a check that reports which local resource IDs also appear among
 * other resources, grouped by type.
 */
package com.dc.esb.container.launcher.sarload;

import java.util.List;
import java.util.Map;

public interface IResourceFilter {
	/**
	 * These strings name resource types and serve as the keys of the per-type ID lists being
	 * compared.
	 */
	public final String busiService = "service.buss";
	public final String proxyService = "service.proxy";
	public final String baseService = "service.base";
	public final String identify = "identify.service";
	public final String protocol = "protocol.server";
	public final String ADAPTERFLOW = "adapterFlow";
	public final String channel = "channel";

	
	/**
	 * 判断两类资源的重复性
	 * @param src 比较的本地资源
	 * @param dest 要比较的资源,map的key为resource_id,value为固化资源的map
	 * @return 返回本地资源和增量资源的重复信息,均为map结构,map的key为资源类型,如busiService,value为资源id的list
	 */
	public Map<String, List<String>> resourceCompare(Map<String, List<String>> src, Map<String, Map<String, List<String>>> dest);
}
