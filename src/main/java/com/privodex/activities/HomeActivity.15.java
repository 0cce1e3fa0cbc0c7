/*
 * Runs the home screen. A nested list fragment loads restaurants for a chosen location and shows
 * two swipeable carousels, one of promotional banners and one of featured products. The fragment
 * code reaches back into the host by casting getActivity() to HomeActivity, then reads and changes
 * its session, views and flags directly, so it only works while attached to this activity.
 * Carousel pages come from FragmentStatePagerAdapters whose page counts are static fields. Each
 * page reads its item from a session list by position, loads an image with Picasso into a Target,
 * and opens the matching restaurant or a deep link when tapped.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.model.Restaurant;
import com.privodex.model.banner.Banner;
import com.privodex.model.banner.Branches;
import com.privodex.model.banner.FeaturedProduct;
import com.privodex.services.core.WebClient;
import com.privodex.services.restaurantmanager.SearchRestaurantsResult;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.util.ArrayList;
import unnamed.R;
import unnamed.BannerDisplayListener;
import unnamed.ServerCallback;
import unnamed.BannerManager;
import unnamed.LocationFinder;
import unnamed.PaymentMethodAdapter2;
import unnamed.ItemCallback;
import unnamed.RestaurantListeners;
import unnamed.IndexListeners;
import unnamed.AnalyticsTracker;

/**
 * The views and flags below are package-private or public so that RestaurantListFragment and its
 * page fragments can change them through getActivity() casts.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, ItemCallback.Listener {

    /**
     * Every method here casts getActivity() to HomeActivity, so the fragment must be hosted by
     * this activity.
     */
    public static class RestaurantListFragment extends SwipeFragment2 implements AbsListView.OnScrollListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener, BannerDisplayListener, ServerCallback, LocationFinder.LocationCallback,
            RestaurantListeners.RestaurantListener, IndexListeners.IndexListener {

        public String lastSearchText = "";
        /**
         * Cleared by resetHomeState each time the home screen is rebuilt.
         */
        public boolean addressRequested = false;
        public PaymentMethodAdapter2 paymentAdapter;
        public PaymentMethodAdapter2 savedPaymentAdapter;
        public boolean isBlocked = false;
        /**
         * The list that banner and featured-product clicks search by restaurant id, and the one
         * that clickedPosition indexes into.
         */
        public ArrayList<Restaurant> restaurants;
        boolean citiesLoaded = false;
        boolean countryLoaded = false;
        /**
         * The index in restaurants of the entry last opened from a carousel tap.
         */
        int clickedPosition = 0;
        MenuItem searchMenuItem;
        AutoCompleteTextView searchField;
        Location lastLocation;
        Location currentLocation;
        Animation animation;
        SearchRestaurantsResult searchResult;
        View emptyView;
        /**
         * 300000 ms is five minutes. It is static but not final, so it can be reassigned at run
         * time.
         */
        static long REFRESH_INTERVAL_MS = 300000L;
        /**
         * Fallback copy, moved into the session by BannerPageFragment when the session holds no
         * banner list yet.
         */
        ArrayList<Banner> banners;
        /**
         * Fallback copy, moved into the session by FeaturedProductPageFragment when the session
         * holds no featured list yet.
         */
        ArrayList<FeaturedProduct> featuredProducts;
        boolean bannerAtEnd = false;
        /**
         * A no-argument Handler binds to the Looper of the thread that creates the fragment.
         */
        Handler bannerHandler = new Handler();
        String cityName;
        Long cityIdFilter = 0L;
        boolean countryChanged = false;

        /**
         * The first visible row seen by the previous onScroll call, used to tell scroll direction.
         */
        int lastFirstVisible = 0;

        /**
         * Puts the home screen back into its unfiltered default state. It rebuilds the filter
         * buttons, clears deepLinkHandled, hides the search, logo, cart, cancel button and
         * overlay, resets the filters, refreshes the toolbar and disables the nav buttons. All
         * three reload entry points call it first, so each load starts from the same screen.
         */
        private void resetHomeState() {
            setupFilterButtons();
            ((HomeActivity) getActivity()).deepLinkHandled = false;
            // slideInPanel runs only when the panel container is INVISIBLE, so a panel that is
            // already shown is not slid in again.
            if (((HomeActivity) getActivity()).bannerContainer2.getVisibility() == View.INVISIBLE)
                ((HomeActivity) getActivity()).slideInPanel();

            if (getActivity() != null) {
                addressRequested = false;
                ((HomeActivity) getActivity()).floatingButton.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).resetFilters();
                if (((HomeActivity) getActivity()).searchContainer.getVisibility() == View.VISIBLE)
                    ((HomeActivity) getActivity()).searchContainer.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).logoView.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).cartText.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).refreshToolbar();
                if (((HomeActivity) getActivity()).cancelButton.getVisibility() == View.VISIBLE)
                    ((HomeActivity) getActivity()).cancelButton.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).setNavButtonsEnabled(false);
                // searchField stays null until the search view is assigned, and then there is no
                // text to clear.
                if (searchField != null)
                    searchField.setText("");
                if (((HomeActivity) getActivity()).overlayLayout.getVisibility() == View.VISIBLE)
                    ((HomeActivity) getActivity()).overlayLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Chooses where the next location comes from. If the activity has autoSelectCity set and
         * the user asked for the reset, the delivery picker opens. Otherwise the static
         * alternateFlow flag chooses a one-shot request limited by ApiConfig.TIMEOUT_MILLIS, or
         * continuous GPS updates. For example, with autoSelectCity true but userReset false, the
         * choice falls through to the alternateFlow test.
         */
        public void reloadHome(boolean userReset) {
            resetHomeState();
            if (((HomeActivity) getActivity()).autoSelectCity && userReset)
                ((HomeActivity) getActivity()).openSelectDelivery();
            else if (HomeActivity.alternateFlow)
                requestLocation(ApiConfig.TIMEOUT_MILLIS);
            else
                startGpsUpdates();
        }

        /**
         * Loads restaurants around the saved home address, passing its zip code too. Without a
         * saved home address only the reset happens and nothing loads.
         */
        public void showHomeAddress() {
            resetHomeState();
            if (((HomeActivity) getActivity()).session.getHomeAddress() != null)
                loadRestaurants(((HomeActivity) getActivity()).session.getHomeAddress().getLatitude(),
                        ((HomeActivity) getActivity()).session.getHomeAddress().getLongitude(),
                        ((HomeActivity) getActivity()).session.getHomeAddress().getZipCode());
        }

        /**
         * Like showHomeAddress, but uses the street the user typed and passes no zip code.
         */
        public void showEnteredStreet() {
            resetHomeState();
            if (((HomeActivity) getActivity()).session.getEnteredStreet() != null)
                loadRestaurants(((HomeActivity) getActivity()).session.getEnteredStreet().getLatitude(),
                        ((HomeActivity) getActivity()).session.getEnteredStreet().getLongitude(), null);
        }

        /**
         * Only position changes matter, and onScroll handles those, so scroll state changes are
         * ignored.
         */
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        // Shows the panel when scrolling up and hides it when scrolling down past the fourth row.
        @Override
        public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            if (absListView.getId() == absListView.getId()) {
                // Reads the first visible row from the list itself, the same value the framework
                // passes as the first int argument.
                final int currentFirstVisible = absListView.getFirstVisiblePosition();

                // Worked example: moving up from row 6 to row 5 slides the panel in. Moving down
                // from row 2 to row 3 does nothing because 3 is not above 3. Moving from 3 to 4
                // slides the panel out.
                if (currentFirstVisible < lastFirstVisible)
                    ((HomeActivity) getActivity()).slideInPanel();
                else if (currentFirstVisible > 3 && currentFirstVisible > lastFirstVisible)
                    ((HomeActivity) getActivity()).slideOutPanel();

                // Stored after the comparison so the next callback compares against this one.
                // Repeated callbacks at the same row match neither branch.
                lastFirstVisible = currentFirstVisible;
            }
        }

        /**
         * A Runnable that plays the button animation on one button. Its constructor loads a fresh
         * animation into the fragment's shared animation field, so creating a new ButtonAnimator
         * also changes the animation that earlier instances start.
         */
        public class ButtonAnimator implements Runnable {
            private Button button;

            public ButtonAnimator(Button view) {
                button = view;
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_animation);
                // Every listener callback is empty, so the animation plays with no side effects.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void run() {
                // This touches a View, so run() has to execute on the UI thread.
                button.startAnimation(animation);
            }
        }

        /**
         * Creates one BannerPageFragment per position, up to bannerCount.
         * FragmentStatePagerAdapter destroys off-screen pages and creates them again when needed.
         */
        private class BannerPagerAdapter extends FragmentStatePagerAdapter {
            public BannerPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                // The position is passed only through the constructor, not through fragment
                // arguments.
                BannerPageFragment pageFragment = new BannerPageFragment(position);
                return pageFragment;
            }

            @Override
            public int getCount() {
                // With bannerCount at 0 the pager shows no pages.
                return bannerCount;
            }
        }

        /**
         * Shared by every instance. Banner pages call notifyDataSetChanged on it after an image
         * loads. If it is null there, the surrounding try catches the exception and only prints
         * it.
         */
        private static PagerAdapter bannerAdapter;

        /**
         * The page count for BannerPagerAdapter. It is static, so it is shared by every fragment
         * instance.
         */
        private static int bannerCount = 0;

        public static class BannerPageFragment extends Fragment {

            /**
             * -1 means no position was given, and onCreateView then returns the bare layout.
             */
            int position = -1;

            /**
             * Used when the framework creates the fragment again after a restore. Position then
             * stays -1, so the page shows no image and has no click handling.
             */
            public BannerPageFragment() {

            }

            public BannerPageFragment(int position) {
                this.position = position;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // attachToRoot is false because the pager adds the returned view itself.
                ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_banners, container, false);
                if (position != -1) {
                    final ImageView imageView = (ImageView) rootView.findViewById(R.id.banner_image);
                    final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.banner_progress);
                    progressBar.setVisibility(View.VISIBLE);
                    // SRC_IN keeps the spinner drawable's alpha and replaces its colour with
                    // progress_color.
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.SRC_IN);

                    // The tag carries the page index into the click listener, which reads it back
                    // from the clicked view.
                    imageView.setTag(position);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (Integer) view.getTag();

                            // Indexes the session banner list by page position, so that list must
                            // stay in the same order and length as the pager's pages.
                            Banner banner = (Banner) ((HomeActivity) getActivity()).session.getBanner().get(pos);
                            // The banner name is saved and tracked before the click is handled,
                            // even when the click then opens nothing.
                            AppPreferences.setLastBannerClickedName(getActivity(), banner.getName());
                            AnalyticsTracker.getInstance().trackBannerResults(getActivity(), banner.getName());

                            // For a promo banner, each selected branch is matched to a loaded
                            // restaurant. The branch's restaurantId string is parsed to a long,
                            // and Long.equals compares it by value with the restaurant id.
                            if (banner.isPromoType()) {
                                for (int i = 0; i < banner.getResults().getBranches().size(); i++) {
                                    if (((Branches) banner.getResults().getBranches().get(i)).isSelected()) {
                                        for (int j = 0; j < ((HomeActivity) getActivity()).homeFragment.restaurants.size(); j++) {
                                            if (((HomeActivity) getActivity()).homeFragment.restaurants.get(j).getId()
                                                    .equals(Long.parseLong(((Branches) banner.getResults().getBranches().get(i)).getRestaurantId()))) {
                                                ((HomeActivity) getActivity()).homeFragment.clickedPosition = j;
                                                ((HomeActivity) getActivity()).homeFragment.openRestaurant(
                                                        ((HomeActivity) getActivity()).homeFragment.restaurants.get(j), false, null);
                                                // The break leaves only the inner loop. The outer
                                                // loop keeps going, so each selected branch that
                                                // matches a restaurant calls openRestaurant once.
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The deep link URI is the app's package name, ":/" and the
                                // banner's output link. For example, output link "promo/1" gives
                                // "packageName:/promo/1".
                                String landingLink = getActivity().getPackageName() + ":/" + banner.getMain().getOutputLink();
                                // Outside production, a fixed scheme takes the place of the
                                // package name.
                                if (!AppPreferences.isProd(getActivity())) {
                                    landingLink = "com.example.shop:/" + banner.getMain().getOutputLink();
                                }
                                // An empty output link does nothing here, although the click was
                                // already recorded above.
                                if (!banner.getMain().getOutputLink().equals("")) {
                                    // The banner's country is stored before DeepLinkingActivity
                                    // starts.
                                    AppPreferences.setBannerCustomLandingCountry(getActivity(), banner.getDisplay().getCountry());
                                    Intent intent = new Intent(getActivity(), DeepLinkingActivity.class);
                                    intent.setData(Uri.parse(landingLink));
                                    startActivity(intent);
                                    // finish() removes the home screen from the back stack behind
                                    // DeepLinkingActivity.
                                    getActivity().finish();
                                }
                            }
                        }
                    });

                    try {
                        // Copies the fragment's banner list into the session when the session has
                        // none. If both are null, the get below throws. The catch at the end
                        // prints it, and the spinner stays visible.
                        if (((HomeActivity) getActivity()).session.getBanner() == null) {
                            if (((HomeActivity) getActivity()).homeFragment.banners != null) {
                                ((HomeActivity) getActivity()).session.setBanner(((HomeActivity) getActivity()).homeFragment.banners);
                            }
                        }

                        // The banner's display country is turned into a path segment for the image
                        // URL.
                        String cCode = BannerManager.getInstance().toCountryCode(
                                ((Banner) ((HomeActivity) getActivity()).session.getBanner().get(position)).getDisplay().getCountry());

                        String urlPath;
                        // Promo banners take their image file from results and other banners from
                        // main. Either way the URL is URL_BANNER, the code, "/" and the file, so
                        // code "xx" and file "b.png" give URL_BANNER + "xx/b.png".
                        if (((Banner) ((HomeActivity) getActivity()).session.getBanner().get(position)).isPromoType()) {
                            String bannerPathMobileV2 = ((Banner) ((HomeActivity) getActivity()).session.getBanner().get(position))
                                    .getResults().getFileNameMobileV2();
                            urlPath = WebClient.URL_BANNER + cCode + "/" + bannerPathMobileV2;
                        } else {
                            String bannerPathMobileV2 = ((Banner) ((HomeActivity) getActivity()).session.getBanner().get(position))
                                    .getMain().getFileNameMobileV2();
                            urlPath = WebClient.URL_BANNER + cCode + "/" + bannerPathMobileV2;
                        }

                        // The Target is kept in the target field so a strong reference outlives
                        // this method. Picasso does not hold Targets strongly, and a Target that
                        // nothing else references could be collected before its callback runs.
                        target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                try {
                                    progressBar.setVisibility(View.GONE);

                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                                    if (params != null) {
                                        // The height is fixed at 50 dp converted to pixels. For
                                        // example, density 2.0 gives 100 px.
                                        params.height = (int) (((HomeActivity) getActivity()).displayMetrics.density * 50);
                                    } else {
                                        // When the image view has no layout params yet, new ones
                                        // are made at full width with the same 50 dp height.
                                        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                (int) (((HomeActivity) getActivity()).displayMetrics.density * 50));
                                        params.height = (int) (((HomeActivity) getActivity()).displayMetrics.density * 50);
                                    }

                                    imageView.setLayoutParams(params);
                                    imageView.setImageBitmap(bitmap);

                                    // After this page's bitmap is set, the shared pager adapter is
                                    // notified.
                                    bannerAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                try {
                                    // On failure only the spinner is hidden, and the image view
                                    // stays empty.
                                    progressBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {
                                // Shows the spinner again when Picasso starts a new load into this
                                // target.
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        };

                        // Picasso loads the image asynchronously and delivers the Target callbacks
                        // on the main thread.
                        Picasso.with(getActivity()).load(urlPath).into(target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return rootView;
            }

            Target target;
        }

        public static class FeaturedProductPageFragment extends Fragment {

            /**
             * Held in a field for the same reason as in BannerPageFragment, so Picasso's callback
             * is not lost.
             */
            Target target;
            int position = -1;
            /**
             * Set during one onClick call, and a click that arrives while it is true returns at
             * once.
             */
            boolean clicking = false;

            public FeaturedProductPageFragment() {

            }

            public FeaturedProductPageFragment(int position) {
                this.position = position;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_featured_products, container, false);
                if (position != -1) {
                    final RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.featured_product_layout);
                    // The tag stores the page index, and the click listener reads it back from the
                    // layout.
                    layout.setTag(position);
                    TextView productTitle = (TextView) rootView.findViewById(R.id.featured_product_title);
                    TextView restaurantName = (TextView) rootView.findViewById(R.id.featured_product_restaurant);
                    TextView price = (TextView) rootView.findViewById(R.id.featured_product_price);
                    TextView oldPrice = (TextView) rootView.findViewById(R.id.featured_product_old_price);
                    // Uses the activity's robotoBold typeface for the price text.
                    price.setTypeface(((HomeActivity) getActivity()).robotoBold);
                    final ImageView imageView = (ImageView) rootView.findViewById(R.id.featured_product_image);
                    final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.featured_product_progress);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.SRC_IN);

                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clicking) {
                                clicking = true;
                            } else {
                                return;
                            }
                            // Uses the same position as the page to index the session's
                            // featured-product list.
                            int pos = (Integer) layout.getTag();
                            FeaturedProduct fe = (FeaturedProduct) ((HomeActivity) getActivity()).session.getFeaturedProduct().get(pos);

                            for (int i = 0; i < ((HomeActivity) getActivity()).homeFragment.restaurants.size(); i++) {
                                if (((HomeActivity) getActivity()).homeFragment.restaurants.get(i).getId().equals(fe.getRestaurantId())) {
                                    ((HomeActivity) getActivity()).homeFragment.clickedPosition = i;
                                    ((HomeActivity) getActivity()).homeFragment.openRestaurant(
                                            ((HomeActivity) getActivity()).homeFragment.restaurants.get(i), false,
                                            Long.valueOf(fe.getProductId()));
                                    break;
                                }
                            }

                            // Cleared after the search. When no loaded restaurant matches, nothing
                            // opens.
                            clicking = false;
                        }
                    });

                    try {
                        // Unlike banners, which get a country code from each banner, every
                        // featured image uses the session's single country code.
                        String countryCode = ((HomeActivity) getActivity()).session.returnCountryCode();
                        // Same fallback as banners: the fragment's list is copied into the session
                        // only when the session has none.
                        if (((HomeActivity) getActivity()).session.getFeaturedProduct() == null) {
                            if (((HomeActivity) getActivity()).homeFragment.featuredProducts != null) {
                                ((HomeActivity) getActivity()).session.setFeaturedProduct(((HomeActivity) getActivity()).homeFragment.featuredProducts);
                            }
                        }

                        productTitle.setText(((FeaturedProduct) ((HomeActivity) getActivity()).session.getFeaturedProduct()
                                .get(position)).getTitle());
                        restaurantName.setText(((FeaturedProduct) ((HomeActivity) getActivity()).session.getFeaturedProduct()
                                .get(position)).getRestauranteName().toUpperCase());
                        String priceValue = ((HomeActivity) getActivity()).twoDecimalFormat.format(
                                ((FeaturedProduct) ((HomeActivity) getActivity()).session.getFeaturedProduct().get(position)).getPrice());
                        // The price text is the currency symbol followed by the value from
                        // twoDecimalFormat. For example, symbol "$" and formatted value "12.50"
                        // give "$12.50".
                        price.setText(((HomeActivity) getActivity()).session.getCurrencySymbol() + priceValue);

                        // An old price of exactly 0.0 means there is none, and the struck label is
                        // hidden. Any other value shows the old_price_label text, a space, the
                        // symbol and the formatted old price.
                        if (((FeaturedProduct) ((HomeActivity) getActivity()).session.getFeaturedProduct().get(position)).getOldPrice() != 0.0) {
                            String oldPriceValue = ((HomeActivity) getActivity()).twoDecimalFormat.format(
                                    ((FeaturedProduct) ((HomeActivity) getActivity()).session.getFeaturedProduct().get(position)).getOldPrice());
                            oldPrice.setVisibility(View.VISIBLE);
                            oldPrice.setText(getString(R.string.old_price_label) + " "
                                    + ((HomeActivity) getActivity()).session.getCurrencySymbol() + oldPriceValue);
                        } else {
                            oldPrice.setVisibility(View.GONE);
                        }

                        String imageName = ((FeaturedProduct) ((HomeActivity) getActivity()).session.getFeaturedProduct()
                                .get(position)).getUrlBackground();
                        // Built as URL_FEATURED_PRODUCTS, the country code, "/" and the background
                        // image name.
                        String fullUrl = WebClient.URL_FEATURED_PRODUCTS + countryCode + "/" + imageName;
                        target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                try {
                                    progressBar.setVisibility(View.GONE);
                                    imageView.setImageBitmap(bitmap);
                                    // Shared static adapter, notified after each featured image
                                    // loads. An exception here is caught and printed.
                                    featuredAdapter2.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                try {
                                    progressBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        };

                        Picasso.with(getActivity()).load(fullUrl).into(target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return rootView;
            }
        }

        /**
         * Creates one FeaturedProductPageFragment per position, up to featuredCount.
         */
        private class BannerPagerAdapter2 extends FragmentStatePagerAdapter {
            public BannerPagerAdapter2(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                FeaturedProductPageFragment pageFragment = new FeaturedProductPageFragment(position);
                return pageFragment;
            }

            @Override
            public int getCount() {
                return featuredCount;
            }

            @Override
            public float getPageWidth(int position) {
                // Each page takes a fraction of the pager width. With more than one product, 0.85
                // leaves part of the next page visible. A single product takes 0.97.
                return featuredCount > 1 ? 0.85f : 0.97f;
            }
        }

        /**
         * The page count for the featured carousel, shared by every instance like bannerCount.
         */
        private static int featuredCount = 0;
        /**
         * Shared by every featured page, which calls notifyDataSetChanged on it after its image
         * loads.
         */
        private static PagerAdapter featuredAdapter2;
    }

    private ImageView logoView;
    public RelativeLayout bannerContainer;
    public TextView cityText;
    public SwitchCompat discountSwitch;
    public ArrayList<String> userMenuItems = new ArrayList<>();

    /**
     * Hidden by resetHomeState each time the home screen reloads.
     */
    Button floatingButton;
    TextView titleView;
    /**
     * The page fragments find restaurants and openRestaurant through this field, so it must point
     * at the live RestaurantListFragment before any carousel page is tapped.
     */
    RestaurantListFragment homeFragment;
    /**
     * Static, so it applies to every HomeActivity instance. When true, reloadHome uses a timed
     * one-shot location request instead of continuous GPS updates.
     */
    static boolean alternateFlow = false;
    Button cancelButton, addressField;
    /**
     * bannerContainer2 is the panel that onScroll and resetHomeState slide in and out, tested
     * against INVISIBLE.
     */
    RelativeLayout deliveryLayout, searchContainer, bannerContainer2;
    private RelativeLayout overlayLayout;
    private TextView cartText;
    /**
     * Together with userReset, makes reloadHome open the delivery picker instead of finding a
     * location.
     */
    public boolean autoSelectCity = false;
    TextView addressLabel2;
    boolean chainModeActive = false;
    /**
     * Cleared by resetHomeState on every reload of the home screen.
     */
    boolean deepLinkHandled = false;
}
