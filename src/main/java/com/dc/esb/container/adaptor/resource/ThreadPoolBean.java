/*
 * Holds one pool's settings: its id, core and maximum thread counts, task queue size, and the idle
 * alive time with its unit as text. The same six values pass between admin requests, the XML file
 * and the live pool proxy, and toString prints them under the ThreadPoolConfig tag names.
 */
package com.dc.esb.container.adaptor.resource;

/**
 * 用于存线程池配置的bean.
 */
public class ThreadPoolBean {
	private long aliveTime;
	private int coreSize;
	private String id;
	private int maxSize;
	/**
	 * Starts at Integer.MAX_VALUE, and the setter accepts only positive values, so this field is
	 * never 0 or negative.
	 */
	private int taskQueueSize = Integer.MAX_VALUE;
	private String  timeUnit;
	public ThreadPoolBean() {
		super();
	}
	/**
	 * 线程空闲的存活时限.
	 * 
	 * @return
	 */
	public long getAliveTime() {
		return aliveTime;
	}

	/**
	 * 线程池核心线程大小.
	 * 
	 * @return
	 */
	public int getCoreSize() {
		return coreSize;
	}

	/**
	 * 线程池配置id.
	 * 
	 * @return
	 */
	public String getId() {
		return id;
	}
	/**
	 * 
	 * 线程池允许存在的最大线程数.
	 * @return
	 */
	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * 任务队列大小，0或负数则表示无穷大.
	 * 
	 * @return
	 */
	public int getTaskQueueSize() {
		return taskQueueSize;
	}

	/**
	 * aliveTime时限的单位【分/秒/毫秒】
	 * 
	 * @return
	 */
	public String getTimeUnit() {
		return timeUnit;
	}

	/**
	 * 设置aliveTime.
	 * 
	 * @param time
	 */
	public void setAliveTime(long time) {
		this.aliveTime = time;
	}

	/**
	 * 设置coreSize.
	 * 
	 * @param size
	 */
	public void setCoreSize(int size) {
		this.coreSize = size;
	}

	/**
	 * 设置id.
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 设置maxSize.
	 * 
	 * @param size
	 */
	public void setMaxSize(int size) {
		this.maxSize = size;
	}

	/**
	 * 设置taskQueueSize，0或负数时保持原值.
	 * 
	 * @param size
	 */
	public void setTaskQueueSize(int size) {
		// Example: on a bean already set to 100, setTaskQueueSize(0) or setTaskQueueSize(-5)
		// leaves 100; on a new bean it leaves Integer.MAX_VALUE.
		if (size > 0)
			this.taskQueueSize = size;
	}

	/**
	 * 设置timeUnit.
	 * 
	 * @param unit
	 */
	public void setTimeUnit(String unit) {
		this.timeUnit = unit;
	}

	@Override
	public String toString() {
		// Example output for a new bean with only id p1 set:
		// [id=p1;maxSize=0;coreSize=0;taskQueueSize=2147483647;aliveTime=0;timeUnit=null].
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");

		buffer.append(ThreadPoolConfig.TAG_ID);
		buffer.append("=");
		buffer.append(id);
		buffer.append(";");

		buffer.append(ThreadPoolConfig.TAG_MAXSIZE);
		buffer.append("=");
		buffer.append(maxSize);
		buffer.append(";");

		buffer.append(ThreadPoolConfig.TAG_CORESIZE);
		buffer.append("=");
		buffer.append(coreSize);
		buffer.append(";");

		buffer.append(ThreadPoolConfig.TAG_TASKQUEUESIZE);
		buffer.append("=");
		buffer.append(taskQueueSize);
		buffer.append(";");

		buffer.append(ThreadPoolConfig.TAG_ALIVETIME);
		buffer.append("=");
		buffer.append(aliveTime);
		buffer.append(";");

		buffer.append(ThreadPoolConfig.TAG_TIMEUNIT);
		buffer.append("=");
		buffer.append(timeUnit);

		buffer.append("]");
		return buffer.toString();
	}
}
