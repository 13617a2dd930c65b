/*
 * Evaluates expression text for IEvalTool callers through the generated lexer, parser and
 * ExpressionEngineLoader. Each call builds its own pipeline and loader, so calls share no state.
 */
package com.dc.esb.proxyservice.explainengine.impl.exprAntlr;

import com.dc.esb.proxyservice.explainengine.impl.IEvalTool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

public class SimpleExpressionEngine implements IEvalTool {

	/**
	 * Parses the expression and evaluates it against preparedMap; the result is a Boolean when
	 * retType asks for one, else its String text.
	 */
	@Override
	public <T> T evulate(String expression, Map<String, Object> preparedMap, Class<T> retType) {

		InputStream fin = null;
		ANTLRInputStream input = null;

		StringReader reader = new StringReader(expression);
		try {
			// On an IOException the trace is printed and input stays null.
			input = new ANTLRInputStream(reader);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 新建词法解析器
		ExpressionEngineLexer lexer = new ExpressionEngineLexer(input);

		// 新建词法符号缓冲区
		CommonTokenStream tokens = new CommonTokenStream(lexer);

		// 新建语法解析
		ExpressionEngineParser parser = new ExpressionEngineParser(tokens);

		ExpressionEngineLoader visitor = new ExpressionEngineLoader();
		// Named values in the expression are looked up in the caller's map.
		visitor.setMap(preparedMap);

		String result = visitor.visit(parser.expression());

		// Boolean.valueOf maps "TRUE" or "true" to true and anything else to false. For any other
		// retType the String is cast unchecked, so a retType other than String fails with
		// ClassCastException where the caller uses the result.
		return retType == Boolean.class ? retType.cast(Boolean.valueOf(result)) : (T) result;
	}

}
