/*
 * Overrides service, so a request with any HTTP method resets the log4j configuration through
 * Log4jReset, passing null. Nothing is written to the response.
 */
package com.dc.esb.container.log4j.servlet;

import com.dc.esb.container.log4j.Log4jReset;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Log4jServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public Log4jServlet() {
    }

    public void service(final HttpServletRequest request,
                        final HttpServletResponse response) {
        Log4jReset.resetConfiguration(null);
        return;
    }
}
