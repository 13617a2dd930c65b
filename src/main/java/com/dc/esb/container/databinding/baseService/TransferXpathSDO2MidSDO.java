/*
 * A service step that turns an SDO keyed by metadata xpaths into the intermediate conversion SDO.
 * invoke passes the context and data to the SDOTransferFactory adapter's transferMidXPath and
 * returns its result in place of the input. start and stop toggle a plain flag that only isStarted
 * reads.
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

/**
 * 将以metadata作为xpath的sdo转化为中间转换sdo
 *
 */
public class TransferXpathSDO2MidSDO implements IBaseService {
	private static final MyLog log = MyLogHelper.getFactory().getLog(TransferXpathSDO2MidSDO.class);
	/**
	 * invoke never checks this flag, so the conversion runs even when stop has been called.
	 */
	private boolean isStarted = false;
	/* （非 Javadoc）
	 * @see com.dc.esb.container.core.sclite.IBaseService#invoke(com.dc.esb.container.core.data.IServiceDataObject, com.dc.esb.container.core.sclite.IBaseContext)
	 */
	@Override
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		if (log.isDebugEnabled())log.debug("开始调用服务:" +getClass().getName()+"将将以metadata作为xpath的sdo转化为以Sdoroot作为开头的sdo");
		IServiceDataObject destSDO;
		// Callers receive whatever transferMidXPath returns, not the data object passed in.
		destSDO=SDOTransferFactory.getAdapter().transferMidXPath(context,data);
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
