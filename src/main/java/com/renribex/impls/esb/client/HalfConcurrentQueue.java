/*
 * HalfConcurrentQueue is a producer/consumer queue with two storage paths, chosen by the static
 * USE_SYS_QUEUE flag. While the flag is true, as it is initialised, add, remove, removeAll and
 * size all delegate to a LinkedBlockingQueue. Otherwise items go into a linked list of fixed-size
 * arrays: an atomic tail index reserves slots, and the head index advances as items are taken.
 * Producers and consumers wake each other through two lock objects. Positions wrap to zero after
 * blockSize * deep slots.
 */
package com.renribex.impls.esb.client;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 半并发、半并行队列，只保证对头、队尾数据的并存，对头和队尾的数据如果落在同一个block上将出错。
 */
public class HalfConcurrentQueue {
	/**
	 * 储存队头的指针，remove 的时候会不断向前推进有效位置
	 */
	private int headerPosition = 0;
	/**
	 * 储存队尾的指针，这个指针直接影响队列大小
	 */
	private AtomicInteger tailPosition = new AtomicInteger(0);
	/**
	 * 队列的内容数组
	 */
	private LinkedList<Object[]> arrayList = new LinkedList();
	/**
	 * 队头指向的数组
	 */
	private Object[] headerArray = null;
	/**
	 * 队尾指向的数组
	 */
	private Object[] tailArray = null;
	/**
	 * remove--notify add
	 */
	private byte[] remNotiAddlock = new byte[0];
	/**
	 * add--notify remove
	 */
	private byte[] addNotiRemlock = new byte[0];
	/**
	 * 数据块的大小，这个参数控制这个队列能容纳多少个数据(默认值10240)
	 */
	private int blockSize = 10240;

	/**
	 * 数据块的块深度，深度乘以块大小将等于这个队列可以容纳的数据大小，
	 * 也就是说如果你的队列能容纳的空间超过了blockSize * deep
	 * 这个队列就无法容纳新的数据
	 */
	private int deep = 10000;
	
	/**
	 * Static, so it selects the storage path for every instance at once.
	 */
	private static boolean USE_SYS_QUEUE = true;
	
	/**
	 * Waiters in removeAll block on this queue's own monitor, so add notifies that monitor after
	 * each put.
	 */
	private LinkedBlockingQueue list = new LinkedBlockingQueue();
	
	private boolean psoEmpty = false;

	/**
	 * Shared counter; each constructor takes the next value under the class lock to give every
	 * queue a distinct curID for toString.
	 */
	private static int id = 0;

	public HalfConcurrentQueue(int blockSize, int deep) {
		synchronized(HalfConcurrentQueue.class){
			curID = id ++;
		}
		this.blockSize = blockSize;
		this.deep = deep;
		headerArray = new Object[blockSize];
		tailArray = headerArray;
		arrayList.add(tailArray);
	}

	/**
	 * 创建一个 只有一块的 队列，大小完全 有Blocksize决定
	 */
	public HalfConcurrentQueue() {
		synchronized(HalfConcurrentQueue.class){
			curID = id ++;
		}
		headerArray = new Object[blockSize];
		tailArray = headerArray;
		arrayList.add(tailArray);
	}
	
	private int curID = 0;
	/**
	 * 0-REQ 1-RES 2-MAILBOX
	 */
	private int qtype = 0;
	
	public HalfConcurrentQueue(int type) {
		this.qtype = type;
		synchronized(HalfConcurrentQueue.class){
			curID = id ++;
		}
		headerArray = new Object[blockSize];
		tailArray = headerArray;
		arrayList.add(tailArray);
	}
	
	private String name;
	public HalfConcurrentQueue(String name,int type) {
		this(type);
		this.name = name;
	}	

