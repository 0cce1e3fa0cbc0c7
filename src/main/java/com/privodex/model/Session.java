/*
 * Holds the app's running state in one serializable object: the signed-in user's profile and
 * preferences, the chosen country and city, saved addresses, the cart and checkout values,
 * deep-link parameters, payment gateway keys and server-driven feature flags. Most members are
 * plain accessors. The real logic is in lookups that take the active country from the selected
 * city or the selected country and match its code against configured lists of country codes.
 * Promotion and stamps checks parse MM/dd/yyyy start and end dates and compare them with today's
 * local midnight. The constructor seeds empty lists and a new cart, and setUserData copies profile
 * fields and shared lists from another Session.
 */
package com.privodex.model;

import android.content.Context;

import com.privodex.model.banner.Banner;
import com.privodex.model.banner.FeaturedProduct;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements Serializable so the whole state can be written and restored as one object;
 * serialization succeeds only if every non-transient field's type is serializable too.
 */
public class Session implements Serializable {
	/**
	 * Fixed serialization id; changing it makes sessions serialized earlier fail to deserialize
	 * with an InvalidClassException.
	 */
	private static final long serialVersionUID = -1700968065220304675L;
	private Street enteredStreet;
	private Address address;
	private ArrayList<Area> areasWithRestos;
	/**
	 * Country codes compared with Country.getCode() in both isCountryEnableSMS methods; while this
	 * is null, SMS counts as disabled for every country.
	 */
	private String[] countriesEnableSMS;
	private Cart cart;
	/**
	 * Country codes scanned by isCountryOptionalReview; a null array makes every country
	 * non-optional.
	 */
	private String[] countryOptionalReviewComments;
	private String restaurantListing = "";
	private String total ="";
	private String orderNotes = "";
	private String userAvatar;
	private String userName;
	private String userLastName;
	private PaymentMethod paymentMethod;
	private Address homeAddress;
	private boolean userReceivesReviewReminder;
	private String userEmail;
	private String userNickname;
	private boolean userFacebookAutoShare;
	private String[] countryEnableExitPoll;
	private boolean homeAddressChangedInCheckoutsuccessful = false;
	private boolean emailModificationAvailable;
	private boolean userReceivesNewsletter;
	private String userMobile;
	/**
	 * Static, so one value is shared by every Session instance and is left out of serialized
	 * state.
	 */
	public static double newMinimumFromValidateCoordinates = 0;
	private boolean GPSKnownError =false;
	private boolean userReceiveSMS;
	/**
	 * Saved addresses, searched by id in changesWhereMadeInSelectedAddress and replace; after
	 * setUserData this list is shared by reference with the source session.
	 */
	private ArrayList<Address> myLocations;
	private ArrayList<Area> areas;
	private String userUserIdentityCard;
	private City selectedCity;
	/**
	 * Sorted by country name whenever set through setAvailableCuntries, and searched by id in
	 * getCountryFromId.
	 */
	private ArrayList<Country> availableCuntries;
	private boolean firstOrderDiscountNotApplies = false;
	private int firstOrderDiscountNotAppliesValue = 0;
	private String contactPhone = "";
	private String deepLinkRestaurant;
	private String deepLinkCategory;
	private String deepLinkURL;
	private String deepLinkCompleteURL;
	private String deepLinkCountry;
	private String deepLinkLanding;
	private String deepLinkChain;
	private boolean s2criteria;
	/**
	 * Defaults to 0 rather than null; setUserData overwrites it with the other session's value.
	 */
	private Long migrationId = 0L;
	private boolean userReceivesPushOrderConfirmation ;
	private User.NotificationSmsType userOrderNotificationSMS;
	private boolean userReceivesPushNewsletter;
	private boolean userReceivesPushReviewReminder;
	private String userHash;
	/**
	 * Package-private, with a non-null default of NONE.
	 */
	Restaurant.DeliveryType homeResultsDeliveryType = Restaurant.DeliveryType.NONE;
	private Long userId = 0L;
	private String userCreditCardToken;
	private String userCreditCardType;
	/**
	 * Cleared back to false by clearCreditCardData together with the card token and type.
	 */
	private boolean hasToRefreshMPToken = false;
	private String shippingAmount = "";
	private Promotion promotion;
	private String latitudeForGoogleTracking;
	private String longitudeForGoogleTracking;
	private String decidirPublicAnswerKey;
	private String decidirOperationId;
	private long fraudCheckId;
	/**
	 * Production and staging gateway keys, read through getVisaNetItem and getEdenredItem, which
	 * cope with these being null.
	 */
	GatewayKeys visanetKeys;
	GatewayKeys edenredKeys;
	private CreditCard creditCard;
	/**
	 * The is* mode checks recognise only client-only, client-server and server-only; the setter
	 * never replaces this with null or an empty string.
	 */
	private String citiesMapperMode = "client-only";
	private boolean fallbackMechaniscmActivated =false;
	/**
	 * Keyed by country code and read through getSpecialTag.
	 */
	HashMap<String, ArrayList<SpecialTag>> tagsDictionary;
	private boolean deepLinkDiscount=false;
	ArrayList<Banner> banner;
	ArrayList<FeaturedProduct> featuredProduct;
	private String[] countryEnableCallTracking;
	ArrayList<CallTrackingText> callTrackingText;
	boolean cameFromCustomLanding = false;
	Loyalty loyalty;
	Double freeOrderAverage;
	int freeOrderPreviousOrderAmount;
	String freeOrderRestoName;
	int confirmMapLimit;
	boolean filteredStamps = false;
	boolean viewedStampInfo = false;
	private boolean decidirEnabled;
	/**
	 * Public and mutable, so any caller may change it directly; it starts at NONE.
	 */
	public Session.StampsLangToSearch stampsLangToSearch = Session.StampsLangToSearch.NONE;
	private double homeBannersRotationDelay;
	private boolean homeBannersAutoRotation;
	private double homeFPRotationDelay;
	private boolean homeFPAutoRotation;
	private boolean featuredProductsEnabled;
	private boolean noSmsFlowEnabled;
	/**
	 * Entries are matched by substring against the current country code in
	 * hasNewCategoriesEnabled.
	 */
	private String[] countryEnableNewCategories;
	private boolean mundipaggAmexEnabled;
	private boolean hideUserOrdersCountInComments;
	private Country selectedCountry;
	private boolean recentrlyResetPassword;
	public GatewayKeys getEdenredKeys() {
		return edenredKeys;
	}

