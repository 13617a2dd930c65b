package com.dc.esb.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Reads a JSON object into nested maps: objects become maps, arrays lists, numbers doubles.
 */
public class Json2MapUtil {

	/**
	 * The anonymous TypeToken subclass keeps the generic map type at runtime for Gson.
	 */
	public static Map<String, Object> toMap(String json) {
		return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
		}.getType());
	}
}
