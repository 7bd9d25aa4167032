package com.almera.foodapp;

/**
 * Basic class for handling data about ordered items inside one restaurant.
 *
 */
public class ShoppingCart {
	public String name;
	public String description;
	public String price;
	public String info;
	
	public ShoppingCart() {
	}
	
	/**
	 * All fields, price included, are plain strings; nothing here parses or checks them.
	 */
	public ShoppingCart(String name, String description, String price, String info) {
		this.name= name;
		this.description= description;
		this.price= price;
		this.info= info;
	}
}