	public void setEdenredKeys(GatewayKeys edenredKeys) {
		this.edenredKeys = edenredKeys;
	}

	public String getDeepLinkCountry() {
		return deepLinkCountry;
	}

	public void setDeepLinkCountry(String deepLinkCountry) {
		this.deepLinkCountry = deepLinkCountry;
	}

	/**
	 * Gives every list an empty instance and creates a fresh cart, so the list getters and
	 * toString work before any setter runs; selectedCity stays null until one is chosen.
	 */
	public Session () {
		myLocations = new ArrayList<>();
		areasWithRestos = new ArrayList<>();
		contactPhone = "";
		areas = new ArrayList<>();
		restaurantListing = "";
		selectedCity = null;
        availableCuntries = new ArrayList<>();
		firstOrderDiscountNotApplies = false;
		firstOrderDiscountNotAppliesValue = 0;
		homeAddressChangedInCheckoutsuccessful = false;
		cart = new Cart();
	}

	/**
	 * Builds a one-line dump of user, order and payment fields; it dereferences cart, so it relies
	 * on cart being non-null, as it is after construction unless setCart receives null.
	 */
	public String toString(){

		return "Session: " +
				" [userName] "+userName+
				" [userLastName] "+userLastName+
				" [userEmail] "+userEmail+
				" [orderNotes] "+orderNotes+
				" [total] "+total+
				" [cart] "+cart.toString()+
				" [contactPhone] "+contactPhone+
				" [paymentMethods] "+paymentMethod+
				" [orderNotes] "+orderNotes;
	}

	public ArrayList<Country> getAvailableCuntries() {
		return availableCuntries;
	}
	// Returns the last saved location with the same id whose street or door number differs from the given address
	public Address changesWhereMadeInSelectedAddress(Address add){
		Address modifiedAddress = null;

		// Scans every entry without stopping, so when several share the id the last differing one
		// is kept; the result is null when no id matches or every match has the same street and
		// door number. The given address needs a non-null id, street and door number, because
		// equals is called on each.
		for (int i = 0; i < getMyLocations().size(); i++) {
			if (add.getId().equals(getMyLocations().get(i).getId())) {
				Address savedAddress = getMyLocations().get(i);
				if (!add.getStreet().equals(savedAddress.getStreet()) || !add.getDoorNumber().equals(savedAddress.getDoorNumber()))
				{
					modifiedAddress = savedAddress;
				}
			}
		}
		return modifiedAddress;
	}

	/**
	 * Sets the card token and type to empty strings rather than null and turns off the token
	 * refresh flag.
	 */
	public void clearCreditCardData(){
		userCreditCardToken = "";
		userCreditCardType = "";
		hasToRefreshMPToken = false;
	}

