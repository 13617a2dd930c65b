package com.dc.esb.monitor.view.component;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered entries (foods) of a positioned identify rule: xpaths, or "from~to" positions of a
 * fixed-format message. The console adds and removes them one at a time.
 */
public class PositionedData {
	@Expose
	private List<String> FOODS = new ArrayList<String>();

	public List<String> getFOODS() {
		return FOODS;
	}

	public void setFOODS(List<String> foods) {
		this.FOODS = foods;
	}

	/**
	 * Returns the same live list as getFOODS, not a copy.
	 */
	public List<String> getAvailableFoods() {
		return FOODS;
	}

	public void addFood(String food) {
		FOODS.add(food);
	}

	/**
	 * Removes by position. An index out of range throws IndexOutOfBoundsException.
	 */
	public void removeFood(int index) {
		FOODS.remove(index);
	}
}
