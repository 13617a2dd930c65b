/*
 * Answers every request, whatever its HTTP method, with an HTML page listing the ESBVersion
 * fields: the version in hexadecimal, the build number, the patch name and the build time. It
 * overrides service(ServletRequest, ServletResponse) directly, so HttpServlet's per-method
 * dispatch to doGet or doPost never happens. The fields are static and are read through an
 * ESBVersion instance.
 */
package com.renribex.version;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class ESBVersionServer extends HttpServlet {

    private static MyLog log = MyLogHelper.getFactory().getLog(ESBVersionServer.class);

    private ESBVersion version = new ESBVersion();

    public void init() {

        try {
            // This is the no-argument GenericServlet init hook. A ServletException from it is
            // printed and initialization continues.
            super.init();
        } catch (ServletException e) {
            e.printStackTrace();
        }

        if (version == null) {
            version = new ESBVersion();
        }
    }

    public void service(final ServletRequest req, final ServletResponse res) {
        // The charset is set before getWriter is called, which is what makes the writer produce
        // UTF-8.
        res.setContentType("text/html;charset=UTF-8");

        PrintWriter writer = null;
        try {
            writer = res.getWriter();
        } catch (IOException e) {
            e.printStackTrace();
        }

        writer.println("<html>");
        writer.println("<head>");
        writer.println("</head>");
        writer.println("<body>");
        writer.println("<br>");
        writer.println("<br>");
        writer.println("<br>");
        writer.println("<br>");
        writer.println("<DIV ALIGN=LEFT>");
        writer.println("<p style=\"color:red\" STYLE=\"font-size:40\">");
        writer.println("Sm@rtESB_5.0 version informations:");
        writer.println("</p>");

        writer.println("<DIV ALIGN=LEFT>");
        writer.println("<p style=\"color:blue\" STYLE=\"font-size:30\">");
        // %x prints lowercase hex without zero padding, so the value 0x0001007c is shown as
        // 0x1007c.
        writer.println("version is: " + String.format("0x%x", version.version));
        writer.println("</p>");

        writer.println("<DIV ALIGN=LEFT>");
        writer.println("<p style=\"color:blue\" STYLE=\"font-size:30\">");
        writer.println("buildNumber is: " + version.buildNumber);
        writer.println("</p>");

        writer.println("<DIV ALIGN=LEFT>");
        writer.println("<p style=\"color:blue\" STYLE=\"font-size:30\">");
        writer.println("patchName is: " + version.patchName);
        writer.println("</p>");

        writer.println("<DIV ALIGN=LEFT>");
        writer.println("<p style=\"color:blue\" STYLE=\"font-size:30\">");
        writer.println("buildTime is: " + version.buildTime);
        writer.println("</p>");

        writer.println("</body></html>");
    }

}
