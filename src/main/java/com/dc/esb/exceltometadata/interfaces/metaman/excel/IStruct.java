/*
 * A parsed struct with an ID, a scene and three record lists; the TYPE codes 0 to 2 and the
 * Chinese STRING labels name the input, output and error sections.
 */
package com.dc.esb.exceltometadata.interfaces.metaman.excel;

import java.util.List;

public interface IStruct {
	/* 用于输入输出标志的常量 */
	final static int TYPE_INPUT = 0;
	final static int TYPE_OUTPUT = 1;
	final static int TYPE_ERROR = 2;

	final static String STRING_INPUT = "输入";
	final static String STRING_OUTPUT = "输出";
	final static String STRING_ERROR = "错误";

	/* 取得ID和场景 */
	String getID();

	String getScene();

	/* 取得输入，输出和错误的数据列表 */
	List<IRecord> getInput();

	List<IRecord> getOutput();

	List<IRecord> getError();


}
