/*
 * Keeps elements in ascending order in a growable array, each element acting as its own comparator
 * through e.compare(e, other). add finds an insertion point by binary search in prejudgeIndexOf
 * and shifts the tail right. indexOf finds an element that compares equal by binary search, and
 * remove shifts the tail left. No method is synchronized.
 */
package com.dc.esb.container.util.common;

import java.util.Comparator;
import java.util.Random;

/**
 * 可以对列表元素进行优先级排列
 * 
 * Add 采用了二分查找，时间复杂度可以达到logn
 * 
 * 其他操作仍然为n
 * 
 */
public class PriorityList<E extends Comparator<? super E>> {
    // 默认容量
    private final static int DEFAULT_CAPACITY = 16;
    
    // 当前成员数量
    private int size = 0;
    
    // 容量(扩容时,按此值增加容量)
    private int capacity;
    
    // 加入的成员按照指定的序列存放在此数组中
    private Object[] array;

    /**
     * 构造一个具有默认容量为16的空list。
     */
    public PriorityList() {
	this(DEFAULT_CAPACITY);
    }

    /**
     * 构造一个具有指定的初始容量的空list。
     * 
     * @param capacity
     *            list的初始大小
     */
    public PriorityList(int capacity) {
	// capacity is also the growth step: with the default 16, the 17th add grows the array to 32,
	// and the 33rd to 48.
	this.capacity = capacity;
	array = new Object[capacity];
    }

    /**
     * 通过二分查找，按顺序向List中添加一个新元素
     * 
     * @param e
     *            e的类型为将来比较元素的类型(包括父类型)
     */
    public void add(E e) {
	int index = prejudgeIndexOf(e);
	if (index != -1)
	    add(index, e);
    }

    /**
     * 通过索引位置取列表中的元素
     */
    public E get(int index) {
	// Out-of-range indexes give null instead of an exception, which remove(int) relies on to do
	// nothing.
	if (index < 0 || index > size - 1)
	    return null;
	else
	    return (E) array[index];
    }

    /**
     * 根据元素，移除在此list中的首次出现的该元素
     * 
     * @param e
     * @return
     */
    public E remove(E e) {
	// Removes an element that compares equal to e, which may be a different object than e.
	int index = indexOf(e);
	if (index != -1)
	    return remove(index);
	else
	    return null;
    }

    /**
     * 移除列表中指定位置的元素。将向左移动所有后续元素（将其索引减 1）。
     */
    public E remove(int index) {
	E element = get(index);
	if (element != null) {
	    for (; index < size - 1; index++) {
		array[index] = array[index + 1];
	    }
	    array[size - 1] = null;
	    size--;
	}
	return element;
    }

    /**
     * 返回列表中的元素数
     */
    public int size() {
	return size;
    }

    /**
     * 返回此列表中第一次出现的指定元素的索引，或如果此列表不包含该元素，则返回 -1
     */
    public int indexOf(E e) {
	int index = -1;
	int pre = -1;
	int post = size;
	int pos = (pre + post) >> 1;
	// pre and post are exclusive bounds. With duplicates, the search returns whichever equal
	// element it lands on, e.g. looking up 20 in [20, 20, 20] gives index 1. In [10, 20, 30], a
	// lookup of 25 narrows to between indexes 1 and 2 and returns -1.
	while (pos >= 0 && pos <= size - 1 && (post > pre)) {
	    if (e.compare(e, (E) array[pos]) > 0) {
		if (post == pre + 1) {
		    pos = post;
		    post = pre;
		    continue;
		}
		pre = pos;
		pos = (post + pre) >> 1;
	    } else if (e.compare(e, (E) array[pos]) >= 0) {
		index = pos;
		break;
	    } else {
		if (post == pre + 1) {
		    pos = pre;
		    post = pre;
		    continue;
		}
		post = pos;
		pos = (pre + post + 1) >> 1;
	    }
	}

	return index;
    }

    /**
     * 判断此元素应该放置的位置。
     */
    private int prejudgeIndexOf(E e) {
	int pre = 0;
	int post = size;
	int pos = (pre + post) >> 1;
	while (post > pre) {
	    // An element equal to existing ones goes after them: adding 20 to [10, 20, 30] starts at
	    // index 1, sees 20 >= 20 and 20 < 30, and returns 2. An empty list skips the loop and
	    // returns 0.
	    if (e.compare(e, (E) array[pos]) >= 0) {
		if (pos == size - 1
			|| e.compare(e, (E) array[pos + 1]) < 0) {
		    pos++;
		    break;
		}
		if (post == pre + 1) {
		    pos = post;
		    post = pre;
		    continue;
		}
		pre = pos;
		pos = (post + pre) >> 1;
	    } else {
		if (pos == 0
			|| e.compare(e, (E) array[pos - 1]) >= 0)
		    break;
		if (post == pre + 1) {
		    pos = pre;
		    post = pre;
		    continue;
		}
		post = pos;
		pos = (pre + post + 1) >> 1;
	    }
	}

	return pos;
    }

    /**
     * 在此列表中的指定位置插入e。
     * 
     * @param index
     */
    private void add(int index, E e) {

	if (array.length <= size)
	    appendCapacity();
	for (int i = size; i > index; i--) {
	    array[i] = array[i - 1];
	}
	array[index] = e;
	size++;
    }

    /**
     * 列表中元素超过容量后，按初始容量自动扩容
     */
    private void appendCapacity() {
	Object[] temp = new Object[size + capacity];
	System.arraycopy(array, 0, temp, 0, size);
	array = temp;
    }

    /**
     * 重写toString方法，便于测试和查看
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("[");
	for (int i = 0; i < size; i++) {
	    sb.append(array[i]);
	    if (i != size - 1)
		sb.append(", ");
	}
	sb.append("]");
	return sb.toString();
    }

    /**
     * Demo: inserts 30 and ten random values below 100, prints the sorted list, then removes one
     * entry equal to 30 and prints it again.
     */
    public static void main(String[] args) {
	Random r = new Random();
	class IntEntry implements Comparator<IntEntry> {

	    int i = 0;

	    IntEntry(int i) {
		this.i = i;
	    }

	    int get() {
		return i;
	    }

	    @Override
	    public int compare(IntEntry o1, IntEntry o2) {
		return o1.get() < o2.get() ? -1 : o1.get() == o2.get() ? 0 : 1;
	    }

	    @Override
	    public String toString() {
		return "i=" + i;
	    }
	}
	PriorityList<IntEntry> list = new PriorityList<IntEntry>();

	IntEntry seed = new IntEntry(30);

	list.add(seed);
	for (int i = 0; i < 10; i++) {
	    int l = r.nextInt(100);
	    list.add(new IntEntry(l));
	}
	System.out.println(list);

	list.remove(seed);

	System.out.println(list);
    }
}
