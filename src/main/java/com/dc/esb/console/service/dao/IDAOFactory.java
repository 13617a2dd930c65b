/*
 * Generic contract for bean insert, delete, select and update, each returning a String result.
 */
package com.dc.esb.console.service.dao;

import java.util.List;

public interface IDAOFactory<T> {
	
	public String insert(T bean);
	
	public String delete(List<T> bean);
	
	public String select(T t) ;
	
	public String update(T t) ;

}
