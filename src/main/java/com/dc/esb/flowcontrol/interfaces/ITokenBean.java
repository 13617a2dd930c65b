/*
 * Token record that exposes an id, dimension name, keywords and cluster, with a long requisition
 * time and a cluster string that can both be set.
 */
package com.dc.esb.flowcontrol.interfaces;

public interface ITokenBean {

	public abstract long getRequisitionTime();

	public abstract void setRequisitionTime(long paramLong);

	public abstract String getTokenID();

	public abstract void setCluster(String paramString);

	public abstract String getCluster();

	public abstract String getDimensionName();

	public abstract String getKeyWords();
}
