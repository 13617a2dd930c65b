/*
 * Branch step that picks the branch of the first matching predicate, or an optional otherwise
 * branch, and returns the jump to reach it. The branches lie one after another after this step.
 * childrenLength holds each branch's step count and otherwiseLength the otherwise part's, so a
 * jump is 1 plus the lengths of the branches before the chosen one. The length and node-id lists
 * are set after construction and must be filled before process, getLength or
 * getAfterLengthByNodeId runs.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.predicate.Predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * 谓词为真的，提出来执行
 * 
 *
 */
public class ChoiceProcess extends BaseProcess{
	
	/**
	 * Number of predicates; stays 0 when the list passed in is null.
	 */
	private int filterCount;
	private int filtersLength;
	private boolean hasOtherwise = false;
	private List<Integer> childrenLength = new ArrayList<Integer>();
	private List<List<String>> childrennames = new ArrayList<List<String>>();
	private int otherwiseLength = 0;
	private List<String> otherwisenames = new ArrayList<String>();
	/**
	 * Jump used when nothing matches and there is no otherwise branch. Values above 1 are returned
	 * as is; at 1 the whole branch block is skipped instead.
	 */
	private int nextCount = 1;
	
	/**
	 * some predicate
	 */
	private List<Predicate<ExchangeMessage>> ps = new ArrayList<Predicate<ExchangeMessage>>();
	
	public ChoiceProcess(String id,List<Predicate<ExchangeMessage>> ps,boolean hasOtherwise){
		this.id = id;
		if(ps != null){
			this.filterCount = ps.size();
		}
		this.ps = ps;
		this.hasOtherwise = hasOtherwise;
	}
	
	/**
	 * 带nextCount的构造
	 * @param id
	 * @param ps
	 * @param hasOtherwise
	 * @param nextCount
	 */
	public ChoiceProcess(String id,List<Predicate<ExchangeMessage>> ps,boolean hasOtherwise, int nextCount){
		this.id = id;
		if(ps != null){
			this.filterCount = ps.size();
		}
		this.ps = ps;
		this.hasOtherwise = hasOtherwise;
		this.nextCount = nextCount;
	}
	
	/**
	 * Sums the first filterCount branch lengths, plus otherwiseLength when there is an otherwise
	 * part.
	 */
	public int getLength() {
		int rs = 0;
		for(int i=0;i<filterCount;i++){
			rs += childrenLength.get(i);
		}
		if(hasOtherwise){
			rs += otherwiseLength;
		}
		return rs;
	}

	public int getType() {
		return 3;
	}

	/**
	 * Example: with childrenLength [2,3], a match on the second predicate returns 1+2 = 3, and the
	 * otherwise branch returns 1+2+3 = 6.
	 */
	public long process(ExchangeMessage exchangeMessage) {
		for(int i=0;i<filterCount;i++){
			if(ps.get(i).matches(exchangeMessage)){
				return getLength(i);
			}
		}
		if(hasOtherwise){
			return getLength(filterCount);
		}
		return getFiltersLength();
	}
	
	/**
	 * With nextCount 1 and childrenLength [2,3] this returns 1+2+3 = 6. otherwiseLength is not
	 * added, since this path runs only when there is no otherwise branch.
	 */
	private long getFiltersLength(){
		if(nextCount > 1) return nextCount;
		int rs = nextCount;
		for(int i=0;i<childrenLength.size();i++){ 
			rs += childrenLength.get(i);
		}
		return rs;
	}
	
	private int getLength(int index){
		int length = 1;
		for(int i=0;i<index;i++){
			length += childrenLength.get(i);
		}
		return length;
	}
	
	/**
	 * Sum of the lengths of the branches after index; for the last branch the early return gives
	 * 0.
	 */
	private int getAfterLength(int index){
		int length = 0;
		if(index == childrenLength.size()-1)
			return 0;
		for(int i=index+1;i<childrenLength.size();i++){
			length += childrenLength.get(i);
		}
		return length;
	}

	public List<Integer> getChildrenLength() {
		return childrenLength;
	}

	public void setChildrenLength(List<Integer> childrenLength) {
		this.childrenLength = childrenLength;
	}

	public int getOtherwiseLength() {
		return otherwiseLength;
	}

	public void setOtherwiseLength(int otherwiseLength) {
		this.otherwiseLength = otherwiseLength;
	}

	public List<List<String>> getChildrennames() {
		return childrennames;
	}

	public void setChildrennames(List<List<String>> childrennames) {
		this.childrennames = childrennames;
	}

	public List<String> getOtherwisenames() {
		return otherwisenames;
	}

	public void setOtherwisenames(List<String> otherwisenames) {
		this.otherwisenames = otherwisenames;
	}

	/**
	 * Distance from the node with this id to the first step after the whole choice block. Example:
	 * childrenLength [2,3], no otherwise, id first of the 2 names in branch 0: offset 1 + later
	 * branches 3 + 1 = 5. In the otherwise part, position j gives otherwiseLength - j. An unknown
	 * id returns 1.
	 */
	public int getAfterLengthByNodeId(String id){
		for(int i=0;i<childrennames.size();i++){
			List<String> sls = childrennames.get(i);
			for(int j=0;j<sls.size();j++){
				if(sls.get(j).equals(id)){
					int offset = sls.size() - 1 - j;
					if(hasOtherwise){
						return offset + getAfterLength(i) + otherwiseLength  + 1;
					}else{
					   return offset + getAfterLength(i) + 1;
					}
				}
			}
		}
		if(hasOtherwise){
			for(int j=0;j<otherwisenames.size();j++){
				if(otherwisenames.get(j).equals(id)){
				   return otherwiseLength - j;
				}
			}
		}
		return 1;
	}
	
	public String toString(){
		StringBuffer ss = new StringBuffer();
		for(int i=0;i<childrenLength.size();i++){
			ss.append(i).append(":").append(childrenLength.get(i));
			if(i<childrenLength.size()-1)
				ss.append(",");
		}
		return "choice_"+id+"_"+filterCount+":{"+ss.toString()+"}_"+hasOtherwise+":"+otherwiseLength;
	}

}
