/*
 * Holds two flags for a deployment outcome: whether it succeeded and whether a failed local
 * deployment was rolled back; both start false.
 */
package com.dc.esb.container.launcher.sarload;

public class ResultBean {
	
	//部署是否成功
	private boolean status = false;

	//部署是否是成功回退了,即集群只有一台容器时,本地部署失败的时候
	private boolean localClear = false;

	public boolean isSuccess() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isLocalClear() {
		return localClear;
	}

	public void setLocalClear(boolean localClear) {
		this.localClear = localClear;
	}
	
}
