/*
 * Holds one restaurant's listing data, filled by Gson from the JSON keys named in each
 * @SerializedName, together with client-side state such as distance, selected delivery time and
 * checkout flags. A few getters derive their result instead of returning the field: areas and top
 * categories are split on commas, the description has line-break tags converted, and an empty
 * rating reads as "0". Natural ordering combines fixed keys with the static sortBy, which callers
 * set before sorting, while equality and hashing rest on id alone. setDeliveryType keeps the
 * delivery-type string and its enum in step.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Until;
import com.privodex.model.filter.Category;
import com.privodex.services.restaurantmanager.ValidateCoordinatesResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The natural order is not consistent with equals: compareTo can return 0 for two restaurants with
 * different ids when every key down to the name ties, and can order two objects with the same id
 * apart.
 */
public class Restaurant implements Serializable, Comparable<Restaurant> {

	private static final long serialVersionUID = 1956734654107101730L;

	/**
	 * NONE is only the field's starting value; setDeliveryType maps every input to one of the
	 * other three.
	 */
	public enum DeliveryType {
		DELIVERY,PICK_UP,ALL,NONE
	}

	/**
	 * Each constant except NONE picks one key in compareTo; NONE, like a null sortBy, adds no key.
	 */
	public enum SortType {
		DISCOUNT,DISTANCE,RATING,TIME,AMOUNT,AZ,NEW,FAVORITES,HOME,NONE
	}

	/**
	 * Static, so one value governs the ordering of every Restaurant at once; set it before sorting
	 * and leave it unchanged until the sort finishes, or the comparator's answers shift mid-sort.
	 * Java serialization does not store static fields, so it is not saved with an instance.
	 */
	public static SortType sortBy;

	@SerializedName("id") 
	Long id;

	@SerializedName("rating") 
	String avgRating;

	@SerializedName("ratingScore") 
	String ratingScore;

	@SerializedName("name")
	String name;

	@SerializedName("logo") 
	String logo;

	@SerializedName("shippingAmount")
	Double shippingAmount;

	/**
	 * Gson builds this class through its no-arg constructor, so field initializers like this false
	 * survive when the JSON omits the key; an explicit JSON null still overwrites it.
	 */
	@SerializedName("shippingAmountIsPercentage")
	Boolean restaurantShippingAmountIsPerecentage = false;

	@SerializedName("discount")
	Integer discount;

	@SerializedName("minDeliveryAmount")
	Double minDeliveryAmount; 

	@SerializedName("opened")
	int opened;

	@SerializedName("deliveryTime")
	String deliveryTime;

	@SerializedName("deliveryTimeOrder")
	Double deliveryTimeOrder;

	@SerializedName("deliveryType")
	String deliveryTypeString;

	public DeliveryType deliveryTypeEnum = DeliveryType.NONE;

	@SerializedName("deliveryTimeMaxMinutes")
	int deliveryTimeMaxMinutes;

	@SerializedName("description")
	String description;

	@SerializedName("link")
	String restaurantLink;

	@SerializedName("latitude")
	Double latitude;

	@SerializedName("longitude")
	Double longitude;

	@SerializedName("phone")
	String phone;

	@SerializedName("areas")
	String areas;

	@Until(1.1)
	@SerializedName("paymentMethods")
	ArrayList<PaymentMethod> paymentMethods;

	@SerializedName("shippingAmountRanges")
	ArrayList<ShippingAmountRange> shippingAmountRanges;

	@SerializedName("favoriteByUser")
	Boolean favorite = false;

	@SerializedName("topCategories")
	String topCategories;

	@SerializedName("callTrackingPhone")
	String callTrackingPhone;

	@SerializedName("isGoldVip")
	boolean goldVip;

	@SerializedName("homeVip")
	Boolean homeVip = false;

	private String landingHeader;

	@SerializedName("firstOrderDiscount")
	double firstOrderDiscount;

	@SerializedName("isNew")
	boolean isNew;

	@SerializedName("restaurantRegisteredDate")
	String restaurantRegisteredDate;

	@SerializedName("sortingDistance")
	Double sortingDistance;

	@SerializedName("restaurantTypeId")
	int restaurantTypeId;

