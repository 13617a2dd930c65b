/*
 * JSF converter that turns submitted text into UTF-8 bytes and turns bytes back into text.
 */
package com.dc.esb.monitor.view;

import com.dc.util.StringUtils;

import java.io.UnsupportedEncodingException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

public class ByteConverter implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component,
			String value) {
		try {

			// Input that isEmptyString rejects becomes a zero-length array, not null.
			if (!StringUtils.isEmptyString(value)) {
				return value.getBytes("utf-8");
			} else {
				return "".getBytes("utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component,
			Object value) {
		if (value != null) {
			try {
				// The model value must be a byte[] or the cast fails; UTF-8 is a charset every
				// Java platform must support.
				return new String((byte[]) value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

}
