/*
 * Pairs a cluster query data bean with a ClusterProtocolQueryMng built on that same instance at
 * field initialisation. Replacing the container later does not rebind the processor.
 */
package com.dc.esb.monitor.view.protocol.clusterQuery;

import com.dc.esb.monitor.view.monitor.DataBean;

public class ClusterProtocolQuery {
	 private DataBean elementContainer_ = new ClusterProtocolQueryBean();

	    private ClusterProtocolQueryMng formProcessor_ = new ClusterProtocolQueryMng(elementContainer_);

	    public ClusterProtocolQuery(){ 
	    	
	    }

		public DataBean getElementContainer() {
			return elementContainer_;
		}

		public void setElementContainer(DataBean elementContainer) {
			elementContainer_ = elementContainer;
		}

		public ClusterProtocolQueryMng getFormProcessor() {
			return formProcessor_;
		}

		public void setFormProcessor(ClusterProtocolQueryMng formProcessor) {
			formProcessor_ = formProcessor;
		}
	    
}
