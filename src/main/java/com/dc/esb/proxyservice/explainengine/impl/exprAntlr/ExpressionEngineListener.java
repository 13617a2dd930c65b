package com.dc.esb.proxyservice.explainengine.impl.exprAntlr;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link ExpressionEngineParser}.
 */
public interface ExpressionEngineListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link ExpressionEngineParser#file}.
	 * @param ctx the parse tree
	 */
	void enterFile(ExpressionEngineParser.FileContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionEngineParser#file}.
	 * @param ctx the parse tree
	 */
	void exitFile(ExpressionEngineParser.FileContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionEngineParser#relation}.
	 * @param ctx the parse tree
	 */
	void enterRelation(ExpressionEngineParser.RelationContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionEngineParser#relation}.
	 * @param ctx the parse tree
	 */
	void exitRelation(ExpressionEngineParser.RelationContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionEngineParser#equals}.
	 * @param ctx the parse tree
	 */
	void enterEquals(ExpressionEngineParser.EqualsContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionEngineParser#equals}.
	 * @param ctx the parse tree
	 */
	void exitEquals(ExpressionEngineParser.EqualsContext ctx);
	/**
	 * Enter a parse tree produced by the {@code Or}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterOr(ExpressionEngineParser.OrContext ctx);
	/**
	 * Exit a parse tree produced by the {@code Or}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitOr(ExpressionEngineParser.OrContext ctx);
	/**
	 * Enter a parse tree produced by the {@code Int}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterInt(ExpressionEngineParser.IntContext ctx);
	/**
	 * Exit a parse tree produced by the {@code Int}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitInt(ExpressionEngineParser.IntContext ctx);
	/**
	 * Enter a parse tree produced by the {@code And}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterAnd(ExpressionEngineParser.AndContext ctx);
	/**
	 * Exit a parse tree produced by the {@code And}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitAnd(ExpressionEngineParser.AndContext ctx);
	/**
	 * Enter a parse tree produced by the {@code S2}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterS2(ExpressionEngineParser.S2Context ctx);
	/**
	 * Exit a parse tree produced by the {@code S2}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitS2(ExpressionEngineParser.S2Context ctx);
	/**
	 * Enter a parse tree produced by the {@code Equal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterEqual(ExpressionEngineParser.EqualContext ctx);
	/**
	 * Exit a parse tree produced by the {@code Equal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitEqual(ExpressionEngineParser.EqualContext ctx);
	/**
	 * Enter a parse tree produced by the {@code Gt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterGt(ExpressionEngineParser.GtContext ctx);
	/**
	 * Exit a parse tree produced by the {@code Gt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitGt(ExpressionEngineParser.GtContext ctx);
	/**
	 * Enter a parse tree produced by the {@code Lt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterLt(ExpressionEngineParser.LtContext ctx);
	/**
	 * Exit a parse tree produced by the {@code Lt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitLt(ExpressionEngineParser.LtContext ctx);
	/**
	 * Enter a parse tree produced by the {@code Notequal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterNotequal(ExpressionEngineParser.NotequalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code Notequal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitNotequal(ExpressionEngineParser.NotequalContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionEngineParser#ints}.
	 * @param ctx the parse tree
	 */
	void enterInts(ExpressionEngineParser.IntsContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionEngineParser#ints}.
	 * @param ctx the parse tree
	 */
	void exitInts(ExpressionEngineParser.IntsContext ctx);
	/**
	 * Enter a parse tree produced by the {@code GetSDO}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterGetSDO(ExpressionEngineParser.GetSDOContext ctx);
	/**
	 * Exit a parse tree produced by the {@code GetSDO}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitGetSDO(ExpressionEngineParser.GetSDOContext ctx);
	/**
	 * Enter a parse tree produced by the {@code GetContext}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterGetContext(ExpressionEngineParser.GetContextContext ctx);
	/**
	 * Exit a parse tree produced by the {@code GetContext}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitGetContext(ExpressionEngineParser.GetContextContext ctx);
	/**
	 * Enter a parse tree produced by the {@code Argulist}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterArgulist(ExpressionEngineParser.ArgulistContext ctx);
	/**
	 * Exit a parse tree produced by the {@code Argulist}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitArgulist(ExpressionEngineParser.ArgulistContext ctx);
	/**
	 * Enter a parse tree produced by the {@code Str}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterStr(ExpressionEngineParser.StrContext ctx);
	/**
	 * Exit a parse tree produced by the {@code Str}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitStr(ExpressionEngineParser.StrContext ctx);
}
