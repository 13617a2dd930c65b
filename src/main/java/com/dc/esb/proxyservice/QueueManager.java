/*
 * Spreads exchanges round-robin over ten ExchangeReceiver instances, each with its own queue and
 * pool. init must run before addExchange, which needs the list filled. stop removes and stops all
 * ten receivers.
 */
package com.dc.esb.proxyservice;

import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.ArrayList;
import java.util.List;

public class QueueManager {

	private static List<ExchangeReceiver> receives = new ArrayList<ExchangeReceiver>();
	private static int size = 10;
	private static int currentIndex = 0;

	public static void init() {
		for (int i = 0; i < size; i++) {
			ExchangeReceiver er = new ExchangeReceiver();
			er.start();
			receives.add(er);
		}
	}

	public synchronized static void addExchange(ExchangeMessage exchangeMessage) {
		// With size 10, once index 9 has been used currentIndex is 10, so the next call wraps back
		// to receiver 0.
		if (currentIndex >= size) {
			currentIndex = 0;
		}
		receives.get(currentIndex).getQueue().add(exchangeMessage);
		currentIndex++;
	}
	public synchronized static void stop(){
		for(int curr = QueueManager.size;curr>0;curr--){
			ExchangeReceiver er = QueueManager.receives.remove(0);
			er.stop();
		}
	}
}
