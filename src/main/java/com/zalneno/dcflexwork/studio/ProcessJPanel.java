/*
 * Extends WfPanel, passing 1 to its constructor, and keeps a process definition name and ID that
 * callers set and read; both start null and affect nothing else here.
 */
package com.zalneno.dcflexwork.studio;

import com.zalneno.dcflexwork.client.gui.swing.WfPanel;

public class ProcessJPanel extends WfPanel {
	public ProcessJPanel() {
		super(1);
	}

	// 业务流程设计界面名字
	public String processDefinitionName;
	
	public void setPDName(String pdName) {
		processDefinitionName=pdName; 
	}
	
	public String getPDName() {
		return processDefinitionName;
	}
	
	private String definitionID = null;
	
	public void setDefinitionID(String definitionID) {
		this.definitionID = definitionID;
	}
	public String getDefinitionID() {
		return definitionID;
	}
}
