/*
 * Debug-info callback that decodes the context bytes into a stack of string maps through
 * IDEDebugManager and prints them to standard output.
 */
package com.dc.esb.proxyservice.debug.testservlet;

import com.dc.esb.proxyservice.debug.IDEDebugManager;
import com.dc.esb.proxyservice.debug.ShowDebugInfoCallBack;

import java.util.List;
import java.util.Map;

public class TestDebugInfoShowProcess implements ShowDebugInfoCallBack {

	@Override
	public void invoke(byte[] context, byte[] sdo, String proxyName, String nodeId) {
		List<Map<String, String>> stacks = IDEDebugManager.getContextStack(context);
		
		
		// Each stack frame is printed as one Key/Value line per entry, framed by separator lines
		// and followed by a blank line.
		for (int i = 0 ; i < stacks.size() ; i ++)
		{
			System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			Map<String, String> curr = stacks.get(i);
			for (String key : curr.keySet()){
				System.out.println("{Key=("+key+")||Value=("+curr.get(key)+")}");
			}
			System.out.println("______________________________________________________________");
			System.out.println();
		}


	}

}
