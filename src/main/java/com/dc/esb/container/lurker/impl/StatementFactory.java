/*
 * Static builders for Statement. Every builder except newStatement and newErrorStatement sets
 * REQ_STATUS together with one action code and one object code, and passes its single argument on
 * as the expression field. The error builder sets a message instead, and newStatement leaves
 * everything for the caller to set.
 */
package com.dc.esb.container.lurker.impl;

public class StatementFactory {
	
	/**
	 * Returns a statement whose codes are all 0 and whose text fields are null, for callers that
	 * fill it in through the setters.
	 */
	public static Statement newStatement() {
		return new Statement();
	}

	/**
	 * Only status and message are set; action and object stay 0 and expression stays null.
	 */
	public static Statement newErrorStatement(String message) {
		Statement s = new Statement();
		s.setStatus(Statement.ERR_STATUS);
		s.setMessage(message);
		return s;
	}
	
	/**
	 * Contribution builders cover start, stop, add and delete; the contribution name or expression
	 * is stored as the expression.
	 */
	public static Statement newStartContributionStatement(String contributionName) {
		return new Statement(Statement.REQ_STATUS, Statement.START_ACTION, Statement.CONTRIBUTION_OBJECT, contributionName);
	}
	
	public static Statement newStopContributionStatement(String contributionName) {
		return new Statement(Statement.REQ_STATUS, Statement.STOP_ACTION, Statement.CONTRIBUTION_OBJECT, contributionName);
	}

	public static Statement newAddContributionStatement(String expression) {
		return new Statement(Statement.REQ_STATUS, Statement.ADD_ACTION, Statement.CONTRIBUTION_OBJECT, expression);
	}

	public static Statement newDelContributionStatement(String contributionName) {
		return new Statement(Statement.REQ_STATUS, Statement.DEL_ACTION, Statement.CONTRIBUTION_OBJECT, contributionName);
	}
	
	/**
	 * Dynamic services have builders for add and delete only.
	 */
	public static Statement newAddDynServiceStatement(String expression){
		return new Statement(Statement.REQ_STATUS, Statement.ADD_ACTION, Statement.DYN_SERVICE_OBJECT, expression);
	}
	
	public static Statement newDelDynServiceStatement(String expression){
		return new Statement(Statement.REQ_STATUS, Statement.DEL_ACTION, Statement.DYN_SERVICE_OBJECT, expression);
	}
	
	/**
	 * Services have builders for start and stop only, while flows, below, have builders for add
	 * and delete.
	 */
	public static Statement newStartServiceStatement(String servicename) {
		return new Statement(Statement.REQ_STATUS, Statement.START_ACTION, Statement.SERVICE_OBJECT, servicename);		
	}
	
	public static Statement newStopServiceStatement(String servicename) {
		return new Statement(Statement.REQ_STATUS, Statement.STOP_ACTION, Statement.SERVICE_OBJECT, servicename);		
	}
	
	public static Statement newAddFlowStatement(String expression) {
		return new Statement(Statement.REQ_STATUS, Statement.ADD_ACTION, Statement.FLOW_OBJECT, expression);
	}
	
	public static Statement newDelFlowStatement(String flowname) {
		return new Statement(Statement.REQ_STATUS, Statement.DEL_ACTION, Statement.FLOW_OBJECT, flowname);
	}

}
