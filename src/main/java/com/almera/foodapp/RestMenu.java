package com.almera.foodapp;

import android.graphics.Bitmap;

/**
 * Class represents one item in Menu. Can be category and menu item.
 * 
 * 
 */
public class RestMenu {
	/**
	 * Selects the row layout in RestMenuAdapter. promo and info are read only for categories;
	 * price, origPrice and photo are read only for items. The string fields that are read must not
	 * be null.
	 */
	public boolean item; // false=category,true=item(food)
	public String name;
	public String description;
	public String price;
	/**
	 * An empty string means there is no discounted price to show.
	 */
	public String origPrice;
	public String promo;
	public String info;
	public Bitmap photo;

	/**
	 * Constructor for creating object with default values for member variables.
	 */
	public RestMenu() {
		// Default constructor.
	}

	/**
	 * Constructor for object creation. This constructor is used when creating
	 * objects from available data.
	 * 
	 * @param item
	 *            if this RestMenu item is menu item or category. True=item
	 * @param name
	 *            name of RestMenu item
	 * @param description
	 *            description of RestMenu item
	 * @param price
	 *            price of RestMenu item
	 * @param origPrice
	 *            original price of RestMenu item
	 * @param promo
	 *            discount of category.
	 * @param info
	 *            additional info of category.
	 * @param photo
	 *            photo of RestMenu item.
	 */
	public RestMenu(boolean item, String name, String description, String price, String origPrice, String promo,
			String info, Bitmap photo) {
		this.item = item;
		this.name = name;
		this.description = description;
		this.price = price;
		this.origPrice = origPrice;
		this.promo = promo;
		this.info = info;
		this.photo = photo;
	}

}
