/*
 * Calls each public debug operation once in sequence as a manual run, printing any exception.
 */
package com.dc.esb.proxyservice.debug;

public class TestIDEDebug {
	public static void main(String... strings) {
		try {
			IDEDebugManager.notifyContainerDebugModel(true);// 通知容器已经进入调试模式，并开启ServerSocket通道
			IDEDebugManager.notifyContainerDebugModel(false);// 通知容器已经退出调试模式，并关闭ServerSocket通道
			
			
			// Adding then removing the only breakpoint clears the proxy's state, so the next two
			// calls set F6 and then F8 on a proxy with no breakpoints.
			IDEDebugManager.addBreakPoint("组合服务ID", "子服务ID");
			IDEDebugManager.removeBreakPoint("组合服务ID", "子服务ID");
			byte[] context = new byte[0];
			byte[] sdo = new byte[0];
			IDEDebugManager.debugContinue("组合服务ID", IDEDebugManager.F6);// F6
			IDEDebugManager.debugContinue("组合服务ID", IDEDebugManager.F8);// F8
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
