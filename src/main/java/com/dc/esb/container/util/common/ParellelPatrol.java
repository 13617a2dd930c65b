/*
 * Delays each element by a number of ticks equal to its timeout. It keeps one stream line per
 * distinct timeout value: a LinkedList of that many buckets. onPatrol drops an element into a
 * bucket chosen by its shift. start loops on the calling thread; each tick it rotates every line
 * by removing the front bucket, handing that bucket's elements to the marcher from last to first,
 * and appending the emptied bucket at the back, then waits one step. An element put into the
 * bucket at index k is therefore handed on during the (k+1)th tick after it was added.
 */
package com.dc.esb.container.util.common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ParellelPatrol implements IParellelPatrol {
	// 按照超时时间来进行流线的分发和汇聚
	private ConcurrentHashMap<Integer, LinkedList<List<TimeoutMarkable>>> streamLines =
		new ConcurrentHashMap<Integer, LinkedList<List<TimeoutMarkable>>>();
	// 产品巡查后自定义的处理方法
	private IMarcher<TimeoutMarkable> marcher = null;
	// 标记位，标记是否开始
	private AtomicBoolean started = new AtomicBoolean(false);
	// 等待时间
	private int waitTime = 1000;
	
	public ParellelPatrol(int step, TimeUnit unit) {
		// Only milliseconds and seconds are accepted; the no-argument constructor gives a 1000 ms
		// step.
		switch(unit) {
		case MILLISECONDS:
			waitTime = step;
			break;
		case SECONDS:
			waitTime = step * 1000;
			break;
		default:
			throw new IllegalArgumentException("TimeUnit [" + unit + "] is not supported!");
		}
	}
	
	public ParellelPatrol() {
		this(1, TimeUnit.SECONDS);
	}
	
	@Override
	public void onPatrol(TimeoutMarkable element) {
		onPatrol(element, 0);
	}
	
	private LinkedList<List<TimeoutMarkable>> initStreamLine(int length) {
		LinkedList<List<TimeoutMarkable>> sline = new LinkedList<List<TimeoutMarkable>>();
		for(int i = 0; i < length; i++) {
			sline.add(new ArrayList<TimeoutMarkable>(20));
		}
		return sline;
	}

	/* (non-Javadoc)
	 * @see com.dc.esb.container.util.common.IParellelPatrol#setMarcher(com.dc.esb.container.util.common.IMarcher)
	 */
	@Override
	public void setMarcher(IMarcher<TimeoutMarkable> marcher) {
		this.marcher = marcher;
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.container.util.common.IParellelPatrol#start()
	 */
	@Override
	public void start() {
		if(started.get()) 
			return;
		
		started.set(true);
		while(started.get()) {
			for(LinkedList<List<TimeoutMarkable>> sline : streamLines.values()) {
				// Rotation holds the line's lock so onPatrol cannot insert by index while buckets
				// shift; the marcher also runs under this lock, so inserts for this timeout wait
				// for it.
				synchronized (sline) {
				// take out
				List<TimeoutMarkable> firstOperationBox = sline.removeFirst();
				// operate it
				while(firstOperationBox.size() > 0) {
					TimeoutMarkable tmark = firstOperationBox.remove(firstOperationBox.size() - 1);
					if(marcher != null) {
						marcher.onMarch(tmark);
					}
				}
				// put back
				sline.addLast(firstOperationBox);
				}
			}
			synchronized (this) {
				try {
			        // An interrupt during the wait stops the patrol and leaves the loop; otherwise
			        // stop takes effect after the current wait, since nothing here notifies the
			        // monitor.
			        this.wait(waitTime);
                } catch (InterruptedException e) {
	                e.printStackTrace();
	                stop();
	                break;
                }
            }
		}
	}

	/* (non-Javadoc)
	 * @see com.dc.esb.container.util.common.IParellelPatrol#stop()
	 */
	@Override
	public void stop() {
		if(!started.get()) 
			return;
		started.set(false);
	}

	@Override
    public void onPatrol(TimeoutMarkable element, int shift) {
		// Shift must lie from 0 to timeout - 1, so an element with timeout 0 or less is always
		// rejected.
		if(shift < 0 || shift > element.getTimeout() - 1)
			throw new IllegalArgumentException("The shift [" + shift + "] must be a positive integer less than " + element.getTimeout());
	    LinkedList<List<TimeoutMarkable>> sline = null;
	    if((sline = streamLines.get(element.getTimeout())) == null) {
	    	sline = initStreamLine(element.getTimeout());
	    	// If another thread stored a line for this timeout first, that line is adopted, so no
	    	// element goes into a discarded list.
	    	LinkedList<List<TimeoutMarkable>> prev = streamLines.putIfAbsent(element.getTimeout(), sline);
	    	if(prev != null)
	    		sline = prev;
	    }
	    synchronized (sline) {
	    // Shift 0 takes the last bucket, index timeout - 1; otherwise the index is timeout - shift
	    // - 1, e.g. timeout 10 and shift 3 give index 6, handed on in the 7th tick, while shift 0
	    // waits for the 10th.
	    if(shift == 0)
	    	sline.getLast().add(element);
	    else
	    	sline.get(element.getTimeout() - shift - 1).add(element);
	    }
    }
	
	/**
	 * Demo: an OrdinaryMarcher on its own thread prints what the patrol hands on, while two
	 * threads add elements with timeouts 10 and 13 every 4 and 7 seconds, each printed about 10 or
	 * 13 steps after being added.
	 */
	public static void main(String[] args) throws Exception {
		ParellelPatrol pp = new ParellelPatrol();
		IMarcher marcher = new OrdinaryMarcher<TimeoutMarkable>();

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				marcher.start();
			}
		}).start();
		
		pp.setMarcher(marcher);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				pp.start();
			}
		}).start();
		
		Thread.currentThread().sleep(3 * 1000);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for(int i = 0; i < Integer.MAX_VALUE; i++) {
					
		    		pp.onPatrol(new TimeoutMarkable() {
						
						@Override
						public void setTimeout(int timeout) {
							
						}
						
						@Override
						public int getTimeout() {
							return 10;
						}
						
						@Override
						public String toString() {
							return "[Timeout=" + getTimeout() + ", CurrTime=" + System.currentTimeMillis() + "]";
						}
						
					});
		    		try {
						Thread.currentThread().sleep(4 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    	
				}
			}
		}).start();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for(int i = 0; i < Integer.MAX_VALUE; i++) {
					
		    		pp.onPatrol(new TimeoutMarkable() {
						
						@Override
						public void setTimeout(int timeout) {
							
						}
						
						@Override
						public int getTimeout() {
							return 13;
						}
						
						@Override
						public String toString() {
							return "[Timeout=" + getTimeout() + ", CurrTime=" + System.currentTimeMillis() + "]";
						}
						
					});
		    		try {
						Thread.currentThread().sleep(7 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    	
				}
			}
		}).start();

		Thread.currentThread().sleep(Long.MAX_VALUE);
	}
}
