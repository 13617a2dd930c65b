/*
 * Builds flow numbers of the form [cluster-]node-timestamp-counter. The node name and cluster id
 * are read once from ESBConfig, the timestamp has fourteen digits, and the counter is shared by
 * the whole process. One lazily created instance is shared, so the counter and the date formatter
 * are used by many threads; the formatter is guarded by a lock and the counter is atomic.
 */
package com.dc.esb.journallog;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class SequenceGenerator {
	
static MyLog log = MyLogHelper.getFactory().getLog(SequenceGenerator.class);

	private static SequenceGenerator instance = null;

	/**
	 * Creates the generator on the first call, under the class lock; later calls return the same
	 * instance.
	 */
	public static SequenceGenerator getInstance() {
		if (instance == null) {
			synchronized (SequenceGenerator.class) {
				if (instance == null) {
					instance = new SequenceGenerator();
				}
			}
		}
		return instance;
	}

	private AtomicInteger count = new AtomicInteger();
	private String nodeName = "";
	private int seq;
	private DecimalFormat seqFormat = null;
	private SimpleDateFormat dateFormat = null;
    private String loop = "";
	private SequenceGenerator() {

		if(ESBConfig.getConfig().getProperty("com.renribex.esb.client.location")!=null){
			nodeName = ESBConfig.getConfig().getProperty(
					"com.renribex.esb.client.location");
		}
		loop=ESBConfig.getConfig().getProperty("cluster.identify");
		loop=loop==null?"":loop;

		if (nodeName != null && !"".equals(nodeName)) {
			seq = 1;
			seqFormat = new DecimalFormat("000000");
			this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		} else {
			log.error("不能获取节点名称，序号生成器创建失败！");
		}

	}

	public String generate() {
		String result = "";
		// Takes the current value and advances the counter in one atomic step. Once the counter
		// passes 999999 it is put back to 0, so the six-digit field wraps: the call that receives
		// 999999 leaves count at 1000000, which is then reset, and the next call gets 0.
		int curseq = count.getAndIncrement();
		if (count.get() > 999999) {
			synchronized (SequenceGenerator.class) {
				if (count.get() > 999999) {
					count.set(0);
				}
			}
		}
		String time;
		// SimpleDateFormat keeps mutable state, so formatting is serialised on the shared
		// instance.
		synchronized (dateFormat) {
			time = dateFormat.format(new Date());
		}
		// With cluster id c1, node n1 and sequence 42 this gives c1-n1-<yyyyMMddHHmmss>-000042; an
		// empty cluster id drops the leading part and its dash.
		result = (loop.equals("") ? "" : loop + "-") + nodeName + "-"
				+ time + "-" + formatSeq(curseq);



		return result;
	}

	/**
	 * Left-pads with zeros to six characters, so 42 becomes 000042; a value with six or more
	 * digits is returned unchanged.
	 */
	public String formatSeq(int curseq) {
		String s = curseq+"";
		while (s.length()<6)
		{
			s = "0"+s;
		}

		return s;

	}

}
