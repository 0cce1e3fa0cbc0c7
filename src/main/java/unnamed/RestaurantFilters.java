/*
 * Builds the grouped, ordered lists used to refine a restaurant search, by payment method and by
 * category. Payment methods are merged by id across restaurants, sorted by Spanish description,
 * and split into an online and a not-online section, each led by a header entry. Categories are
 * merged from either category objects or comma-separated text, sorted by name, and the selected
 * category is moved to the front. Every list entry gets a "top", "middle", "bottom" or "alone"
 * background from its position. buildSearchResult builds the same kind of lists for a single
 * restaurant.
 */
package unnamed;

import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.services.restaurantmanager.SearchRestaurantsResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RestaurantFilters {
    /**
     * Static state shared by buildCategories and both collect methods. buildCategories must set it
     * before calling them, because they use it as the key of the entry they seed.
     */
    static String selectedCategory;

    /***
     * list payment methods
     */
    public static ArrayList<PaymentMethodForRefine> buildPaymentMethodRefines(ArrayList<Restaurant> restaurants){
        // Merged methods come back in map order, so the sort by getDescriptionES fixes the order
        // both sections use.
        ArrayList<PaymentMethodForRefine> paymentMethods = collectPaymentMethods(restaurants);

        // order by description
        Collections.sort(paymentMethods, new Comparator() {
            public int compare(Object object1, Object object2) {
                return compareByDescriptionES((PaymentMethodForRefine)object1, (PaymentMethodForRefine)object2);
            }

            public int compareByDescriptionES(PaymentMethodForRefine paymentMethod1, PaymentMethodForRefine paymentMethod2) {
                return paymentMethod1.getDescriptionES().compareTo(paymentMethod2.getDescriptionES());
            }
        });

        // count how many online and not-online payment methods there are
        ArrayList<PaymentMethodForRefine> paymentMethodsForRefine = new ArrayList<>();
        // The counts are needed up front so each section knows which entry is last and whether it
        // holds only one.
        int numberOfOnline = 0;
        int numberOfNotOnline = 0;
        for (PaymentMethodForRefine paymentMethod : paymentMethods) {
            if (paymentMethod.isOnline())
                numberOfOnline++;
            else
                numberOfNotOnline++;
        }

        // add online headers and set backgrounds
        if (numberOfOnline > 0) {
            // A header entry is added only when the section has at least one method, so an empty
            // section produces neither a header nor rows.
            PaymentMethodForRefine headerMethod = new PaymentMethodForRefine();
            headerMethod.setHeader(true);
            headerMethod.setHeaderType("online");
            paymentMethodsForRefine.add(headerMethod);

            int onlinePaymentMethodOrder = 0;
            for (PaymentMethodForRefine paymentMethod : paymentMethods) {
                if (paymentMethod.isOnline()) {
                    // A lone method is "alone". Otherwise position decides, so three online
                    // methods A, B and C become top, middle and bottom. Every method also has
                    // selected reset to false.
                    if (numberOfOnline == 1) {
                        paymentMethod.setBackground("alone");
                        paymentMethod.setSelected(false);
                    }
                    else {
                        if (onlinePaymentMethodOrder == 0) {
                            paymentMethod.setBackground("top");
                            paymentMethod.setSelected(false);
                        }
                        else if (onlinePaymentMethodOrder == numberOfOnline - 1) {
                            paymentMethod.setBackground("bottom");
                            paymentMethod.setSelected(false);
                        }
                        else {
                            paymentMethod.setBackground("middle");
                            paymentMethod.setSelected(false);
                            }
                        onlinePaymentMethodOrder++;
                    }
                    paymentMethodsForRefine.add(paymentMethod);
                }
            }
        }

        // add not-online headers and set backgrounds
        if (numberOfNotOnline > 0){
            PaymentMethodForRefine headerMethod = new PaymentMethodForRefine();
            headerMethod.setHeader(true);
            headerMethod.setHeaderType("not-online");
            paymentMethodsForRefine.add(headerMethod);

            int notOnlinePaymentMethodOrder = 0;
            // Same background rule as the online section, applied to methods whose online flag is
            // false, with its own position counter.
            for (PaymentMethodForRefine paymentMethod : paymentMethods) {
                if (!paymentMethod.isOnline()) {
                    if (numberOfNotOnline == 1) {
                        paymentMethod.setBackground("alone");
                        paymentMethod.setSelected(false);
                    }
                    else {
                        if (notOnlinePaymentMethodOrder == 0) {
                            paymentMethod.setBackground("top");
                            paymentMethod.setSelected(false);
                        }
                        else if (notOnlinePaymentMethodOrder == numberOfNotOnline - 1) {
                            paymentMethod.setBackground("bottom");
                            paymentMethod.setSelected(false);
                        }
                        else {
                            paymentMethod.setBackground("middle");
                            paymentMethod.setSelected(false);
                        }
                        notOnlinePaymentMethodOrder++;
                    }
                    paymentMethodsForRefine.add(paymentMethod);
                }
            }
        }

        return paymentMethodsForRefine;
    }

    /**
     * Keys are the method id as a string. The first restaurant that lists a method supplies its
     * descriptions and online flag, and later ones only add their id. A restaurant listing the
     * same id twice adds its id twice.
     */
    protected static ArrayList<PaymentMethodForRefine> collectPaymentMethods(ArrayList<Restaurant> restaurants) {
        HashMap<String, PaymentMethodForRefine> paymentMethodHashMap = new HashMap<>();

        for (Restaurant restaurant : restaurants) {
            ArrayList<PaymentMethod> restaurantPaymentMethods = restaurant.getPaymentMethods();

            for (int i = 0; i < restaurantPaymentMethods.size(); i++) {
                PaymentMethod paymentMethod = restaurantPaymentMethods.get(i);
                if (!paymentMethodHashMap.containsKey(String.valueOf(paymentMethod.getId()))) {
                    PaymentMethodForRefine newPaymentMethod = new PaymentMethodForRefine();
                    newPaymentMethod.setDescriptionES(paymentMethod.getDescriptionES());
                    newPaymentMethod.setDescriptionPT(paymentMethod.getDescriptionPT());
                    newPaymentMethod.getRestaurantsIds().add(restaurant.getId());
                    newPaymentMethod.setOnline(paymentMethod.isOnline());
                    paymentMethodHashMap.put(String.valueOf(paymentMethod.getId()), newPaymentMethod);
                }
                else {
                    paymentMethodHashMap.get(String.valueOf(paymentMethod.getId())).getRestaurantsIds().add(restaurant.getId());
                }
            }
        }

        // HashMap iteration order is unspecified, so callers sort the result.
        return new ArrayList<>(paymentMethodHashMap.values());
    }

    /***
     * list categories
     */
    public static ArrayList<Category> buildCategories(ArrayList<Restaurant> restaurants, String yourCategory, boolean want) {
        /**
         * Creates the list of the categories available for filtering. Useful for filtering.
         */
        selectedCategory = yourCategory;
        ArrayList<Category> allCategories;

        // want chooses the source: true reads category objects with percentage and sorting index,
        // false splits the restaurant's category text.
        if (want == true) {
            allCategories = collectCategoriesFromObjects(restaurants);
        }
        else {
            allCategories = collectCategoriesFromText(restaurants);
        }

        Collections.sort(allCategories, new Comparator() {
            public int compare(Object object1, Object object2) {
                return compareByName((Category)object1,(Category)object2);
            }

            public int compareByName(Category category1, Category category2) {
                return category1.getName().compareTo(category2.getName());
            }
        });

        // move user-selected category to first position
        int selectedCategoryIndex = -1;
        Category selectedCategory = null;
        // Both collect methods seed an entry named after the selected category, and map keys are
        // unique, so exactly one match is found here. That entry is then moved from its sorted
        // spot to index 0.
        for (int i = 0; i < allCategories.size(); i++){
            if (allCategories.get(i).getName().equals(RestaurantFilters.selectedCategory)) {
                selectedCategory = allCategories.get(i);
                selectedCategoryIndex = i;
            }
        }
        allCategories.remove(selectedCategoryIndex);
        allCategories.add(0, selectedCategory);

        // Two entries get top and bottom. Longer lists get top, then middle up to the last, which
        // gets bottom.
        if (allCategories.size() == 1) {
            allCategories.get(0).setBackground("alone");
        }
        else if (allCategories.size() == 2) {
            allCategories.get(0).setBackground("top");
            allCategories.get(1).setBackground("bottom");
        }
        else {
            for (int i = 0; i < allCategories.size(); i++) {
                if (i == 0) {
                    allCategories.get(i).setBackground("top");
                }
                else if(i == allCategories.size()-1) {
                    allCategories.get(i).setBackground("bottom");
                }
                else {
                    allCategories.get(i).setBackground("middle");
                }
            }
        }

        return allCategories;
    }

    /**
     * The selected category is seeded with percentage 1.0 and collects every restaurant's id.
     * Other categories copy percentage and sorting index from the first restaurant that lists them
     * and collect the ids of the restaurants that list them.
     */
    protected static ArrayList<Category> collectCategoriesFromObjects(ArrayList<Restaurant> restaurants) {
        Category newCategory = new Category();
        newCategory.setName(selectedCategory);
        newCategory.setPercentage(1.0);
        HashMap<String, Category> categoryHashMap = new HashMap<>();
        categoryHashMap.put(selectedCategory, newCategory);
        ArrayList<Category> categories;
        for (Restaurant restaurant : restaurants) {
            categories = restaurant.getCategoriesObject();
            for (int i = 0; i < categories.size(); i++) {
                String categoryName = categories.get(i).getName();
                if (!categoryHashMap.containsKey(categoryName)) {
                    Category category = new Category();
                    category.setName(categoryName);
                    category.setPercentage(categories.get(i).getPercentage());
                    category.setSortingIndex(categories.get(i).getSortingIndex());
                    category.getRestaurantsIds().add(restaurant.getId());
                    categoryHashMap.put(categoryName, category);
                }
                else if (categoryHashMap.get(categoryName) != newCategory) {
                    categoryHashMap.get(categoryName).getRestaurantsIds().add(restaurant.getId());
                }
            }
            // Runs once per restaurant, so the selected category holds each restaurant's id once,
            // whatever its categories are.
            categoryHashMap.get(selectedCategory).getRestaurantsIds().add(restaurant.getId());
        }

        return new ArrayList<>(categoryHashMap.values());
    }

    protected static ArrayList<Category> collectCategoriesFromText(ArrayList<Restaurant> restaurants) {
        Category newCategory = new Category();
        newCategory.setName(selectedCategory);
        HashMap<String, Category> categoryHashMap = new HashMap<>();
        categoryHashMap.put(selectedCategory, newCategory);

        String[] categoryParts;
        for (Restaurant restaurant : restaurants) {
            // Each comma part is trimmed, so "Pizza, Sushi" yields "Pizza" and "Sushi". The
            // duplicate check and the per-restaurant addition below follow the same rules as
            // collectCategoriesFromObjects, without percentage or sorting index.
            categoryParts = restaurant.getCategories().split(",");

            for (int i = 0; i < categoryParts.length; i++) {
                String categoryName = categoryParts[i].trim();
                if (!categoryHashMap.containsKey(categoryName)) {
                    Category category = new Category();
                    category.setName(categoryName);
                    category.getRestaurantsIds().add(restaurant.getId());
                    categoryHashMap.put(categoryName, category);
                }
                else if (categoryHashMap.get(categoryName) != newCategory) {
                    categoryHashMap.get(categoryName).getRestaurantsIds().add(restaurant.getId());
                }
            }
            categoryHashMap.get(selectedCategory).getRestaurantsIds().add(restaurant.getId());
        }

        return new ArrayList<>(categoryHashMap.values());
    }

    /***
     * Search Menu
     ***/
    public static SearchRestaurantsResult buildSearchResult(Restaurant displayableRestaurant, String screenTitle, String menuItemName) {
        // Wraps one restaurant as a search result. Each of its categories and a category named
        // screenTitle list only its id. The payment method lists come from that restaurant alone.
        // menuItemName is not read here.
        SearchRestaurantsResult searchRestaurantsResult = new SearchRestaurantsResult();
        ArrayList<Restaurant> searchRestaurants = new ArrayList<>();
        ArrayList<Category> allCategories = new ArrayList<>();
        Category newCategory;
        // Parts are not trimmed here, so " Sushi" keeps its leading space and sorts apart from
        // "Sushi".
        String categoryParts[] = displayableRestaurant.getCategories().split("\\,");

        for (int i = 0; i < categoryParts.length; i++){
            newCategory = new Category();

            newCategory.setName(categoryParts[i]);

            ArrayList<Long> rId = new ArrayList<>();
            rId.add(displayableRestaurant.getId());
            newCategory.setRestaurantsIds(rId);
            newCategory.setSelected(false);
            allCategories.add(newCategory);
        }
        searchRestaurants.add(displayableRestaurant);
        searchRestaurantsResult.setRestaurants(searchRestaurants);
        // This entry is what gets moved to the front below. Unlike the restaurant's own
        // categories, its selected flag is left unset.
        newCategory = new Category();
        newCategory.setName(screenTitle);
        ArrayList<Long> rId = new ArrayList<>();
        rId.add(displayableRestaurant.getId());
        newCategory.setRestaurantsIds(rId);
        allCategories.add(newCategory);

        Collections.sort(allCategories, new Comparator() {
            public int compare(Object object1, Object object2) {
                return compareByName((Category)object1, (Category)object2);
            }

            public int compareByName(Category category1, Category category2) {
                return category1.getName().compareTo(category2.getName());
            }
        });

        // move user-selected category to first position
        int selectedCategoryIndex = -1;
        Category selectedCategory = null;
        // The loop keeps the last match. If a restaurant category has the same name, the stable
        // sort leaves the screenTitle entry after it, so that entry is the one moved to the front.
        for (int i = 0; i < allCategories.size(); i++){
            if (allCategories.get(i).getName().equals(screenTitle)) {
                selectedCategory = allCategories.get(i);
                selectedCategoryIndex = i;
            }
        }
        allCategories.remove(selectedCategoryIndex);
        allCategories.add(0, selectedCategory);

        if (allCategories.size() == 1)
            allCategories.get(0).setBackground("alone");
        else if (allCategories.size() == 2) {
            allCategories.get(0).setBackground("top");
            allCategories.get(1).setBackground("bottom");
        }
        else
            for (int i = 0; i < allCategories.size(); i++) {
                if (i == 0)
                    allCategories.get(i).setBackground("top");
                else if(i == allCategories.size()-1)
                    allCategories.get(i).setBackground("bottom");
                else
                    allCategories.get(i).setBackground("middle");
            }
        searchRestaurantsResult.setCategoriesList(allCategories);

        // Builds the payment method sections from the single-restaurant list, so only that
        // restaurant's methods appear, each with its id.
        searchRestaurantsResult.setPaymentMethodsList(RestaurantFilters.buildPaymentMethodRefines(searchRestaurants));
        return searchRestaurantsResult;
    }

}
