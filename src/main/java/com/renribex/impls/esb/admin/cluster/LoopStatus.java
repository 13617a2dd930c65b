/*
 * Holds one loop's control state: mode (MI), run or isolation flag (RI), detection result (DI),
 * the detector switch and a cluster status. It also counts how many times in a row the same DI was
 * reported. MI, RI, DI and the counter are volatile, so a write by one thread is visible to
 * readers on others.
 */
package com.renribex.impls.esb.admin.cluster;

import com.dc.esb.monitor.view.clusterMng.ClusterStatusEnum;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class LoopStatus {
	public static final int DI_NORMAL = 0;
	public static final int DI_EXCEPTION = 1;
	public static final int DI_UNKNOWN = -1;
	
	public static final int RI_NORMAL = 0;
	public static final int RI_ISOLATION = 1;
	
	
	public static final int MI_MANUAL = 1;
	public static final int MI_AUTO = 0;

	private volatile int count = 0;
	
	@Expose
	private volatile int MI;
	@Expose
	private volatile int RI;
	@Expose
	private volatile int DI;
	@Expose
	private boolean openDetector;
	@Expose
	private String loopId;
	@Expose
	private ClusterStatusEnum statusEnum;
	
	public LoopStatus(String loopId,int MI,int RI,int DI,boolean openDetector){

		this.loopId = loopId;
		this.MI = MI;
		this.RI = RI;
		this.DI = DI;

		// Only RI_NORMAL maps to RUNNING; any other RI value, not just RI_ISOLATION, starts the
		// status as ISOLATED.
		if (RI == RI_NORMAL ) {
			this.statusEnum = ClusterStatusEnum.RUNNING;
		} else {
			this.statusEnum = ClusterStatusEnum.ISOLATED;
		}
		
		this.setOpenDetector(openDetector);
	}
	public int getRI() {
		return RI;
	}
	public int getMI() {
		return MI;
	}
	public void updateMI(int mI) {
		this.MI = mI;
	}
	public int getDI() {
		return DI;
	}
	/**
	 * Counts consecutive repeats. From DI 0 and count 0, updateDI(1) resets count to 0, two more
	 * updateDI(1) calls raise it to 2, and updateDI(0) drops it back to 0.
	 */
	public void updateDI(int dI) {
		if (DI == dI) {
			++count;
		} else {
			this.count = 0;
		}
		this.DI = dI;
	}
	public void updateRI(int rI) {
		this.RI = rI;
	}
	public String getLoopId() {
		return loopId;
	}
	public void updateCurrentStatus( ClusterStatusEnum statusEnum){
		this.statusEnum = statusEnum;
	}
	public ClusterStatusEnum getCurStatus(){
		return this.statusEnum;
	}
	public int getDICount() {
		return count;
	}
	public boolean isOpenDetector() {
		return openDetector;
	}
	public void setOpenDetector(boolean openDetector) {
		this.openDetector = openDetector;
	}
	
	public static void main(String[] args) {
		LoopStatus l = new LoopStatus("a", 1, 1, 1, true);
		l.updateCurrentStatus(ClusterStatusEnum.RUNNING);
		// A default Gson ignores @Expose unless built with excludeFieldsWithoutExposeAnnotation,
		// so count is written too.
		Gson g = new Gson();
		System.out.println(g.toJson(l));
	}
}
