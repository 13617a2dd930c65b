/*
 * Plain holder for two JournalMessage slots, second and third, both null until set.
 */
package com.dc.esb.container.reserval;

public class ReservalMessage {
	private JournalMessage second = null;
	private JournalMessage third = null;
	
	public JournalMessage getSecond() {
		return second;
	}
	
	public JournalMessage getThird() {
		return third;
	}

	public void setSecond(JournalMessage second) {
		this.second = second;
	}

	public void setThird(JournalMessage third) {
		this.third = third;
	}

}
