package com.dc.esb.monitor.view;

/**
 * Implemented by pages that load form data before navigation.
 */
public interface IPage {

	/**
	 * 根据以前的选择在forward前装载表单数据
	 * 
	 * @return 跳转的目标地址
	 */
	public String forward();

}
