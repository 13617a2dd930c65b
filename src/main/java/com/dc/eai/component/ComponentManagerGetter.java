package com.dc.eai.component;

/**
 * Hands out the one ComponentManager of the program.
 */
public class ComponentManagerGetter {

	/**
	 * Created when this class loads, so every caller shares this one manager.
	 */
	private static final ComponentManager MANAGER = new ComponentManager();

	public static ComponentManager getManager() {
		return MANAGER;
	}
}
