/*
 * Runs a restaurant search web-service call and reshapes its result into lists ready for display.
 * onPreExecute turns the positional params into query fields, setServiceCall builds the Retrofit
 * call from them, and doInBackground runs it through the inherited callWS, then rebuilds
 * categories and payment methods from the returned restaurants. The inherited
 * countryEnableNewCategories flag chooses how categories are built: from structured category
 * objects, or from a comma-separated string per restaurant. Every list entry gets a background
 * position ("alone", "top", "middle" or "bottom"). Any exception makes the task return null.
 */
package com.privodex.services.restaurantmanager;

import android.app.Activity;
import android.util.Log;

import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import unnamed.R;

/**
 * Realiza llamados web service a SearchRestaurants 
 * para obtener restaurantes en base a las coordenadas recibidas
 */
public class SearchRestaurantsTask extends PedidosYaClient<SearchRestaurantsResult> {
	
	/**
	 * Query values filled from the params array in onPreExecute and passed unchanged to the search
	 * call in setServiceCall.
	 */
	private String latitude = null;	
	private String longitude = null;
	private Long countryId = null;
	private Long areaId = null;
	/**
	 * Holds the "lat,lng" pair sent to the service; it stays null unless both coordinates are
	 * given.
	 */
	private String point = null;
	private String cep = null;
	private String customLandingId = null;
	/**
	 * Comma-joined payment gateway names; onPreExecute resets it to an empty string before reading
	 * the flags.
	 */
	private String includePaymentMethods = null;
	private boolean searchWithFeaturedProducts = false;
	
	
	/**
	 * countryEnableNewCategories is inherited state that doInBackground reads to pick the category
	 * builder.
	 */
	public SearchRestaurantsTask(Activity activity, boolean countryEnableNewCategories) {
		super (activity, SearchRestaurantsResult.class);
		this.countryEnableNewCategories = countryEnableNewCategories;
		
	}
	
	public SearchRestaurantsTask(Activity activity, JSONClient.DialogType modo, boolean countryEnableNewCategories) {
		super(activity, modo, SearchRestaurantsResult.class);
		this.countryEnableNewCategories = countryEnableNewCategories;
		
	}

	/**
	 * Expects params in this order: 0 latitude and 1 longitude (Strings), 2 country id and 3 area
	 * id (Longs), 4 cep and 5 custom landing id (Strings), then Booleans: 6 VisaNet, 7 Ticket, 8
	 * featured products, 9 MundiPagg, 10 MercadoPago, 11 Decidir. Indexes 0 to 3 are read outside
	 * any try, so a shorter array or a wrong type there propagates out of this method.
	 */
	@Override
	protected void onPreExecute(Object[] params) {
		latitude = (String) params[0];
		longitude = (String) params[1];
		countryId = (Long) params[2];
		areaId = (Long) params[3];
		
		if(latitude != null && longitude != null) {
			// Example: "-34.90" and "-56.16" give point "-34.90,-56.16".
			point = latitude + "," + longitude;
		}
		
		// If index 4 is missing, the exception is logged and cep stays null. An empty cep is also
		// mapped to null, so both cases reach the call the same way.
		try {
			cep = (String)params[4];
			if(cep != null) {
				if(cep.equals("")) {
					cep = null;
				}
			}
		} catch (Exception e) {
			Log.v("Search", "no cep");
		}
		
		try {
			customLandingId = (String)params[5];
			if(customLandingId != null) {
				if(customLandingId.equals("")) {
					customLandingId = null;
				}
			}
		} catch (Exception e) {
			Log.v("Search", "no landing");
		}
		
		includePaymentMethods = "";
		// All five flags are read before anything is appended. If any of indexes 6, 7, 9, 10 or 11
		// is missing or null, the indexing or unboxing throws and includePaymentMethods stays
		// empty.
		try {
			boolean visaNet = (Boolean)params[6];
			boolean ticket = (Boolean)params[7];
			
			boolean mundiPagg = (Boolean)params[9];
			boolean mercadoPago = (Boolean)params[10];
			boolean decidir = (Boolean)params[11];
			
			
			// Example: with only mercadoPago and ticket true, the result is "MercadoPago,Ticket
			// Alimentación Online,Ticket Restaurant Online". Decidir brings its own leading comma.
			if (mundiPagg) includePaymentMethods+="MundiPagg,";
			if (mercadoPago) includePaymentMethods+="MercadoPago,";
			if (visaNet) includePaymentMethods+="VisaNet,";
			if(ticket) includePaymentMethods+="Ticket Alimentación Online,Ticket Restaurant Online";
			if(decidir) includePaymentMethods+=",Decidir";
			
		} catch (Exception e) {
			Log.v("Search", "no includePaymentMethods");
		}
		
		// Index 8 is read on its own, so the featured products flag can still be set when the
		// payment flag group failed.
		try {
			searchWithFeaturedProducts = (Boolean)params[8];
		} catch (Exception e) {
			Log.v("Search", "no featuredProducts");
		}

	}

