/*
 * Checked exception for database-layer failures that can carry an error position string alongside
 * the message and cause.
 */
package com.renribex.impls.esb.admin.dbprocess.exception;

import java.sql.SQLException;

public class DBException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Empty by default, so getErrPosition returns "" rather than null unless a caller passes null
     * as the position.
     */
    private String errPosition = "";

    public DBException() {
        super();
    }

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, String firstPosition) {
        super(message);
        this.errPosition = firstPosition;
    }

    public DBException(String message, Throwable cause, String firstPosition) {
        super(message, cause);
        this.errPosition = firstPosition;
    }

    public DBException(Throwable cause, String firstPosition) {
        super(cause);
        this.errPosition = firstPosition;
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBException(SQLException e) {
        super(e.getMessage());
        e.getErrorCode();
        e.getSQLState();
    }

    public String getErrPosition() {
        return errPosition;
    }
}
