/*
 * Maps a 0-5 rating to one of eleven star drawables through a lazily created shared instance.
 */
package com.privodex.utils;

import unnamed.R;

public class RatingIconProvider {
	private static RatingIconProvider instance;
	
	/**
	 * Indexed by the rating times ten, truncated, so indices 0..50 cover ratings 0.0 to 5.0.
	 */
	int[] ratingIcons = new int[51];
	
	public static RatingIconProvider getInstance() {
		if(instance == null) {
			instance = new RatingIconProvider();
		}
		return instance;
	}
	
	private RatingIconProvider() {
		for(int i = 0 ; i < ratingIcons.length ; i++) {
			// Bands of five indices centre on each half step: 3-7 is half a star, 8-12 one star,
			// and 48-50 five stars.
			if(i <= 2) {
				ratingIcons[i] = R.drawable.rating_zero;
			}
			else if(i >= 3 && i <= 7) {
				ratingIcons[i] = R.drawable.rating_half;
			}
			else if(i >= 8 && i <= 12) {
				ratingIcons[i] = R.drawable.rating_one;
			}
			else if(i >= 13 && i <= 17) {
				ratingIcons[i] = R.drawable.rating_one_half;
			}
			else if(i >= 18 && i <= 22) {
				ratingIcons[i] = R.drawable.rating_two;
			}
			else if(i >= 23 && i <= 27) {
				ratingIcons[i] = R.drawable.rating_two_half;
			}
			else if(i >= 28 && i <= 32) {
				ratingIcons[i] = R.drawable.rating_three;
			}
			else if(i >= 33 && i <= 37) {
				ratingIcons[i] = R.drawable.rating_three_half;
			}
			else if(i >= 38 && i <= 42) {
				ratingIcons[i] = R.drawable.rating_four;
			}
			else if(i >= 43 && i <= 47) {
				ratingIcons[i] = R.drawable.rating_four_half;
			}
			else if(i > 47) {
				ratingIcons[i] = R.drawable.rating_five;
			}
		}
	}
	
	public int getIconForRating(Double rating){
		Double r = rating*10;
		// E.g. 3.7 gives index 37, three and a half stars, while 3.8 gives 38, four stars; a
		// rating of 5.1 or more indexes past the array and throws.
		return ratingIcons[r.intValue()];
	}
}
