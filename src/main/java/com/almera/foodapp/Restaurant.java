package com.almera.foodapp;

import android.graphics.Bitmap;

/**
 * Class represents one restaurants and its data.
 * 
 * 
 */
public class Restaurant {
	public String name;
	public String address;
	public String info;
	/**
	 * Blank, "0" or "null" means no sticker in RestaurantAdapter.
	 */
	public String promo;
	/**
	 * "closed" and "pre-order" are matched exactly; any other value is shown as open. This field,
	 * info and promo must not be null.
	 */
	public String working;
	public String position;
	public Bitmap logo;

	/**
	 * Constructor for creating object with default values for member variables.
	 */
	public Restaurant() {
		// Default constructor.
	}

	/**
	 * Constructor for object creation. This constructor is used when creating
	 * objects from available data.
	 * 
	 * @param logo
	 *            logo of restaurant
	 * @param name
	 *            name of restaurant
	 * @param address
	 *            address of restaurant
	 * @param promo
	 *            promo value; sticker is displayed if it is set
	 * @param info
	 *            additional info for restaurant
	 * @param working
	 *            if restaurant is open, closed or pre-order
	 * @param position
	 *            position info of the restaurant
	 */
	public Restaurant(Bitmap logo, String name, String address, String promo, String info, String working,
			String position) {
		this.logo = logo;
		this.name = name;
		this.address = address;
		this.info = info;
		this.promo = promo;
		this.working = working;
		this.position = position;
	}
}
