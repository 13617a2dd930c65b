/*
 * Holds a row with the inherited ID, name and nodeid plus a state code and a dplyDate, and turns
 * the code into display text on request.
 */
package com.dc.esb.monitor.view.importZipResource;

import com.dc.esb.monitor.view.monitor.DataBean;

import java.util.Date;

public class ProjectBean extends DataBean{
	protected String state;
	protected Date dplyDate;
	protected String status;
	
	public ProjectBean(){
		
	}
	public ProjectBean(String ID,String name,String nodeid,String state,Date dplyDate){
		this.ID=ID;
		this.name=name;
		this.nodeid=nodeid;
		this.state=state;
		this.dplyDate=dplyDate;
	}
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Date getDplyDate() {
		return dplyDate;
	}

	public void setDplyDate(Date dplyDate) {
		this.dplyDate = dplyDate;
	}

    /**
     * Rebuilds status from state on every call. "0", "1" and "-1" each get their own text, and
     * anything else, null included, gets the fallback text.
     */
    public String getStatus() {
        if ("0".equals(state)) {
        	this.status="正常";
        } else if ("1".equals(state)) {
        	this.status="下发异常";
        } else if("-1".equals(state)){
        	this.status = "卸载异常";
        }else{
            this.status="程序状态转换异常";
        }
		return status;
        
    }
	
}
