/*
 * Serves fixed cluster-control settings through a holder-class singleton; loadConfig does nothing,
 * so the getters always return a 20000 ms timeout and 3 retries.
 */
package com.renribex.impls.esb.admin.cluster;

/**
 * 集群管控配置
 */
public class ClusterControlConfig {
	
	private static class Instance {
		private static ClusterControlConfig config = new ClusterControlConfig();
	}

	private ClusterControlConfig() {
		loadConfig();
	}

	private void loadConfig() {

	}

	public static ClusterControlConfig getConfig() {
		return Instance.config;
	}

	/**
	 * 发送管理消息的超时时间
	 */
	public long getTimeOut() {
		return 20000;
	}

	/**
	 * 向每个 ESB 发送管理消息失败后的重试次数
	 */
	public int getReTryCount() {
		return 3;
	}
}
