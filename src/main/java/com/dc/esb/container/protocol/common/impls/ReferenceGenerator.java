/*
 * Hands out reference strings of the form cluster.identify, then a yyyyMMddHHmmss timestamp, then
 * a six-digit sequence, joined by "-", from one lazily created instance.
 */
package com.dc.esb.container.protocol.common.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReferenceGenerator {
	static MyLog log = MyLogHelper.getFactory().getLog(ReferenceGenerator.class);
	
	private static ReferenceGenerator instance = null;

	public static synchronized ReferenceGenerator getInstance() {
		if (instance == null)
			instance = new ReferenceGenerator();
		return instance;
	}

	private String loop = "";
	private int seq;
	private DecimalFormat seqFormat = null;
	private SimpleDateFormat dateFormat = null;

	private ReferenceGenerator() {
		loop = ESBConfig.getConfig().getProperty("cluster.identify");
		// Without cluster.identify the prefix is empty and the reference starts with "-".
		loop = loop == null ? "" : loop;
		this.seq = 1;
		this.seqFormat = new DecimalFormat("000000");
		this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	}

	public String generate() {
		String result = "";
		int curseq;
		synchronized ((ReferenceGenerator.class)) {
			// The sequence runs from 1 to 999999 and then restarts at 1, so with cluster "n1" the
			// value 42 gives "n1-<timestamp>-000042".
			if (this.seq > 999999) {
				this.seq = 1;
			}
			curseq = this.seq++;
			// The shared formats are not thread-safe, so they are used under the same lock.
			result = (loop.equals("") ? "" : loop) + "-"
					+ dateFormat.format(new Date()) + "-"
					+ seqFormat.format(curseq);
		}

		return result;
	}
}
