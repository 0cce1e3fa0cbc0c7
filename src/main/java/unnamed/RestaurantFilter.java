/*
 * Recomputes which of the fragment's restaurants pass the current filters and updates the filter
 * screen to match. Each entry method narrows the list to the selected category, then builds one
 * match list per active filter (discount, online payment, payment-method refine, special tags) by
 * scanning fragment.restaurants. It intersects the category list with each non-empty match list.
 * The result drives the shown list, the badge and whether the discount, online and tag switches
 * look available, while a parallel list feeds the category or payment-method adapter. The methods
 * read HomeActivity switches and write back into the shared FilterConfiguration and fragment
 * fields.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privodex.activities.HomeActivity;
import com.privodex.model.FilterConfiguration;
import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.utils.Pair;

import java.util.ArrayList;

/**
 * Every method here is static and works on fragment.restaurants; the class holds no fields of its
 * own.
 */
public class RestaurantFilter {

    /**
     * This is the full filter pass driven by the HomeActivity switches and tag checkboxes. It
     * returns filteredRestaurants, which is the category list narrowed by each active filter, and
     * it also shows that list and sets the badge. A second list, filtered, starts from all
     * restaurants regardless of category and gets the same narrowing, so the category adapter
     * lists the categories still reachable under the other filters. The applied state is recorded
     * in filterConfiguration, which filterByCategory later reads back.
     */
    public static ArrayList<Restaurant> filterRestaurants(Activity activity, HomeActivity.RestaurantListFragment fragment, ListView listView, FilterConfiguration filterConfiguration, PaymentMethodForRefine pmfr, boolean isSearch) {
        ArrayList<Restaurant> filteredRestaurants;
        ArrayList<Restaurant> filtered;
        ArrayList<Restaurant> main;
        ArrayList<Restaurant> discounted;
        ArrayList<Restaurant> online;
        ArrayList<Restaurant> rest;
        ArrayList<Restaurant> special;

        main = getCategoryRestaurants(fragment, filterConfiguration, activity.getResources().getString(R.string.all_categories));
        filtered = new ArrayList<Restaurant>(fragment.restaurants);

        //Descuento
        discounted = new ArrayList<Restaurant>();
        // Casting activity to HomeActivity to read its switches means these methods need that
        // activity type or fail with ClassCastException.
        if (((HomeActivity) activity).discountSwitch.isChecked()) {
            discounted = getDiscountedRestaurants(fragment);
        }

        //Pago en linea
        online = new ArrayList<Restaurant>();
        if (((HomeActivity) activity).deliverySwitch.isChecked()) {
            online = getOnlinePaymentRestaurants(fragment);
        }

        //Refine de pago
        rest = new ArrayList<Restaurant>();
        if (pmfr != null) {
            rest = getRestaurantsByPaymentMethod(fragment, pmfr);
        }

        //Tags especiales
        special = new ArrayList<Restaurant>();
        // Tags combine by intersection: the first checked switch seeds the list, and each later
        // one keeps only restaurants that also carry its tag. With tag A on {r1,r2} and tag B on
        // {r2,r3}, special ends as {r2}.
        boolean specialInitialized = false;
        ArrayList<Pair<TextView, SwitchCompat>> checkboxes = fragment.filterChecks;
        for (int i = 0; i < checkboxes.size(); i++) {
            if (checkboxes.get(i).second().isChecked()) {
                if (!specialInitialized) {
                    specialInitialized = true;
                    // isChecked() is already true inside this branch, so getRestaurantsWithTag
                    // always filters by the tag here.
                    special = getRestaurantsWithTag(fragment, (String) checkboxes.get(i).second().getTag(), checkboxes.get(i).second().isChecked());

                } else {
                    special.retainAll(getRestaurantsWithTag(fragment, (String) checkboxes.get(i).second().getTag(), checkboxes.get(i).second().isChecked()));
                }
            }
        }

        // Copying main matters because, with no category chosen, main is fragment.restaurants
        // itself, and retainAll would otherwise shrink the fragment's master list.
        filteredRestaurants = new ArrayList<Restaurant>(main);
        // A filter applies only when its switch is on and its match list is non-empty. If no
        // restaurant has a discount, the switch is ignored and the discount flag is stored as
        // false, so the result is not emptied. For example, with 10 restaurants in the category
        // and 3 discounted, 3 are kept; with 0 discounted, all 10 are kept.
        if (((HomeActivity) activity).discountSwitch.isChecked() && discounted.size() > 0) {
            filteredRestaurants.retainAll(discounted);
            filtered.retainAll(discounted);
            filterConfiguration.setDiscount(true);
        } else {
            filterConfiguration.setDiscount(false);
        }

        if (((HomeActivity) activity).deliverySwitch.isChecked() && online.size() > 0) {
            filteredRestaurants.retainAll(online);
            filtered.retainAll(online);
            filterConfiguration.setOnlinePayment(true);
        } else {
            filterConfiguration.setOnlinePayment(false);
        }

        // The refine narrows both lists and is stored only when at least one restaurant matches
        // it; otherwise the stored refine is cleared to null.
        if (pmfr != null && rest.size() > 0) {
            filteredRestaurants.retainAll(rest);
            filtered.retainAll(rest);

            filterConfiguration.setPmfr(pmfr);
        } else {
            filterConfiguration.setPmfr(null);
        }

        // Special tags set no configuration flag in this block; their per-switch state is written
        // in the loop below.
        if (specialInitialized && special.size() > 0) {
            filteredRestaurants.retainAll(special);
            filtered.retainAll(special);
        }

        //set special tags
        for (int i = 0; i < fragment.filterChecks.size(); i++) {
            // Each switch is mirrored into filterConfiguration by index, checked or not, so index
            // i of both lists lines up with filterChecks index i. Both lists must already hold at
            // least filterChecks.size() entries, or set throws IndexOutOfBoundsException.
            if (fragment.filterChecks.get(i).second().isChecked()) {
                filterConfiguration.getSpecialTagsActivated().set(i, true);
                filterConfiguration.getSpecialTagsActivatedName().set(i, (String) fragment.filterChecks.get(i).second().getTag());
            } else {
                filterConfiguration.getSpecialTagsActivated().set(i, false);
                filterConfiguration.getSpecialTagsActivatedName().set(i, (String) fragment.filterChecks.get(i).second().getTag());
            }
        }

        //Se actualiza el indicador de descuentos
        RestaurantFilter.updateDiscountIndicator(activity, fragment, filteredRestaurants);
        //Se actualiza el indicador de de pago en linea
        RestaurantFilter.updateOnlinePaymentIndicator(activity, fragment, filteredRestaurants);
        //Se actualizan los check de los tags especiales dependiendo de la categoria
        RestaurantFilter.updateSpecialTagCheckboxes(activity, fragment, filteredRestaurants, filterConfiguration, true);

        //Se actualiza el adaptador de categorias
        fillAdapter(activity, fragment, listView, filterConfiguration, filtered, isSearch);

        // By this point the indicators and category adapter have been rebuilt from
        // filteredRestaurants. With allowEnable true, any tag that no shown restaurant carries has
        // also been unchecked and its configuration flag cleared.
        fragment.displayRestaurants(filteredRestaurants);

        fragment.updateBadge(filteredRestaurants.size());

        // Sorting is reapplied only when a sort option has been chosen, and only after the new
        // list is already displayed.
        if (filterConfiguration.getSortingOption() != null) {
            ((HomeActivity) activity).applySortingOption();
        }

        return filteredRestaurants;
    }

