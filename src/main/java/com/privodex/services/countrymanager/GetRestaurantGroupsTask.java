/*
 * Requests a country's restaurant groups and turns the first group into category and
 * payment-method lists. onPreExecute unpacks the positional params into the country id, the link,
 * a payment-method filter string and a location point, and setServiceCall passes these to the
 * Retrofit call. doInBackground runs the call and can drop restaurants that don't deliver to the
 * coordinates. It then builds both lists, moves the all category to the front and gives each entry
 * a positional background. Any exception on the way yields a null result.
 */
package com.privodex.services.countrymanager;

import android.app.Activity;

import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.RestaurantChainResult;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import unnamed.R;

public class GetRestaurantGroupsTask extends PedidosYaClient<GetRestaurantGroupsResult>{

    private Long countryId = 0L;
    private String link;
    private String point;
    private String includePaymentMethods;
    /**
     * When true, doInBackground keeps only the restaurants that deliver to the coordinates.
     */
    private boolean s2criteria;

    public GetRestaurantGroupsTask(Activity activity) {
        super(activity, GetRestaurantGroupsResult.class);
    }

    /**
     * Only this constructor sets s2criteria; the other one leaves it false.
     */
    public GetRestaurantGroupsTask(Activity activity, JSONClient.DialogType dialogType,
                                   boolean countryEnableNewCategories, boolean s2criteria) {
        super(activity, dialogType, GetRestaurantGroupsResult.class);
        this.countryEnableNewCategories = countryEnableNewCategories;
        this.s2criteria = s2criteria;
    }

