/*
 * Evaluates a parsed expression tree to a String. Booleans come out as "true" or "false", numbers
 * as their digit text, and named values are read from preparedMap through getSDO. And and Or
 * evaluate both operands and read them with Boolean.valueOf, so any text other than a
 * case-insensitive "true" counts as false. Lt and Gt parse their operands with Integer.valueOf,
 * which throws NumberFormatException on non-integer text. Equal, Notequal and Equals compare plain
 * text.
 */
package com.dc.esb.proxyservice.explainengine.impl.exprAntlr;

import com.dc.esb.container.core.sclite.IBaseContext;

import java.util.HashMap;
import java.util.Map;

public class ExpressionEngineLoader extends ExpressionEngineBaseVisitor<String> {
	
	IBaseContext context = null;
	
	/**
	 * Empty until setMap is called; on an empty map every lookup finds null and getSDO throws.
	 */
	private Map<String, Object> preparedMap = new HashMap<String, Object>();
	
	public void setMap(Map<String, Object> preparedMap) {
		this.preparedMap = preparedMap;
	}
	
	/**
	 * Removes every double quote from the text to form the key. A String value is returned as is;
	 * an Integer, Long, Float or Double value goes through String.valueOf, so Integer 5 becomes
	 * "5". A null or any other type throws "error data type".
	 */
	public String getSDO(String name) throws Exception {
		String value = null;
		String key = name.replaceAll("\"", "");
		Object obj = preparedMap.get(key);
		if( obj instanceof String ) {
			value = (String)obj;
		} else if( obj instanceof Integer || obj instanceof Double || obj instanceof Float || obj instanceof Long ) {
			value = String.valueOf(obj);
		} else {
			throw new Exception("error data type");
		}
		return value;
	}
	
	@Override
	public String visitGetSDO(ExpressionEngineParser.GetSDOContext ctx) {
		try {
			return getSDO(ctx.getText());
		} catch (Exception e) {
			// The node's text is prefixed to the message so the failing lookup can be identified.
			throw new IllegalArgumentException(ctx.getText() + ": " + e.getMessage(), e);
		}
	}
	
	@Override
	public String visitGetContext(ExpressionEngineParser.GetContextContext ctx) {
		return super.visitGetContext(ctx);
	}
    
    public String visitArgulist(ExpressionEngineParser.ArgulistContext ctx) {
    	// Only the first argument is evaluated.
    	return this.visit(ctx.argument(0));
    }
    
    public String visitAnd(ExpressionEngineParser.AndContext ctx) {
    	// Both sides are always visited, so a failing lookup on the right still throws when the
    	// left is false.
    	boolean a = Boolean.valueOf(this.visit(ctx.expression(0)));
    	boolean b = Boolean.valueOf(this.visit(ctx.expression(1)));
        return String.valueOf(a && b);
    }
    
    @Override public String visitOr(ExpressionEngineParser.OrContext ctx) {
    	boolean a = Boolean.valueOf(this.visit(ctx.expression(0)));
    	boolean b = Boolean.valueOf(this.visit(ctx.expression(1)));
        return String.valueOf(a || b);
    }
    
    @Override public String visitLt(ExpressionEngineParser.LtContext ctx) {
    	// The comparison is numeric, so "3" < "10" gives "true", where a text comparison would
    	// not.
    	int a = Integer.valueOf(this.visit(ctx.relationCondition(0)));
    	int b = Integer.valueOf(this.visit(ctx.relationCondition(1)));
        return String.valueOf(a < b);
    }
    
    @Override public String visitGt(ExpressionEngineParser.GtContext ctx) {
    	int a = Integer.valueOf(this.visit(ctx.relationCondition(0)));
    	int b = Integer.valueOf(this.visit(ctx.relationCondition(1)));
        return String.valueOf(a > b);
    }
    
    @Override public String visitEqual(ExpressionEngineParser.EqualContext ctx) {
    	String left = this.visit(ctx.relationCondition(0));
    	String right = this.visit(ctx.relationCondition(1));
        // Compares the text, so "01" and "1" are not equal; a string literal's text has no quotes.
        return String.valueOf(left.equals(right));
    }
    
    @Override public String visitNotequal(ExpressionEngineParser.NotequalContext ctx) {
    	String left = this.visit(ctx.relationCondition(0));
    	String right = this.visit(ctx.relationCondition(1));
        return String.valueOf(!left.equals(right));
    }
    
    @Override public String visitEquals(ExpressionEngineParser.EqualsContext ctx) {
    	// Membership test: true as soon as the value's text equals any listed argument's text, and
    	// false for an empty list.
    	String value = this.visit(ctx.argument());
    	for (int i = 0; i < ctx.argulist().argument().size(); i++) {
    		String candidate = this.visit(ctx.argulist().argument(i));
    		if (value.equals(candidate)) {
    			return String.valueOf(true);
    		}
    	}
        return String.valueOf(false);
    }
    
    @Override 
    public String visitStr(ExpressionEngineParser.StrContext ctx) {
        // The token's text, without its quotes (the lexer drops them).
        return ctx.STRING().getText();
    }
    
    @Override 
    public String visitInt(ExpressionEngineParser.IntContext ctx) {
        // The integer text is passed on unchanged; it is parsed only by Lt and Gt.
        return ctx.INT().getText();
    }
    
    @Override 
    public String visitInts(ExpressionEngineParser.IntsContext ctx) {
        return ctx.INT().getText();
    }
    
}
