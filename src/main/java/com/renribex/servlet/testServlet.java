/*
 * Manual test drivers for ClientHelper. A POST runs ClientHelper.main once with a null argument
 * array. The standalone main calls it in an endless loop, printing and swallowing each exception
 * so the loop keeps going.
 */
package com.renribex.servlet;

import com.renribex.impls.esb.client.ClientHelper;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class testServlet extends HttpServlet {
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) {		
		
		ClientHelper backService = new ClientHelper();
		try {
			backService.main(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	 public static final void main(String[] arg){
		 while(true){
			 ClientHelper backService = new ClientHelper();
				try {
					backService.main(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
		 }
	 }
	

}
