/*
 * Serializable holder for a list of restaurants and a list of categories, both starting empty.
 */
package com.privodex.utils;

import com.privodex.model.Restaurant;
import com.privodex.model.filter.Category;

import java.io.Serializable;
import java.util.ArrayList;

public class RestaurantGroups implements Serializable {

	ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();
	ArrayList<Category> categories = new ArrayList<Category>(); 
	
	/**
	 * Returns the live list, so callers' edits change this object.
	 */
	public ArrayList<Restaurant> getRestaurants () {
		return restaurants;
	}
}
