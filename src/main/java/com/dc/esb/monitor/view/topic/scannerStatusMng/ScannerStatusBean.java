/*
 * Holds one scanner node's name and open flag for display, and keeps a stopped or running status
 * label in step with that flag.
 */
package com.dc.esb.monitor.view.topic.scannerStatusMng;

import com.dc.esb.monitor.view.DataObject;

public class ScannerStatusBean extends DataObject {
	private String nodeName;
	private boolean isOpen = false;
	private String statusShow = "已停止";
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public boolean isOpen() {
		return isOpen;
	}
	/**
	 * Also rewrites the status label, so the flag and label agree after this call;
	 * setStatusShow(String) on its own can make them differ.
	 */
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
		this.setStatusShow(isOpen);
	}
	public String getStatusShow() {
		return statusShow;
	}
	public void setStatusShow(String statusShow) {
		this.statusShow = statusShow;
	}
	public void setStatusShow(boolean isOpen) {
		if(isOpen){
			this.statusShow = "运行中";
		}else{
			this.statusShow = "已停止";
		}
	}

}
