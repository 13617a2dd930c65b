package com.dc.eai.startup;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;

/**
 * Starts the platform's components: each line "name=class" of eai_components.properties on the
 * class path is created and registered with the ComponentManager. "-n" (the container's call)
 * starts them inside the calling program, with no server of their own.
 */
public class Bootstrap {

	public static void main(String[] args) throws Exception {
		ComponentManager manager = ComponentManagerGetter.getManager();
		InputStream in = Bootstrap.class.getClassLoader().getResourceAsStream("eai_components.properties");
		// A missing properties file means no components are registered and no error is raised.
		if (in == null) {
			return;
		}
		Properties components = new Properties();
		try {
			components.load(in);
		} finally {
			in.close();
		}
		// Properties has no fixed order, so components are created in no set order. The first
		// failure stops the rest.
		for (Map.Entry<Object, Object> e : components.entrySet()) {
			String name = ((String) e.getKey()).trim();
			// Each class needs an accessible no-argument constructor.
			manager.addComponent(name, Class.forName(((String) e.getValue()).trim()).newInstance());
		}
	}
}
