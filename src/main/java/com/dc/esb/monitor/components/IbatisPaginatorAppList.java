/*
 * Read-only list over a MyBatis statement that fetches one page at a time. The first call to get,
 * size, getResultSize or getPageCount runs _init, which counts the rows and loads page 1. Later,
 * get serves pages from a cache keyed by 1-based page number and queries with RowBounds on a miss.
 * Every fetched page goes through the record processor. statement and parameter must be set before
 * the first access.
 */
package com.dc.esb.monitor.components;

import com.dc.esb.monitor.dao.DAOFactoryApp;
import com.dc.esb.monitor.dao.interfaces.IDaoObject;
import com.dc.esb.monitor.impls.service.GlobalParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;

/**
 * 分页List的实现类
 */
public class IbatisPaginatorAppList<E> extends PaginatorList<E> {

	private static final long serialVersionUID = 1L;
	
	//	sql 语句参数
	private Object parameter;

	/**
	 * Stays false until a count or _init succeeds; each sizing method checks it to decide whether
	 * to run _init.
	 */
	private boolean hasInit = false;

	private String statement;
	
	/**
	 * 结果数量参数
	 */
	public static String MXSD_TEMPVAR_RESULTSIZE = "MXSD_TEMPVAR_RESULTSIZE";

	private List<E> currentList;
	/**
	 * Page number to rows, created by _init; get adds each page it fetches.
	 */
	protected HashMap<Integer, List<E>> cache;
	/**
	 * 数据后处理器
	 */
	private IRecordProcessor recordProcessor;
	
	public IbatisPaginatorAppList(){
		recordProcessor = new DefaultRecordProcessor();
		if(GlobalParam.getInstance().getPageSize()<1){
			setPageSize(10);
		}else{
			setPageSize(GlobalParam.getInstance().getPageSize());
		}
	}

