package com.dc.esb.proxyservice.explainengine.impl.exprAntlr;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link ExpressionEngineParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface ExpressionEngineVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link ExpressionEngineParser#file}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFile(ExpressionEngineParser.FileContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionEngineParser#relation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRelation(ExpressionEngineParser.RelationContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionEngineParser#equals}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEquals(ExpressionEngineParser.EqualsContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Or}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOr(ExpressionEngineParser.OrContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Int}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInt(ExpressionEngineParser.IntContext ctx);
	/**
	 * Visit a parse tree produced by the {@code And}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnd(ExpressionEngineParser.AndContext ctx);
	/**
	 * Visit a parse tree produced by the {@code S2}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitS2(ExpressionEngineParser.S2Context ctx);
	/**
	 * Visit a parse tree produced by the {@code Equal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEqual(ExpressionEngineParser.EqualContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Gt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGt(ExpressionEngineParser.GtContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Lt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLt(ExpressionEngineParser.LtContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Notequal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNotequal(ExpressionEngineParser.NotequalContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionEngineParser#ints}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInts(ExpressionEngineParser.IntsContext ctx);
	/**
	 * Visit a parse tree produced by the {@code GetSDO}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetSDO(ExpressionEngineParser.GetSDOContext ctx);
	/**
	 * Visit a parse tree produced by the {@code GetContext}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetContext(ExpressionEngineParser.GetContextContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Argulist}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgulist(ExpressionEngineParser.ArgulistContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Str}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStr(ExpressionEngineParser.StrContext ctx);
}
