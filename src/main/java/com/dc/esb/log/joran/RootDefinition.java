/*
 * Lists the appender references under the root element. Each one binds from a repeated child named
 * after the field, refs; the append-ref root name does not apply there.
 */
package com.dc.esb.log.joran;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "root")
public class RootDefinition extends AbstractDefinition {
	@XmlElement
	private List<AppenderRefDefinition> refs = new LinkedList<AppenderRefDefinition>();

	public List<AppenderRefDefinition> getRefs() {
		return refs;
	}

}