    @Override
    protected void onPreExecute(Object[] params) {
        // Params by position: [0] is the Long country id and [1] the String link. [2], [3], [6],
        // [7] and [8] are boolean flags, and [4] and [5] are the latitude and longitude strings. A
        // bad [0] or [1] throws out of this method.
        countryId = (Long)params[0];
        link = (String)params[1];

        String paymentMethodsFilter = "";
        try {
            // All five flags are read before anything is appended. A missing index, a null or a
            // wrong type therefore leaves the filter empty rather than partly built.
            boolean isVisaNetEnabled = (boolean) params[2];
            boolean isTicketOnlineEnabled = (boolean) params[3];
            boolean isMundiPaggEnabled = (boolean) params[6];
            boolean isMercadoPagoEnabled = (boolean) params[7];
            boolean isDecidirEnabled = (boolean) params[8];

            // Names are appended in the order params[6], [7], [2], [3], [8]. The first three add a
            // trailing comma and the last a leading one. Example: if only [2] and [3] are true,
            // the result is the [2] name, a comma, then the two [3] names.
            if (isMundiPaggEnabled) {
                paymentMethodsFilter += "MundiPagg,";
            }

            if (isMercadoPagoEnabled) {
                paymentMethodsFilter += "MercadoPago,";
            }

            if (isVisaNetEnabled) {
                paymentMethodsFilter += "VisaNet,";
            }

            if (isTicketOnlineEnabled) {
                paymentMethodsFilter += "Ticket Alimentaci\u00f3n Online,Ticket Restaurant Online";
            }

            if (isDecidirEnabled) {
                paymentMethodsFilter += ",Decidir";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        includePaymentMethods = paymentMethodsFilter;

        try {
            String latitude = (String)params[4];
            String longitude = (String)params[5];
            // Example: "-34.9" and "-56.1" give "-34.9,-56.1". If either is null, point keeps its
            // earlier value, which is null on a new instance.
            if (latitude != null && longitude != null) {
                point = latitude + "," + longitude;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            point = null;
        }
    }

    @Override
    protected void setServiceCall() {
        // Reads the fields set by onPreExecute. Called before it, this sends country 0 with null
        // link, filter and point.
        serviceCall = retrofit.create(GetRestaurantGroupsInterface.class).getRestaurants(countryId, link,
                includePaymentMethods, point);
    }

    @Override
    protected GetRestaurantGroupsResult doInBackground(Object... params) {
        GetRestaurantGroupsResult result = null;

        try {
            serviceName = "GetRestaurantGroupsClient";

            result = super.callWS(params);

            // Processing runs when msg is null or is anything other than "INVALID_TOKEN"; for that
            // value the result is returned untouched. A null result makes the first test throw, so
            // the catch returns null.
            if (result.msg == null || (result != null && !result.msg.equals("INVALID_TOKEN"))) {
                // Keep only restaurants that deliver to the given coordinates
                if (s2criteria) {
                    // The filter runs before the lists are built, so dropped restaurants appear in
                    // no category or payment method.
                    ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();
                    for (Restaurant restaurant : result.getRestoChainResult().get(0).getRestaurants()) {
                        if (restaurant.isDeliversToCoordinates()) {
                            restaurants.add(restaurant);
                        }
                    }

                    result.getRestoChainResult().get(0).setRestaurants(restaurants);
                }

                // Only chain 0 is processed. A null or empty chain list throws, and the catch
                // returns null.
                result.getRestoChainResult().get(0).setCategoriesList(buildSearchCategories(result.getRestoChainResult().get(0)));
                result.getRestoChainResult().get(0).setPaymentMethodsList(buildSearchPaymentMethods(result.getRestoChainResult().get(0)));

                // The sort is case-sensitive, unlike the city sort, so "Zebra" comes before
                // "apple". The HashMap behind the list gives it no order of its own.
                Collections.sort(result.getRestoChainResult().get(0).getCategoriesList(), new Comparator<Category>() {
                    @Override
                    public int compare(Category lhs, Category rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });

                // buildSearchCategories always adds exactly one entry under the filter_all text. A
                // restaurant category with the same name merges into it, so this loop finds that
                // entry and moves it to index 0.
                int indexFirstCategory = -1;
                Category tmpFirstCategory = null;
                for (int i = 0; i < result.getRestoChainResult().get(0).getCategoriesList().size(); i++) {
                    if (result.getRestoChainResult().get(0).getCategoriesList().get(i).getName().equals(context.getResources().getString(R.string.filter_all))) {
                        tmpFirstCategory = result.getRestoChainResult().get(0).getCategoriesList().get(i);
                        indexFirstCategory = i;
                    }
                }
                result.getRestoChainResult().get(0).getCategoriesList().remove(indexFirstCategory);
                result.getRestoChainResult().get(0).getCategoriesList().add(0, tmpFirstCategory);

                // Backgrounds go by position. One entry is "alone", two are "top" and "bottom",
                // and more run "top", "middle"…, "bottom"; four, for example, give top, middle,
                // middle, bottom. The list always holds at least the all entry.
                if (result.getRestoChainResult().get(0).getCategoriesList().size() == 1) {
                    result.getRestoChainResult().get(0).getCategoriesList().get(0).setBackground("alone");
                } else if (result.getRestoChainResult().get(0).getCategoriesList().size() == 2) {
                    result.getRestoChainResult().get(0).getCategoriesList().get(0).setBackground("top");
                    result.getRestoChainResult().get(0).getCategoriesList().get(1).setBackground("bottom");
                } else {
                    for (int j = 0; j < result.getRestoChainResult().get(0).getCategoriesList().size(); j++) {
                        if (j == 0) {
                            result.getRestoChainResult().get(0).getCategoriesList().get(j).setBackground("top");
                        } else if (j == result.getRestoChainResult().get(0).getCategoriesList().size() - 1) {
                            result.getRestoChainResult().get(0).getCategoriesList().get(j).setBackground("bottom");
                        } else {
                            result.getRestoChainResult().get(0).getCategoriesList().get(j).setBackground("middle");
                        }
                    }
                }

                // Payment methods get the same positional backgrounds, and every entry starts
                // unselected. An empty list, which happens when no restaurant has payment methods,
                // reaches the loop, and the loop does nothing.
                if (result.getRestoChainResult().get(0).getPaymentMethodsList().size() == 1) {
                    result.getRestoChainResult().get(0).getPaymentMethodsList().get(0).setBackground("alone");
                    result.getRestoChainResult().get(0).getPaymentMethodsList().get(0).setSelected(false);
                } else if (result.getRestoChainResult().get(0).getPaymentMethodsList().size() == 2) {
                    result.getRestoChainResult().get(0).getPaymentMethodsList().get(0).setBackground("top");
                    result.getRestoChainResult().get(0).getPaymentMethodsList().get(1).setBackground("bottom");
                    result.getRestoChainResult().get(0).getPaymentMethodsList().get(0).setSelected(false);
                    result.getRestoChainResult().get(0).getPaymentMethodsList().get(1).setSelected(false);
                } else {
                    for (int j = 0; j < result.getRestoChainResult().get(0).getPaymentMethodsList().size(); j++) {
                        if (j == 0) {
                            result.getRestoChainResult().get(0).getPaymentMethodsList().get(j).setBackground("top");
                            result.getRestoChainResult().get(0).getPaymentMethodsList().get(j).setSelected(false);
                        } else if (j == result.getRestoChainResult().get(0).getPaymentMethodsList().size() - 1) {
                            result.getRestoChainResult().get(0).getPaymentMethodsList().get(j).setBackground("bottom");
                            result.getRestoChainResult().get(0).getPaymentMethodsList().get(j).setSelected(false);
                        } else {
                            result.getRestoChainResult().get(0).getPaymentMethodsList().get(j).setBackground("middle");
                            result.getRestoChainResult().get(0).getPaymentMethodsList().get(j).setSelected(false);
                        }
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;


    }


    /**
     * Merges payment methods across restaurants, keyed by String.valueOf(id). The first occurrence
     * supplies the descriptions and the online flag, and each occurrence adds the restaurant's id.
     * A restaurant that lists a method twice is added twice. The list keeps the HashMap's order
     * and stays unsorted.
     */
    protected ArrayList<PaymentMethodForRefine> buildSearchPaymentMethods(RestaurantChainResult result) {
        HashMap<String, PaymentMethodForRefine> hashMapOfLists = new HashMap<String, PaymentMethodForRefine>();
        for (Restaurant resto : result.getRestaurants()) {
            ArrayList<PaymentMethod> sourcePaymentMethod = resto.getPaymentMethods();
            for (int i = 0; i < sourcePaymentMethod.size(); i++) {
                PaymentMethod me = sourcePaymentMethod.get(i);
                if (!hashMapOfLists.containsKey(String.valueOf(me.getId()))) {
                    PaymentMethodForRefine paymentMethodForRefine = new PaymentMethodForRefine();
                    paymentMethodForRefine.setDescriptionES(me.getDescriptionES());
                    paymentMethodForRefine.setDescriptionPT(me.getDescriptionPT());
                    paymentMethodForRefine.getRestaurantsIds().add(resto.getId());
                    paymentMethodForRefine.setOnline(me.isOnline());
                    hashMapOfLists.put(String.valueOf(me.getId()), paymentMethodForRefine);
                } else {
                    hashMapOfLists.get(String.valueOf(me.getId())).getRestaurantsIds().add(resto.getId());
                }
            }
        }
        ArrayList<PaymentMethodForRefine> targetPaymentMethod = new ArrayList<PaymentMethodForRefine>(hashMapOfLists.values());
        return targetPaymentMethod;
    }

    /**
     * Builds one Category per distinct trimmed name in the restaurants' comma-separated text, plus
     * a seeded filter_all entry. Example: "Pizza, Sushi" and "Pizza" give Pizza with both ids,
     * Sushi with the first id, and the all entry with both.
     */
    protected ArrayList<Category> buildSearchCategories(RestaurantChainResult result) {

        String textFiltroAll = context.getResources().getString(R.string.filter_all);
        Category catAll = new Category();
        catAll.setName(textFiltroAll);

        String tmpName;
        HashMap<String, Category> hashMapOfLists = new HashMap<String, Category>();
        hashMapOfLists.put(textFiltroAll, catAll);
        for (Restaurant resto : result.getRestaurants()) {
            // Trimming makes "Pizza" and " Pizza" share one entry, while matching stays
            // case-sensitive. A null categories string throws here.
            String[] tmp = resto.getCategories().split(",");
            for (int i = 0; i < tmp.length; i++) {
                tmpName = tmp[i].trim();
                if (!hashMapOfLists.containsKey(tmpName)) {
                    Category cat = new Category();
                    cat.setName(tmpName);
                    cat.getRestaurantsIds().add(resto.getId());
                    hashMapOfLists.put(tmpName, cat);
                } else {
                    hashMapOfLists.get(tmpName).getRestaurantsIds().add(resto.getId());
                }

            }
            // Each restaurant's id is added to the all entry once, whatever its category count. A
            // category named like the filter_all text adds the id a second time.
            hashMapOfLists.get(textFiltroAll).getRestaurantsIds().add(resto.getId());
        }

        // HashMap order is unspecified, which is why doInBackground sorts this list.
        ArrayList<Category> targetCategories = new ArrayList<Category>(hashMapOfLists.values());
        return targetCategories;
    }
}
