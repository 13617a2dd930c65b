/*
 * Checked exception for the security module. In this package, and wherever it is imported, the
 * simple name refers to this class rather than java.lang.SecurityException, which is unchecked.
 * The String constructor builds the message "Secruity Module Exception:[" plus the text plus "]",
 * while the other constructor wraps a cause.
 */
package com.renribex.interfaces.esb;

/**
 * Title: DCFS® 
 * Description:安全模块自己定义的例外类
 */
public class SecurityException extends Exception {

    /**
     *@param  parentException
     */
    public SecurityException(Exception parentException) {
        super(parentException);
    }

    /**
     *@param  errorMsg
     */
    public SecurityException(String errorMsg) {
        super("Secruity Module Exception:[" + errorMsg + "]");
    }

}