    /**
     * Rebuilds the cached category adapter from filtered and marks the entry whose name equals the
     * configured category. Matching is by name, so a category missing from the rebuilt list leaves
     * no entry selected. With no category configured the first entry is selected, so the built
     * list must not be empty.
     */
    private static void fillAdapter(Activity activity, HomeActivity.RestaurantListFragment fragment, ListView listView, FilterConfiguration filterConfiguration, ArrayList<Restaurant> filtered, boolean isSearch) {
        fragment.cachedCategoryAdapter = new CategoryAdapter(activity,
                RestaurantFilters.buildCategories(filtered, activity.getResources().getString(R.string.all_categories), isSearch),
                ((HomeActivity) activity).robotoLight, ((HomeActivity) activity).robotoRegular);
        if (filterConfiguration.getCategory() != null) {
            for (int i = 0; i < fragment.cachedCategoryAdapter.getCount(); i++) {
                if (fragment.cachedCategoryAdapter.getItem(i).getName().equals(filterConfiguration.getCategory().getName())) {
                    fragment.cachedCategoryAdapter.getItem(i).setSelected(true);
                }
            }
        } else {
            fragment.cachedCategoryAdapter.getItem(0).setSelected(true);
        }

        listView.setAdapter(fragment.cachedCategoryAdapter);
        fragment.cachedCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * This variant takes discount and online state from the hasDiscount and onlinePayment
     * arguments rather than the switches. It narrows like filterRestaurants, including
     * intersecting checked tags, but does not display the list, touch the badge or write
     * filterConfiguration flags. It only refreshes the discount and online indicators and the
     * payment-method adapter, plus the tag switches when flag is false.
     */
    public static void updateRestaurantList(Activity activity, HomeActivity.RestaurantListFragment fragment, ListView listView, FilterConfiguration filterConfiguration, PaymentMethodForRefine pmfr, boolean hasDiscount, boolean onlinePayment, boolean flag) {
        ArrayList<Restaurant> mainList;
        ArrayList<Restaurant> filteredCategoria;
        ArrayList<Restaurant> discountedList;
        ArrayList<Restaurant> onlinePaymentList;
        ArrayList<Restaurant> paymentRefineList;
        ArrayList<Restaurant> markedRestaurants;
        ArrayList<Pair<TextView, SwitchCompat>> markChecks = fragment.filterChecks;

        mainList = getCategoryRestaurants(fragment, filterConfiguration, activity.getResources().getString(R.string.all_categories));

        //Descuento
        discountedList = new ArrayList<Restaurant>();
        if (hasDiscount) {
            discountedList = getDiscountedRestaurants(fragment);
        }

        //Payment online
        onlinePaymentList = new ArrayList<Restaurant>();
        if (onlinePayment) {
            onlinePaymentList = getOnlinePaymentRestaurants(fragment);
        }

        paymentRefineList = new ArrayList<Restaurant>();
        if (pmfr != null) {
            paymentRefineList = getRestaurantsByPaymentMethod(fragment, pmfr);
        }

        markedRestaurants = new ArrayList<Restaurant>();
        boolean markInitialized = false;
        for (int i = 0; i < markChecks.size(); i++) {
            if (markChecks.get(i).second().isChecked()) {
                if (!markInitialized) {
                    markInitialized = true;
                    markedRestaurants = getRestaurantsWithTag(fragment, (String) markChecks.get(i).second().getTag(), markChecks.get(i).second().isChecked());
                } else {
                    markedRestaurants.retainAll(getRestaurantsWithTag(fragment, (String) markChecks.get(i).second().getTag(), markChecks.get(i).second().isChecked()));
                }
            }
        }

        // filterApplied records whether discount, online or tag narrowing took effect; it decides
        // whether the payment adapter is rebuilt.
        boolean filterApplied = false;
        filteredCategoria = new ArrayList<Restaurant>(mainList);
        // filtered gets every narrowing except the payment-method refine, so the payment adapter
        // built from it still offers methods other than the chosen one. filteredCategoria includes
        // the refine and drives the indicators.
        ArrayList<Restaurant> filtered = new ArrayList<Restaurant>(mainList);

        if (hasDiscount && discountedList.size() > 0) {
            filteredCategoria.retainAll(discountedList);
            filtered.retainAll(discountedList);
            filterApplied = true;
        }

        if (onlinePayment && onlinePaymentList.size() > 0) {
            filteredCategoria.retainAll(onlinePaymentList);
            filtered.retainAll(onlinePaymentList);
            filterApplied = true;
        }

        if (pmfr != null && paymentRefineList.size() > 0) {
            filteredCategoria.retainAll(paymentRefineList);
        }

        if (markInitialized && markedRestaurants.size() > 0) {
            filteredCategoria.retainAll(markedRestaurants);
            filtered.retainAll(markedRestaurants);
            filterApplied = true;
        }
        //Se actualiza el indicador de descuentos
        RestaurantFilter.updateDiscountIndicator(activity, fragment, filteredCategoria);
        //Se actualiza el indicador de de pago en linea
        RestaurantFilter.updateOnlinePaymentIndicator(activity, fragment, filteredCategoria);

        // When no filter applied, the existing fragment.paymentAdapter is reused, so it must
        // already exist or notifyDataSetChanged below throws NullPointerException.
        if (filterApplied) {
            fragment.paymentAdapter = new PaymentMethodAdapter2(activity, RestaurantFilters.buildPaymentMethodRefines(filtered), ((HomeActivity) activity).robotoLight, ((HomeActivity) activity).robotoRegular);
        }

        listView.setAdapter(fragment.paymentAdapter);
        fragment.paymentAdapter.notifyDataSetChanged();

        // With a checked tag, tags missing from filteredCategoria are hidden and unchecked, but
        // allowEnable false leaves the configuration flags alone. With no tag checked, every tag
        // switch is shown as available.
        if (!flag) {
            //Se actualizan los indicadores de los tags especiales
            if (markInitialized) {
                updateSpecialTagCheckboxes(activity, fragment, filteredCategoria, filterConfiguration, false);
            } else {
                for (int i = 0; i < markChecks.size(); i++) {
                    markChecks.get(i).first().setTextColor(fragment.getResources().getColor(R.color.filter_available));
                    markChecks.get(i).second().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * This works like updateRestaurantList, except that discount and online narrowing also need
     * the HomeActivity switch to be checked; the arguments only decide whether each match list is
     * built. Checked tags combine as a union here, not an intersection. Only the online indicator
     * is refreshed, not the discount one, and tag flags in filterConfiguration may be cleared
     * (allowEnable true).
     */
    public static void refreshRestaurantList(Activity activity, HomeActivity.RestaurantListFragment fragment, ListView listView, FilterConfiguration filterConfiguration, PaymentMethodForRefine pmfr, boolean hasDiscount, boolean onlinePayment) {
        ArrayList<Restaurant> mainList;
        ArrayList<Restaurant> filteredCategoria;
        ArrayList<Restaurant> discountedList;
        ArrayList<Restaurant> onlinePaymentList;
        ArrayList<Restaurant> paymentRefineList;
        ArrayList<Restaurant> markedRestaurants;
        ArrayList<Pair<TextView, SwitchCompat>> markChecks = fragment.filterChecks;

        mainList = getCategoryRestaurants(fragment, filterConfiguration, activity.getResources().getString(R.string.all_categories));

        //Descuento
        discountedList = new ArrayList<Restaurant>();
        if (hasDiscount) {
            discountedList = getDiscountedRestaurants(fragment);
        }

        //Payment online
        onlinePaymentList = new ArrayList<Restaurant>();
        if (onlinePayment) {
            onlinePaymentList = getOnlinePaymentRestaurants(fragment);
        }

        paymentRefineList = new ArrayList<Restaurant>();
        if (pmfr != null) {
            paymentRefineList = getRestaurantsByPaymentMethod(fragment, pmfr);
        }

        markedRestaurants = new ArrayList<Restaurant>();
        boolean markInitialized = false;
        for (int i = 0; i < markChecks.size(); i++) {
            if (markChecks.get(i).second().isChecked()) {
                if (!markInitialized) {
                    markInitialized = true;
                    markedRestaurants = getRestaurantsWithTag(fragment, (String) markChecks.get(i).second().getTag(), markChecks.get(i).second().isChecked());
                } else {
                    // removeAll then addAll merges without repeating a restaurant already
                    // collected: with {r1,r2} so far and {r2,r3} for this tag, the list becomes
                    // {r1,r2,r3}.
                    ArrayList<Restaurant> markedRestaurantsTemp = getRestaurantsWithTag(fragment, (String) markChecks.get(i).second().getTag(), markChecks.get(i).second().isChecked());
                    markedRestaurants.removeAll(markedRestaurantsTemp);
                    markedRestaurants.addAll(markedRestaurantsTemp);
                }
            }
        }

        boolean filterApplied = false;
        filteredCategoria = new ArrayList<Restaurant>(mainList);
        ArrayList<Restaurant> filtered = new ArrayList<Restaurant>(mainList);

        if (((HomeActivity) activity).discountSwitch.isChecked() && discountedList.size() > 0) {
            filteredCategoria.retainAll(discountedList);
            filtered.retainAll(discountedList);
            filterApplied = true;
        }

        if (((HomeActivity) activity).deliverySwitch.isChecked() && onlinePaymentList.size() > 0) {
            filteredCategoria.retainAll(onlinePaymentList);
            filtered.retainAll(onlinePaymentList);
            filterApplied = true;
        }

        if (pmfr != null && paymentRefineList.size() > 0) {
            filteredCategoria.retainAll(paymentRefineList);
        }

        if (markInitialized && markedRestaurants.size() > 0) {
            filteredCategoria.retainAll(markedRestaurants);
            filtered.retainAll(markedRestaurants);
            filterApplied = true;
        }
        boolean restaurantsChanged;
        // The payment adapter is rebuilt when filteredCategoria is as long as fragment.restaurants
        // or when a filter took effect. It is kept only when the list is shorter and no discount,
        // online or tag filter applied. For example, with 10 restaurants, a category leaving 4 and
        // no switch on, the old adapter stays, and it must then already exist for the notify call
        // below.
        if (filteredCategoria.size() == fragment.restaurants.size()) {
            restaurantsChanged = true;
        } else {
            restaurantsChanged = filterApplied;
        }
        //Se actualiza el indicador de de pago en linea
        RestaurantFilter.updateOnlinePaymentIndicator(activity, fragment, filteredCategoria);
        RestaurantFilter.updateSpecialTagCheckboxes(activity, fragment, filteredCategoria, filterConfiguration, true);

        if (restaurantsChanged) {
            fragment.paymentAdapter = new PaymentMethodAdapter2(activity, RestaurantFilters.buildPaymentMethodRefines(filtered), ((HomeActivity) activity).robotoLight, ((HomeActivity) activity).robotoRegular);
        }

        listView.setAdapter(fragment.paymentAdapter);
        fragment.paymentAdapter.notifyDataSetChanged();
    }

    /**
     * The computation is the same as refreshRestaurantList; the only difference is that the
     * discount indicator is refreshed instead of the online-payment one.
     */
    public static void refreshRestaurantListAlt(Activity activity, HomeActivity.RestaurantListFragment fragment, ListView listView, FilterConfiguration filterConfiguration, PaymentMethodForRefine pmfr, boolean hasDiscount, boolean onlinePayment) {
        ArrayList<Restaurant> mainList;
        ArrayList<Restaurant> filteredCategoria;
        ArrayList<Restaurant> discountedList;
        ArrayList<Restaurant> onlinePaymentList;
        ArrayList<Restaurant> paymentRefineList;
        ArrayList<Restaurant> markedRestaurants;
        ArrayList<Pair<TextView, SwitchCompat>> markChecks = fragment.filterChecks;

        mainList = getCategoryRestaurants(fragment, filterConfiguration, activity.getResources().getString(R.string.all_categories));

        //Descuento
        discountedList = new ArrayList<Restaurant>();
        if (hasDiscount) {
            discountedList = getDiscountedRestaurants(fragment);
        }

        //Payment online
        onlinePaymentList = new ArrayList<Restaurant>();
        if (onlinePayment) {
            onlinePaymentList = getOnlinePaymentRestaurants(fragment);
        }

        paymentRefineList = new ArrayList<Restaurant>();
        if (pmfr != null) {
            paymentRefineList = getRestaurantsByPaymentMethod(fragment, pmfr);
        }

        markedRestaurants = new ArrayList<Restaurant>();
        boolean markInitialized = false;
        for (int i = 0; i < markChecks.size(); i++) {
            if (markChecks.get(i).second().isChecked()) {
                if (!markInitialized) {
                    markInitialized = true;
                    markedRestaurants = getRestaurantsWithTag(fragment, (String) markChecks.get(i).second().getTag(), markChecks.get(i).second().isChecked());
                } else {
                    ArrayList<Restaurant> markedRestaurantsTemp = getRestaurantsWithTag(fragment, (String) markChecks.get(i).second().getTag(), markChecks.get(i).second().isChecked());
                    markedRestaurants.removeAll(markedRestaurantsTemp);
                    markedRestaurants.addAll(markedRestaurantsTemp);
                }
            }
        }

        boolean filterApplied = false;
        filteredCategoria = new ArrayList<Restaurant>(mainList);
        ArrayList<Restaurant> filtered = new ArrayList<Restaurant>(mainList);

        if (((HomeActivity) activity).discountSwitch.isChecked() && discountedList.size() > 0) {
            filteredCategoria.retainAll(discountedList);
            filtered.retainAll(discountedList);
            filterApplied = true;
        }

        if (((HomeActivity) activity).deliverySwitch.isChecked() && onlinePaymentList.size() > 0) {
            filteredCategoria.retainAll(onlinePaymentList);
            filtered.retainAll(onlinePaymentList);
            filterApplied = true;
        }

        if (pmfr != null && paymentRefineList.size() > 0) {
            filteredCategoria.retainAll(paymentRefineList);
        }

        if (markInitialized && markedRestaurants.size() > 0) {
            filteredCategoria.retainAll(markedRestaurants);
            filtered.retainAll(markedRestaurants);
            filterApplied = true;
        }
        boolean restaurantsChanged;
        if (filteredCategoria.size() == fragment.restaurants.size()) {
            restaurantsChanged = true;
        } else {
            restaurantsChanged = filterApplied;
        }
        //Se actualiza el indicador de descuentos
        RestaurantFilter.updateDiscountIndicator(activity, fragment, filteredCategoria);
        RestaurantFilter.updateSpecialTagCheckboxes(activity, fragment, filteredCategoria, filterConfiguration, true);

        if (restaurantsChanged) {
            fragment.paymentAdapter = new PaymentMethodAdapter2(activity, RestaurantFilters.buildPaymentMethodRefines(filtered), ((HomeActivity) activity).robotoLight, ((HomeActivity) activity).robotoRegular);
        }

        listView.setAdapter(fragment.paymentAdapter);
        fragment.paymentAdapter.notifyDataSetChanged();
    }

    /**
     * Computes the same narrowed list from the switches and pmfr, with checked tags combined as a
     * union. It only refreshes the discount, online and tag indicators and changes no adapter,
     * shown list or badge. With allowEnable true it may clear tag flags in filterConfiguration.
     */
    public static void applyFiltersToList(Activity activity, HomeActivity.RestaurantListFragment fragment, FilterConfiguration filterConfiguration, PaymentMethodForRefine pmfr) {
        ArrayList<Restaurant> mainList;
        ArrayList<Restaurant> filteredCategoria;
        ArrayList<Restaurant> discountedList;
        ArrayList<Restaurant> onlinePaymentList;
        ArrayList<Restaurant> paymentRefineList;
        ArrayList<Restaurant> markedRestaurants;
        ArrayList<Pair<TextView, SwitchCompat>> markChecks = fragment.filterChecks;

        mainList = getCategoryRestaurants(fragment, filterConfiguration, activity.getResources().getString(R.string.all_categories));

        //Descuento
        discountedList = new ArrayList<Restaurant>();
        if (((HomeActivity) activity).discountSwitch.isChecked()) {
            discountedList = getDiscountedRestaurants(fragment);
        }

        //Payment online
        onlinePaymentList = new ArrayList<Restaurant>();
        if (((HomeActivity) activity).deliverySwitch.isChecked()) {
            onlinePaymentList = getOnlinePaymentRestaurants(fragment);
        }

        paymentRefineList = new ArrayList<Restaurant>();
        if (pmfr != null) {
            paymentRefineList = getRestaurantsByPaymentMethod(fragment, pmfr);
        }

        markedRestaurants = new ArrayList<Restaurant>();
        boolean markInitialized = false;
        for (int i = 0; i < markChecks.size(); i++) {
            if (markChecks.get(i).second().isChecked()) {
                if (!markInitialized) {
                    markInitialized = true;
                    markedRestaurants = getRestaurantsWithTag(fragment, (String) markChecks.get(i).second().getTag(), markChecks.get(i).second().isChecked());
                } else {
                    ArrayList<Restaurant> markedRestaurantsTemp = getRestaurantsWithTag(fragment, (String) markChecks.get(i).second().getTag(), markChecks.get(i).second().isChecked());
                    markedRestaurants.removeAll(markedRestaurantsTemp);
                    markedRestaurants.addAll(markedRestaurantsTemp);
                }
            }
        }

        filteredCategoria = new ArrayList<Restaurant>(mainList);

        if (((HomeActivity) activity).discountSwitch.isChecked() && discountedList.size() > 0) {
            filteredCategoria.retainAll(discountedList);
        }

        if (((HomeActivity) activity).deliverySwitch.isChecked() && onlinePaymentList.size() > 0) {
            filteredCategoria.retainAll(onlinePaymentList);
        }

        if (pmfr != null && paymentRefineList.size() > 0) {
            filteredCategoria.retainAll(paymentRefineList);
        }

        if (markInitialized && markedRestaurants.size() > 0) {
            filteredCategoria.retainAll(markedRestaurants);
        }
        //Se actualiza el indicador de descuentos
        RestaurantFilter.updateDiscountIndicator(activity, fragment, filteredCategoria);
        //Se actualiza el indicador de de pago en linea
        RestaurantFilter.updateOnlinePaymentIndicator(activity, fragment, filteredCategoria);
        RestaurantFilter.updateSpecialTagCheckboxes(activity, fragment, filteredCategoria, filterConfiguration, true);
    }

    /**
     * Stores the chosen category, then reapplies the filters saved in filterConfiguration
     * (discount, online payment, refine and active tags) instead of reading the switches, so it
     * reflects whatever an earlier pass recorded. It shows and returns the narrowed list, updates
     * the badge, indicators and tag switches, and always rebuilds the payment adapter.
     */
    public static ArrayList<Restaurant> filterByCategory(Activity activity, HomeActivity.RestaurantListFragment fragment, ListView restaurantsList, FilterConfiguration filterConfiguration, Category category) {
        String allCategories = activity.getResources().getString(R.string.all_categories);
        // This is set first because getCategoryRestaurants reads the category back from
        // filterConfiguration.
        filterConfiguration.setCategory(category);
        ArrayList<Restaurant> mainList = getCategoryRestaurants(fragment, filterConfiguration, allCategories);
        ArrayList<Restaurant> filteredCategoria;

        //Discount
        ArrayList<Restaurant> discountedList;

        discountedList = new ArrayList<Restaurant>();
        if (filterConfiguration.isDiscount()) {
            discountedList = getDiscountedRestaurants(fragment);
        }

        //Payment online
        ArrayList<Restaurant> onlinePaymentList;
        onlinePaymentList = new ArrayList<Restaurant>();
        if (filterConfiguration.isOnlinePayment()) {
            onlinePaymentList = getOnlinePaymentRestaurants(fragment);
        }

        //Payment refinement
        ArrayList<Restaurant> paymentRefineList;
        paymentRefineList = new ArrayList<Restaurant>();
        if (filterConfiguration.getPmfr() != null) {
            paymentRefineList = getRestaurantsByPaymentMethod(fragment, filterConfiguration.getPmfr());
        }

        //Special Tags
        ArrayList<Restaurant> specialTags;
        specialTags = new ArrayList<Restaurant>();
        if (filterConfiguration.hasAnySpecialTagActivated()) {
            // Active tags combine as a union here: a restaurant carrying any one active tag is
            // included.
            specialTags = getRestaurantsWithActiveTags(fragment, filterConfiguration);
        }

        filteredCategoria = new ArrayList<Restaurant>(mainList);
        // As in updateRestaurantList, filtered skips the payment refine, so the payment adapter
        // lists every method of the otherwise filtered restaurants.
        ArrayList<Restaurant> filtered = new ArrayList<Restaurant>(mainList);

        if (filterConfiguration.isDiscount() && discountedList.size() > 0) {
            filteredCategoria.retainAll(discountedList);
            filtered.retainAll(discountedList);
        }

        if (filterConfiguration.isOnlinePayment() && onlinePaymentList.size() > 0) {
            filteredCategoria.retainAll(onlinePaymentList);
            filtered.retainAll(onlinePaymentList);
        }

        if (filterConfiguration.getPmfr() != null && paymentRefineList.size() > 0) {
            filteredCategoria.retainAll(paymentRefineList);
        }

        if (filterConfiguration.hasAnySpecialTagActivated() && specialTags.size() > 0) {
            filteredCategoria.retainAll(specialTags);
            filtered.retainAll(specialTags);
        }

        fragment.displayRestaurants(filteredCategoria);

        fragment.updateBadge(filteredCategoria.size());

        if (filterConfiguration.getSortingOption() != null) {
            ((HomeActivity) activity).applySortingOption();
        }

        //Se actualiza el indicador de descuentos
        RestaurantFilter.updateDiscountIndicator(activity, fragment, filteredCategoria);
        //Se actualiza el indicador de de pago en linea
        RestaurantFilter.updateOnlinePaymentIndicator(activity, fragment, filteredCategoria);
        //Se actualizan los check de los tags especiales dependiendo de la categoria
        RestaurantFilter.updateSpecialTagCheckboxes(activity, fragment, filteredCategoria, filterConfiguration, true);

        fragment.paymentAdapter = new PaymentMethodAdapter2(activity, RestaurantFilters.buildPaymentMethodRefines(filtered), ((HomeActivity) activity).robotoLight, ((HomeActivity) activity).robotoRegular);
        restaurantsList.setAdapter(fragment.paymentAdapter);
        fragment.paymentAdapter.notifyDataSetChanged();

        return filteredCategoria;
    }

    /**
     * Keeps restaurants whose category names contain the configured category's name. When no
     * category is set, or the chosen one's name equals the all-categories string, it returns
     * fragment.restaurants itself rather than a copy, which is why callers copy before calling
     * retainAll.
     */
    private static ArrayList<Restaurant> getCategoryRestaurants(HomeActivity.RestaurantListFragment fragment, FilterConfiguration filterConfiguration, String allCategories) {
        ArrayList<Restaurant> filteredCategoria = new ArrayList<Restaurant>();
        if (filterConfiguration.getCategory() != null &&
                !filterConfiguration.getCategory().getName().equals(allCategories)) {
            for (int i = 0; i < fragment.restaurants.size(); i++) {
                if (fragment.restaurants.get(i).getCategories().contains(filterConfiguration.getCategory().getName())) {
                    filteredCategoria.add(fragment.restaurants.get(i));
                }
            }
        } else {
            filteredCategoria = fragment.restaurants;
        }
        return filteredCategoria;
    }

    /**
     * Restaurants with a discount above zero are kept in list order; zero or negative discounts
     * count as none.
     */
    public static ArrayList<Restaurant> getDiscountedRestaurants(HomeActivity.RestaurantListFragment fragment) {
        ArrayList<Restaurant> discounted = new ArrayList<Restaurant>();
        for (int i = 0; i < fragment.restaurants.size(); i++) {
            if (fragment.restaurants.get(i).getDiscount() > 0) {
                discounted.add(fragment.restaurants.get(i));
            }
        }
        return discounted;
    }

    /**
     * A restaurant is added as soon as one of its payment methods is online, and the break stops
     * the inner loop so it is added only once.
     */
    public static ArrayList<Restaurant> getOnlinePaymentRestaurants(HomeActivity.RestaurantListFragment fragment) {
        ArrayList<Restaurant> onlinePayment = new ArrayList<Restaurant>();
        for (int i = 0; i < fragment.restaurants.size(); i++) {
            for (PaymentMethod pm : fragment.restaurants.get(i).getPaymentMethods()) {
                if (pm.isOnline()) {
                    onlinePayment.add(fragment.restaurants.get(i));
                    break;
                }
            }
        }
        return onlinePayment;
    }

    /**
     * A restaurant is kept when its payment-method list contains pmfr, as judged by that list's
     * contains, which compares using equals.
     */
    public static ArrayList<Restaurant> getRestaurantsByPaymentMethod(HomeActivity.RestaurantListFragment fragment, PaymentMethodForRefine pmfr) {
        ArrayList<Restaurant> pmFrRestaurantList = new ArrayList<Restaurant>();

        for (int i = 0; i < fragment.restaurants.size(); i++) {
            if (fragment.restaurants.get(i).getPaymentMethods().contains(pmfr)) {
                pmFrRestaurantList.add(fragment.restaurants.get(i));
            }
        }
        return pmFrRestaurantList;
    }

    /**
     * Restaurants with null marks are skipped before containsTags is reached. state gates every
     * add, so false would give an empty list; every call site in this class passes a checked
     * switch's true.
     */
    public static ArrayList<Restaurant> getRestaurantsWithTag(HomeActivity.RestaurantListFragment fragment, String tag, boolean state) {
        ArrayList<Restaurant> tagRestaurantList = new ArrayList<Restaurant>();

        for (int i = 0; i < fragment.restaurants.size(); i++) {
            if (fragment.restaurants.get(i).getMarks() != null) {
                if (state && (fragment.restaurants.get(i).containsTags(tag))) {
                    tagRestaurantList.add(fragment.restaurants.get(i));
                }
            }
        }
        return tagRestaurantList;
    }

    /**
     * Adds a restaurant once per active tag it carries, so one with two active tags appears twice.
     * That is harmless for the retainAll callers, which only test membership. The flag and name
     * lists are paired by index j, and only the name list's size bounds the loop.
     */
    public static ArrayList<Restaurant> getRestaurantsWithActiveTags(HomeActivity.RestaurantListFragment fragment, FilterConfiguration filterConfiguration) {
        ArrayList<Restaurant> tagRestaurantList = new ArrayList<Restaurant>();

        for (int i = 0; i < fragment.restaurants.size(); i++) {
            if (fragment.restaurants.get(i).getMarks() != null) {
                for (int j = 0; j < filterConfiguration.getSpecialTagsActivatedName().size(); j++) {
                    if (filterConfiguration.getSpecialTagsActivated().get(j) &&
                            fragment.restaurants.get(i).containsTags(filterConfiguration.getSpecialTagsActivatedName().get(j))) {
                        tagRestaurantList.add(fragment.restaurants.get(i));
                    }
                }
            }
        }
        return tagRestaurantList;
    }


    /**
     * Returns true when any restaurant in restaurantList has a positive discount; the loop keeps
     * scanning after a match. The result sets titleView2's colour, shows or hides discountSwitch
     * (INVISIBLE keeps its layout space), and is copied into fragment.deepLinkHandled.
     */
    public static boolean updateDiscountIndicator(Activity activity, HomeActivity.RestaurantListFragment fragment, ArrayList<Restaurant> restaurantList) {
        boolean hasDiscount = false;
        //Para detectar si hay restaurantes con descuento
        for (int i = 0; i < restaurantList.size(); i++) {
            if (restaurantList.get(i).getDiscount() > 0) {
                hasDiscount = true;
            }
        }
        if (hasDiscount) {
            ((HomeActivity) activity).titleView2.setTextColor(activity.getResources().getColor(R.color.filter_available));
            ((HomeActivity) activity).discountSwitch.setVisibility(View.VISIBLE);
        } else {
            ((HomeActivity) activity).titleView2.setTextColor(activity.getResources().getColor(R.color.filter_unavailable));
            ((HomeActivity) activity).discountSwitch.setVisibility(View.INVISIBLE);
        }
        fragment.deepLinkHandled = hasDiscount;
        return hasDiscount;
    }

    /**
     * Returns true when any restaurant in restaurantList has an online payment method; the break
     * only ends the inner loop. The result colours cityText, shows or hides deliverySwitch, and is
     * copied into fragment.gpsEnabled.
     */
    public static boolean updateOnlinePaymentIndicator(Activity activity, HomeActivity.RestaurantListFragment fragment, ArrayList<Restaurant> restaurantList) {
        boolean hasOnlinePayment = false;
        //Para detectar si hay restaurantes con pago en línea
        for (int i = 0; i < restaurantList.size(); i++) {
            for (PaymentMethod pm : restaurantList.get(i).getPaymentMethods()) {
                if (pm.isOnline()) {
                    hasOnlinePayment = true;
                    break;
                }
            }
        }
        if (hasOnlinePayment) {
            ((HomeActivity) activity).cityText.setTextColor(activity.getResources().getColor(R.color.filter_available));
            ((HomeActivity) activity).deliverySwitch.setVisibility(View.VISIBLE);
        } else {
            ((HomeActivity) activity).cityText.setTextColor(activity.getResources().getColor(R.color.filter_unavailable));
            ((HomeActivity) activity).deliverySwitch.setVisibility(View.INVISIBLE);
        }
        fragment.gpsEnabled = hasOnlinePayment;
        return hasOnlinePayment;
    }

    /**
     * A tag switch counts as available when at least one restaurant in restaurantList carries its
     * tag; markCount is parallel to filterChecks by index. Unavailable switches are greyed, hidden
     * and unchecked. With allowEnable true their activated flag in filterConfiguration is also
     * cleared, which needs that list to be at least as long as filterChecks.
     */
    public static void updateSpecialTagCheckboxes(Activity activity, HomeActivity.RestaurantListFragment fragment, ArrayList<Restaurant> restaurantList, FilterConfiguration filterConfiguration, boolean allowEnable) {

        ArrayList<Pair<TextView, SwitchCompat>> markChecks = fragment.filterChecks;
        ArrayList<Boolean> markCount = new ArrayList<Boolean>();

        for (int i = 0; i < markChecks.size(); i++) {
            markCount.add(false);
        }

        for (int i = 0; i < restaurantList.size(); i++) {
            if (restaurantList.get(i).getMarks() != null) {
                for (int k = 0; k < markChecks.size(); k++) {
                    if (restaurantList.get(i).containsTags((String) markChecks.get(k).second().getTag())) {
                        markCount.set(k, true);
                    }
                }
            }
        }

        for (int i = 0; i < markCount.size(); i++) {
            if (!markCount.get(i)) {
                markChecks.get(i).first().setTextColor(fragment.getResources().getColor(R.color.filter_unavailable));
                markChecks.get(i).second().setVisibility(View.INVISIBLE);
                ((HomeActivity) activity).isHomeVisible = true;
                // isHomeVisible is true only around this setChecked(false) call and is set back to
                // false right after, whatever it held before.
                markChecks.get(i).second().setChecked(false);
                if (allowEnable) {
                    filterConfiguration.getSpecialTagsActivated().set(i, false);
                }
                ((HomeActivity) activity).isHomeVisible = false;
            } else {
                // Available switches are only shown again; their checked state and configuration
                // flag are left unchanged.
                markChecks.get(i).first().setTextColor(fragment.getResources().getColor(R.color.filter_available));
                markChecks.get(i).second().setVisibility(View.VISIBLE);
            }
        }
    }

}
