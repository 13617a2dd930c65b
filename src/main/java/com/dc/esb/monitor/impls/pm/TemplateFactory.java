/*
 * Renders Velocity templates chosen by bind type. A lazily created single instance sets up a
 * Velocity engine that loads templates from the classpath, along with the resource bundle
 * com.dc.esb.monitor.impls.pm.bindtemplate, which maps each bind type to a template file name
 * under the vm package directory. getTemplate returns the parsed template, and merge renders it
 * into a string.
 */
package com.dc.esb.monitor.impls.pm;

import java.io.StringWriter;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class TemplateFactory {
    private static TemplateFactory instance = null;
    private VelocityEngine ve = new VelocityEngine();
    private ResourceBundle resourceBundle;

    public static TemplateFactory getInstance() throws Exception {
        if (instance == null)
            instance = new TemplateFactory();
        return instance;
    }

    /**
     * Fails if the engine cannot initialise or the bundle is not found. getInstance then throws
     * and keeps no instance, so the next call tries again.
     */
    private TemplateFactory() throws Exception {
        ve.setProperty("resource.loader", "class");
        ve.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        ve.setProperty("file.resource.loader.path", "com/dc/esb/monitor/impls/pm/vm/");
        ve.init();
        resourceBundle = ResourceBundle.getBundle("com.dc.esb.monitor.impls.pm.bindtemplate");
    }

    public Template getTemplate(String bindtype) throws ResourceNotFoundException, ParseErrorException, Exception {
        // A bind type with no entry in the bundle makes getString throw MissingResourceException.
        // The file name found is appended to the vm directory path, so an entry value "tcp.vm"
        // loads com/dc/esb/monitor/impls/pm/vm/tcp.vm.
        String vmName = resourceBundle.getString(bindtype);

        return ve.getTemplate("com/dc/esb/monitor/impls/pm/vm/" + vmName, "utf-8");
    }

    /**
     * Renders the template for the type with the given context and returns the text. The template
     * is read as UTF-8, as in getTemplate.
     */
    public String merge(VelocityContext context, String type) throws ResourceNotFoundException, ParseErrorException, Exception {
        String vmName = resourceBundle.getString(type);
        StringWriter writer = new StringWriter();
        ve.mergeTemplate("com/dc/esb/monitor/impls/pm/vm/" + vmName, "utf-8", context, writer);
        return writer.toString();
    }
}
