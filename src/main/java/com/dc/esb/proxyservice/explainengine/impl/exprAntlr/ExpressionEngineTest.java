/*
 * A manual driver. main reads a fixed file fully into memory in 200-byte chunks and hands the
 * bytes to test. test runs the lexer, token stream, parser and ExpressionEngineLoader on them and
 * prints the result. The loader here keeps its default empty map, so only expressions that read no
 * named values evaluate.
 */
package com.dc.esb.proxyservice.explainengine.impl.exprAntlr;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.impls.SDO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

public class ExpressionEngineTest {
   public static void test(InputStream in) {

        InputStream fin = null;
        ANTLRInputStream input = null;

        // On an IOException the trace is printed and input stays null.
        try {
            input = new ANTLRInputStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        IServiceDataObject sdo = new SDO();
        sdo.set("abc", "abc");
        
        // 新建词法解析器
        ExpressionEngineLexer lexer = new ExpressionEngineLexer(input);

        // 新建词法符号缓冲区
        CommonTokenStream tokens = new CommonTokenStream(lexer);

        // 新建语法解析
        ExpressionEngineParser parser = new ExpressionEngineParser(tokens);

        ExpressionEngineLoader visitor = new ExpressionEngineLoader();

        // Parsing starts at the expression rule, the same one SimpleExpressionEngine uses.
        String result = visitor.visit(parser.expression());
        System.out.println(result);

    }
	public static void main(String[] args) {

        InputStream fin = null;
        try {
            fin = new FileInputStream(new File(
                    "E:\\antlrTest\\ExpressionEngine\\test.txt"));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[200];
        int len = 0;
        try {
            // Reads until read returns -1, writing only the len bytes actually filled on each
            // pass.
            while ((len = fin.read(buff, 0, 200)) != -1) {
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The buffered bytes are wrapped again so that test receives a complete in-memory stream.
        test(new ByteArrayInputStream(out.toByteArray()));
        System.out.println();
	}

}
