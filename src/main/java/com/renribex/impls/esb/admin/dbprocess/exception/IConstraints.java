/*
 * Declares one lookup that maps an error field name to a message string.
 */
package com.renribex.impls.esb.admin.dbprocess.exception;

public interface IConstraints {

    public String getMessge(String errField);

}
