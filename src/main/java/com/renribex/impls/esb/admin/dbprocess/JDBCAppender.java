/*
 * Log4j appender that buffers logging events and writes them to the database as DBLog records in
 * batches. append pushes events onto a shared queue. A Porter task drains the whole queue into one
 * batch and hands it to the worker pool; the timer runs it periodically, and also whenever the
 * queue reaches bufferSize. On the pool, a Consumer parses each message and stores the batch
 * through DBLogSvc. activateOptions must run before events arrive, because it creates both pools.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.DBLog;
import com.dc.esb.monitor.impls.service.DBLogSvc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class JDBCAppender extends AppenderSkeleton {
	private final static MyLog log = MyLogHelper.getFactory().getLog(
			JDBCAppender.class);
	private LinkedList<LoggingEvent> queue = new LinkedList<LoggingEvent>();
	/**
	 * Queue length that triggers an immediate drain instead of waiting for the next scheduled one.
	 */
	private int bufferSize = 100;
	private int workThreadCount = 3;
	private int timeDelay = 1000;
	private ExecutorService executor = null;
	private ScheduledThreadPoolExecutor timer = null;
	private DBLogSvc logHandler = null;
	private volatile boolean inited = false;

	@Override
	public void activateOptions() {
		if (!inited) {
			inited = true;
			closed = false;
			super.activateOptions();
			// Pool size is fixed here, so setWorkThreadCount only takes effect before activation.
			executor = Executors.newFixedThreadPool(workThreadCount,
					new ThreadFactory() {
						ThreadGroup tg = new ThreadGroup(
								"pool-JDBCAppender-work");
						int count = 0;

						@Override
						public Thread newThread(Runnable r) {
							return new Thread(tg, r, "pool-JDBCAppender-work"
									+ (count++));
						}

					});

			timer = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
				ThreadGroup tg = new ThreadGroup("pool-JDBCAppender-timer");
				int count = 0;

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(tg, r, "pool-JDBCAppender-timer"
							+ (count++));
				}

			});

			// First drain after one second, then timeDelay milliseconds after each run ends;
			// setTimeDelay only matters before activation.
			timer.scheduleWithFixedDelay(new Porter(), 1000, timeDelay,
					TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void append(LoggingEvent event) {
		synchronized (queue) {
			queue.add(event);
			// With bufferSize 100, the hundredth queued event submits an extra Porter, and so does
			// every later append until a drain empties the queue.
			if (queue.size() >= bufferSize) {
				timer.execute(new Porter());
			}
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (inited) {
			timer.shutdown();
			try {
				// Waits for every Porter already queued or running, so none overlaps the final
				// drain below.
				timer.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Runs on the closing thread to move events appended after the last scheduled drain;
			// executor.shutdown then lets submitted Consumers finish without waiting for them.
			new Porter().run();
			executor.shutdown();
			inited = false;
		}
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	private class Porter implements Runnable {
		@Override
		public void run() {
			// Catching Throwable keeps one failing run from cancelling the fixed-delay schedule,
			// which stops after any run throws.
			try {
				List<LoggingEvent> result = new ArrayList<LoggingEvent>();
				synchronized (queue) {
					while (!queue.isEmpty()) {
						result.add(queue.poll());
					}
				}
				if (result.size() > 0) {
					executor.execute(new Consumer(result));
				}
			} catch (Throwable e) {
				log.error(e, e);
			}
		}
	}

	private class Consumer implements Runnable {
		private List<LoggingEvent> messages;

		public Consumer(List<LoggingEvent> messages) {
			this.messages = messages;
		}

		@Override
		public void run() {
			List<DBLog> logs = new ArrayList<DBLog>();
			for (LoggingEvent e : messages) {
				String orignal = (String) e.getMessage();
				if (orignal != null) {
					try {
						DBLog l = parse(orignal);
						//屏蔽掉 select sql 的拦截
						if(l.getOperSql().toUpperCase().startsWith("SELECT")){
							log.debug("select sql 不拦截:"+l.getOperSql());
							continue;
						}
						logs.add(l);
					} catch (Exception e2) {
						log.error(e2, e2);
					}
				}
			}
			if(logs.size()==0){
				return;
			}
			DBLogSvc svc=new DBLogSvc();
			svc.addDBLog(logs);
		}

		/**
		 * 解析日志消息: "ESBDBLOG:sql, ESBDBPARAM:param, ESBUSER:user"
		 * 或以 | 分隔的格式(第二段为用户, 第五段为sql)
		 */
		private DBLog parse(String sql) {
			DBLog log = new DBLog();
			if (sql.startsWith("ESBDBLOG:")) {
				// lastIndexOf splits at the last markers, so SQL text containing ", ESBDBPARAM:"
				// stays whole; a missing marker gives -1, substring throws, and run logs that
				// message and skips it.
				int sqlEnd = sql.lastIndexOf(", ESBDBPARAM:");
				int userBegin = sql.lastIndexOf(", ESBUSER:");
				// 9, 13 and 10 are the marker lengths: "ESBDBLOG:update t set a=?, ESBDBPARAM:[1],
				// ESBUSER:admin" yields SQL "update t set a=?", parameters "[1]" and user "admin".
				String oriSql = sql.substring(9, sqlEnd);
				String oriParam = sql.substring(sqlEnd + 13, userBegin);
				String user = sql.substring(userBegin + 10, sql.length());
				log.setOperSql(oriSql);
				log.setOperParam(oriParam);
				log.setOperUser(user);
				return log;
			}
			// Limit 5 keeps further pipes inside the SQL: "a|bob|c|d|select x|y" gives user "bob"
			// and SQL "select x|y"; with fewer parts the whole message becomes the SQL.
			String[] sqls = sql.split("\\|", 5);
			if (sqls.length >= 5) {
				log.setOperSql(sqls[4]);
				log.setOperUser(sqls[1]);
			} else {
				log.setOperSql(sql);
			}

			return log;
		}
	}

	public void setBufferSize(int bufferSize) {
		// Zero or negative sizes are ignored and the previous value is kept.
		if (bufferSize > 0) {
			this.bufferSize = bufferSize;
		}
	}

	public int getWorkThreadCount() {
		return workThreadCount;
	}

	public void setWorkThreadCount(int workThreadCount) {
		this.workThreadCount = workThreadCount;
	}

	public int getTimeDelay() {
		return timeDelay;
	}

	public void setTimeDelay(int timeDelay) {
		this.timeDelay = timeDelay;
	}

	public DBLogSvc getLogHandler() {
		return logHandler;
	}

	public int getBufferSize() {
		return bufferSize;
	}

}
