/*
 * Polls a loop for its DI on a background thread. Each round sends an empty admin query to the
 * loop's SystemAdminService at local_in, turns the reply into an int, stores it in the shared
 * LoopStatus and sleeps for the detector period. close() stops the polling after the current
 * round.
 */
package com.renribex.impls.esb.admin.cluster.detector;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.cluster.LoopControlPolicy;
import com.renribex.impls.esb.admin.cluster.LoopStatus;
import com.renribex.impls.esb.client.ConsumerClient;

import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * 检查路状态
 */
public class LoopStatusDetector {
	private static MyLog		log								= MyLogHelper.getFactory()
																		.getLog(LoopStatusDetector.class);
	private final String		INVOKER_COMMAND					= "QUERY_LOOP_DETECTOR_DI";
	private volatile boolean	started							= false;
	private LoopStatus			loopStatus;
	private String				loopId;
	private LoopControlPolicy	policy;

	public LoopStatusDetector(String loopId, LoopStatus loopStatus,
			LoopControlPolicy policy) {
		this.loopStatus = loopStatus;
		this.loopId = loopId;
		this.policy = policy;
	}

	/**
	 * Returns -1 unless the reply is exactly four bytes, which are read as a big-endian int; for
	 * example 00 00 00 01 gives 1.
	 */
	private int detecteDI() {
		int DI = -1;
		byte[] msg = sendDetectorMsg();
		if (msg != null && msg.length == 4)
			DI = ByteBuffer.wrap(msg).getInt();
		if(log.isDebugEnabled()){
			log.debug("收到 "+loopId+"的DI状态是  ："+DI);
		}
		return DI;
	}

	private byte[] sendDetectorMsg() {
		Properties headers = new Properties();
		headers.setProperty("MXSD_MSG_TYPE",
				"ADMIN_MESSAGE");
		headers.setProperty("MXSD_ADMIN_SUB_TYPE",
				INVOKER_COMMAND);
		headers.setProperty("MXSD_DISTINCT_TO",
				"local_in");
		ConsumerClient client = ConsumerClient.getInstance();
		byte result[] = null;
		try {
			// A send failure is printed and leaves null, which detecteDI turns into -1.
			result = client.send(loopId, "SystemAdminService", new byte[0],
					policy.getDetectorTimeOut(), headers);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void start() {

		if (!started) {
			// Reports a DI once per detector period until close().
			started = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					while (started) {
						loopStatus.updateDI(detecteDI());
						try {
							Thread.sleep(policy.getDetectorPeriod());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		started = true;

	}

	public void close() {
		started = false;
	}
}
