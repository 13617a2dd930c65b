/*
 * Holds a function name and its parameter definitions; SynSAPProvideProxy builds a JCo function
 * template from the first definition's parameter list.
 */
package com.dc.esb.container.protocol.sap.server.function;

import java.util.List;

public class FunctionDefinition 
{
  private String functionName;
  private List<ParameterDefinition> paraList;
public String getFunctionName() {
	return functionName;
}
public void setFunctionName(String functionName) {
	this.functionName = functionName;
}
public List<ParameterDefinition> getParaList() {
	return paraList;
}
public void setParaList(List<ParameterDefinition> paraList) {
	this.paraList = paraList;
}
}
