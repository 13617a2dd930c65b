/*
 * Keeps an ordered list of invokers and links each interceptor to the entry after it, so calling
 * the head runs the whole chain. Entries are placed by list position, and the neighbours' next
 * links are rewired at insert time.
 */
package com.dc.esb.monitor.view.monitor.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class DefaultInvocationChainImpl implements InvocationChain {

	private List<Node> nodes = new ArrayList<Node>();

	public void addInterceptor(Interceptor invoker) {
		addInvoker(nodes.size(), invoker);
	}

	public void addInterceptor(int phaseIndex, Interceptor invoker) {
		addInvoker(phaseIndex, invoker);
	}

	public void addInvoker(Invoker invoker) {
		addInvoker(nodes.size(), invoker);
	}

	public Invoker getHeadInvoker() {
		return nodes.isEmpty() ? null : nodes.get(0).getInvoker();
	}

	/**
	 * phaseIndex is treated as a list position. The node goes before the entry at that index, is
	 * appended if the index is at or past the end, and goes first if the index is negative.
	 * Example: nodes [A,B] plus interceptor X at 1 gives [A,X,B], with A.next=X and X.next=B.
	 */
	private void addInvoker(int phaseIndex, Invoker invoker) {
		Node node = new Node(phaseIndex, invoker);
		ListIterator<Node> li = nodes.listIterator();
		Node before = null, after = null;
		boolean found = false;
		int index = 0;
		while (li.hasNext()) {
			before = after;
			after = li.next();
			if (index >= phaseIndex) {
				li.previous();
				li.add(node);
				found = true;
				break;
			}
			index++;
		}
		if (!found) {
			nodes.add(node);
			before = after;
			after = null;
		}
		if (before != null && before.getInvoker() instanceof Interceptor) {
			((Interceptor) before.getInvoker()).setNext(invoker);
		}
		if (after != null && invoker instanceof Interceptor) {
			((Interceptor) invoker).setNext(after.getInvoker());
		}
	}

	private static class Node {
		private int phaseIndex;

		private Invoker invoker;

		public Node(int phaseIndex, Invoker invoker) {
			this.phaseIndex = phaseIndex;
			this.invoker = invoker;
		}

		public int getPhaseIndex() {
			return phaseIndex;
		}

		public Invoker getInvoker() {
			return invoker;
		}

		public String toString() {
			return "(" + phaseIndex + ")" + invoker;
		}
	}
}
