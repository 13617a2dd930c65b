package com.dc.esb.monitor.view.runtimecfg.bean;

/**
 * One runtime file saved on its own: a file handed in, with the service and file type it is kept under.
 */
public class EsbRuntimeFileBean extends EsbRuntimeFileInBean {
	/**
	 * These name the service and file type for saveRuntimeFileOne, which is given nothing else.
	 */
	private String serviceid;
	private String filetype;

	public String getServiceid() {
		return serviceid;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}
}
