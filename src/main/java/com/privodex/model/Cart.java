/*
 * Holds the cart's products together with the promotions, day and hour used to price them, and
 * computes totals and item counts over that list. When promotions are present, an add splits the
 * product into one clone per unit, and both add and remove reapply promotions to the whole list
 * through PromotionCalculator. Without promotions, a product already in the cart has its count
 * increased instead. clear resets products, promotions and the featured-product fields together.
 */
package com.privodex.model;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.PromotionCalculator;

public class Cart implements Serializable{

	private static final long serialVersionUID = 6920651151721534412L;
	
	
	/**
	 * getProducts returns this same list, so changes made through it skip promotion reapplication.
	 */
	private ArrayList<MenuProduct> mProducts;
	
	
	 ArrayList<PizzaPizzaPromotion> promotions;
	 
	 int dayOfWeek;
	 
	 int hour;
	 
	 private boolean featuredProducts;


	 private Long featuredProductsId;
	 

	 
	public Cart() {
		super();
		// dayOfWeek and hour start at 0 and are passed as they are to applyPromotions on every add
		// and remove.
		dayOfWeek = 0;
		hour = 0;
		this.mProducts = new ArrayList<MenuProduct>();
	}

	public boolean hasProducts()
	{
		return !mProducts.isEmpty();
	}
	
	public ArrayList<MenuProduct> getProducts()
	{
		return mProducts;
	}
	
	/**
	 * Returns the last index whose element equals mProduct, and 0 when none does. A match at
	 * position 0 and no match at all therefore give the same result.
	 */
	public int getMenuProductIndex(MenuProduct mProduct)
	{
		int posId = 0;
		for(int n = 0;n<mProducts.size();n++)
		{
			if(mProduct.equals(mProducts.get(n)))
			{
				posId = n;
			}
		}
		return posId;
	}
	
	private boolean addProduct(MenuProduct mProduct, boolean alreadyInCart, boolean pickupType)
	{
		boolean result = false;
		try {
				if(PromotionCalculator.getInstance().hasPromotions(promotions))// application to count mode
				{
					result = false;
					// For example, a product with count 3 becomes three clones of count 1, each
					// stored as its own entry. result reflects only the last add, and it stays
					// false for a count of 0.
					for(int n=0; n<mProduct.getCount(); n++)
					{
						MenuProduct mProductClone = (MenuProduct)(mProduct.clone());
						mProductClone.setCount(1);
						result = mProducts.add(mProductClone);
					}
					
					// Promotions are recalculated over the whole list after all the clones are in,
					// using the cart's day and hour.
					PromotionCalculator.getInstance().applyPromotions(pickupType, mProducts, promotions, this.getDayOfWeek(), this.getHour());
				}
				else
					if(!PromotionCalculator.getInstance().hasPromotions(promotions) && alreadyInCart)
					{
						// alreadyInCart comes from contains, so indexOf finds the first equal
						// entry. Its count grows by the added count; for example, 2 in the cart
						// plus 3 added gives 5.
						int idx = mProducts.indexOf(mProduct);
						MenuProduct mProductInCart = mProducts.get(idx);
						mProductInCart.setCount(mProductInCart.getCount() + mProduct.getCount());
						result = true;
					}
					else
					{
						result = mProducts.add(mProduct);
					}
		} catch (Exception e) {
			// Any failure, including a failed clone, is printed and reported as false. Clones
			// added before the failure remain in the list.
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Removes by position, so a bad idx throws IndexOutOfBoundsException. Promotions are then
	 * reapplied to the remaining products.
	 */
	public MenuProduct remove(int idx, boolean pickupType)
	{
		MenuProduct removedProd = mProducts.remove(idx);
		
		if(PromotionCalculator.getInstance().hasPromotions(promotions))
			PromotionCalculator.getInstance().applyPromotions(pickupType, mProducts, promotions, this.getDayOfWeek(), this.getHour());
		
		return removedProd;
	}
	
	public boolean add(MenuProduct mProduct, boolean pickupType)
	{
		boolean result = false;
		try {
			result = addProduct(mProduct, mProducts.contains(mProduct), pickupType);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sums each product's calculateMenuProductTotal(false); getAmountTotal uses the no-argument
	 * overload instead.
	 */
	public Double getAmountSubTotal()
	{
		double subTotal = 0;
		for(MenuProduct product: mProducts)
		{
			subTotal+= product.calculateMenuProductTotal(false);
		}
		return subTotal;
	}
	
	public Double getAmountTotal()
	{
		double total = 0;
		for(MenuProduct product: mProducts)
		{
			total+=product.calculateMenuProductTotal();
		}
		return total;
	}
	/**
	 * Sums counts rather than entries, so a count-3 product adds 3 whether it is stored once or as
	 * three clones.
	 */
	public int cartItemsQuantity(){
		int quant = 0;
		for(MenuProduct product: mProducts)
		{
			quant+=product.getCount();
		}
		return quant;
	}
	
	public void clear()
	{
		mProducts.clear();
		
		// promotions is null until setPromotions is called. The list is emptied in place, so it
		// also empties for anyone holding the same list reference.
		if(promotions != null)
			promotions.clear();
		
		this.featuredProducts = false;
		this.featuredProductsId = null;
	}

	public ArrayList<PizzaPizzaPromotion> getPromotions() {
		return promotions;
	}

	public void setPromotions(ArrayList<PizzaPizzaPromotion> promotions) {
		this.promotions = promotions;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public boolean hasFeaturedProducts() {
		return featuredProducts;
	}

	public void setFeaturedProducts(boolean featuredProducts) {
		this.featuredProducts = featuredProducts;
	}

	public Long getFeaturedProductsId() {
		return featuredProductsId;
	}

	public void setFeaturedProductsId(Long featuredProductsId) {
		this.featuredProductsId = featuredProductsId;
	}

}
