/*
 * Hands out the elements of a fixed array in round-robin order through next, and is used to spread
 * work over a set of queue agents. With the static flag set as shown, next indexes the array
 * through a shared atomic counter; the linked-ring branch is built only when that flag is false.
 */
package com.dc.esb.container.router.noroutermode;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用来拼接存放BlockingQueue队列
 */
public class CircleLinked<T> {
	private int size = 1;
	private Element<T> pointer = null;
	private static boolean USE_ATOMIC = true;
	private T[] array = null;
	private AtomicInteger currIndex = new AtomicInteger();

	public CircleLinked(T[] array) {
		size = array.length;
		if (USE_ATOMIC) {
			this.array = array;
		} else {
			Element<T> temp = null;
			Element<T> header = null;
			for (T t : array) {
				if (header == null) {
					header = new Element<T>(t);
					temp = header;
				} else {
					Element<T> elem = new Element<T>(t);
					temp.setNext(elem);
					temp = elem;
				}
			}
			temp.setNext(header);
			pointer = header;
		}

	}

	public int getSize() {
		return size;
	}

	public T next() {
		T t = null;
		if (USE_ATOMIC) {
			// The counter modulo size picks the slot: with size 3 the calls return indexes
			// 0,1,2,0,1 and so on. Once the counter passes Integer.MAX_VALUE it turns negative and
			// is reset to 0. An empty array gives size 0, and the modulo then throws
			// ArithmeticException.
			int _cur = currIndex.getAndIncrement();
			if (_cur < 0) {
				currIndex.set(0);
				_cur = currIndex.getAndIncrement();
			}
			t = array[_cur % size];
		} else {
			t = pointer.object();
			pointer = pointer.next();
		}
		return t;
	}

	private class Element<T> {
		private Element<T> next = null;
		private T curr = null;

		Element(T curr) {
			this.curr = curr;
		}

		public Element<T> next() {
			return next;
		}

		public void setNext(Element<T> next) {
			this.next = next;
		}

		public T object() {
			return curr;
		}
	}

	public static void main(String[] args) {
		String[] strs = { "111", "222", "333" };
		CircleLinked<String> cl = new CircleLinked<String>(strs);
		System.out.println("Size=" + cl.getSize());
		for (int i = 0; i < cl.getSize(); i++) {
			System.out.println(cl.next());
		}
	}
}
