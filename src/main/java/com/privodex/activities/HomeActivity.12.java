/*
 * Runs the home screen, where a nested list fragment shows restaurants and handles toolbar search,
 * the map action, banner pagers and opening a restaurant. The fragment reaches the activity by
 * casting getActivity() to HomeActivity, then reads and writes its fields directly: searchQuery,
 * layoutTop, progressLayout, overlayLayout, searchContainer, filterPanelOpen and drawerLayout.
 * displayRestaurants fills restaurantGroups and the adapter. onCreateOptionsMenu builds the search
 * field once. Each keystroke goes to applySearchFilter, which filters the adapter. A list tap goes
 * to openRestaurant, which starts RestaurantDetailActivity. Every fragment method needs a
 * HomeActivity host, or the casts throw.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.f;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.model.Restaurant;
import com.privodex.model.banner.Banner;
import com.privodex.model.banner.FeaturedProduct;
import com.privodex.services.restaurantmanager.SearchRestaurantsResult;
import com.privodex.services.usermanager.GetSavedAddressTask;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.CustomViewPager;
import java.util.ArrayList;
import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.AnalyticsTracker;
import unnamed.BannerDisplayListener;
import unnamed.CategoryAdapter;
import unnamed.GtmEventTracker;
import unnamed.HeaderLabels;
import unnamed.HomeListeners;
import unnamed.IndexListeners;
import unnamed.ListLoadingAnimator;
import unnamed.LocationFinder;
import unnamed.PaymentMethodAdapter2;
import unnamed.RestaurantListAdapter;
import unnamed.RestaurantListItem;
import unnamed.RestaurantListeners;
import unnamed.ServerCallback;
import unnamed.SortingOptionAdapter;

@SuppressLint({"Recycle"})
public class HomeActivity extends BaseActivity
  implements ScrimInsetsFrameLayout.InsetsListener, HomeListeners.Listener
{
  // Request code used when the map toolbar action starts MapActivity through the activity, so that
  // result comes back to the activity.
  private static final int MAP_ACTIVITY_RESULT = 19;
  // Request code used when openRestaurant starts the detail screen through the fragment's own
  // startActivityForResult.
  private static final int OPEN_RESTAURANT_RESULT = 8;
  Button aboutButton;
  Button categoryButton;
  Button chainButton;
  Button clearFoodButton;
  Button countryButton;
  public TextView cityText;
  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  public SwitchCompat deliverySwitch;
  private RelativeLayout overlayLayout;
  TextView emptyText;
  Display display;
  Dialog gpsDialog;
  RelativeLayout progressLayout;
  RelativeLayout searchContainer;
  RestaurantListFragment homeFragment;
  // Live search text, rewritten by the fragment's TextWatcher on every change. It is read when the
  // menu is built and on resume to restore the search bar. An empty string means no search is
  // active.
  private String searchQuery = "";
  private RelativeLayout layoutTop;
  public boolean autoSelectCity = false;
  TextView categoryLabel;
  TextView addressLabel;
  TextView addressView;
  TextView cityLabel;
  RelativeLayout deliveryLayout;

  // Checked by the search expand listener; while it is true the search bar refuses to open.
  public boolean drawerOpen = false;

  ArrayList<String> guestMenuItems = new ArrayList();
  ArrayList<String> userMenuItems = new ArrayList();
  int orderCount = 0;
  boolean isDrawerOpen = false;
  // While true, the toolbar home, search and map actions are ignored, and collapsing the search
  // leaves the progress and panel views as they are.
  boolean filterPanelOpen = false;
  // When true, collapsing the search with results present skips the progress and panel visibility
  // changes.
  boolean isLoading = false;

  // Restaurant list shown inside HomeActivity. It owns the list adapter and the toolbar search
  // field, and it decides which banner, progress and "no results" views are visible as the search
  // opens and closes. It uses several flags that other members read later: addressRequested gates
  // the toolbar actions, isSortDirty is passed from openRestaurant to the collapse listener, and
  // isBannerEnabled blocks a second open until onResume.
  public static class RestaurantListFragment extends SwipeFragment2
          implements AbsListView.OnScrollListener, com.google.android.gms.common.api.c.b,
          com.google.android.gms.common.api.c.c, f,
          BannerDisplayListener, ServerCallback,
          LocationFinder.LocationCallback, RestaurantListeners.RestaurantListener,
          IndexListeners.IndexListener {
    Animation buttonAnimation;
    public CategoryAdapter cachedCategoryAdapter;

    private RestaurantListAdapter restaurantAdapter;
    private SortingOptionAdapter featuredAdapter;
    private GetSavedAddressTask savedAddressTask;
    private RelativeLayout bannerLayout;
    private RelativeLayout bannerLayout2;
    private CustomViewPager featuredPager;
    private CustomViewPager bannerPager;
    /**
     * Static, so every instance and both pager adapters share these counts. getCount returns them
     * directly, so they must match the data before a pager is refreshed.
     */
    private static int featuredCount = 0;
    private static int bannerCount = 0;

    String cityName2;
    SearchRestaurantsResult searchResult;
    String[] categoryNames;
    View emptyView;
    Restaurant selectedRestaurant;
    int pageIndex;

    public PaymentMethodAdapter2 paymentAdapter;
    public ArrayList<RestaurantListItem> restaurantGroups;
    public ArrayList<Restaurant> restaurants;
    MenuItem searchMenuItem;
    MenuItem filterMenuItem;
    AutoCompleteTextView searchField;
    LocationRequest locationRequest;
    Location lastLocation;
    public int selectedIndex = 0;
    public boolean addressRequested = false;
    public boolean isBusy = false;
    public boolean isBlocked = false;
    String lastSearch = "";
    boolean citiesLoaded = false;
    Long cachedCityId = Long.valueOf(0L);
    boolean chainSearchDone = false;
    boolean deepLinkPending = false;
    boolean hasPendingFilter = false;
    /**
     * Tap guard. onListItemClick sets it before opening a restaurant, so further taps do nothing
     * until onResume or the country-code branch of openRestaurant clears it.
     */
    boolean isBannerEnabled = false;
    int clickedPosition = 0;
    /**
     * Set by openRestaurant just before it collapses the search; the collapse listener consumes it
     * and resets it, skipping the banner re-show for that one collapse.
     */
    boolean isSortDirty = false;
    boolean featuredAtEnd = false;
    ArrayList<FeaturedProduct> featuredProducts;
    ArrayList<Banner> banners;
    Handler featuredHandler = new Handler();

    private class BannerPagerAdapter extends FragmentStatePagerAdapter
    {
      public BannerPagerAdapter(FragmentManager arg2)
      {
        super(arg2);
      }

      /**
       * Builds a fresh page fragment for each position; FragmentStatePagerAdapter may destroy and
       * rebuild pages as the user swipes.
       */
      public Fragment getItem(int position)
      {
        return new RestaurantListFragment.BannerPageFragment(position);
      }

      public int getCount()
      {
        // Reads the shared static count, so the number of pages follows whatever bannerCount was
        // last set to.
        return bannerCount;
      }
    }

    private class BannerPagerAdapter2 extends FragmentStatePagerAdapter
    {
      public BannerPagerAdapter2(FragmentManager arg2)
      {
        super(arg2);
      }

      public Fragment getItem(int position) {
        return new BannerFragment(position);
      }

      public int getCount()
      {
        return featuredCount;
      }

      /**
       * Narrows pages so the next one shows at the edge. For example, with featuredCount 3 each
       * page takes 85% of the pager width and 15% of the neighbour is visible; with a single page
       * it takes 97%.
       */
      public float getPageWidth(int position)
      {
        float f1;
        if (featuredCount > 1) {
          float f = 0.85F;
          f1 = f;

          return f1;
        }
        else {

          float f = 0.97F;
          f1 = f;
        }

        return f1;
      }
    }

    String countryName = "";

    Handler locationHandler = new Handler();

    /**
     * Refreshes the activity's header labels for the given position, passing an empty string as
     * the third text.
     */
    public void updateBadge(int position)
    {
      HeaderLabels.update(getActivity(), ((HomeActivity)getActivity()).addressLabel, ((HomeActivity)getActivity()).categoryLabel, "", position);
    }

    /**
     * Rebuilds restaurantGroups as one RestaurantListItem per restaurant, reusing the list object
     * if it exists. It then feeds the adapter and attaches it to the ListView.
     */
    public void displayRestaurants(ArrayList<Restaurant> restaurants)
    {
      // Records the count, not a position. For example, 12 restaurants set selectedIndex to 12.
      selectedIndex = restaurants.size();

      if (restaurantGroups != null)
        restaurantGroups.clear();
      else {
        restaurantGroups = new ArrayList();
      }

      for (Restaurant restaurant : restaurants) {
        restaurantGroups.add(new RestaurantListItem(restaurant));
      }

      // A user counts as logged in when the session holds a non-null user hash; the adapter
      // receives this on both creation and update.
      boolean isLoggedIn = ((HomeActivity)getActivity()).session.getUserHash() != null;

      // The adapter is built once with session values and fonts; later calls only pass new data,
      // currency, login state and special tag through updateData.
      if (restaurantAdapter == null) {
        restaurantAdapter = new RestaurantListAdapter(getActivity(), restaurantGroups, ((HomeActivity)getActivity()).session.getCurrencySymbol(), this, isLoggedIn, this, ((HomeActivity)getActivity()).session.returnCountryCode(), ((HomeActivity)getActivity()).session.getSpecialTag(), ((HomeActivity)getActivity()).session.hasNewCategoriesEnabled(), ((HomeActivity)getActivity()).robotoLight, ((HomeActivity)getActivity()).robotoRegular, ((HomeActivity)getActivity()).robotoMedium);
      }
      else {
        restaurantAdapter.updateData(restaurantGroups, ((HomeActivity)getActivity()).session.getCurrencySymbol(), isLoggedIn, ((HomeActivity)getActivity()).session.getSpecialTag());
      }

      // The adapter is set again on every call, even when it was only updated.
      this.getListView().setAdapter(restaurantAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      try {

        // Guards the whole menu setup so it runs once per fragment instance; a second run would
        // inflate the home menu into the same toolbar again.
        if (!deepLinkPending)
        {
          ((HomeActivity)getActivity()).toolbar.inflateMenu(R.menu.home);

          searchMenuItem = ((HomeActivity)getActivity()).toolbar.getMenu().findItem(R.id.action_search);
          filterMenuItem = ((HomeActivity)getActivity()).toolbar.getMenu().findItem(R.id.action_map);

          // Both actions start disabled; the listeners below also check addressRequested before
          // acting.
          searchMenuItem.setEnabled(false);
          filterMenuItem.setEnabled(false);

          // The search field lives inside the search item's action view, so the menu must be
          // inflated before it can be found.
          searchField = ((AutoCompleteTextView)MenuItemCompat.getActionView(searchMenuItem).findViewById(R.id.search_field));
          searchField.setTypeface(((HomeActivity)getActivity()).robotoMedium);
          searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search,  0, 0, 0);

          searchField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
              // Action 1 is ACTION_UP, and index 2 of the compound drawables is the right-side
              // icon. For example, with the field's right edge at 1000 and a 48-pixel icon, a
              // release at raw x 952 or more clears the text. While the field is empty only the
              // left search icon is set, so index 2 is null and the resulting exception is
              // swallowed.
              try
              {
                // A tap on the clear icon at the right edge empties the search
                if ((event.getAction() == 1) && (event.getRawX() >= searchField.getRight() -
                  searchField.getCompoundDrawables()[2].getBounds().width()))
                {
                  ((HomeActivity)getActivity()).isDrawerOpen = true;
                  searchField.setText("");
                  ((HomeActivity)getActivity()).layoutTop.setVisibility(View.GONE);
                  // Records that the search bar is no longer in use and drops any pending filter.
                  AppPreferences.setSearchBar(getActivity().getApplicationContext(), false);
                  hasPendingFilter = false;
                }

              }
              catch (Exception e)
              {
              }

              // Returns false so normal touch handling, such as focus and cursor placement, still
              // runs after the check.
              return false;
            }
          });
          searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
              boolean result = false;
              // Action id 3 is the keyboard's search action. It closes the search bar, which runs
              // the collapse listener, and consumes the event.
              if (actionId == 3) {
                MenuItemCompat.collapseActionView(searchMenuItem);
                result = true;
              }
              return result;
            }
          });
          // Must run after searchField is assigned above, because the watcher is attached to that
          // view.
          setupSearchWatcher();

          MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

              // A normal collapse re-shows the banner areas, but only when no search text remains
              // and the views exist. A collapse triggered by openRestaurant skips this and clears
              // the flag.
              if (!isSortDirty) {
                if ((emptyView != null) && (bannerPager != null) && (lastSearch.equals(""))) {
                  if ((featuredCount > 0) && (bannerPager != null)) {
                    bannerLayout2.setVisibility(View.VISIBLE);
                  }

                  if ((getResources().getBoolean(R.bool.show_banners)) && (bannerCount > 0) &&
                    (featuredPager != null)) {
                    bannerLayout.setVisibility(View.VISIBLE);
                  }
                }
              }
              else {
                isSortDirty = false;
              }

              // Drawer lock mode 0 unlocks the drawer again after expand locked it.
              filterMenuItem.setVisible(true);
              ((HomeActivity)getActivity()).drawerLayout.setDrawerLockMode(0);

              AnalyticsTracker.getInstance().trackHideSearchBar(getActivity());
              hideKeyboard();

              searchField.clearFocus();

              // Chooses what sits over the list after the search closes. If the adapter shows
              // items, progress is visible only when the list has rows. If the filter left
              // nothing, the result depends on whether the "no results" container is showing.
              if ((addressRequested) && (!((HomeActivity)getActivity()).filterPanelOpen)) {
                if ((restaurantAdapter == null) || (restaurantAdapter.getDisplayedItems().size() != 0)) {
                  if (!((HomeActivity)getActivity()).isLoading)
                    if (getListView().getCount() == 0) {
                      ((HomeActivity)getActivity()).setPanelVisibility(8);
                      ((HomeActivity)getActivity()).progressLayout.setVisibility(8);
                    }
                    else {
                      ((HomeActivity)getActivity()).setPanelVisibility(8);
                      ((HomeActivity)getActivity()).progressLayout.setVisibility(0);
                    }
                }
                else
                {
                  // Zero displayed items with the no-results container showing: hide the panel and
                  // progress. Otherwise show progress and the overlay on top, and show the panel.
                  if (((HomeActivity)getActivity()).searchContainer.getVisibility() == 0) {
                    chainSearchDone = false;
                    ((HomeActivity)getActivity()).setPanelVisibility(8);
                    ((HomeActivity)getActivity()).progressLayout.setVisibility(8);
                  }
                  else {
                    ((HomeActivity)getActivity()).progressLayout.setVisibility(0);
                    ((HomeActivity)getActivity()).overlayLayout.setVisibility(0);
                    ((HomeActivity)getActivity()).overlayLayout.bringToFront();
                    ((HomeActivity)getActivity()).setPanelVisibility(0);
                  }
                }
              }

              return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
              // Returning false keeps the search bar closed. This happens before an address is
              // requested, while blocked, while the drawer or filter panel is open, or when there
              // is at most one restaurant group.
              if ((!addressRequested) || (isBlocked) || (((HomeActivity)getActivity()).drawerOpen) || (((HomeActivity)getActivity()).filterPanelOpen) ||
                      (restaurantGroups.size() <= 1)) {
                return false;
              }

              // Hides both banner areas so the filtered list starts at the top while searching.
              if ((emptyView != null) && (emptyView != null)) {
                if ((bannerPager != null) && (featuredCount > 0)) {
                  bannerLayout2.setVisibility(View.GONE);
                }

                if ((getResources().getBoolean(R.bool.show_banners)) &&
                  (featuredPager != null) && (bannerCount > 0)) {
                  bannerLayout.setVisibility(View.GONE);
                }
              }

              // Marks the search as open; the filter panel's tab handler and the collapse path
              // reset it.
              chainSearchDone = true;

              // The map action is hidden and the drawer locked closed (mode 1) for as long as the
              // search is expanded.
              filterMenuItem.setVisible(false);

              ((HomeActivity)getActivity()).drawerLayout.setDrawerLockMode(1);
              AnalyticsTracker.getInstance().trackShowSearchBar(getActivity());

              InputMethodManager imm = (InputMethodManager)getActivity().getSystemService("input_method");

              if (imm != null) {
                // Flag 2 forces the keyboard to show even though the field has not been tapped.
                imm.toggleSoftInput(2, 0);
              }

              // Move the cursor to the end of the current text
              new Handler().postDelayed(new Runnable()
              {
                // Runs 200 ms later so the restored text is already in the field when the
                // selection is moved.
                public void run() {
                  int pos = searchField.getText().length();
                  searchField.setSelection(pos);
                }
              }
                , 200L);

              // When no city list is loaded, the overlay and top layout are removed so they do not
              // cover the search.
              if (!citiesLoaded) {
                ((HomeActivity)getActivity()).overlayLayout.setVisibility(8);
                ((HomeActivity)getActivity()).layoutTop.setVisibility(8);
              }

              return true;
            }
          });

          ((HomeActivity)getActivity()).toolbar
                  .setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
                  {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                      // 16908332 is the platform's android.R.id.home, the toolbar's navigation
                      // button, which toggles the drawer.
                      if (item.getItemId() == 16908332) {
                        if ((addressRequested) && (!((HomeActivity)getActivity()).filterPanelOpen))
                          ((HomeActivity)getActivity()).drawerToggle.onOptionsItemSelected(item);

                      }
                      else if (item.getItemId() == R.id.action_search) {
                        if ((addressRequested) && (!((HomeActivity)getActivity()).filterPanelOpen)) {
                          // Focus is cleared first so the delayed synthetic touch below focuses
                          // the field again and opens the keyboard.
                          searchField.clearFocus();

                          // Simulate a tap on the search field to focus it
                          new Handler().postDelayed(new Runnable()
                          {
                            public void run() {
                              // Sends a down event (action 0) and then an up event (action 1) at
                              // 0,0, 100 ms after the click.
                              searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                      SystemClock.uptimeMillis(), 0, 0.0F, 0.0F, 0));

                              searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                      SystemClock.uptimeMillis(), 1, 0.0F, 0.0F, 0));
                            }
                          }
                            , 100L);
                        }
                      } else if ((item.getItemId() == R.id.action_map) && (addressRequested) && (!((HomeActivity)getActivity()).filterPanelOpen)) {
                        // Only restaurants from unselected items that hold a restaurant go to the
                        // map. Each has its logo-loaded flag reset so the map reloads the logos.
                        Intent intent = new Intent(getActivity(), MapActivity.class);
                        intent.putExtra("extra_session", ((HomeActivity)getActivity()).session);

                        ArrayList<Restaurant> r = new ArrayList();

                        // Reads the list through the activity's homeFragment rather than this
                        // instance.
                        for (RestaurantListItem temp : ((HomeActivity)getActivity()).homeFragment.restaurantGroups) {
                          if ((!temp.getSelected()) && (temp.getRestaurant() != null)) {
                            temp.getRestaurant().setLogoAlreadyLoaded(false);
                            r.add(temp.getRestaurant());
                          }
                        }
                        // The list is handed over through a static field on MapActivity, not as an
                        // intent extra.
                        MapActivity.restaurants = r;
                        ((HomeActivity)getActivity()).startActivityForResult(intent, MAP_ACTIVITY_RESULT);
                      }

                      return true;
                    }
                  });
          // Restores the previous query. Setting the text fires the watcher, which filters the
          // list again.
          if (!((HomeActivity)getActivity()).searchQuery.equals("")) {
            searchField.setText(((HomeActivity)getActivity()).searchQuery);
          }
          deepLinkPending = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      // Any other item clears focus, hides the keyboard and goes to the default handling. The home
      // id falls out of the switch and toggles the drawer unless the filter panel is open.
      switch (item.getItemId())
      {
        default:
          searchField.clearFocus();
          InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService("input_method");

          inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

          return super.onOptionsItemSelected(item);
        case 16908332:
      }
      if (!((HomeActivity)getActivity()).filterPanelOpen)
        ((HomeActivity)getActivity()).drawerToggle.onOptionsItemSelected(item);

      return true;
    }

    public void setupSearchWatcher()
    {
      searchField.addTextChangedListener(new TextWatcher()
      {
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Every change is copied to the activity's searchQuery. The right-side clear icon replaces
        // the search icon once there is at least one character, and the text is then filtered.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          try {
            ((HomeActivity)getActivity()).searchQuery = s.toString();

            if (s.length() >= 1)
              searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            else {
              searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
            }
            // Fewer characters added than removed means the text shrank. The adapter's full item
            // set is restored before the shorter query is filtered again.
            if (count < before) {
              restaurantAdapter.showAllItems();
            }

            if (s != null)
              applySearchFilter(s.toString());
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }

        public void afterTextChanged(Editable s) {
        }
      });
    }

    /**
     * Always stores the query as lastSearch, which the no-results message uses. It only filters,
     * on the trimmed text, when there are restaurant groups to filter.
     */
    public void applySearchFilter(String lastSearch)
    {
      this.lastSearch = lastSearch;

      if ((lastSearch != null) && (restaurantGroups != null) && (restaurantGroups.size() > 0))
        restaurantAdapter.getFilter().filter(lastSearch.toString().trim());
    }

    public void clearRestaurants()
    {
      // Does nothing until both the restaurant and category adapters exist; otherwise it empties
      // both and refreshes the list.
      if ((restaurantAdapter != null) && (cachedCategoryAdapter != null)) {
        restaurantAdapter.clear();
        cachedCategoryAdapter.clear();
        restaurantAdapter.notifyDataSetChanged();
      }
    }

    public void refreshRestaurants(boolean shown, boolean instant)
    {
      // true hides the loader so the list shows, optionally without animation; false shows the
      // loader over the home fragment.
      if (shown)
        ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((HomeActivity)getActivity()).homeFragment, instant, "setlistshownfragment");
      else
        ListLoadingAnimator.getInstance().showLoader(getActivity(), ((HomeActivity)getActivity()).homeFragment, ((HomeActivity)getActivity()).robotoRegular, "setlistshwonfragment");
    }

    @Override
    public void onIndexSelected(int selectedTab)
    {
      // Ignored until an address is requested. Tab 0 hides the list and shows the "no results for"
      // message with the last query. Any other tab hides that message, marks a pending filter and,
      // if the list is on screen, shows progress.
      if (addressRequested)
        if (selectedTab == 0) {
          chainSearchDone = false;
          citiesLoaded = true;
          ((HomeActivity)getActivity()).layoutTop.bringToFront();
          ((HomeActivity)getActivity()).layoutTop.setVisibility(View.VISIBLE);
          getListView().setVisibility(8);
          ((HomeActivity)getActivity()).progressLayout.setVisibility(8);
          ((HomeActivity)getActivity()).searchContainer.setVisibility(0);
          ((HomeActivity)getActivity()).emptyText.setTypeface(((HomeActivity)getActivity()).robotoMedium);
          ((HomeActivity)getActivity()).emptyText.setText(getString(R.string.no_results_for) + " \"" + lastSearch + "\".");
        }
        else {
          chainSearchDone = true;
          citiesLoaded = false;
          hasPendingFilter = true;
          ((HomeActivity)getActivity()).layoutTop.setVisibility(8);

          ListLoadingAnimator.getInstance().hideLoader(getActivity(), this, false, "OnFilterClick");
          ((HomeActivity)getActivity()).searchContainer.setVisibility(8);

          if (getListView().isShown())
            ((HomeActivity)getActivity()).progressLayout.setVisibility(0);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
      try
      {
        // The list position is one ahead of the adapter index, so tapping position 1 reads item 0.
        selectedRestaurant = restaurantAdapter.getItemAt(position - 1).getRestaurant();
        clickedPosition = position;

        if ((!isBannerEnabled) && (selectedRestaurant != null))
          if ((selectedRestaurant.getOpened() == 2) || ((selectedRestaurant.deliveryTypeEnum == Restaurant.DeliveryType.PICK_UP) && (((HomeActivity)getActivity()).autoSelectCity)) || (selectedRestaurant.getDeliveryTime().contains("horas"))) {
            ((HomeActivity)getActivity()).showDialog(78);
          } else {
            // Set before opening so a quick second tap is ignored while the detail screen starts.
            isBannerEnabled = true;
            openRestaurant(selectedRestaurant, false, null);
          }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    public void openRestaurant(Restaurant restaurant, boolean comesFromMap, Long featuredProductId)
    {
      // isBusy blocks opening altogether.
      if (isBusy)
        return;

      // For session country codes "co", "ec" and "pe" the detail screen is not opened: the tap
      // guard is cleared and dialog 99 is shown instead.
      if ((((HomeActivity)getActivity()).session.returnCountryCode().equals("co")) || (((HomeActivity)getActivity()).session.returnCountryCode().equals("ec")) || (((HomeActivity)getActivity()).session.returnCountryCode().equals("pe"))) {
        isBannerEnabled = false;
        getActivity().showDialog(99);
      } else {
        // Stores whether a search was active when the restaurant was opened; a null field counts
        // as no search.
        if ((searchField == null) || (searchField.getText().toString().equals("")))
          AppPreferences.setSearchBar(getActivity(), false);
        else {
          AppPreferences.setSearchBar(getActivity(), true);
        }
        hideKeyboard();
        try
        {
          // With no query the search bar is collapsed. isSortDirty is set first so the collapse
          // listener does not re-show the banners.
          if (((HomeActivity)getActivity()).searchQuery.equals("")) {
            isSortDirty = true;
            MenuItemCompat.collapseActionView(searchMenuItem);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        GtmEventTracker.getInstance().trackShopClicked(getActivity(), ((HomeActivity)getActivity()).session, restaurant.getId().longValue(), restaurant.isGoldVip(), featuredProductId != null);

        Intent intent = new Intent(getActivity(), RestaurantDetailActivity.class);
        intent.putExtra("extra_session", ((HomeActivity)getActivity()).session);
        intent.putExtra("extra_restaurant", restaurant);

        // -1 means no featured product, so only a real id is sent as an extra; the tracking call
        // above only checks for null.
        if ((featuredProductId != null) && (!featuredProductId.equals(Long.valueOf(-1L)))) {
          intent.putExtra("featured_product_id", featuredProductId);
        }

        // clickedPosition is the raw list position from the last tap, still offset by one, and is
        // 0 when no tap set it.
        intent.putExtra("restaurant_position", clickedPosition);
        // The arrival source prefers a pending deep-link restaurant, then the map, then the list.
        if (((HomeActivity)getActivity()).session.getDeepLinkRestaurant() != null)
          intent.putExtra("restaurant_arrival", "Direct");
        else if (comesFromMap)
          intent.putExtra("restaurant_arrival", "Map Link");
        else {
          intent.putExtra("restaurant_arrival", "Listing Link");
        }

        // Restaurant views are logged to the Appboy tracker only when the preference enables it.
        if (AppPreferences.isUsesAppboy(getActivity().getApplicationContext()))
        {
          AppboyTracker.getInstance();

          AppboyTracker.logRestaurantViewed(getActivity(), restaurant);
        }

        // Started from the fragment, so the result for request code 8 is delivered to this
        // fragment.
        startActivityForResult(intent, OPEN_RESTAURANT_RESULT);
      }
    }

    /**
     * Exceptions are swallowed, for example when the menu was never built and searchField is still
     * null.
     */
    private void hideKeyboard() {
      try {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService("input_method");

        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onResume() {
      super.onResume();

      // Returning from the detail screen re-enables list taps by clearing the guard.
      isBannerEnabled = false;

      // A non-empty query kept in the activity re-opens the search bar, which runs the expand
      // listener and its checks again.
      if ((((HomeActivity)getActivity()).searchQuery != null) && (!((HomeActivity)getActivity()).searchQuery.equals("")) && (searchMenuItem != null))
        MenuItemCompat.expandActionView(searchMenuItem);
    }

    /**
     * Plays the shared button animation on one button when run, for example when posted to a
     * Handler.
     */
    public class ButtonAnimator
            implements Runnable
    {
      private Button button;

      public ButtonAnimator(Button button)
      {
        this.button = button;

        // Each new animator loads the animation into the fragment's single buttonAnimation field,
        // replacing the one loaded by any earlier animator.
        buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_animation);

        buttonAnimation.setAnimationListener(new Animation.AnimationListener()
        {
          public void onAnimationStart(Animation animation)
          {
          }

          public void onAnimationRepeat(Animation animation)
          {
          }

          public void onAnimationEnd(Animation animation)
          {
          }
        });
      }

      public void run()
      {
        // Starts whatever animation the field holds at run time, which is the one loaded by the
        // most recently built animator.
        button.startAnimation(buttonAnimation);
      }
    }
  }
}
