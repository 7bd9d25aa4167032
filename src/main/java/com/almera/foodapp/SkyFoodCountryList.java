package com.almera.foodapp;

import android.graphics.drawable.Drawable;

/**
 * One country in the country dialog: its name, the locale saved when it is chosen, and its flag.
 *
 */
public class SkyFoodCountryList {
	public String name;
	public String locale;
	public Drawable flag;

	public SkyFoodCountryList(String name, String locale, Drawable flag) {
		this.name = name;
		this.locale = locale;
		this.flag = flag;
	}
}