	/**
	 * getAndIncrement gives each producer its own slot before writing. The value goes into the
	 * current tail block at the slot modulo blockSize, and then one waiting remover is woken.
	 */
	private boolean _add(Object obj) {
		/*
		 ** 取得插值的位置
		 */
		int _tailPosition = tailPosition.getAndIncrement();
		tailArray[_tailPosition % blockSize] = obj;
		synchronized (addNotiRemlock) {
			addNotiRemlock.notify();
		}
		return true;
	}

	/**
	 * 向队列添加元素，队列满时等待remove唤醒。
	 * 
	 * @param obj
	 * @throws Throwable
	 */
	public void add(Object obj) throws Throwable {
		if(USE_SYS_QUEUE){
			list.put(obj);
			synchronized(list){
				list.notifyAll();
			}
			return ;
		}
		
		int cp = tailPosition.get();
		// Waits when the tail is exactly 20 slots behind the head, or when the head is at 0 and
		// the tail has filled all blockSize * deep slots.
		while (cp + 20 == headerPosition
				|| (headerPosition == 0 && cp == blockSize * deep)) {
			System.out.println("====add:header:" + headerPosition + ", tail:"
					+ cp);
			synchronized (remNotiAddlock) {
				remNotiAddlock.wait();
			}
			cp = tailPosition.get();

		}
		int _currPosition = cp % blockSize;

		// When the tail reaches a non-zero multiple of blockSize (for example 200 with blockSize
		// 100), a new block is appended. The check is repeated under the arrayList lock so only
		// one thread appends.
		if (cp != 0 && _currPosition == 0) { // 队尾指针到达块边界，指向新数组
			synchronized (arrayList) {// 不存在递归重入
				cp = tailPosition.get();
				_currPosition = cp % blockSize;
				if (cp != 0 && _currPosition == 0) {
					newBlock();
				}
			}
		}
		_add(obj);
	}

