/*
 * A service step that turns an SDO keyed by metadata xpaths into one rooted at sdoroot. invoke
 * delegates the whole conversion, with the context, to the adapter from SDOTransferFactory and
 * returns the adapter's result in place of the input object. start and stop only set a plain
 * boolean that isStarted reports; invoke does not check it.
 */
package com.dc.esb.container.databinding.baseService;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.sdo.SDOTransferFactory;
import com.renribex.impls.esb.ESBConfig;

/**
 * 将以metadata作为xpath的sdo转化为以sdoroot作为开头的sdo
 *
 */
public class TransferMidSDO2XpathSDO implements IBaseService {
	private static final MyLog log = MyLogHelper.getFactory().getLog(TransferMidSDO2XpathSDO.class);
	/**
	 * Only start, stop and isStarted read or write this flag; invoke runs whatever its value.
	 */
	private boolean isStarted = false;
	/* （非 Javadoc）
	 * @see com.dc.esb.container.core.sclite.IBaseService#invoke(com.dc.esb.container.core.data.IServiceDataObject, com.dc.esb.container.core.sclite.IBaseContext)
	 */
	@Override
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		ESBConfig.getConfig().getNodeType();
		if (log.isDebugEnabled())log.debug("开始调用服务:" +getClass().getName()+"将将以metadata作为xpath的sdo转化为以Sdoroot作为开头的sdo");
		IServiceDataObject destSDO;
		// The returned object comes entirely from transferSDORootXpath, so callers receive a new
		// reference and not the data that was passed in.
		destSDO=SDOTransferFactory.getAdapter().transferSDORootXpath(context,data);
		if (log.isDebugEnabled()) log.debug("sdo转化完成:destSDO="+destSDO);
		return destSDO;
	}

	/* （非 Javadoc）
	 * @see com.dc.esb.container.core.sclite.IBaseService#isStarted()
	 */
	@Override
	public boolean isStarted() {
		return isStarted;
	}

	/* （非 Javadoc）
	 * @see com.dc.esb.container.core.sclite.IBaseService#start()
	 */
	@Override
	public void start() throws ServiceMaintainException {
		isStarted=true;
	}

	/* （非 Javadoc）
	 * @see com.dc.esb.container.core.sclite.IBaseService#stop()
	 */
	@Override
	public void stop() throws ServiceMaintainException {
		isStarted=false;
	}

}