	@SerializedName("validReviewsCount")
	Integer validReviewsCount;

	@SerializedName("hasCeps")
	Boolean hasCeps = false;

	@SerializedName("mandatoryIdentityCard")
	Boolean mandatoryIdentityCard = false;

	@SerializedName("mandatoryAddressConfirmation")
	Boolean mandatoryAddressConfirmation = false;

	@SerializedName("categories")
	ArrayList<Category> categoriesObject;

	@SerializedName("allCategories")
	String categories;

	@SerializedName("marks")
	ArrayList<String> marks;

	@SerializedName("schedules")
	ArrayList<RestaurantSchedule> restaurantSchedule;

	@SerializedName("maxShippingAmount")
	Double maxShippingAmount;

	@SerializedName("country")
	Country country;

	@SerializedName("acceptsPreOrder")
	boolean acceptsPreOrder;

	@SerializedName("mandatoryPaymentAmount")
	boolean mandatoryPaymentAmount;

	@SerializedName("stamps")
	Stamp stamps;

	@SerializedName("generalScore")
	Double generalScore;

	@SerializedName("weighing")
	Double weighing;

	@SerializedName("delivers")
	boolean deliversToCoordinates;

	/**
	 * Unlike the other Boolean flags it has no default, so it stays null unless the JSON or
	 * setFavoriteByOrders supplies it; compareTo and isFavoriteByOrders both unbox it and need it
	 * non-null.
	 */
	@SerializedName("favoriteByOrders")
	Boolean favoriteByOrders;

	private ValidateCoordinatesResult validateCoordinatesObject;
	private double distanceFromMe = 0.0;
	private boolean logoAlreadyLoaded = false;
	/**
	 * Starts at -1.0 rather than 0 and keeps that value until setUserOrderDiscount replaces it.
	 */
	private double userOrderDiscount = -1.0;
	private boolean isPickUp = false;
	private String deliveryTimeSelected = "";
	private String deliveryCompleteDate = "";
	private String restoDate = "";
	private boolean alredyCalledCheckoutSuccessfulDate = false;
	private boolean justOpened = false;

	@SerializedName("nextHour")
	String nextHour;

	/**
	 * Unboxes favorite, which must be non-null; the initializer keeps it false when the JSON has
	 * no favoriteByUser key.
	 */
	public boolean isFavorite() {
		return favorite;	
	}

	public void setFavorite(Boolean favorite) {
		this.favorite = favorite;
	}

	public String getCallTrackingPhone() {
		return callTrackingPhone;
	}

	public void setCallTrackingPhone(String callTrackingPhone) {
		this.callTrackingPhone = callTrackingPhone;
	}

	public boolean isGoldVip() {
		return goldVip;
	}

	public void setGoldVip(boolean goldVip) {
		this.goldVip = goldVip;
	}

	public String getLandingHeader() {
		return landingHeader;
	}

	public void setLandingHeader(String landingHeader) {
		this.landingHeader = landingHeader;
	}

	public double getFirstOrderDiscount() {
		return firstOrderDiscount;
	}

	public void setFirstOrderDiscount(double firstOrderDiscount) {
		this.firstOrderDiscount = firstOrderDiscount;
	}

	public ArrayList<ShippingAmountRange> getShippingAmountRanges() {
		return shippingAmountRanges;
	}

	public void setShippingAmountRanges(
			ArrayList<ShippingAmountRange> shippingAmountRanges) {
		this.shippingAmountRanges = shippingAmountRanges;
	}

