/*
 * Shared integer codes for process instance states, 0 through 4, and two string codes for instance
 * end conditions, all public static final with no behaviour.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

public class InstanceConstants {
	 public final static int STATE_NOTSTARTED = 0;     //未启动
	 
	 public final static int STATE_RUNNING = 1;       //运行
	    
	 public final static int STATE_SUSPENDED = 2;    //挂起
	    
	 public final static int STATE_COMPLETED  = 3;    //结束
	    
	 public final static int STATE_ERRORSUSPENDED = 4;     //执行过程中发生错误
	    
	    public final static String ENDCONDITION_ALLACTIVITYEND = "";
	    
	    public final static String ENDCONDITION_NONE = "NONE";
}
