/*
 * Paged list that either sizes itself from the global page size, falling back to 10, or wraps one
 * page the server has already fetched, with its total and page number. get reads only from that
 * page, using the index modulo 10.
 */
package com.dc.esb.monitor.components;

import com.dc.esb.monitor.impls.service.GlobalParam;

import java.util.HashMap;
import java.util.List;

public class AppPaginatorList<E> extends PaginatorList<E> {
	/**
	 * A configured page size below 1 is replaced with 10.
	 */
	public AppPaginatorList(){
		recordProcessor = new DefaultRecordProcessor();
		if(GlobalParam.getInstance().getPageSize()<1){
			setPageSize(10);
		}else{
			setPageSize(GlobalParam.getInstance().getPageSize());
		}
	}
	/**
	 * Example: 10 rows, total 57, page 3 gives resultSize 57 and currentIndex 3, with only those
	 * 10 rows held. recordProcessor is not set here.
	 */
	public AppPaginatorList( List<E> listEntity, int total , int currentPage ) {
		this.currentList = listEntity;
		this.currentIndex = currentPage;
		this.clear(); 
		this.addAll(listEntity);
		this.resultSize = total ;
		this.hasInit = true ;
		
	}

	private static final long serialVersionUID = 1L;
	
	//	sql 语句参数
	private Object parameter;

	private boolean hasInit = false;

	private String statement;
	
	/**
	 * 结果数量参数
	 */
	public static String MXSD_TEMPVAR_RESULTSIZE = "MXSD_TEMPVAR_RESULTSIZE";


	

	private List<E> currentList;
	protected HashMap<Integer, List<E>> cache;
	/**
	 * 数据后处理器
	 */
	private IRecordProcessor recordProcessor;

	/**
	 * Index is taken modulo 10, the page size that every caller asks the server for.
	 * An index out of range returns null.
	 */
	public E get(int index) {
		boolean flag = false;
		if (currentList == null) {
			return null;
		}
		try {
			// Example: index 23 reads element 3 of the held page.
			currentList.get(index % 10);
			
		} catch (IndexOutOfBoundsException e) {
			flag = true;
		}
		if (cache != null
				&& currentList != null
				&& flag
			)
			;
			try {
				return currentList.get(index % 10);
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		
	
	}



}