	public ArrayList<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}

	public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}

	public String[] getAreas() {		
		// Splits the comma-separated string as stored, without trimming: "north, south" gives
		// ["north", " south"]; a null field gives null.
		return areas==null ? null :areas.split(",");
	}

	public void setAreas(String areas) {
		this.areas = areas;
	}

	public String getAvgRating() {
		// An empty stored rating reads as "0", so "" returns "0" and "4.5" returns itself; the
		// field must be non-null.
		return avgRating.length()>0? avgRating : "0";
	}

	public void setAvgRating(String avgRating) {
		this.avgRating = avgRating;
	}

	public String getDescription() {
		// Converts both line-break tag forms to newlines and drops closing bold tags, then writes
		// the result back into the field, so later calls see already-converted text:
		// "Tacos<br/>Pizza" becomes "Tacos\nPizza". The field must be non-null.
		description=description.replace("<br />", "\n");
		description=description.replace("<br/>", "\n");
		description=description.replace("</b>", "");
		return description; 
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public Double getMinDeliveryAmount() {
		return minDeliveryAmount;
	}

	public void setMinDeliveryAmount(Double minDeliveryAmount) {
		this.minDeliveryAmount = minDeliveryAmount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOpened() {
		return opened;
	}

	public void setOpened(int opened) {
		this.opened = opened;
	}

	public ArrayList<RestaurantSchedule> getRestaurantSchedule() {
		return restaurantSchedule;
	}

	public void setRestaurantSchedule(
			ArrayList<RestaurantSchedule> restaurantSchedule) {
		this.restaurantSchedule = restaurantSchedule;
	}

	public Double getShippingAmount() {
		return shippingAmount;
	}

	public void setShippingAmount(Double shippingAmount) {
		this.shippingAmount = shippingAmount;
	}

	public Boolean isRestaurantShippingAmountIsPerecentage() {
		return restaurantShippingAmountIsPerecentage;
	}

	public void setRestaurantShippingAmountIsPerecentage(
			Boolean restaurantShippingAmountIsPerecentage) {
		this.restaurantShippingAmountIsPerecentage = restaurantShippingAmountIsPerecentage;
	}

	public String getTopCategories() {
		return topCategories;
	}
	
	public String[] getTopCategoriesAsString() {
		// Unlike getAreas this never returns null: a null field is split as an empty string,
		// giving a one-element array, while "a,b" gives ["a","b"].
		return topCategories==null ? "".split(",") : topCategories.split(",");
	}

	public void setTopCategories(String topCategories) {
		this.topCategories = topCategories;
	}

	public Integer getDiscount() {
		return discount;
	}

	public void setDiscount(Integer discount) {
		this.discount = discount;
	}

	public int getValidReviewsCount() {
		// Unboxes validReviewsCount, which must be non-null; compareTo's RATING tie-break reads
		// the same field.
		return validReviewsCount;
	}

	public void setValidReviewsCount(Integer validReviewsCount) {
		this.validReviewsCount = validReviewsCount;
	}

	public String getDeliveryTime() {
		return deliveryTime;
	}

	public void setDeliveryTime(String deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	/**
	 * Starts as an empty list, so getSections returns an empty list rather than null until
	 * setSections replaces it.
	 */
	private ArrayList<MenuSection> sections = new ArrayList<MenuSection>();

	public ArrayList<MenuSection> getSections() {
		return sections;
	}

	public void setSections(ArrayList<MenuSection> sections) {
		this.sections = sections;
	}

	@Override
	public String toString() {
		return name;
	}

	public String getJSON() {
		// Builds a fragment with single quotes, not a full JSON object: id 42 gives
		// 'Restaurant':{'RestaurantID':42}, and a null id prints as null.
		String tmp="'Restaurant':{'RestaurantID':"+this.id+"}";
		return tmp;		
	}


	/**
	 * Same as sections: empty, not null, unless setReviews passes null.
	 */
	private ArrayList<Review> reviews = new ArrayList<Review>();

	public ArrayList<Review> getReviews() {
		return reviews;
	}

	public void setReviews(ArrayList<Review> reviews) {
		this.reviews = reviews;
	}

	public boolean isDeliveryTimeEnabled()
	{
		// Whitespace-only text counts as absent, since it is trimmed first: "  " gives false,
		// "30-40" gives true.
		return deliveryTime!=null && !deliveryTime.trim().isEmpty();
	}

	/**
	 * This check and the two after it treat null and any value of zero or less as disabled:
	 * discount 0 gives false, 10 gives true.
	 */
	public boolean isDiscountEnabled()
	{
		return discount!=null && discount>0;
	}

	public boolean isShippingEnabled()
	{
		return shippingAmount!=null && shippingAmount > 0;
	}

	public boolean isMinDeliveryEnabled()
	{
		return minDeliveryAmount!=null && minDeliveryAmount>0;
	}

	public ValidateCoordinatesResult getValidateCoordinatesObject() {
		return validateCoordinatesObject;
	}

	public void setValidateCoordinatesObject(
			ValidateCoordinatesResult validateCoordinatesObject) {
		this.validateCoordinatesObject = validateCoordinatesObject;
	}

	public boolean isDeliversToCoordinates() {
		return deliversToCoordinates;
	}

	public void setDeliversToCoordinates(boolean deliversToCoordinates) {
		this.deliversToCoordinates = deliversToCoordinates;
	}

	public String getRestaurantLink() {
		return restaurantLink;
	}

	public void setRestaurantLink(String restaurantLink) {
		this.restaurantLink = restaurantLink;
	}

	public double getDistanceFromMe() {
		return distanceFromMe;
	}

	public void setDistanceFromMe(double distanceFromMe) {
		this.distanceFromMe = distanceFromMe;
	}

	public boolean isJustOpened() {
		return justOpened;
	}

	public void setJustOpened(boolean justOpened) {
		this.justOpened = justOpened;
	}

	public Boolean isMandatoryIdentityCard() {
		return mandatoryIdentityCard;
	}

	public void setMandatoryIdentityCard(Boolean mandatoryIdentityCard) {
		this.mandatoryIdentityCard = mandatoryIdentityCard;
	}

	public ArrayList<Category> getCategoriesObject() {
		return categoriesObject;
	}

	public void setCategoriesObject(ArrayList<Category> categoriesObject) {
		this.categoriesObject = categoriesObject;
	}

	public ArrayList<String> getMarks() {
		return marks;
	}

	public void setMarks(ArrayList<String> marks) {
		this.marks = marks;
	}

	public Boolean getMandatoryAddressConfirmation() {
		return mandatoryAddressConfirmation;
	}

	public void setMandatoryAddressConfirmation(Boolean mandatoryAddressConfirmation) {
		this.mandatoryAddressConfirmation = mandatoryAddressConfirmation;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	public Stamp getStamps() {
		return stamps;
	}

	public void setStamps(Stamp stamps) {
		this.stamps = stamps;
	}

	public Double getGeneralScore() {
		return generalScore;
	}

	public void setGeneralScore(Double generalScore) {
		this.generalScore = generalScore;
	}

	/**
	 * Orders by, in turn: the "header" rule, higher restaurantTypeId first, lower opened first,
	 * the sortBy key, favoriteByOrders true first, higher weighing first, and name A to Z; each
	 * later key is consulted only when all earlier ones tie. Every field read by the keys reached
	 * must be non-null, including favoriteByOrders and weighing on any tie.
	 */
	@Override
	public int compareTo(Restaurant another) {
		int comparison;
		// A restaurant named "header" always sorts before any other one; two "header" entries
		// compare as equal.
		if(this.getName().equals("header") || another.getName().equals("header")){
			// Computes 1 or 0 per side: this "header" against a normal entry gives 0-1 = -1, so
			// this sorts first; the reverse gives 1-0 = 1.
			comparison=(another.getName().equals("header")?1:0)-(this.getName().equals("header")?1:0);
		}else{
			// Subtracts this from another, so the larger type id comes first: this 3 against
			// another 1 gives 1-3 = -2.
			comparison= another.restaurantTypeId-this.restaurantTypeId;
			if(comparison==0)
				comparison=this.opened- another.opened;
			if(comparison==0){
				// A null sortBy, like NONE through default, leaves comparison at 0 and drops
				// straight to the shared tie-breakers.
				if(sortBy!=null){
					switch (sortBy) {
					case DISCOUNT:
						// Reversed operands give descending order, so a discount of 20 sorts ahead
						// of 10; DISTANCE, TIME and AMOUNT below use this-first operands and sort
						// ascending.
						comparison=another.discount.compareTo(this.discount);
						break;
					case DISTANCE:
						comparison=this.sortingDistance.compareTo(another.sortingDistance);
						break;
					case RATING:
						// Uses ratingScore only when both sides have one, otherwise falls back to
						// avgRating; either way the values are compared as strings in descending
						// lexicographic order.
						if(this.ratingScore!=null && another.ratingScore!=null)
							comparison=another.ratingScore.compareTo(this.ratingScore);
						else
							comparison=another.avgRating.compareTo(this.avgRating);

						if(comparison==0){
							// On a rating tie the restaurant with more valid reviews comes first.
							comparison=another.validReviewsCount.compareTo(this.validReviewsCount);
						}
						break;
					case TIME:
						comparison=this.deliveryTimeOrder.compareTo(another.deliveryTimeOrder);
						break;
					case AMOUNT:
						comparison=this.shippingAmount.compareTo(another.shippingAmount);
						break;
					case AZ:
						comparison=this.name.compareTo(another.name);
						break;
					case NEW:
						// Registered dates are compared as strings in descending order, so the
						// larger string sorts first.
						comparison=another.restaurantRegisteredDate.compareTo(this.restaurantRegisteredDate);
						break;
					case FAVORITES:
						// Boolean.compareTo ranks false below true, so reversing the operands puts
						// favorites first; HOME below does the same for homeVip.
						comparison=another.favorite.compareTo(this.favorite);
						break;
					case HOME:
						comparison=another.homeVip.compareTo(this.homeVip);
						break;
					default:
						break;
					}
				}
			}

			if(comparison==0){
				// Runs after any sort key, as do the two tie-breakers below; a true
				// favoriteByOrders sorts first.
				comparison=another.favoriteByOrders.compareTo(this.favoriteByOrders);
			}

			//ordenar por ponderado
			if(comparison==0){
				// Descending: a weighing of 0.9 sorts ahead of 0.4.
				comparison=another.weighing.compareTo(this.weighing);
			}

			if(comparison==0){
				// Final key: names ascending by String.compareTo, which is case-sensitive, so
				// "Zeta" sorts before "alpha".
				comparison=this.name.compareTo(another.name);
			}
		}
		return comparison;
	}

	public Boolean getHasCeps() {
		return hasCeps;
	}

	public void setHasCeps(Boolean hasCeps) {
		this.hasCeps = hasCeps;
	}

	public boolean isLogoAlreadyLoaded() {
		return logoAlreadyLoaded;
	}

	public void setLogoAlreadyLoaded(boolean logoAlreadyLoaded) {
		this.logoAlreadyLoaded = logoAlreadyLoaded;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public String getNextHour() {
		return nextHour;
	}

	public void setNextHour(String nextHour) {
		this.nextHour = nextHour;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Double getMaxShippingAmount() {
		return maxShippingAmount;
	}

	public void setMaxShippingAmount(Double maxShippingAmount) {
		this.maxShippingAmount = maxShippingAmount;
	}

	public boolean getMandatoryPaymentAmount() {
		return mandatoryPaymentAmount;
	}

	public void setMandatoryPaymentAmount(boolean mandatoryPaymentAmount) {
		this.mandatoryPaymentAmount = mandatoryPaymentAmount;
	}


	public double getUserOrderDiscount() {
		return userOrderDiscount;
	}

	public void setUserOrderDiscount(double userOrderDiscount) {
		this.userOrderDiscount = userOrderDiscount;
	}

	public boolean isPickUp() {
		return isPickUp;
	}

	public void setPickUp(boolean isPickUp) {
		this.isPickUp = isPickUp;
	}

	public boolean isAcceptsPreOrder() {
		return acceptsPreOrder;
	}

	public void setAcceptsPreOrder(boolean acceptsPreOrder) {
		this.acceptsPreOrder = acceptsPreOrder;
	}

	public String getDeliveryType() {
		return deliveryTypeString;
	}

	public void setDeliveryType(String deliveryTypeString) {
		// Matches case-insensitively, so "pick_up" gives PICK_UP; any other text, including "NONE"
		// or an empty string, maps to DELIVERY. The argument must be non-null.
		if(deliveryTypeString.equalsIgnoreCase("DELIVERY"))
			deliveryTypeEnum=DeliveryType.DELIVERY;
		else if(deliveryTypeString.equalsIgnoreCase("PICK_UP"))
			deliveryTypeEnum=DeliveryType.PICK_UP;
		else if(deliveryTypeString.equalsIgnoreCase("ALL"))
			deliveryTypeEnum=DeliveryType.ALL;
		else
			deliveryTypeEnum=DeliveryType.DELIVERY;
		// The string is kept exactly as passed, so getDeliveryType returns the caller's casing
		// while deliveryTypeEnum holds the normalized value.
		this.deliveryTypeString = deliveryTypeString;
	}

	public int getDeliveryTimeMaxMinutes() {
		return deliveryTimeMaxMinutes;
	}

	public void setDeliveryTimeMaxMinutes(int deliveryTimeMaxMinutes) {
		this.deliveryTimeMaxMinutes = deliveryTimeMaxMinutes;
	}
	
	public String getDeliveryTimeSelected() {
		return deliveryTimeSelected;
	}

	public void setDeliveryTimeSelected(String deliveryTimeSelected) {
		this.deliveryTimeSelected = deliveryTimeSelected;
	}
	
	public String getDeliveryCompleteDate() {
		return deliveryCompleteDate;
	}

	public void setDeliveryCompleteDate(String deliveryCompleteDate) {
		this.deliveryCompleteDate = deliveryCompleteDate;
	}
	
	public String getRestoDate() {
		return restoDate;
	}
	
	public void setRestoDate(String restoDate) {
		this.restoDate = restoDate;
	}

	public boolean isAlredyCalledCheckoutSuccessfulDate() {
		return alredyCalledCheckoutSuccessfulDate;
	}
	
	public void setAlredyCalledCheckoutSuccessfulDate(boolean alredyCalledCheckoutSuccessfulDate) {
		this.alredyCalledCheckoutSuccessfulDate = alredyCalledCheckoutSuccessfulDate;
	}
	
	public String getRatingScore() {
		return ratingScore;
	}

	public void setRatingScore(String ratingScore) {
		this.ratingScore = ratingScore;
	}

	public Double getSortingDistance() {
		return sortingDistance;
	}
	
	public void setSortingDistance(Double sortingDistance) {
		this.sortingDistance = sortingDistance;
	}

	public Double getDeliveryTimeOrder() {
		return deliveryTimeOrder;
	}

	public void setDeliveryTimeOrder(Double deliveryTimeOrder) {
		this.deliveryTimeOrder = deliveryTimeOrder;
	}

	public int getRestaurantTypeId() {
		return restaurantTypeId;
	}

	public void setRestaurantTypeId(int restaurantTypeId) {
		this.restaurantTypeId = restaurantTypeId;
	}

	public String getRestaurantRegisteredDate() {
		return restaurantRegisteredDate;
	}

	public void setRestaurantRegisteredDate(String restaurantRegisteredDate) {
		this.restaurantRegisteredDate = restaurantRegisteredDate;
	}

	public boolean isHomeVip() {
		// Unboxes homeVip, which starts false but must stay non-null if set later;
		// isFavoriteByOrders below has the same need and no default.
		return homeVip;
	}

	public void setHomeVip(Boolean homeVip) {
		this.homeVip = homeVip;
	}

	public boolean isFavoriteByOrders() {
		return favoriteByOrders;
	}

	public void setFavoriteByOrders(Boolean favoriteByOrders) {
		this.favoriteByOrders = favoriteByOrders;
	}

	public Double getWeighing() {
		return weighing;
	}

	public void setWeighing(Double weighing) {
		this.weighing = weighing;
	}

	/**
	 * Equality depends only on id. A non-Restaurant is never equal, and two null ids are equal.
	 * hashCode is also based on id, so hash-based collections agree with this equality.
	 */
	@Override
	public boolean equals(Object rest) {
		boolean response=false;
		if (rest instanceof Restaurant){
			Restaurant temp = (Restaurant) rest;
			if (this.id == null ? temp.getId() == null : this.id.equals(temp.getId()))
				response=true;
		}
		return response;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
	
	public boolean containsTags(String value){
		
		if(marks!=null){
			for (String tag : marks) {
				// Removes every "##" before comparing, then matches exactly and case-sensitively:
				// a mark "##vegan##" matches "vegan" but not "Vegan". A null marks list returns
				// false.
				String currentTag=tag.replace("##", "");
				if(currentTag.equals(value)){
					return true;
				}
			}
		}
		return false;		
	}
}
