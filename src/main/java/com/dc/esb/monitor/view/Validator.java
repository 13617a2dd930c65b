/*
 * Declares a JSF-style validator method whose empty body accepts any value.
 */
package com.dc.esb.monitor.view;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class Validator {
	public void isNumber(FacesContext fc, UIComponent ui, Object parameters)
	{
	}
}