	@Override
	protected void setServiceCall() {
		// Reads the fields set in onPreExecute, so it only reflects these params after that method
		// has run.
		serviceCall = retrofit.create(SearchRestaurantsInterface.class).getRestaurants(point, countryId, areaId, cep, customLandingId, includePaymentMethods, searchWithFeaturedProducts);
	}

	
	@Override
	protected SearchRestaurantsResult doInBackground(Object... params) {
		SearchRestaurantsResult result = null;
		try {
			serviceName = "SearchRestaurantsClient";
			result = super.callWS(params);
			// Both builders also put every restaurant into the best_of_best entry. The merged list
			// is sorted by name because HashMap values come back in no set order.
			if(countryEnableNewCategories) {
				result.setCategoriesList(buildSearchCategoriesObject(result));
				Collections.sort(result.getCategoriesList(), new Comparator<Category>() {
					
					@Override
					public int compare(Category cat1, Category cat2) {
						return cat1.getName().compareTo(cat2.getName());
					}
				});
			} else {
				result.setCategoriesList(buildSearchCategories(result));
				Collections.sort(result.getCategoriesList(), new Comparator<Category>() {
					
					@Override
					public int compare(Category cat1, Category cat2) {
						return cat1.getName().compareTo(cat2.getName());
					}
				});
				
			}
			result.setPaymentMethodsList(buildSearchPaymentMethods(result));
			
			// The loop keeps the last index whose name equals the best_of_best string, and that
			// entry is then moved to the head of the alphabetical list. Both builders always
			// insert that entry, so it is found; were it absent, remove(-1) would throw and the
			// catch would return null.
			int index = -1;
			Category tmpCategory = null;
			for(int i = 0 ; i < result.getCategoriesList().size() ; i++) {
				if(result.getCategoriesList().get(i).getName().equals(context.getResources().getString(R.string.best_of_best))) {
					tmpCategory = result.getCategoriesList().get(i);
					index = i;
				}
			}
			result.getCategoriesList().remove(index);
			result.getCategoriesList().add(0, tmpCategory);
			
			// The best_of_best entry guarantees at least one category here. Example with four
			// categories: top, middle, middle, bottom.
			if(result.getCategoriesList().size() == 1) {
				result.getCategoriesList().get(0).setBackground("alone");
			} else if(result.getCategoriesList().size() == 2) {
				result.getCategoriesList().get(0).setBackground("top");
				result.getCategoriesList().get(1).setBackground("bottom");
			} else {
				for(int i = 0 ; i < result.getCategoriesList().size() ; i++) {
					if(i == 0) {
						result.getCategoriesList().get(i).setBackground("top");
					} else if(i == (result.getCategoriesList().size()-1)) {
						result.getCategoriesList().get(i).setBackground("bottom");
					} else {
						result.getCategoriesList().get(i).setBackground("middle");
					}
				}
			}
			
			
			// Sorting by Spanish description first fixes the order inside each online and
			// not-online group built below.
			Collections.sort(result.getPaymentMethodsList(), new Comparator<PaymentMethodForRefine>() {
				
				@Override
				public int compare(PaymentMethodForRefine cat1, PaymentMethodForRefine cat2) {
					return cat1.getDescriptionES().compareTo(cat2.getDescriptionES());
				}
			});
			
			//Ordenar medios de pagos por online/no online
			ArrayList<PaymentMethodForRefine> sorted = new ArrayList<PaymentMethodForRefine>();
			
			// The two counts set each group's backgrounds. A group of one gets "alone". Otherwise
			// the first entry gets "top", the one at counter == count-1 gets "bottom", and the
			// rest get "middle". Every method is also unselected.
			int onlineCount = 0;
			int noOnlineCount = 0;
			for(PaymentMethodForRefine method : result.getPaymentMethodsList()) {
				if(method.isOnline()) {
					onlineCount+=1;
				} else {
					noOnlineCount+=1;
				}
			}
			
			// A header item is added only when its group is non-empty. Example: online A, B, C and
			// offline D give [online header, A top, B middle, C bottom, not-online header, D
			// alone].
			if(onlineCount > 0) {
				PaymentMethodForRefine header = new PaymentMethodForRefine();
				header.setHeader(true);
				header.setHeaderType("online");
				sorted.add(header);
				
				int counter = 0;
				for(PaymentMethodForRefine method : result.getPaymentMethodsList()) {
					if(method.isOnline()) {
						if(onlineCount == 1) {
							method.setBackground("alone");
							method.setSelected(false);
						} else {
							if(counter == 0) {
								method.setBackground("top");
								method.setSelected(false);
							} else if(counter == (onlineCount-1)) {
								method.setBackground("bottom");
								method.setSelected(false);
							} else {
								method.setBackground("middle");
								method.setSelected(false);
							}
							counter++;
						}
						sorted.add(method);
					} 
				}
			}
			
			if(noOnlineCount > 0) {
				PaymentMethodForRefine header = new PaymentMethodForRefine();
				header.setHeader(true);
				header.setHeaderType("not-online");
				sorted.add(header);
				
				int counter = 0;
				for(PaymentMethodForRefine method : result.getPaymentMethodsList()) {
					if(!method.isOnline()) {
						if(noOnlineCount == 1) {
							method.setBackground("alone");
							method.setSelected(false);
						} else {
							if(counter == 0) {
								method.setBackground("top");
								method.setSelected(false);
							} else if(counter == (noOnlineCount-1)) {
								method.setBackground("bottom");
								method.setSelected(false);
							} else {
								method.setBackground("middle");
								method.setSelected(false);
							}
							counter++;
						}
						sorted.add(method);
					} 
				}
			}
			// The grouped list, headers included, replaces the merged list.
			result.setPaymentMethodsList(sorted);
			
			
			
		} catch (Exception e) {
			
			// Any exception in the call or in the post-processing makes the whole result null,
			// never a partial result.
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	
	/**
	 * Merges payment methods across restaurants, keyed by id as a String. The first restaurant
	 * with an id supplies the descriptions and the online flag; later ones only add their
	 * restaurant id. A restaurant listing the same id twice has its id added twice, and no
	 * restaurants give an empty list.
	 */
	protected ArrayList<PaymentMethodForRefine> buildSearchPaymentMethods(SearchRestaurantsResult response) {
		HashMap<String, PaymentMethodForRefine> auxiliaryPaymentsList = new HashMap<String, PaymentMethodForRefine>();
		for(Restaurant restaurant : response.getRestaurants()) {
			ArrayList<PaymentMethod> methods = restaurant.getPaymentMethods();
			for(int i = 0 ; i < methods.size(); i++) {
				PaymentMethod tmpMethod = methods.get(i);
				
				//Si no existe el metodo agrego uno nuevo
				if(!auxiliaryPaymentsList.containsKey(String.valueOf(tmpMethod.getId()))) {
					PaymentMethodForRefine tmpPayment = new PaymentMethodForRefine();
					tmpPayment.setDescriptionES(tmpMethod.getDescriptionES());
					tmpPayment.setDescriptionPT(tmpMethod.getDescriptionPT());
					tmpPayment.getRestaurantsIds().add(restaurant.getId());
					tmpPayment.setOnline(tmpMethod.isOnline());
					auxiliaryPaymentsList.put(String.valueOf(tmpMethod.getId()), tmpPayment);
				//Si existe solo lo registro
				} else {
					auxiliaryPaymentsList.get(String.valueOf(tmpMethod.getId())).getRestaurantsIds().add(restaurant.getId());
				}
			}
		}
		return new ArrayList<PaymentMethodForRefine>(auxiliaryPaymentsList.values());		
	}
	
	/**
	 * Builds one Category per distinct name, plus the best_of_best entry, which has percentage 1.0
	 * and holds every restaurant. A repeated name only adds the restaurant id; percentage and
	 * sorting index come from the first restaurant that had the name. Each restaurant's category
	 * list is sorted in place and its top-category text is set.
	 */
	protected ArrayList<Category> buildSearchCategoriesObject(SearchRestaurantsResult response) {
		//Creo una categoria temporal "Lo mejor de lo mejor"
	
		String bestOfBestString = context.getResources().getString(R.string.best_of_best);
		Category bestOfBest = new Category();
		bestOfBest.setName(bestOfBestString);
		bestOfBest.setPercentage(1.0);
		HashMap<String, Category> auxiliaryCategories = new HashMap<String, Category>();
		auxiliaryCategories.put(bestOfBestString, bestOfBest);
		
		for(Restaurant restaurant : response.getRestaurants()) {
			
			//Nueva logica para las categorias
			ArrayList<Category> restaurantCategories = restaurant.getCategoriesObject();
			// Compares by sortingIndex when both entries have one, otherwise by percentage when
			// both have one, otherwise treats them as equal. Collections.sort is stable, so pairs
			// treated as equal keep their relative order.
			Collections.sort(restaurantCategories, new Comparator<Category>() {

				@Override
				public int compare(Category cat1, Category cat2) {
					if(cat1.getSortingIndex() != null && cat2.getSortingIndex() != null) {
						return cat1.getSortingIndex().compareTo(cat2.getSortingIndex());
					}
					else if(cat1.getPercentage() != null && cat2.getPercentage() != null) {
						return cat1.getPercentage().compareTo(cat2.getPercentage());
					}
					return 0;
				}
			});
			//Seteo las categorias de este restaurant
			String topTree = "";
			for(int i = 0 ; i < restaurantCategories.size() ; i++) {
				// Only the first three entries with a percentage are named; the ", " goes only
				// between names already added.
				if(i < 3) {
					if(restaurantCategories.get(i) != null && restaurantCategories.get(i).getPercentage() != null) {
						if(!topTree.equals("")) {
							topTree = topTree + ", ";
						}
						topTree = topTree + restaurant.getCategoriesObject().get(i).getName();
					}
				}
				//creo las categorias en el global
				String categoryName = restaurantCategories.get(i).getName();
				// A category whose name equals the best_of_best string merges into that entry
				// rather than creating a second one.
				if(!auxiliaryCategories.containsKey(categoryName)) {
					Category tmpCategory = new Category();
					tmpCategory.setName(categoryName);
					tmpCategory.setPercentage(restaurantCategories.get(i).getPercentage());
					tmpCategory.setSortingIndex(restaurantCategories.get(i).getSortingIndex());
					tmpCategory.getRestaurantsIds().add(restaurant.getId());
					auxiliaryCategories.put(categoryName, tmpCategory);
				//Si existe solo le agrego el id del restaurant
				} else {
					auxiliaryCategories.get(categoryName).getRestaurantsIds().add(restaurant.getId());
				}
			}
			//Le seteo el Top 3 de nombres
			restaurant.setTopCategories(topTree);
			
			//Terimno aniadiendo el restaurant a lo mejor de lo mejor
			auxiliaryCategories.get(bestOfBestString).getRestaurantsIds().add(restaurant.getId());
		}
		
		return new ArrayList<Category>(auxiliaryCategories.values());		
	}
	
	
	
	/**
	 * Here each restaurant's categories arrive as one comma-separated string; for example "Pizza,
	 * Empanadas" is split and trimmed into "Pizza" and "Empanadas". Only names and restaurant ids
	 * are kept, with no percentage or sorting index, so ordering relies on the later name sort.
	 */
	protected ArrayList<Category> buildSearchCategories(SearchRestaurantsResult response) {
		//Creo una categoria temporal "Lo mejor de lo mejor"
		String bestOfBestString = context.getResources().getString(R.string.best_of_best);
		Category bestOfBest = new Category();
		bestOfBest.setName(bestOfBestString);
		HashMap<String, Category> auxiliaryCategories = new HashMap<String, Category>();
		auxiliaryCategories.put(bestOfBestString, bestOfBest);
		
		for(Restaurant restaurant : response.getRestaurants()) {
			
			String[] restaurantCategories = restaurant.getCategories().split(",");
			for(int i = 0 ; i < restaurantCategories.length ; i++) {
				String categoryName = restaurantCategories[i].trim();
				//Si no existe la categoria en la lista auxiliar la agrego
				if(!auxiliaryCategories.containsKey(categoryName)) {
					Category tmpCategory = new Category();
					tmpCategory.setName(categoryName);
					tmpCategory.getRestaurantsIds().add(restaurant.getId());
					auxiliaryCategories.put(categoryName, tmpCategory);
				//Si existe solo le agrego el id del restaurant
				} else {
					auxiliaryCategories.get(categoryName).getRestaurantsIds().add(restaurant.getId());
				}
			}
			
			//Terimno aniadiendo el restaurant a lo mejor de lo mejor
			auxiliaryCategories.get(bestOfBestString).getRestaurantsIds().add(restaurant.getId());
		}
		
		return new ArrayList<Category>(auxiliaryCategories.values());		
	}
	

}
