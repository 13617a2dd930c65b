/*
 * Ordered list of steps plus a list of step indexes marked to continue after failure. It is
 * optionally tagged with the parent name and position given to its constructor.
 */
package com.dc.esb.proxyservice;

import java.util.ArrayList;
import java.util.List;

public class ProcessStack<T> {

	private String parentName;//创建此process的parent的名称
	private int parentIndex;//标识创建此process的Process在parent中所处的位置
	private List<T> stack = new ArrayList<T>();
	/**
	 * Indexes are stored exactly as given, duplicates included. add at an index and remove do not
	 * shift them, so finish any inserts or removals before marking steps.
	 */
	private List<Integer> exceptionContinue=new ArrayList<Integer>();//Index 将失败并打印信息后继续执行
	
	public ProcessStack(){
		
	}
	public ProcessStack(String parentName,int parentIndex){
		this.parentName = parentName;
		this.parentIndex = parentIndex;
	}
	
	public void add(T process){
		stack.add(process);
	}

	public void add(T process,int index){
		stack.add(index,process);
	}
	
	public T get(int index){
		return stack.get(index);
	}

	public T remove(int index){
		return stack.remove(index);
	}

	public String getParentName() {
		return parentName;
	}

	public int getParentIndex() {
		return parentIndex;
	}
	
	public int size(){
		return stack.size();
	}
	
	public void addContinueIndex(int index){
		exceptionContinue.add(index);
	}
	/**
	 * Marks the step added most recently, so call it right after add. On an empty stack it records
	 * -1.
	 */
	public void addContinueIndex(){
		exceptionContinue.add(stack.size()-1);
	}
	
	public boolean containsIndex(int index){
		return exceptionContinue.contains(index);
	}
}