	/**
	 * Overwrites in place every saved location whose id equals the given one; when none matches,
	 * the list is left unchanged and nothing is added.
	 */
	public void replace(Address address){
		for (int i = 0; i < getMyLocations().size(); i++) {
			if (address.getId().equals(getMyLocations().get(i).getId()))
				 getMyLocations().set(i, address);
		}

	}
	/**
	 * Sorts the passed list in place by country name and then stores that same list, so the
	 * caller's list is reordered and both refer to one object; a null list or a null country name
	 * throws.
	 */
	public void setAvailableCuntries(ArrayList<Country> availableCuntries) {
		Collections.sort(availableCuntries, new Comparator<Country>() {
			@Override
			public int compare(Country o1, Country o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
        this.availableCuntries = availableCuntries;
	}

	/**
	 * Needs a selected country; when getSelectedCountry() is null, this call throws.
	 */
	public ArrayList<City> getCitiesFromCountry(){
		return getSelectedCountry().getCities();
	}

	public City getSelectedCity() {
		return selectedCity;
	}
	public void setSelectedCity(City selectedCity) {
		this.selectedCity = selectedCity;
	}
	public String getUserHash() {
		return userHash;
	}
	public void setUserHash(String userHash) {
		this.userHash = userHash;
	}
	/**
	 * Logged-in state depends only on userHash being non-null, so an empty hash still counts as
	 * logged in.
	 */
	public boolean isLogged(){
		return userHash != null;
	}
	public String getUserMobile() {
		return userMobile;
	}
	public void setUserMobile(String userMobile) {
		this.userMobile = userMobile;
	}
	public boolean isUserReceiveSMS() {
		return userReceiveSMS;
	}
	public void setUserReceiveSMS(boolean userReceiveSMS) {
		this.userReceiveSMS = userReceiveSMS;
	}
	public ArrayList<Area> getAreas() {
		return areas;
	}
	public void setAreas(ArrayList<Area> areas) {
		this.areas = areas;
	}
	/**
	 * Reads only the selected city's country and returns null when no city is selected, unlike
	 * getCurrencySymbol, which falls back to the selected country.
	 */
	public String getCurrency(){
		return selectedCity != null ? 	selectedCity.getCountry().getCurrency() : null;
	}
    /**
     * Prefers the currency of the selected city's country, then that of the selected country, then
     * null; it returns the same getCurrency value as above and does no separate symbol lookup.
     */
    public String getCurrencySymbol(){
        return selectedCity != null ?   selectedCity.getCountry().getCurrency() : selectedCountry != null ? selectedCountry.getCurrency() : null;
    }
	public Street getEnteredStreet() {
		return enteredStreet;
	}
	public void setEnteredStreet(Street enteredStreet) {
		this.enteredStreet = enteredStreet;
	}

	public ArrayList<Address> getMyLocations() {
		return myLocations;
	}
	public void setMyLocations(ArrayList<Address> myLocations) {
		this.myLocations = myLocations;
	}
	public Address getAddress() {
		return address;
	}
	public void setAddress(Address address) {
		this.address = address;
	}
	public void setCountriesEnableSMS(String[] countriesEnableSMS) {
		this.countriesEnableSMS = countriesEnableSMS;
	}
	/**
	 * Uses the selected city's country when the city and its country are both set, otherwise the
	 * selected country; it returns true on the first matching code and false when the list is
	 * null, neither selection exists or no code matches.
	 */
	public boolean isCountryEnableSMS() {
		if (getCountriesEnableSMS() != null){
			if (selectedCity != null && selectedCity.getCountry() != null) {
				for (int i = 0; i < getCountriesEnableSMS().length; i++) {
					if (getCountriesEnableSMS()[i].equals(selectedCity.getCountry().getCode())) {
						i = getCountriesEnableSMS().length;
						return true;
					}
				}
			} else if (selectedCountry != null) {
				for (int i = 0; i < getCountriesEnableSMS().length; i++) {
					if (getCountriesEnableSMS()[i].equals(selectedCountry.getCode())) {
						i = getCountriesEnableSMS().length;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same scan against an explicitly given country; that country must be non-null whenever the
	 * code list exists.
	 */
	public boolean isCountryEnableSMS(Country country){
		boolean returnValue = false;
		if (getCountriesEnableSMS() != null) {
			for (int i = 0; i < getCountriesEnableSMS().length; i++) {
				if (getCountriesEnableSMS()[i].equals(country.getCode())) {
					i = getCountriesEnableSMS().length;
					returnValue = true;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Any exception during the scan is printed and treated as not optional, and a null country
	 * also gives false.
	 */
	public boolean isCountryOptionalReview(Country country){
		try{
			if (getCountryOptionalReviewComments() != null && country != null) {
				for (int i = 0; i < getCountryOptionalReviewComments().length; i++) {
					if (getCountryOptionalReviewComments()[i].equals(country.getCode())) {
						return true;
					}
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}

		return false;

	}

	public Cart getCart() {
		return cart;
	}
	public void setCart(Cart cart) {
		this.cart = cart;
	}
	public ArrayList<Area> getAreasWithRestos() {
		return areasWithRestos;
	}
	public void setAreasWithRestos(ArrayList<Area> areasWithRestos) {
		this.areasWithRestos = areasWithRestos;
	}
	public String getUserUserIdentityCard() {
		return userUserIdentityCard;
	}
	public void setUserUserIdentityCard(String userUserIdentityCard) {
		this.userUserIdentityCard = userUserIdentityCard;
	}
	public boolean isGPSKnownError() {
		return GPSKnownError;
	}
	public void setGPSKnownError(boolean gPSKnownError) {
		GPSKnownError = gPSKnownError;
	}
	public String getRestaurantListing() {
		return restaurantListing;
	}
	public void setRestaurantListing(String restaurantListing) {
		this.restaurantListing = restaurantListing;
	}
	public String[] getCountryOptionalReviewComments() {
		return countryOptionalReviewComments;
	}
	public void setCountryOptionalReviewComments(
			String[] countryOptionalReviewComments) {
		this.countryOptionalReviewComments = countryOptionalReviewComments;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getOrderNotes() {
		return orderNotes;
	}
	public void setOrderNotes(String orderNotes) {
		this.orderNotes = orderNotes;
	}
	public String getUserAvatar() {
		return userAvatar;
	}
	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserLastName() {
		return userLastName;
	}
	public void setUserLastName(String userLastName) {
		this.userLastName = userLastName;
	}
	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	public Address getHomeAddress() {
		return homeAddress;
	}
	public void setHomeAddress(Address homeAddress) {
		this.homeAddress = homeAddress;
	}
	public boolean isUserReceivesReviewReminder() {
		return userReceivesReviewReminder;
	}
	public void setUserReceivesReviewReminder(boolean userReceivesReviewReminder) {
		this.userReceivesReviewReminder = userReceivesReviewReminder;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	public String getUserNickname() {
		return userNickname;
	}
	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}
	public boolean isUserFacebookAutoShare() {
		return userFacebookAutoShare;
	}
	public void setUserFacebookAutoShare(boolean userFacebookAutoShare) {
		this.userFacebookAutoShare = userFacebookAutoShare;
	}
	public String[] getCountryEnableExitPoll() {
		return countryEnableExitPoll;
	}
	public void setCountryEnableExitPoll(String[] countryEnableExitPoll) {
		this.countryEnableExitPoll = countryEnableExitPoll;
	}
	public boolean isHomeAddressChangedInCheckoutsuccessful() {
		return homeAddressChangedInCheckoutsuccessful;
	}
	public void setHomeAddressChangedInCheckoutsuccessful(
			boolean homeAddressChangedInCheckoutsuccessful) {
		this.homeAddressChangedInCheckoutsuccessful = homeAddressChangedInCheckoutsuccessful;
	}
	public boolean isEmailModificationAvailable() {
		return emailModificationAvailable;
	}
	public void setEmailModificationAvailable(boolean emailModificationAvailable) {
		this.emailModificationAvailable = emailModificationAvailable;
	}
	public boolean isUserReceivesNewsletter() {
		return userReceivesNewsletter;
	}
	public void setUserReceivesNewsletter(boolean userReceivesNewsletter) {
		this.userReceivesNewsletter = userReceivesNewsletter;
	}
	public boolean isFirstOrderDiscountNotApplies() {
		return firstOrderDiscountNotApplies;
	}
	public void setFirstOrderDiscountNotApplies(boolean firstOrderDiscountNotApplies) {
		this.firstOrderDiscountNotApplies = firstOrderDiscountNotApplies;
	}
	public int getFirstOrderDiscountNotAppliesValue() {
		return firstOrderDiscountNotAppliesValue;
	}
	public void setFirstOrderDiscountNotAppliesValue(
			int firstOrderDiscountNotAppliesValue) {
		this.firstOrderDiscountNotAppliesValue = firstOrderDiscountNotAppliesValue;
	}
	public String getContactPhone() {
		return contactPhone;
	}
	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public String getDeepLinkRestaurant() {
		return deepLinkRestaurant;
	}

	public void setDeepLinkRestaurant(String deepLinkRestaurant) {
		this.deepLinkRestaurant = deepLinkRestaurant;
	}

	public String getDeepLinkCategory() {
		return deepLinkCategory;
	}

	public void setDeepLinkCategory(String deepLinkCategory) {
		this.deepLinkCategory = deepLinkCategory;
	}

	public String getDeepLinkURL() {
		return deepLinkURL;
	}

	public void setDeepLinkURL(String deepLinkURL) {
		this.deepLinkURL = deepLinkURL;
	}

	public String getDeepLinkCompleteURL() {
		return deepLinkCompleteURL;
	}

	public void setDeepLinkCompleteURL(String deepLinkCompleteURL) {
		this.deepLinkCompleteURL = deepLinkCompleteURL;
	}

	public String getDeepLinkLanding() {
		return deepLinkLanding;
	}

	public void setDeepLinkLanding(String deepLinkLanding) {
		this.deepLinkLanding = deepLinkLanding;
	}

	public Long getMigrationId() {
		return migrationId;
	}

	public void setMigrationId(Long migrationId) {
		this.migrationId = migrationId;
	}
	public boolean isUserReceivesPushOrderConfirmation() {
		return userReceivesPushOrderConfirmation;
	}

	public void setUserReceivesPushOrderConfirmation(boolean userReceivesPushOrderConfirmation) {
		this.userReceivesPushOrderConfirmation = userReceivesPushOrderConfirmation;
	}
	public User.NotificationSmsType getUserOrderNotificationSMS() {
		return userOrderNotificationSMS;
	}

	public void setUserOrderNotificationSMS(User.NotificationSmsType userOrderNotificationSMS) {
		this.userOrderNotificationSMS = userOrderNotificationSMS;
	}
	public boolean isUserReceivesPushNewsletter() {
		return userReceivesPushNewsletter;
	}

	public void setUserReceivesPushNewsletter(boolean userReceivesPushNewsletter) {
		this.userReceivesPushNewsletter = userReceivesPushNewsletter;
	}
	public boolean isUserReceivesPushReviewReminder() {
		return userReceivesPushReviewReminder;
	}

	public void setUserReceivesPushReviewReminder(boolean userReceivesPushReviewReminder) {
		this.userReceivesPushReviewReminder = userReceivesPushReviewReminder;
	}
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public String getUserCreditCardToken() {
		return userCreditCardToken;
	}

	public void setUserCreditCardToken(String userCreditCardToken) {
		this.userCreditCardToken = userCreditCardToken;
	}
	public String getUserCreditCardType() {
		return userCreditCardType;
	}

	public void setUserCreditCardType(String userCreditCardType) {
		this.userCreditCardType = userCreditCardType;
	}
	public boolean isHasToRefreshMPToken() {
		return hasToRefreshMPToken;
	}

	public void setHasToRefreshMPToken(boolean hasToRefreshMPToken) {
		this.hasToRefreshMPToken = hasToRefreshMPToken;
	}
	/**
	 * Copies profile fields, notification flags and the per-country code arrays from another
	 * session. The arrays and myLocations are assigned by reference, so both sessions then share
	 * those objects. Cart, address, city, country and payment fields keep their current values.
	 */
	public void setUserData(Session session){
		userHash = session.getUserHash();
		userName = session.getUserName();
		userLastName = session.getUserLastName();
		userNickname = session.getUserNickname();
		userUserIdentityCard = session.getUserUserIdentityCard();
		userAvatar = session.getUserAvatar();
		userMobile = session.getUserMobile();
		userEmail = session.getUserEmail();
		migrationId = session.getMigrationId();
		userId = session.getUserId();
		userReceiveSMS = session.isUserReceiveSMS();
		userFacebookAutoShare = session.isUserFacebookAutoShare();
		userReceivesReviewReminder = session.isUserReceivesReviewReminder();
		userReceivesNewsletter = session.isUserReceivesNewsletter();
		userReceivesPushNewsletter = session.isUserReceivesPushNewsletter();
		userReceivesPushReviewReminder = session.isUserReceivesPushReviewReminder();
		countriesEnableSMS = session.getCountriesEnableSMS();
		countryEnableExitPoll = session.getCountryEnableExitPoll();
		myLocations = session.getMyLocations();
		countryEnableCallTracking = session.getCountryEnableCallTracking();
	}

	public String[] getCountriesEnableSMS() {
		return countriesEnableSMS;
	}
	public String getShippingAmount() {
		return shippingAmount;
	}
	/**
	 * The parameter name differs from the field, but the value is simply stored as the shipping
	 * amount.
	 */
	public void setShippingAmount(String totalShippingFree) {
		this.shippingAmount = totalShippingFree;
	}

	public String getDeepLinkChain() {
		return deepLinkChain;
	}

	public void setDeepLinkChain(String deepLinkChain) {
		this.deepLinkChain = deepLinkChain;
	}

	public boolean isDeepLinkS2criteria() {
		return s2criteria;
	}

	public void setDeepLinkS2criteria(boolean deepLinkS2criteria) {
		this.s2criteria = deepLinkS2criteria;
	}

	public String getCitiesMapperMode() {
		return citiesMapperMode;
	}

	/**
	 * Null or empty input is ignored and the previous mode kept (client-only by default), so the
	 * mode checks below never call equals on null.
	 */
	public void setCitiesMapperMode(String citiesMapperMode) {
		if (citiesMapperMode != null && !citiesMapperMode.equals(""))
		this.citiesMapperMode = citiesMapperMode;
	}

	/**
	 * Exact, case-sensitive comparison; any other stored mode makes all three checks false.
	 */
	public boolean isClientOnly(){
		return getCitiesMapperMode().equals("client-only");
	}

	public boolean isClientServer(){
		return getCitiesMapperMode().equals("client-server");
	}

	public boolean isServerOnly(){
		return getCitiesMapperMode().equals("server-only");
	}

	public boolean isFallbackMechaniscmActivated() {
		return fallbackMechaniscmActivated;
	}

	public void setFallbackMechaniscmActivated(boolean fallbackMechaniscmActivated) {
		this.fallbackMechaniscmActivated = fallbackMechaniscmActivated;
	}

	public Promotion getPromotion() {
		return promotion;
	}

	public void setPromotion(Promotion promotion) {
		this.promotion = promotion;
	}

	/**
	 * True only when a promotion exists and is active, has a country entry whose name equals the
	 * given string, and today lies within that promotion's start and end dates, both days
	 * included.
	 */
	public boolean isInPromotion(String country){
		boolean returnValue = false;
		if (getPromotion() != null && getPromotion().getActive()) {
			for (int i = 0; i< getPromotion().getCountriesValues().size(); i++){
				if (getPromotion().getCountriesValues().get(i).getName().equals(country)) {
					try {
						// Dates are month/day/year text and parse to local midnight of that day.
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
						// Dropping the milliseconds (for example 1234567 ms becomes 1234000 ms)
						// and then zeroing hours, minutes and seconds leaves exactly local
						// midnight, so equals can match the start or end day.
						Date currentDate = new Date(System.currentTimeMillis() / 1000 * 1000);
						currentDate.setHours(0);
						currentDate.setMinutes(0);
						currentDate.setSeconds(0);
						Date promoStartDate = sdf.parse(getPromotion().getStartDate());
						Date promoEndDate = sdf.parse(getPromotion().getEndDate());
						// The after/before test covers the days strictly inside the window, and
						// the two equals tests make both boundary days count.
						if ((currentDate.after(promoStartDate) && currentDate.before(promoEndDate)) || (currentDate.equals(promoStartDate)) || (currentDate.equals(promoEndDate))) {
							returnValue = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Returns the button URL only while the promotion applies to that country, otherwise an empty
	 * string, never null.
	 */
	public String getPromoUrl(String country){
		String imgUrl = "";
		if (isInPromotion(country)){
			if (getPromotion() != null) {
				if (getPromotion().getButtonUrl() != null)
					imgUrl = getPromotion().getButtonUrl();
			}
		}
		return imgUrl;
	}

	public String getPromoButtonText(String country){
		String buttonText = "";
		if (isInPromotion(country)){
			if (getPromotion() != null) {
				if (getPromotion().getButtonText() != null)
					buttonText = getPromotion().getButtonText();
			}
		}
		return buttonText;
	}

	/**
	 * Needs a selected city, but checks the promotion against the selected country's code from
	 * returnCountryCode, which is empty when no country is set.
	 */
	public String getPromoButtonText(){
		String buttonText = "";
		if (getSelectedCity() != null){
			if (isInPromotion(returnCountryCode())){
				if (getPromotion() != null) {
					if (getPromotion().getButtonText() != null)
						buttonText = getPromotion().getButtonText();
				}
			}
		}
		return buttonText;
	}

	/**
	 * Checks neither dates nor country; it appends a suffix to the icon name, so an icon named
	 * gift yields gift_and.png.
	 */
	public String getPromoButtonIcon(){
		String buttonIcon = "";
		if (getPromotion() != null) {
			if (getPromotion().getButtonIcon() != null)
				buttonIcon = getPromotion().getButtonIcon() + "_and.png";
		}
		return buttonIcon;
	}

	/**
	 * The promotion must be set, or this throws. The last entry whose name equals the current
	 * country code supplies the value, and 0 is returned when none matches.
	 */
	public double getCurrentCountryValue(){
		double value = 0;
		for (int i = 0; i< getPromotion().getCountriesValues().size(); i++) {
			if (getPromotion().getCountriesValues().get(i).getName().equals(returnCountryCode())) {
				value = getPromotion().getCountriesValues().get(i).getValue();
			}
		}
		return value;
	}

	public String getLatitudeForGoogleTracking() {
		return latitudeForGoogleTracking;
	}

	public void setLatitudeForGoogleTracking(String latitudeForGoogleTracking) {
		this.latitudeForGoogleTracking = latitudeForGoogleTracking;
	}

	public String getLongitudeForGoogleTracking() {
		return longitudeForGoogleTracking;
	}

	public void setLongitudeForGoogleTracking(String longitudeForGoogleTracking) {
		this.longitudeForGoogleTracking = longitudeForGoogleTracking;
	}

	public GatewayKeys getVisanetKeys() {
		return visanetKeys;
	}

	public void setVisanetKeys(GatewayKeys visanetKeys) {
		this.visanetKeys = visanetKeys;
	}

    /**
     * Picks the production or staging entry and returns a newly built default GatewayItem when the
     * keys or the chosen entry are missing, so callers never receive null.
     */
    public GatewayItem getVisaNetItem(boolean production){
        if (production)
            return getVisanetKeys() != null && getVisanetKeys().getProd() != null ? getVisanetKeys().getProd() : new GatewayItem(false, "");
        else
            return getVisanetKeys() != null && getVisanetKeys().getStg() != null ? getVisanetKeys().getStg() : new GatewayItem(false, "");
    }



	/**
	 * Same selection and fallback as getVisaNetItem, applied to the Edenred keys.
	 */
	public GatewayItem getEdenredItem(boolean production){
		if (production)
			return getEdenredKeys() != null && getEdenredKeys().getProd() != null ? getEdenredKeys().getProd() : new GatewayItem(false, "");
		else
			return getEdenredKeys() != null && getEdenredKeys().getStg() != null ? getEdenredKeys().getStg() : new GatewayItem(false, "");
	}
	public String getDecidirPublicAnswerKey() {
		return decidirPublicAnswerKey;
	}

	public void setDecidirPublicAnswerKey(String decidirPublicAnswerKey) {
		this.decidirPublicAnswerKey = decidirPublicAnswerKey;
	}

	public String getDecidirOperationId() {
		return decidirOperationId;
	}

	public void setDecidirOperationId(String decidirOperationId) {
		this.decidirOperationId = decidirOperationId;
	}

	public long getFraudCheckId() {
		return fraudCheckId;
	}

	public void setFraudCheckId(long fraudCheckId) {
		this.fraudCheckId = fraudCheckId;
	}

	public String[] getCountryEnableNewCategories() {
		return countryEnableNewCategories;
	}

	public void setCountryEnableNewCategories(String[] countryEnableNewCategories) {
		this.countryEnableNewCategories = countryEnableNewCategories;
	}

	/**
	 * Matches by substring: an entry such as AR,UY contains the code UY and so enables it. When no
	 * country is selected the code is empty and nothing is enabled.
	 */
	public boolean hasNewCategoriesEnabled() {
		boolean enable = false;
		if (countryEnableNewCategories != null)
			for (int i = 0; i< countryEnableNewCategories.length; i++) {
				if (!returnCountryCode().isEmpty() && countryEnableNewCategories[i].contains(returnCountryCode())){
					enable = true;
				}
			}
		return enable;
	}

	public HashMap<String, ArrayList<SpecialTag>> getTagsDictionary() {
		return tagsDictionary;
	}

	public void setTagsDictionary(HashMap<String, ArrayList<SpecialTag>> tagsDictionary) {
		this.tagsDictionary = tagsDictionary;
	}

	/**
	 * Looks up tags by the selected country's code; null when no country is selected, no
	 * dictionary is set or the code has no entry.
	 */
	public ArrayList<SpecialTag> getSpecialTag() {
		ArrayList<SpecialTag> tag = null;
        if (getSelectedCountry() != null && tagsDictionary != null)
            tag = tagsDictionary.get(returnCountryCode());
         return  tag;
	}

	public boolean isDeepLinkDiscount() {
		return deepLinkDiscount;
	}

	public void setDeepLinkDiscount(boolean deepLinkDiscount) {
		this.deepLinkDiscount = deepLinkDiscount;
	}

	public ArrayList<Banner> getBanner() {
		return banner;
	}

	public void setBanner(ArrayList<Banner> banner) {
		this.banner = banner;
	}

	public ArrayList<FeaturedProduct> getFeaturedProduct() {
		return featuredProduct;
	}

	public void setFeaturedProduct(ArrayList<FeaturedProduct> featuredProduct) {
		this.featuredProduct = featuredProduct;
	}

	public String[] getCountryEnableCallTracking() {
		return countryEnableCallTracking;
	}

	public void setCountryEnableCallTracking(String[] countryEnableCallTracking) {
		this.countryEnableCallTracking = countryEnableCallTracking;
	}

	/**
	 * Returns an empty string, not null, when no country is selected, so callers can use isEmpty
	 * or equals safely.
	 */
	public String returnCountryCode(){
		String countryCode="";
		if (getSelectedCountry() != null)
			countryCode = getSelectedCountry().getCode();
		return countryCode;
	}

	/**
	 * Prefers the id of the selected city's country, then the selected country's id; 0 when
	 * neither is available.
	 */
	public Long returnCountryId(){
		Long countryId = 0L;
		if (getSelectedCity() != null && getSelectedCity().getCountry() != null)
			countryId =  getSelectedCity().getCountry().getId();
		else if (getSelectedCountry() != null){
			countryId =  getSelectedCountry().getId();
		}
		return countryId;
	}

	public Country getSelectedCountry() {
		return selectedCountry;
	}

	public void setSelectedCountry(Country selectedCountry) {
		this.selectedCountry = selectedCountry;
	}

	public CreditCard getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(CreditCard creditCard) {
		this.creditCard = creditCard;
	}

	public boolean isCameFromCustomLanding() {
		return cameFromCustomLanding;
	}

	public void setCameFromCustomLanding(boolean cameFromCustomLanding) {
		this.cameFromCustomLanding = cameFromCustomLanding;
	}

	public Loyalty getLoyalty() {
		return loyalty;
	}

	public void setLoyalty(Loyalty loyalty) {
		this.loyalty = loyalty;
	}

	public String getFreeOrderRestoName() {
		return freeOrderRestoName;
	}

	public void setFreeOrderRestoName(String freeOrderRestoName) {
		this.freeOrderRestoName = freeOrderRestoName;
	}

	public Double getFreeOrderAverage() {
		return freeOrderAverage;
	}

	public void setFreeOrderAverage(Double freeOrderAverage) {
		this.freeOrderAverage = freeOrderAverage;
	}

	public int getFreeOrderPreviousOrderAmount() {
		return freeOrderPreviousOrderAmount;
	}

	public void setFreeOrderPreviousOrderAmount(int freeOrderPreviousOrderAmount) {
		this.freeOrderPreviousOrderAmount = freeOrderPreviousOrderAmount;
	}

	/**
	 * Applies the same inclusive midnight date window as isInPromotion to the loyalty program's
	 * dates; false when loyalty is missing or inactive, or when its dates fail to parse.
	 */
	public boolean stampsEnabled(){
		boolean returnValue = false;
		if (getLoyalty() != null && getLoyalty().isActive()) {
        try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			Date currentDate = new Date(System.currentTimeMillis() / 1000 * 1000);
			currentDate.setHours(0);
			currentDate.setMinutes(0);
			currentDate.setSeconds(0);
			Date promoStartDate = sdf.parse(getLoyalty().getStartDate());
			Date promoEndDate = sdf.parse(getLoyalty().getEndDate());
			if ((currentDate.after(promoStartDate) && currentDate.before(promoEndDate)) || (currentDate.equals(promoStartDate)) || (currentDate.equals(promoEndDate))) {
				returnValue = true;
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
		}
		return returnValue;
	}

	/**
	 * Needs a non-empty user hash, an active stamps window and loyalty data before it uses the
	 * loyalty's isStillNew flag; otherwise false.
	 */
	public boolean isStampNew(){
		if (getUserHash()!= null && !getUserHash().equals("") && stampsEnabled() && getLoyalty() != null) {
			return getLoyalty().isStillNew();
		} else return false;
	}

	public int getConfirmMapLimit() {
		return confirmMapLimit;
	}

	public void setConfirmMapLimit(int confirmMapLimit) {
		this.confirmMapLimit = confirmMapLimit;
	}

	public boolean isFilteredStamps() {
		return filteredStamps;
	}

	public void setFilteredStamps(boolean filteredStamps) {
		this.filteredStamps = filteredStamps;
	}

	public boolean isViewedStampInfo() {
		return viewedStampInfo;
	}

	public void setViewedStampInfo(boolean viewedStampInfo) {
		this.viewedStampInfo = viewedStampInfo;
	}

	public double getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(double subtotal) {
		this.subtotal = subtotal;
	}

	/**
	 * Declared after its accessors, starts at 0 and is not copied by setUserData.
	 */
	private double subtotal = 0;

	/**
	 * Maps the device locale to a stamps language key: language es with country CL gives cl, pt
	 * gives pt, and everything else, including other Spanish locales, falls back to es-rp. For
	 * example, language es with country AR yields es-rp.
	 */
	public String stampsLang(Context context){
		String language = context.getResources().getConfiguration().locale.getLanguage();
		String tenTriplesLang ="es-rp";
		if (language.equals("es_CL") || (language.equals("es") && "CL".equals(context.getResources().getConfiguration().locale.getCountry())))
			tenTriplesLang = "cl";
		else if (language.equals("es_AR") || language.equals("es_UY"))
			tenTriplesLang = "es-rp";
		else if (language.equals("pt") || language.equals("pt_BR"))
			tenTriplesLang = "pt";
		else if (language.equals("es"))
			tenTriplesLang = "es-rp";
		return tenTriplesLang;
	}

	public ArrayList<CallTrackingText> getCallTrackingText() {
		return callTrackingText;
	}

	public void setCallTrackingText(ArrayList<CallTrackingText> callTrackingText) {
		this.callTrackingText = callTrackingText;
	}

	/**
	 * Returns the index of the last call-tracking text whose lang fits the device language family
	 * (es for Spanish, pt for Portuguese), or 0 when none does; callTrackingText must be set. For
	 * example, language pt with texts [es, pt] gives 1.
	 */
	public int getCallTrackingTextLang(Context context){
		String language = context.getResources().getConfiguration().locale.getLanguage();
		int textPos = 0;
		for (int i = 0; i< getCallTrackingText().size(); i++){
			if (language.equals("es_CL") && getCallTrackingText().get(i).getLang().equals("es")){
				textPos = i;
			}
			else if ((language.equals("es_AR") || language.equals("es_UY")) && getCallTrackingText().get(i).getLang().equals("es")){
				textPos = i;
			}
			else if ((language.equals("pt")|| language.equals("pt_BR")) && getCallTrackingText().get(i).getLang().equals("pt")) {
				textPos = i;
			}
			else if (language.equals("es") &&  getCallTrackingText().get(i).getLang().equals("es")){
				textPos = i;
			}
		}
		return textPos;
	}

    /**
     * Linear search of the available countries by id; null when the list is null or no country has
     * that id.
     */
    public Country getCountryFromId(Long id){
        if (availableCuntries != null){
            for (Country tempCountry : availableCuntries){
                if (tempCountry.getId().equals(id))
                    return tempCountry;
            }
            return null;
        }
        return null;
    }

    public double getHomeBannersRotationDelay() {
        return homeBannersRotationDelay;
    }

    public void setHomeBannersRotationDelay(double homeBannersRotationDelay) {
        this.homeBannersRotationDelay = homeBannersRotationDelay;
    }

    public boolean isHomeBannersAutoRotation() {
        return homeBannersAutoRotation;
    }

    public void setHomeBannersAutoRotation(boolean homeBannersAutoRotation) {
        this.homeBannersAutoRotation = homeBannersAutoRotation;
    }

    public double getHomeFPRotationDelay() {
        return homeFPRotationDelay;
    }

    public void setHomeFPRotationDelay(double homeFPRotationDelay) {
        this.homeFPRotationDelay = homeFPRotationDelay;
    }

    public boolean isHomeFPAutoRotation() {
        return homeFPAutoRotation;
    }

    public void setHomeFPAutoRotation(boolean homeFPAutoRotation) {
        this.homeFPAutoRotation = homeFPAutoRotation;
    }

    public boolean isFeaturedProductsEnabled() {
        return featuredProductsEnabled;
    }

    public void setFeaturedProductsEnabled(boolean featuredProductsEnabled) {
        this.featuredProductsEnabled = featuredProductsEnabled;
    }

    public boolean isNoSmsFlowEnabled() {
        return noSmsFlowEnabled;
    }

    public void setNoSmsFlowEnabled(boolean noSmsFlowEnabled) {
        this.noSmsFlowEnabled = noSmsFlowEnabled;
    }

    public boolean isMundipaggAmexEnabled() {
        return mundipaggAmexEnabled;
    }

    public void setMundipaggAmexEnabled(boolean mundipaggAmexEnabled) {
        this.mundipaggAmexEnabled = mundipaggAmexEnabled;
    }

    public Restaurant.DeliveryType getHomeResultsDeliveryType() {
        return homeResultsDeliveryType;
    }
    public void setHomeResultsDeliveryType(Restaurant.DeliveryType homeResultsDeliveryType) {
        this.homeResultsDeliveryType = homeResultsDeliveryType;
    }

    public boolean isHideUserOrdersCountInComments() {
        return hideUserOrdersCountInComments;
    }

    public void setHideUserOrdersCountInComments(boolean hideUserOrdersCountInComments) {
        this.hideUserOrdersCountInComments = hideUserOrdersCountInComments;
    }

    public boolean isDecidirEnabled() {
		return decidirEnabled;
	}

	public void setDecidirEnabled(boolean decidirEnabled) {
		this.decidirEnabled = decidirEnabled;
	}

	public boolean isRecentrlyResetPassword() {
		return recentrlyResetPassword;
	}

	public void setRecentrlyResetPassword(boolean recentrlyResetPassword) {
		this.recentrlyResetPassword = recentrlyResetPassword;
	}

	/**
	 * Values held by the public stampsLangToSearch field, which starts at NONE.
	 */
	public enum StampsLangToSearch {
	NONE,
	ONBOARDING,
	FREEORDERPOP,
	PURCHASEFLOW,
	FREEFLOW,
	STAMPCARD,
	RESULTS,
	MYSTAMPS
}

}
