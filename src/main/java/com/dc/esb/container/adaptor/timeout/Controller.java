/*
 * Tracks objects against deadlines and hands expired ones to a TimeOutListener. add and remove
 * work on a shared concurrent queue, while the thread launched by start repeatedly pulls expired
 * entries out of it and passes them on.
 */
package com.dc.esb.container.adaptor.timeout;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Controller<T> {

	private TimeOutListener<T> listener;
	private ConcurrentLinkedQueue<ObjectControlled<T>> queue = new ConcurrentLinkedQueue<ObjectControlled<T>>();

	private static MyLog log = MyLogHelper.getFactory().getLog(Controller.class);

	public void start() {
		new Thread("TimeOutController of thread") {
			public void run() {
				LinkedList<ObjectControlled<T>> temp = new LinkedList<ObjectControlled<T>>();
				while (true) {
					// Scanning a snapshot lets add and remove run on other threads during a pass.
					Object[] objlist = queue.toArray();
					for (Object obj : objlist) {
						ObjectControlled<T> objc = (ObjectControlled<T>) obj;
						if (objc.isTimeOut()) {
							temp.add(objc);
						}
					}
					for (ObjectControlled<T> obj : temp) {
						queue.remove(obj);
					}
					// Entries leave the queue before the listener runs, so each expired entry is
					// handed over once; filter then clears temp for the next pass.
					filter(temp);
					try {
						// Re-read on every pass: pasyn.scan.interval in milliseconds, default
						// 1000.
						String scanInterval = ESBConfig.getConfig().getProperty("pasyn.scan.interval", "1000");
						Thread.sleep(Integer.parseInt(scanInterval));
					} catch (InterruptedException e) {
						e.printStackTrace();
					} // end of try-catch
				} // end of while true
			}

			private void filter(List<ObjectControlled<T>> list) {
				for (ObjectControlled<T> objControlled : list) {
					if (objControlled.isTimeOut()) {
						// A failing listener, including one that was never set, is logged and
						// swallowed so the loop keeps scanning.
						try {
							listener.process(objControlled);
						} catch (Throwable e) {
							if (log.isErrorEnabled()) {
								log.error("伪异步超时消息处理出现异常:", e);
							} // end of if
						} // end of try-catch
					} // end of if
				} // end of for
				list.clear();
			} // end of filter
		}.start();

		if (log.isDebugEnabled()) {
			log.debug("Thread of timeOutController start finish!");
		}
	}

	public void add(T obj, long beginTime, long timeout) {

		// add(x, 0, 5000) starts the clock now and expires after 5000 ms; a timeout of zero or
		// less, or a negative begin time, fails valid and is not tracked.
		ObjectControlled<T> objc = new ObjectControlled<T>(obj);
		objc.setTimeout(timeout);
		objc.setBeginTime(beginTime);

		// 需要对超时对象objc进行合法性检查，
		if (valid(objc)) {
			queue.add(objc);
			if (log.isDebugEnabled()) {
				log.debug("Add object controlled " + obj + " finish.");
			}
		} // end of if-else
	}

	private boolean valid(ObjectControlled<T> obj) {
		return obj.getBeginTime() > 0 && obj.getTimeout() > 0;
	}

	public void setTimeOutListener(TimeOutListener<T> listener) {
		this.listener = listener;
	}

	public boolean remove(T obj) {
		// Matches by the wrapped object alone.
		ObjectControlled<T> objc = new ObjectControlled<T>(obj);
		boolean result = false;
		result = queue.remove(objc);
		if (result && log.isDebugEnabled()) {
			log.debug("Remove object controlled " + obj + " finish.");
		} // end of if
		return true;
	}

}