	@SuppressWarnings("unchecked")
	public E get(int index) {
		if (!isHasInit()) {
			_init();
		}
		// Indexes outside the counted total return null without a query.
		if (index < 0 || index >= getResultSize()) {
			return null;
		}
		// Example: page size 10 and index 23 give page 3; if page 3 is cached it becomes the
		// current page.
		if (cache != null && cache.get(index / getPageSize() + 1) != null) {
			currentList = cache.get(index / getPageSize() + 1);
			setCurrentPage(index / getPageSize() + 1);
		}

		boolean flag = false;
		try {
			currentList.get(index % getPageSize());
		} catch (IndexOutOfBoundsException e) {
			flag = true;
		}
		// Any one of these conditions forces a fetch. Example: index 23 with page size 10 reads at
		// offset 20 with limit 10.
		if (cache == null
				|| cache.get(index / getPageSize() + 1) == null
				|| (index == 0 && getCurrentPage() != 1)
				|| currentList == null
				|| index >= getCurrentPage() * getPageSize()
				|| index % getPageSize() >= currentList.size()
				|| flag) {
			RowBounds rb = new RowBounds(index / getPageSize() * getPageSize(),
					getPageSize());
			// The count flag is removed so that the statement gets the row form of the parameter,
			// not the count form set in _getResultSize.
			if (parameter == null) {
				parameter = new HashMap<String, String>();
			}else if (parameter instanceof Map){
				((Map)parameter).remove(MXSD_TEMPVAR_RESULTSIZE);
			}
			SqlSession sqlsession = null;
			try {
				sqlsession = getSqlSession();
				//	当前页列表
				List<E> list = (List<E>) sqlsession.selectList(getStatement(),
						getParameter(), rb);
				if (list != null) {
					list = recordProcessor.process(list);
				}
				currentList = list;
				setCurrentPage(index / getPageSize() + 1);
				// The page is cached even when the query returned null, under its page number.
				cache.put(getCurrentPage(), list);
			} finally {
				if (sqlsession != null)
					sqlsession.close();
			}
		}
		// A page shorter than the offset yields null.
		try {
			return currentList.get(index % getPageSize());
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Counts rows, computes the page count by rounding up, then loads and caches page 1.
	 * Exceptions are printed, not thrown.
	 */
	private void _init() {
		SqlSession sqlSession = getSqlSession();
		try {
			int resultSize = _getResultSize();
			setResultSize(resultSize);
			if (getPageSize() > 0) {
				setPageCount(getPageSize() <= 0 ? 1 : resultSize / getPageSize());

				// Example: 57 rows with page size 10 give 5 full pages, and the remainder 7 adds a
				// sixth.
				if (resultSize % getPageSize() > 0)
					pageCount++;
			} else
				setPageCount(1);
			RowBounds rb = new RowBounds(0, getPageSize());
			cache = new HashMap<Integer, List<E>>();
			currentList = sqlSession.selectList(getStatement(), getParameter(), rb);
			if (currentList != null) {
				currentList = recordProcessor.process(currentList);
			}
			cache.put(1, currentList);
			setCurrentPage(1);

			setHasInit(true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
	}

	// 根据语句，返回结果总数
	@SuppressWarnings("unchecked")
	private int _getResultSize() {
		// A parameter that is not a Map is counted by fetching every row and taking the list size.
		// A null or Map parameter gets the flag "true", and the statement's single result is
		// expected to carry the count under that name, as a Map entry or through IDaoObject.
		if (parameter != null && !(parameter instanceof Map)) {
			SqlSession sqlsession = null;
			try {
				sqlsession = getSqlSession();
				List i = (List) sqlsession.selectList(getStatement(),
						parameter);
				return i.size();
			} finally {
				if (sqlsession != null)
					sqlsession.close();
			}
		}
		if (parameter == null) {
			parameter = new HashMap<String, String>();
		} 
		((HashMap)parameter).put(MXSD_TEMPVAR_RESULTSIZE, "true");
		SqlSession sqlsession = null;
		try {
			sqlsession = getSqlSession();
			Object i = sqlsession
					.selectOne(getStatement(), parameter);
			// No row from the count query is printed as a stack trace and counted as zero.
			if( i == null ){
				new Exception("getResultSize Exeption:"+getStatement()+":"+parameter).printStackTrace();
				return 0;
			}
			if( i instanceof Map ){
				HashMap<String, Object> map = (HashMap<String, Object>) i;
				
				if (map == null || map.get(MXSD_TEMPVAR_RESULTSIZE) == null)
					return 0;
				Number size = (Number) map.get(MXSD_TEMPVAR_RESULTSIZE);
				int resultSize = size.intValue();
				((HashMap)parameter).remove(MXSD_TEMPVAR_RESULTSIZE);
				// A count that succeeds also marks the list initialised, and the flag has already
				// been removed from the parameter.
				this.setHasInit(true);
				return resultSize; 
			}
			if( i instanceof IDaoObject ){
				IDaoObject map = (IDaoObject) i;
				if( map == null ) return 0;
				Number size = map.getMXSD_TEMPVAR_RESULTSIZE();
				int resultSize = size.intValue();
				((HashMap)parameter).remove(MXSD_TEMPVAR_RESULTSIZE);
				this.setHasInit(true);
				return resultSize;
			}
			return 0;

		} finally {
			if (sqlsession != null)
				sqlsession.close();
		}
	}

	public void setParameter(Object parameter) {
		this.parameter = parameter;
	}

	public Object getParameter() {
		return parameter;
	}

	public void setHasInit(boolean hasInit) {
		this.hasInit = hasInit;
	}

	public boolean isHasInit() {
		return hasInit;
	}

	public SqlSession getSqlSession() {
		// Opens a new session on each call; every caller closes it in a finally block.
		SqlSession sqlSession = DAOFactoryApp.getInstance().newSqlSession();
		return sqlSession;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public String getStatement() {
		return statement;
	}

	public int size() {
		if (!isHasInit()) {
			_init();
		}
		return super.size();
	}

	public int getPageCount() {
		if (!isHasInit()) {
			_init();
		}
		return super.getPageCount();
	}

	public int getResultSize() {
		if (!isHasInit()) {
			_init();
		}
		return super.getResultSize();
	}

	public E set(int index, E element) {
		// Checks the index against the total count, then reads and writes currentList at that same
		// index.
		_RangeCheck(index);
		E oldValue = currentList.get(index);
		currentList.set(index, element);
		return oldValue;
	}

	private void _RangeCheck(int index) {
		if (index >= getResultSize())
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ getResultSize());
	}

	/**
	 * Walks every index through get, which may fetch each page in turn; returns the first match or
	 * -1.
	 */
	public int indexOf(Object o) {
		if (o == null) {
			for (int i = 0; i < getResultSize(); i++){
				if (get(i) == null)
					return i;
			}
		} else {
			for (int i = 0; i < getResultSize(); i++){
				if (o.equals(get(i)))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Both remove overloads throw, so the list cannot shrink through them.
	 */
	public E remove(int index) {
		throw new UnsupportedOperationException("read only");
	}

	public boolean remove(Object index) {
		throw new UnsupportedOperationException("read only");
	}
	
	public IRecordProcessor getRecordProcessor() {
		return recordProcessor;
	}

	/**
	 * Applies only to pages fetched afterwards; pages already cached keep their earlier
	 * processing.
	 */
	public void setRecordProcessor(IRecordProcessor recordProcessor) {
		this.recordProcessor = recordProcessor;
	}

}
