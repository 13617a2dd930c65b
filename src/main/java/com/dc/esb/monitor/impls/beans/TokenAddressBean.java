/*
 * Holds an address string with a time value and orders instances by that time, so sorting a list
 * puts the smallest time first.
 */
package com.dc.esb.monitor.impls.beans;

public class TokenAddressBean implements Comparable{
	private String inderess;
	private Long time;
	public String getInderess() {
		return inderess;
	}
	public void setInderess(String inderess) {
		this.inderess = inderess;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public TokenAddressBean(String inderess, Long time) {
		super();
		this.inderess = inderess;
		this.time = time;
	}
	@Override
	public int compareTo(Object o) {
		TokenAddressBean token = (TokenAddressBean)o;
		if(this.time>token.time)
			return 1;
		else if(this.time<token.time)
			return -1;
		return 0;
	}
}
