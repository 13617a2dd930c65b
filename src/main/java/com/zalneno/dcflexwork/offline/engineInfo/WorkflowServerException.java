/*
 * Checked exception for workflow server errors. The wrapping constructors keep only the wrapped
 * throwable's message after a fixed prefix, not the throwable itself.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;

public class WorkflowServerException extends java.lang.Exception implements Serializable{
    
    public WorkflowServerException() {
        super("Workflow Server Exception");
    }
    
    public WorkflowServerException(String msg) {
        super(msg);
    }
    
    public WorkflowServerException(Exception e) {
        // A null message yields the text "Workflow Server Exception:null".
        super("Workflow Server Exception:"+e.getMessage());
    }
    
    public WorkflowServerException(Throwable t) {
        super("Workflow Server Exception:"+t.getMessage());        
    }

}
