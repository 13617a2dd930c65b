/*
 * Receives the adapters that an AdaptorConfig add or remove action just changed.
 */
package com.dc.esb.monitor.view.serviceMng;

import java.util.List;

public interface AdaptorConfigInterceptor {
	public void postAddAdapter(List adapters);

	public void postRemoveAdapter(List adapters);
}
