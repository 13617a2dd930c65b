package com.dc.esb.log.analysis.binarysearch.interfaces;

/**
 * @see 检索数要求的特殊接口
 * */
public interface ISearchSrc {

	/**
	 * 获取file的大小
	 */
	public long size();

	/**
	 * 移动读写指针
	 * 
	 * @param offset
	 * @return 如果移动指针在偏移量为0行开始，返回为0，读取本行
	 *         失败则偏移量往后一位，直到 返回本行，或者到达文件末尾或者开头
	 */
	public long seek(long offset);

	/**
	 * 读取本偏移量所在的记录,与检索条件比较
	 */
	public int compare(ICompareable compareable);

	/**
	 * 获取本行结果
	 */
	public Object getResult(long offset, ICompareable compareable);

}