	private Object[] newBlock() {
		Object[] result = new Object[blockSize];

		arrayList.add(result);
		if (headerArray == null)
			headerArray = result;
		tailArray = result;
		// Wraps the tail back to 0 when it reaches blockSize * deep; with blockSize 100 and deep 3
		// that is 300.
		if (tailPosition.get() == blockSize * deep)
			tailPosition.set(0);
		return result;
	}
	private Object[] single = new Object[1];
	/**
	 * 目前这个方法有一些BUG，但是还是要用下的原因是因为我们现在没有好的方法，就是将处理后的队列对象全部清空
	 * 同时我们的队列又没有一个片段处理之后，暂停该片段，处理下一片段的功能。 这个方法是把整个块的数据全部拿走，必须留下一个空块
	 * 这里头有几个限制因素，一个是如果队尾与队头在统一块上将 出错 那么就需要多进行一次间接赋值
	 * 这将在gc处降低大量效率。可能还不如直接使用LinkedList。
	 * */
	public Object[] removeAll() {
		Object items[] = null;
		// Waits on the queue's monitor until an item exists, then drains every item present into
		// one array, so the result has at least one element.
		if(USE_SYS_QUEUE){
			synchronized(list){
				try {
					while(list.size()==0){
						list.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			LinkedList _items = new LinkedList();
			synchronized(list){
				list.drainTo(_items);
			}
			items = _items.toArray();
			return items;
		}
		while (headerPosition == tailPosition.get() || headerArray == null) {
			synchronized (addNotiRemlock) {
				try {
					addNotiRemlock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// If the tail is within one block of the head, only one item is taken. It is returned in
		// the shared single-element array, which is reused on each such call.
		int i = tailPosition.get() - headerPosition;
		if (i <= blockSize && i >= 0) {
			// 只有一块内容
			single[0] = remove();
			items = single;
		} else {
			Object[] temp = null;
			// 有两块或者两块以上内容，其实三块数据有可能有一块数据是废块，不过没关系。
			synchronized (remNotiAddlock) {// unlock all blocked add thread
				temp = arrayList.remove();
				remNotiAddlock.notifyAll();
			}
			// Returns the rest of the head block from the head offset. With blockSize 100 and head
			// 130, srcPos is 30, remain is 70, and the head moves to 200.
			int srcPos = headerPosition % blockSize;
			int remain = blockSize - srcPos;
			items = new Object[remain];
			System.out.println("srcPos == " + srcPos + "; remain = "
					+ remain);
			System.arraycopy(temp, srcPos, items, 0, remain);

			if (arrayList.size() == 0)
				headerArray = null;
			else
				headerArray = arrayList.getFirst();

			headerPosition += remain;

			if (headerPosition == blockSize * deep)
				headerPosition = 0;
		}
		return items;
	}

	public int size() {
		if(USE_SYS_QUEUE){
			return list.size();
		}
		int size = 0;
		// A negative step means the tail has wrapped. With 300 slots, head 250 and tail 50, the
		// size is 300 - 250 + 50 = 100.
		int step = tailPosition.get() - headerPosition;
		if (step < 0) {
			size = deep * blockSize - headerPosition + tailPosition.get();
		} else {
			size = step;
		}
		return size;
	}

	public Object remove() {
		if(USE_SYS_QUEUE){
			try {
				// take blocks until an item is available; if interrupted, the stack trace is
				// printed and null is returned.
				return list.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		int cp = tailPosition.get();
		while (headerPosition == cp || headerArray == null) {
			System.out.println("headerPosition:" + headerPosition + ",tail:"
					+ cp+",headerArray:"+headerArray);
			synchronized (addNotiRemlock) {
				try {
					addNotiRemlock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			cp = tailPosition.get();
		}
		int _currentIndex = headerPosition % blockSize;
		Object obj = null;
		// A slot can be reserved before its value is written, so this loops until the slot is
		// non-null before advancing.
		while (obj == null) {
			obj = headerArray[_currentIndex];
			if (obj == null)
				;
			else {
				// When the head crosses a block boundary, the used block is dropped and the next
				// one, if any, becomes the head block.
				if (++headerPosition % blockSize == 0) { // 走到了头，新的位置在队尾
					synchronized (arrayList) {
						arrayList.remove();
					}
					// 得到新块
					if (arrayList.size() == 0)
						headerArray = null;
					else
						headerArray = arrayList.getFirst();

					if (headerPosition == blockSize * deep)
						headerPosition = 0;
				}
			}
			synchronized (remNotiAddlock) {
				remNotiAddlock.notify();
			}
		}
		return obj;
	}
	
	public String toString(){
		String _q = name;
		// Types 0, 1 and 2 replace the name with a fixed label, so a type-1 queue with id 3 prints
		// "RES-[3]". Only other types show the given name.
		switch(qtype){
		case 0:_q="REQ";break;
		case 1:_q="RES";break;
		case 2:_q="MAILBOX";break;
		}
		return String.valueOf(_q+"-["+curID+"]");
	}
	
	public static void main(String[] args){
		
		// Demo: one high-priority consumer thread prints items while ten producer threads add
		// increasing integers without end.
		final HalfConcurrentQueue stack = new HalfConcurrentQueue(100,3);
		
		Runnable target = stack.new Task(stack);
		Thread thread = new Thread("receive thread:") {
			public void run() {
				while (true) {
					Object msg = stack.remove();
					System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXmsg ->" + msg);
				}
			}
		};
		thread.setPriority(10);
		thread.start();
		for (int i = 0; i < 10; ++i) {
			new Thread(target).start();
		}

	}
	
	/**
	 * Shared by all Task instances, so every producer adds a distinct number.
	 */
	AtomicInteger count = new AtomicInteger();
	class Task implements Runnable{
		HalfConcurrentQueue stack;
		public Task(HalfConcurrentQueue stack){this.stack = stack;}
		public void run() {
			while(true){
			 try{
				int andIncrement = count.getAndIncrement();
				stack.add(new Integer(andIncrement));
				System.out.println("ID " + andIncrement);
				System.out.println("size " + stack.size());
			 }catch(Throwable e1){e1.printStackTrace();}
			}
			
		}
		
	}

}
