package com.zalneno.dcflexwork.offline;

import com.zalneno.dcflexwork.offline.engineInfo.WorkflowServerException;
import com.zalneno.dcflexwork.offline.engineInfo.WorkflowStudioServer;

public class LocalModelManager extends WorkflowStudioServer {
	private static LocalModelManager m_instance = null;

	private LocalModelManager() throws WorkflowServerException {
		super();
	}

	public static synchronized LocalModelManager getStudioServer() {
		if (m_instance == null) {
			try {
				m_instance = new LocalModelManager();
			} catch (WorkflowServerException e) {
				throw new IllegalStateException(e.getMessage());
			}
		}
		return m_instance;
	}
}
