/*
 * Presents a MyBatis select statement as a read-only, lazily paged List. The first call to get,
 * size, getPageCount or getResultSize runs _init. _init counts rows through _getResultSize,
 * derives the page count and loads page 1 into the page cache. After that, get maps an index to
 * page number index / pageSize + 1, reuses a cached page when one exists and otherwise fetches
 * that page with RowBounds. Every query opens its own session from DAOFactory and closes it. The
 * parameter object is shared state: the count step adds a flag key to it, and later steps remove
 * that key.
 */
package com.dc.esb.monitor.components;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.dao.interfaces.IDaoObject;
import com.dc.esb.monitor.impls.service.GlobalParam;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;

public class IbatisPaginatorList<E> extends PaginatorList<E> {
	private static final long serialVersionUID = 1L;
	//查询条件
	private Object parameter;
	//是否初始化
	private boolean hasInit = false;
	//sqlMap id
	private String statement;
	
	public static  String MXSD_TEMPVAR_RESULTSIZE = "MXSD_TEMPVAR_RESULTSIZE";
	/** 当前PageRowSet */
	private List<E> currentList;

	/** 全部Map */
	protected HashMap<Integer, List<E>> cache;
	
	/** 查询结果处理器*/
	private IRecordProcessor recordProcessor = new DefaultRecordProcessor();

	public IbatisPaginatorList(){
		// Falls back to 10 rows per page when the global setting is below 1, so the divisions in
		// get and _init never use zero.
		if (GlobalParam.getInstance().getPageSize() < 1) {
			setPageSize(10);
		} else {
			setPageSize(GlobalParam.getInstance().getPageSize());
		}
	}

	@Override
	public E get(int index) {
		if (!isHasInit()){
			_init();
		}
		// Out-of-range indexes give null rather than an exception, so iterating past the end is
		// harmless.
		if(index<0 || index >= getResultSize()){
			return null;
		}else{
			// 其他需重新计算
			if (cache != null && cache.get(index / getPageSize() + 1)!= null) {
				currentList = cache.get(index / getPageSize() + 1);
				setCurrentPage(index / getPageSize() + 1);
			}
			boolean flag = false;
			
			// Probes whether the current page really holds the slot; a short page sets flag and
			// forces a refetch below.
			try{
				currentList.get(index % getPageSize());
			}catch(IndexOutOfBoundsException e){
				flag = true;
			}
			
			// 当前页初始化或未初始化情况下 根据index判断是否在当前页 ，如果不在 ，重新执行sql
			if (cache == null
					|| cache.get(index / getPageSize() + 1) == null
					|| (index == 0 && getCurrentPage() != 1)
					|| currentList == null
					|| index >= getCurrentPage() * getPageSize()
					|| (index % getPageSize()) >= currentList.size()
					||flag) {
				
					// Offset is the index rounded down to its page start: with page size 10, index
					// 25 gives offset 20 and limit 10, and the row sits at position 5.
					RowBounds rb = new RowBounds(index / getPageSize() * getPageSize(),getPageSize());												 
					// The count flag must be absent here, or a statement that checks it would
					// return the count row instead of the page.
					if(parameter == null){
						parameter = new HashMap<Object, Object>();
					}else if(parameter instanceof Map){
						((Map<Object, Object>)parameter).remove(MXSD_TEMPVAR_RESULTSIZE);
					}
					
					SqlSession sqlsession = null;
					try{
						sqlsession = getSqlSession();
						//执行
						List<E> list = sqlsession.selectList(getStatement(), getParameter(), rb);
						
						if(list!=null) {
							// Each fetched page goes through the record processor before it is
							// cached or returned.
							list = recordProcessor.process(list);
						}
						currentList = list;
						this.setCurrentPage(index / getPageSize() + 1);
						// Cache keys are 1-based page numbers, matching index / pageSize + 1.
						cache.put(this.getCurrentPage(), list);//缓存当前记录集
					}finally{
						if(sqlsession != null){
							sqlsession.close();
						}
					}
			}
			try{
				return currentList.get(index % getPageSize());
			}catch(IndexOutOfBoundsException e){
				return null;
			}
		}
	}
	/**第一次查询列表数据，已经将总记录数，页数等信息确定*/
	private void _init(){
		SqlSession sqlSession =getSqlSession();
		try {
			//获取总记录数
			int resultSize =_getResultSize();
			//设置总记录数
			this.setResultSize(resultSize);
			//设置页数
			if(this.getPageSize()>0){
				// Page count is the rounded-up quotient: 25 rows at size 10 gives 2, the remainder
				// of 5 adds a third page.
				this.setPageCount(this.getPageSize()<=0?1:resultSize/ this.getPageSize());
				if (resultSize % this.getPageSize() > 0) {
					pageCount++;
				}
			}else{
				this.setPageCount(1);
			}
		
			RowBounds rb=new RowBounds(0,getPageSize());
			cache = new HashMap<Integer, List<E>>();
			//执行查询
			currentList = sqlSession.selectList(getStatement(),getParameter(),rb);
			
			if(currentList!=null){
				currentList = recordProcessor.process(currentList);
			}
			
			//缓存当前记录集
			cache.put(1, currentList);
			this.setCurrentPage(1);
			//初始化完成
			this.setHasInit(true);
		} catch (Exception e){
			// The exception is only printed. hasInit is left as it was, so the next access may run
			// _init again.
			e.printStackTrace();
			return ;
		}finally{
			if(sqlSession!=null){
				sqlSession.close();
			}
		}
	}
	/**获取总记录数*/
	private int _getResultSize(){
		// A non-Map parameter cannot carry the count flag, so the full statement runs without
		// bounds and the returned rows are counted.
		if(parameter!=null && !(parameter instanceof Map)){
			SqlSession sqlsession = null;
			try{
				sqlsession = getSqlSession();
				@SuppressWarnings("unchecked")
				List<E> list = sqlsession.selectList(getStatement(), parameter);
				return list.size();
			}finally{
				if(sqlsession != null){
					sqlsession.close();
				}
			}
		}else{
			if(parameter==null){
				parameter = new HashMap<Object, Object>();
			}
			((HashMap<Object, Object>)parameter).put(MXSD_TEMPVAR_RESULTSIZE,"true");
			
			SqlSession sqlsession = null;
			try{
				sqlsession = getSqlSession();
				Object obj = sqlsession.selectOne(getStatement(), parameter);
				
				// No result row means a count of 0; a stack trace is printed to show which
				// statement and parameter failed.
				if(obj == null ) {
					new Exception("getResultSize Exeption:"  + getStatement() + ":" + parameter).printStackTrace();
					return 0;
				}

				if(obj instanceof Map){
					HashMap<?, ?> map = (HashMap<?, ?>)obj;
					
					if(map!=null && map.get(MXSD_TEMPVAR_RESULTSIZE)!=null){
						Number size = (Number)map.get(MXSD_TEMPVAR_RESULTSIZE);
						int resultSize = size.intValue();
						((HashMap<Object, Object>)parameter).remove(MXSD_TEMPVAR_RESULTSIZE);
						this.setHasInit(true);
						return resultSize;
					}else{
						return 0;
					}
				}else if(obj instanceof IDaoObject){
					IDaoObject map = (IDaoObject)obj;
					if(map == null){
						return 0;
					}
					// An IDaoObject result carries the count in its getMXSD_TEMPVAR_RESULTSIZE
					// property instead of a map entry.
					Number size = (Number)(map.getMXSD_TEMPVAR_RESULTSIZE());
					int resultSize = size.intValue();
					((HashMap<Object, Object>)parameter).remove(MXSD_TEMPVAR_RESULTSIZE);
					this.setHasInit(true);
					return resultSize;
				}else{
					return 0;
				}
			}finally{
				if(sqlsession != null){
					sqlsession.close();
				}
			}
		}
	}
	/** SqlMap查询参数 */
	public void setParameter(Object parameter) {
		this.parameter = parameter;
	}

	public Object getParameter() {
		return parameter;
	}
	/** 设置是否完成分页初始化 */
	public void setHasInit(boolean hasInit) {
		this.hasInit = hasInit;
	}

	public boolean isHasInit() {
		return hasInit;
	}
	
	/**
	 * Returns a new session on each call; every caller in this class closes the session in a
	 * finally block.
	 */
	public SqlSession getSqlSession(){
		SqlSession sqlSession = DAOFactory.getInstance().newSqlSession();

		return sqlSession;
	}
	/** sqlMapStatement */
	public void setStatement(String statement) {
		this.statement = statement;
	}

	public String getStatement() {
		return statement;
	}
	
	
	@Override
	public int size() {
		if (!isHasInit()) {
			_init();
		}
		return getResultSize();
	}

	/** Walks the rows through get, page by page (the backing ArrayList holds none of them). */
	@Override
	public Iterator<E> iterator() {
		return new AbstractList<E>() {
			public E get(int index) {
				return IbatisPaginatorList.this.get(index);
			}

			public int size() {
				return IbatisPaginatorList.this.size();
			}
		}.iterator();
	}

	@Override
	public int getPageCount() {
		if (!isHasInit()){
			this._init();
		}
		return super.getPageCount();
	}

	@Override
	public int getResultSize(){
		if (!isHasInit()){
			this._init();
		}
		return super.getResultSize();
	}
	
	@Override
	public E set(int index, E element) {
		// The index is bounded only by the total row count but is used as a position inside the
		// current page, so set only reaches rows of the page loaded last.
		_RangeCheck(index);
		E oldValue = currentList.get(index);
		currentList.set(index, element);
		return oldValue;
	}
	
	private void _RangeCheck(int index) {
		if (index >= getResultSize()) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + getResultSize());
		}
	}	
	
	@Override
	public int indexOf(Object o) {
		if (o == null) {
			// The scan goes through get, so a search may query every uncached page in turn.
			for (int i = 0; i < getResultSize(); i++) {
				if (get(i)==null){
					return i;
				}
			}
		} else {
			for (int i = 0; i < getResultSize(); i++) {
				if (o.equals(get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public E remove(int index) {
		throw new java.lang.UnsupportedOperationException("read only");
	}
	/** 不支持 */
	@Override
	public boolean remove(Object index) {
		throw new java.lang.UnsupportedOperationException("read only");
	}
	public IRecordProcessor getRecordProcessor() {
		return recordProcessor;
	}
	public void setRecordProcessor(IRecordProcessor recordProcessor) {
		this.recordProcessor = recordProcessor;
	}
	
}
