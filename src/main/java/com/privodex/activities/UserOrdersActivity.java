/*
 * Shows the user's orders in a swipe-refreshable, paged list and turns a tapped order into a
 * review screen or a refilled cart. GetOrdersTask fetches 15 orders at a time, first with status
 * "PENDING" and then with an empty status for past orders. ordersCallback either builds a new
 * OrdersAdapter with a section header or appends to the existing one. onOrdersLoaded either opens
 * a review screen or fetches the full order through GetOrderByIDTask. That task's callback asks
 * for reorder confirmation or runs startTracking, which rebuilds the session cart and then opens
 * RestaurantDetailActivity directly or after a notice dialog. Paging flags are shared by the
 * scroll listener and the callback, and lastTaskName lets onTrackingFinished replay whichever
 * request was last started.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.activities.swipefragments.SwipeRefreshUserOrdersListFragment;
import com.privodex.model.MenuProduct;
import com.privodex.model.MenuProductOption;
import com.privodex.model.MenuProductOptionDetail;
import com.privodex.model.Order;
import com.privodex.model.OrdersListData;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.GetOrderByIDResult;
import com.privodex.services.usermanager.GetOrderByIDTask;
import com.privodex.services.usermanager.GetOrdersResult;
import com.privodex.services.usermanager.GetOrdersTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import unnamed.AnalyticsTracker;
import unnamed.R;
import unnamed.OrdersAdapter;
import unnamed.OrdersListeners;

public class UserOrdersActivity extends BaseActivity implements OrdersListeners.OrdersListener {

    /**
     * Full order returned by GetOrderByIDTask. Dialogs 67, 68, 69 and 78, configureScheduleDialog,
     * startTracking and openRestaurant all dereference it, so handleOrderByIdResult sets it before
     * any of them can run.
     */
    private Order selectedOrder;

    /**
     * Both task references are kept so onDestroy can cancel whichever requests were started.
     */
    private GetOrdersTask ordersTask;
    private GetOrderByIDTask orderByIdTask;

    ViewGroup contentContainer;
    private TextView headerTextView, subtitleTextView;
    private SwipeRefreshUserOrdersListFragment refreshLayout;
    private ListView ordersListView;
    private OrdersAdapter ordersAdapter;
    private RelativeLayout emptyStateView;

    /**
     * Set while a page request is outstanding, so repeated onScroll calls at the bottom don't
     * start a second request. The callback clears it on success, on an empty page and on failure.
     */
    private boolean loadingMore = false;
    /**
     * Set when the past section returns an empty page. From then on, reaching the bottom removes
     * the footer instead of requesting again.
     */
    private boolean noMorePages = false;
    /**
     * Size of the last non-empty page, or 0 after switching sections. onScroll pages again only
     * while this is a multiple of 15: 15 and 0 allow it, 7 does not.
     */
    private int lastPageSize = 0;
    /**
     * Offset sent to the service. It advances by 15 after each page that continues its section and
     * resets to 0 when the list switches from pending to past orders.
     */
    private int pageOffset = 0;
    /**
     * True until the first non-empty page creates the adapter. While it is true, onScroll does
     * nothing and a result builds a fresh adapter with a header instead of appending.
     */
    private boolean freshLoad = false;
    private View loadingFooter;
    /**
     * Guards against double taps launching two screens or two order requests. onResume and both
     * order-by-id callbacks clear it.
     */
    boolean actionInProgress = false;
    /**
     * Changes three paths: startup initializes the application instead of loading, back moves the
     * task to the background, and up starts HomeActivity.
     */
    boolean openedFromPush = false;

    /**
     * Which section is being fetched. While true, loadOrdersPage sends "PENDING" as the status;
     * otherwise it sends an empty status.
     */
    boolean showingPendingOrders = true;
    /**
     * Set when the first pending page comes back empty. The next request, the first past page,
     * then uses DialogType.NORMAL, and during a fresh load it is issued straight from the
     * callback.
     */
    boolean retryFirstPage = false;
    boolean pastSectionHeaderShown = false;
    /**
     * Set when the pending section ends with fewer than 15 orders. The next onScroll call then
     * fetches the first past page without waiting for the user to reach the bottom.
     */
    boolean loadNextPageAfterFirst = false;

    /**
     * Chooses what handleOrderByIdResult does with the loaded order: true shows confirmation
     * dialog 67, false runs startTracking.
     */
    boolean reorderPending = false;
    OrdersListData pendingReviewOrder = null;

    /**
     * Remembered so onTrackingFinished can replay loadOrderById with the same id.
     */
    Long orderIdToLoad;

    /**
     * Restores the session and push flag from saved state or from the launching intent, binds the
     * views, starts the first load and wires swipe-to-refresh.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_user_orders);
        contentContainer = (ViewGroup) findViewById(R.id.actionbar_container);
        setupCustomActionBar(getString(R.string.my_orders_title), false, contentContainer, false);

        final Intent intent = getIntent();

        if (icicle != null) {
            session = (Session) icicle.getSerializable("extra_session");
            openedFromPush = icicle.getBoolean("push_order_deeplinking");
            calendar = (Calendar) icicle.getSerializable("calendar_timeout");
            // At this point ordersListView is still null, so applyLoginResult only resets calendar
            // here and never triggers a reload.
            applyLoginResult();
        }
        else {
            session = (Session) intent.getSerializableExtra("extra_session");
            openedFromPush = intent.getBooleanExtra("push_order_deeplinking", false);
            // A fresh start measures the reload timeout in applyLoginResult from now.
            calendar = Calendar.getInstance();
        }

        // Makes the first successful result build the adapter and header rather than append.
        freshLoad = true;

        headerTextView = (TextView) findViewById(R.id.orders_header_title);
        headerTextView.setTypeface(robotoMedium);
        subtitleTextView = (TextView) findViewById(R.id.orders_header_subtitle);
        subtitleTextView.setTypeface(robotoLight);

        refreshLayout = (SwipeRefreshUserOrdersListFragment) findViewById(R.id.swipe_refresh_orders);

        ordersListView = (ListView) findViewById(R.id.orders_list);
        ordersListView.setVerticalFadingEdgeEnabled(false);

        // setOverScrollMode exists only from API level 9, hence the version check.
        if (Build.VERSION.SDK_INT > 8) {
            ordersListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        emptyStateView = (RelativeLayout) findViewById(R.id.empty_orders_layout);

        // When opened from a push, the list is not loaded here and the scroll listener is not
        // installed yet. onTrackingFinished calls loadFirstPage when lastTaskName names neither
        // order task.
        if (openedFromPush) {
            super.initApplicationForUrl("", JSONClient.DialogType.NORMAL);
        } else {
            loadFirstPage();
        }

        refreshLayout.setColorSchemeResources(R.color.swipe_color_first, R.color.swipe_color_second, R.color.swipe_color_second, R.color.swipe_color_third);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; the first-page request is made with
                // DialogType.NORMAL and shows its own progress instead.
                refreshLayout.setRefreshing(false);

                // Clearing empties the list right away; the new first page replaces the adapter
                // anyway because reloadFromFirstPage sets freshLoad.
                if (ordersAdapter != null) {
                    ordersAdapter.clear();
                }

                reloadFromFirstPage();
            }
        });

        refreshLayout.setCanChildScrollUpCallback(new SwipeRefreshUserOrdersListFragment.CanChildScrollUpCallback() {
            @Override
            public boolean canSwipeRefreshChildScrollUp() {
                // Reports "can scroll up" whenever the list is not at its very top: a later first
                // row, a first row scrolled partly off (top below 0), or no laid-out row at all.
                // This way the pull gesture refreshes only from the top.
                return ordersListView.getFirstVisiblePosition() > 0 || ordersListView.getChildAt(0) == null || ordersListView.getChildAt(0).getTop() < 0;
            }
        });
    }

    /**
     * Replays the last started request by name: the single-order fetch with the remembered id, or
     * the orders page with the current paging state. Any other name restarts with loadFirstPage.
     */
    @Override
    public void onTrackingFinished() {
       	if (lastTaskName.equals("mTaskGetMyOrder")) {
       		loadOrderById(orderIdToLoad);
       	} else if (lastTaskName.equals("mTaskGetMyOrders")) {
       		loadOrdersPage();
       	} else {
            loadFirstPage();
       	}	
    }
    
    @Override
    public void onBackPressed() {
        // Blocks touches on the swipe layout through its static flag while this screen is leaving.
        SwipeRefreshUserOrdersListFragment.touchBlocked = true;

        if (openedFromPush) {
            moveTaskToBack(true);
        } else {
            // The current session is handed back to the caller together with RESULT_CANCELED.
            Intent intent = new Intent();
            intent.putExtra("extra_session", session);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * All paging state goes back to the start: the pending section, offset 0, and no past header
     * yet; then the first page is requested.
     */
    private void reloadFromFirstPage() {
        freshLoad = true;
        pageOffset = 0;
        noMorePages = false;

        showingPendingOrders = true;
        pastSectionHeaderShown = false;
        // Clearing these two flags keeps an earlier pass from forcing a dialog on a later request
        // or from firing an unrequested past-orders fetch on the next scroll.
        retryFirstPage = false;
        loadNextPageAfterFirst = false;

        loadFirstPage();
    }

    /**
     * Reloads from the first page when at least ApiConfig.maxAttempts minutes have passed since
     * calendar, converted to milliseconds (for example 5 gives 300000 ms). The list must also
     * exist. Either way calendar moves to now, so only a gap of that length between two calls
     * triggers a reload.
     */
    public void applyLoginResult() {
        Calendar newCalendar = Calendar.getInstance();
        long offset = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);

        if ((newCalendar.getTime().getTime() - calendar.getTime().getTime()) >= offset && ordersListView != null) {
            calendar = newCalendar;
            reloadFromFirstPage();
        } else {
            calendar = Calendar.getInstance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-enables taps after returning from a screen launched by onOrdersLoaded.
        actionInProgress = false;

        // Touches are unblocked here only when the empty-state view is showing.
        if (emptyStateView.getVisibility() == View.VISIBLE) {
            SwipeRefreshUserOrdersListFragment.touchBlocked = false;
        }

        // Resuming after a long enough absence refreshes the list through the timeout check.
        applyLoginResult();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SwipeRefreshUserOrdersListFragment.touchBlocked = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls see it, then takes the session and
        // possibly an updated order from it.
        setIntent(intent);

        session = (Session) intent.getSerializableExtra("extra_session");
        OrdersListData order = (OrdersListData) intent.getSerializableExtra("extra_order");

        boolean filterApplied = false;

        // Every adapter row with the same order id gets the review and favorite flag from the
        // intent and stops accepting reviews. Rows without an id are skipped.
        if (order != null && ordersAdapter != null) {
            for (int i = 0; i < ordersAdapter.getCount(); i++) {
                if (ordersAdapter.getItem(i).getOrderId() != null && ordersAdapter.getItem(i).getOrderId().equals(order.getOrderId())) {
                    filterApplied = true;
                    ordersAdapter.getItem(i).setReview(order.getReview());
                    ordersAdapter.getItem(i).setFavorite(order.isFavorite());
                    ordersAdapter.getItem(i).setAcceptsReview(false);
                }
            }

            // Favorite changes are spread to other rows of the same restaurant, and the list is
            // redrawn only when some row matched.
            if (filterApplied) {
                applyFavoriteChange(intent);
                ordersAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each running request has its dialog closed and is cancelled with interruption allowed,
        // so its callback does not run against this destroyed screen.
        if (ordersTask != null) {
            ordersTask.cancelDialog();
            ordersTask.cancel(true);
        }

        if (orderByIdTask != null) {
            orderByIdTask.cancelDialog();
            orderByIdTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Managed dialogs are removed so they are not recreated on restore. Dialogs 67, 68, 69 and
        // 78 read selectedOrder, which is not saved in outState.
        removeDialog(60);
        removeDialog(78);
        removeDialog(69); // orderUnavailableDialog
        removeDialog(67); // reorderConfirmDialog
        removeDialog(68); // orderChangedDialog

        outState.putSerializable("extra_session", session);
        outState.putBoolean("push_order_deeplinking", openedFromPush);

        // The saved time and the field share the same instant, so after a restore applyLoginResult
        // measures the timeout from the moment of saving.
        Calendar newCalendar = Calendar.getInstance();
        outState.putSerializable("calendar_timeout", newCalendar);

        calendar = newCalendar;

        super.onSaveInstanceState(outState);
    }

    /**
     * Requests the current page and then installs the paging scroll listener, replacing any
     * earlier one. The request runs asynchronously, so the listener is in place before its result
     * arrives.
     */
    private void loadFirstPage() {
        loadOrdersPage();

        ordersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skipped during a fresh load, so layout passes before the first page is shown
                // cannot trigger extra requests.
                if (!freshLoad) {
                    // True once the last visible position reaches totalItemCount, which includes
                    // the loading footer when one is attached.
                    boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;

                    boolean canLoadAnotherPage = lastPageSize % 15 == 0;

                    // A short pending section has already switched to past orders. The footer left
                    // by the callback stays up while the first past page is fetched, whatever the
                    // scroll position.
                    if (loadNextPageAfterFirst) {
                        loadNextPageAfterFirst = false;
                        loadingMore = true;

                        loadOrdersPage();
                    } else if (showingPendingOrders && !loadingMore && loadMore && canLoadAnotherPage) {
                        loadingMore = true;
                        loadingFooter = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_loading_footer, ordersListView, false);
                        ((ProgressBar) loadingFooter.findViewById(R.id.loading_progress)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.SRC_IN);

                        ordersListView.addFooterView(loadingFooter, null, false);
                        loadOrdersPage();

                    } else if (!loadingMore && loadMore && canLoadAnotherPage) {
                        if (noMorePages) {
                            // Removal is wrapped so that a failure removing the footer is only
                            // logged and the screen keeps running.
                            try {
                                loadingMore = false;
                                ordersListView.removeFooterView(loadingFooter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            loadingMore = true;
                            loadingFooter = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_loading_footer, ordersListView, false);
                            ((ProgressBar) loadingFooter.findViewById(R.id.loading_progress)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.SRC_IN);

                            ordersListView.addFooterView(loadingFooter, null, false);
                            loadOrdersPage();
                        }
                    }
                }

            }

        });
    }

    /**
     * Receives each orders page and updates the adapter, footer and every paging flag that the
     * scroll listener reads.
     */
    private ServiceTaskCallback<GetOrdersResult> ordersCallback = new ServiceTaskCallback<GetOrdersResult>() {
        @Override
        public void onSuccess(GetOrdersResult result) {
            handleOrdersResult(result);
        }

        // itemsAdded stays true unless the pending section ends short. It decides whether the
        // footer is removed and the offset advanced.
        public void handleOrdersResult(GetOrdersResult result) {
            boolean itemsAdded = true;

            // A responseCode of 0 is treated as a service error and logged through the shared
            // logEvent. The list state is left unchanged.
            if (result != null && result.responseCode == 0) {
                logEvent("GetOrders", "");
            } else if (result.getOrders() == null || result.getOrders().isEmpty()) {
                // Only the very first pending page counts as "no pending orders at all". An empty
                // later page simply switches sections.
                if (showingPendingOrders && pageOffset == 0) {
                    retryFirstPage = true;
                }

                // The empty state appears only when the past section comes back empty before any
                // adapter exists, meaning there are no orders of either kind.
                if (freshLoad && !showingPendingOrders) {
                    emptyStateView.setVisibility(View.VISIBLE);
                    SwipeRefreshUserOrdersListFragment.touchBlocked = false;
                }

                // Switching to past orders restarts the offset at 0. Setting lastPageSize to 0
                // keeps the modulo check in onScroll open for the next fetch.
                if (showingPendingOrders) {
                    lastPageSize = 0;
                    pageOffset = 0;
                    showingPendingOrders = false;
                } else {
                    noMorePages = true;
                }

                ordersListView.removeFooterView(loadingFooter);
                loadingMore = false;

                // Before an adapter exists nothing can scroll, so the past section is requested
                // directly. loadOrdersPage clears retryFirstPage, which stops a second empty
                // result from looping.
                if (freshLoad && retryFirstPage) {
                    loadOrdersPage();
                }

            } else {
                // The first non-empty page builds a new adapter: a section header followed by the
                // orders, each marked pending or past.
                if (freshLoad) {
                    ordersListView.setVisibility(View.VISIBLE);

                    OrdersListData headerItem = new OrdersListData();

                    if (showingPendingOrders) {
                        headerItem.setHeaderText(getString(R.string.pending_orders_header));
                    } else {
                        pastSectionHeaderShown = true;
                        headerItem.setHeaderText(getString(R.string.past_orders_header));
                    }

                    ArrayList<OrdersListData> orderList = new ArrayList<OrdersListData>();
                    orderList.add(headerItem);

                    for (OrdersListData order : result.getOrders()) {
                        order.setPendingOrder(showingPendingOrders);
                        orderList.add(order);
                    }

                    ordersAdapter = new OrdersAdapter(UserOrdersActivity.this, orderList, UserOrdersActivity.this, robotoLight, robotoRegular, robotoMedium);

                    // The footer is attached before setAdapter, which ListView requires on older
                    // Android versions for footer views.
                    loadingFooter = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_loading_footer, ordersListView, false);
                    ((ProgressBar) loadingFooter.findViewById(R.id.loading_progress)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.SRC_IN);
                    ordersListView.addFooterView(loadingFooter, null, false);

                    // freshLoad is cleared before setAdapter, so scroll callbacks raised by
                    // showing the rows already go through the paging logic.
                    freshLoad = false;
                    ordersListView.setAdapter(ordersAdapter);

                    // Fewer than 15 pending orders means that section is done. For example, 4
                    // pending orders switch to past orders at offset 0 and leave the footer up for
                    // the immediate fetch in onScroll.
                    if (showingPendingOrders && result.getOrders().size() < 15) {
                        pageOffset = 0;
                        showingPendingOrders = false;
                        loadNextPageAfterFirst = true;
                        itemsAdded = false;
                    }
                } else {
                    // Later pages are appended. The past header is inserted once, ahead of the
                    // first past orders, whether they arrive here or in the fresh-load branch.
                    ArrayList<OrdersListData> ordersAndHeader = new ArrayList<OrdersListData>();

                    // Add the past orders header only once
                    if (!showingPendingOrders && !pastSectionHeaderShown) {
                        pastSectionHeaderShown = true;

                        OrdersListData headerItemPast = new OrdersListData();
                        headerItemPast.setHeaderText(getString(R.string.past_orders_header));

                        ordersAndHeader.add(headerItemPast);
                    }

                    for (OrdersListData order : result.getOrders()) {
                        order.setPendingOrder(showingPendingOrders);
                        ordersAndHeader.add(order);
                    }

                    for (OrdersListData order : ordersAndHeader) {
                        ordersAdapter.add(order);
                    }

                    // Fewer pending orders than a full page: continue with past orders
                    if (showingPendingOrders && result.getOrders().size() < 15) {
                        pageOffset = 0;
                        showingPendingOrders = false;
                        loadNextPageAfterFirst = true;
                        itemsAdded = false;
                    }
                }

                // Read by onScroll's modulo check. A past page of 9 gives 9 % 15 = 9, which stops
                // further paging.
                lastPageSize = result.getOrders().size();

                if (ordersAdapter != null) {
                    ordersAdapter.notifyDataSetChanged();
                }

                // The offset advances by a full page only when the section continues, for example
                // from 0 to 15 after 15 orders. After a section switch it stays at 0 for the past
                // orders.
                if (itemsAdded) {
                    ordersListView.removeFooterView(loadingFooter);
                    pageOffset += 15;
                }

                loadingMore = false;
            }
        }

        @Override
        public void onFail() {
            try {
                ordersListView.removeFooterView(loadingFooter);
                loadingMore = false;
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
            initApplication();
        }

    };

    /**
     * Starts the request for the current section and offset, or re-initializes the application
     * first when the last service call has expired. lastTaskName is recorded before either path so
     * onTrackingFinished can call this again.
     */
    private void loadOrdersPage() {
        lastTaskName = "mTaskGetMyOrders";

        if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
            initApplication();
        } else {
            // A blocking NORMAL dialog is used only for the first pending page and for the retry
            // after an empty pending section. Background paging uses NONE because the list footer
            // already shows progress.
            if (pageOffset == 0 && showingPendingOrders) {
                ordersTask = new GetOrdersTask(this, JSONClient.DialogType.NORMAL);
            } else if (retryFirstPage) {
                retryFirstPage = false;
                ordersTask = new GetOrdersTask(this, JSONClient.DialogType.NORMAL);
            } else {
                ordersTask = new GetOrdersTask(this, JSONClient.DialogType.NONE);
            }

            ordersTask.setCallback(ordersCallback);

            String orderLifecycleStatus = "";

            if (showingPendingOrders) {
                orderLifecycleStatus = "PENDING";
            }

            // Without a selected city in the session, the city id from preferences is sent;
            // otherwise the session's returnCountryId value is. The arguments are that id, the
            // offset, a page size of 15 and the status.
            if (session.getSelectedCity() == null) {
                ordersTask.execute(AppPreferences.getCityId(this), pageOffset, 15, orderLifecycleStatus);
            } else {
                ordersTask.execute(session.returnCountryId(), pageOffset, 15, orderLifecycleStatus);
            }
        }
    }

    /**
     * The home button finishes this screen. When it was opened from a push, HomeActivity is
     * started first with the current session.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (openedFromPush) {
                    Intent mainIntent = new Intent(UserOrdersActivity.this, HomeActivity.class);
                    mainIntent.putExtra("extra_session", session);
                    startActivity(mainIntent);
                    finish();
                } else {
                    finish();
                }

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Kept in fields so their button listeners can dismiss them.
     */
    Dialog orderChangedDialog, orderUnavailableDialog, reorderConfirmDialog;

    /**
     * A review tap has three handled states: no review and none accepted shows a message, reviews
     * accepted with none written opens OrderReviewActivity, and an existing review opens
     * SeeOrderReviewActivity for result 83. A reorder tap first checks the restaurant's opened
     * value.
     */
    @Override
    public void onOrdersLoaded(OrdersListData order, boolean reviewAction) {
        if (reviewAction) {
            if (!order.isAcceptsReview() && order.getReview() == null) {
                dialogMessage = getString(R.string.review_not_available);
                showDialog(60);

            } else if (order.isAcceptsReview() && order.getReview() == null) {
                if (!actionInProgress) {
                    actionInProgress = true;

                    Intent intent = new Intent(getApplication(), OrderReviewActivity.class);
                    intent.putExtra("extra_session", session);
                    intent.putExtra("extra_order", order);
                    intent.putExtra("review_reminder_channel", "organic");
                    startActivity(intent);
                }

            } else if (!order.isAcceptsReview() && order.getReview() != null) {
                if (!actionInProgress) {
                    actionInProgress = true;

                    actionInProgress = true;
                    Intent intent = new Intent(getApplicationContext(), SeeOrderReviewActivity.class);
                    intent.putExtra("extra_order", order);
                    intent.putExtra("extra_session", session);
                    startActivityForResult(intent, 83);
                }
            }

        } else {
            // An opened value above 2, or exactly 2 without pre-orders, blocks the reorder with a
            // message. For the second case the time after "T" in getRestaurantOpensAt is cut at
            // ":", so "…T09:30:00" shows "09:30".
            if (order.getOpened() > 2 || (order.getOpened() == 2 && !order.getRestaurant().isAcceptsPreOrder())) {
                if (order.getOpened() == 2 && !order.getRestaurant().isAcceptsPreOrder()) {
                    String[] openingSplitHours = order.getRestaurantOpensAt().split("T")[1].split(":");
                    dialogMessage = getString(R.string.restaurant_opens_at) + " " + openingSplitHours[0] + ":" + openingSplitHours[1] + " horas";
                } else {
                    dialogMessage = getString(R.string.restaurant_closed);
                }

                showDialog(60);

            } else {
                // If any detail is repeatable, the order is fetched and goes straight to
                // startTracking. Otherwise reorderPending routes the fetched order to confirmation
                // dialog 67.
                boolean foundReordenable = false;

                for (int i = 0; i < order.getDetailsMinimized().size(); i++) {
                    if (order.getDetailsMinimized().get(i).isRepeatable()) {
                        foundReordenable = true;
                    }
                }

                if (foundReordenable) {
                    if (!actionInProgress) {
                        actionInProgress = true;

                        AnalyticsTracker.getInstance().trackReorderPressed(getApplicationContext());

                        reorderPending = false;
                        loadOrderById(order.getOrderId());
                    }
                } else {
                    if (!actionInProgress) {
                        actionInProgress = true;

                        reorderPending = true;
                        pendingReviewOrder = order;
                        loadOrderById(order.getOrderId());
                    }
                }
            }
        }
    }

    /**
     * Dialogs 68 and 69 differ only in their message. Their accept button opens the restaurant
     * directly, passing whether the cart has items, when the opened value isn't 2, the restaurant
     * isn't pick-up and its delivery time lacks "horas". Otherwise dialog 78 is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if(69 == id) {
            orderUnavailableDialog = new Dialog(this);
            orderUnavailableDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            orderUnavailableDialog.setContentView(R.layout.dialog_two_buttons);

            TextView headerTitle = (TextView) orderUnavailableDialog.findViewById(R.id.dialog_title);
            headerTitle.setTypeface(robotoMedium);
            headerTitle.setText(getString(R.string.my_orders_title));

            TextView headerSubtitle = (TextView) orderUnavailableDialog.findViewById(R.id.dialog_message);
            headerSubtitle.setTypeface(robotoRegular);
            headerSubtitle.setText(getString(R.string.order_unavailable_message));

            Button negativeButton = (Button) orderUnavailableDialog.findViewById(R.id.dialog_cancel_button);
            negativeButton.setTypeface(robotoRegular);

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    orderUnavailableDialog.dismiss();
                }
            });

            Button positiveButton = (Button) orderUnavailableDialog.findViewById(R.id.dialog_accept_button);
            positiveButton.setTypeface(robotoRegular);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cartWasEmpty) {
                        if (selectedOrder.getRestaurant().getOpened() != 2 && selectedOrder.getRestaurant().deliveryTypeEnum != Restaurant.DeliveryType.PICK_UP && !selectedOrder.getRestaurant().getDeliveryTime().contains("horas")) {
                            openRestaurant(false);
                        } else {
                            showDialog(78);
                        }

                    } else {
                        if (selectedOrder.getRestaurant().getOpened() != 2 && selectedOrder.getRestaurant().deliveryTypeEnum != Restaurant.DeliveryType.PICK_UP && !selectedOrder.getRestaurant().getDeliveryTime().contains("horas")) {
                            openRestaurant(true);
                        } else {
                            showDialog(78);
                        }
                    }

                    orderUnavailableDialog.dismiss();
                }
            });

            dialog = orderUnavailableDialog;

        } else if (68 == id) {
            orderChangedDialog = new Dialog(this);
            orderChangedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            orderChangedDialog.setContentView(R.layout.dialog_two_buttons);

            TextView headerTitle = (TextView) orderChangedDialog.findViewById(R.id.dialog_title);
            headerTitle.setTypeface(robotoMedium);
            headerTitle.setText(getString(R.string.my_orders_title));

            TextView headerSubtitle = (TextView) orderChangedDialog.findViewById(R.id.dialog_message);
            headerSubtitle.setTypeface(robotoRegular);
            headerSubtitle.setText(getString(R.string.order_changed_message));

            Button negativeButton = (Button) orderChangedDialog.findViewById(R.id.dialog_cancel_button);
            negativeButton.setTypeface(robotoRegular);

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    orderChangedDialog.dismiss();
                }
            });

            Button positiveButton = (Button) orderChangedDialog.findViewById(R.id.dialog_accept_button);
            positiveButton.setTypeface(robotoRegular);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cartWasEmpty) {
                        if (selectedOrder.getRestaurant().getOpened() != 2 && selectedOrder.getRestaurant().deliveryTypeEnum != Restaurant.DeliveryType.PICK_UP && !selectedOrder.getRestaurant().getDeliveryTime().contains("horas")) {
                            openRestaurant(false);
                        } else {
                            showDialog(78);
                        }

                    } else {
                        if (selectedOrder.getRestaurant().getOpened() != 2 && selectedOrder.getRestaurant().deliveryTypeEnum != Restaurant.DeliveryType.PICK_UP && !selectedOrder.getRestaurant().getDeliveryTime().contains("horas")) {
                            openRestaurant(true);
                        } else {
                            showDialog(78);
                        }
                    }

                    orderChangedDialog.dismiss();
                }
            });

            dialog = orderChangedDialog;

        } else if (67 == id) {
            reorderConfirmDialog = new Dialog(this);
            reorderConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            reorderConfirmDialog.setContentView(R.layout.dialog_two_buttons);

            TextView headerTitle = (TextView) reorderConfirmDialog.findViewById(R.id.dialog_title);
            headerTitle.setTypeface(robotoMedium);
            headerTitle.setText(getString(R.string.my_orders_title));

            TextView headerSubtitle = (TextView) reorderConfirmDialog.findViewById(R.id.dialog_message);
            headerSubtitle.setTypeface(robotoRegular);
            headerSubtitle.setText(getString(R.string.reorder_confirm_message));

            Button negativeButton = (Button) reorderConfirmDialog.findViewById(R.id.dialog_cancel_button);
            negativeButton.setTypeface(robotoRegular);

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reorderConfirmDialog.dismiss();
                }
            });

            Button positiveButton = (Button) reorderConfirmDialog.findViewById(R.id.dialog_accept_button);
            positiveButton.setTypeface(robotoRegular);

            // Confirming a reorder passes false as the cart flag whatever the cart holds. An
            // exception from the missing-data path only dismisses the dialog.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        reorderConfirmDialog.dismiss();

                        if (selectedOrder.getRestaurant().getOpened() != 2 && selectedOrder.getRestaurant().deliveryTypeEnum != Restaurant.DeliveryType.PICK_UP &&
                                !selectedOrder.getRestaurant().getDeliveryTime().contains("horas")) {
                            openRestaurant(false);
                        } else {
                            showDialog(78);
                        }
                    } catch (Exception e) {
                        reorderConfirmDialog.dismiss();
                    }
                }
            });

            dialog = reorderConfirmDialog;
        } else if (78 == id) {
            deliveryScheduleDialog = new Dialog(this);
            deliveryScheduleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            configureScheduleDialog(deliveryScheduleDialog);
            dialog = deliveryScheduleDialog;

        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    Dialog deliveryScheduleDialog;

    /**
     * Managed dialogs are created once and reused, so dialog 78 is rebuilt on every show to
     * reflect the current selectedOrder.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(78 == id) {
            deliveryScheduleDialog = dialog;
            configureScheduleDialog(dialog);
        }
    }

    /**
     * Picks the first matching notice: no pre-order with opened value 2, pre-order with opened
     * value 2, pick-up, or a delivery time containing "horas". With none matching, the layout's
     * own message text stays.
     */
    public void configureScheduleDialog(Dialog dialog) {
        deliveryScheduleDialog = dialog;

        deliveryScheduleDialog.setCancelable(true);

        deliveryScheduleDialog.setContentView(R.layout.dialog_two_buttons);
        TextView headerTitle = (TextView) deliveryScheduleDialog.findViewById(R.id.dialog_title);
        headerTitle.setTypeface(robotoMedium);
        headerTitle.setText(getString(R.string.delivery_notice_title));

        TextView headerSubtitle = (TextView) deliveryScheduleDialog.findViewById(R.id.dialog_message);
        headerSubtitle.setTypeface(robotoRegular);

        if (!selectedOrder.getRestaurant().isAcceptsPreOrder() && selectedOrder.getRestaurant().getOpened() == 2) {
            headerSubtitle.setText(getString(R.string.delivery_notice_closed));
        } else if (selectedOrder.getRestaurant().isAcceptsPreOrder() && selectedOrder.getRestaurant().getOpened() == 2) {
            headerSubtitle.setText(getString(R.string.delivery_notice_preorder));
        } else if (selectedOrder.getRestaurant().deliveryTypeEnum == Restaurant.DeliveryType.PICK_UP) {
            headerSubtitle.setText(getString(R.string.delivery_notice_pickup));
        } else if (selectedOrder.getRestaurant().getDeliveryTime().contains("horas")) {
            headerSubtitle.setText(getString(R.string.delivery_notice_time_prefix) + " " + selectedOrder.getRestaurant().getDeliveryTime() + " " + getString(R.string.delivery_notice_time_suffix));
        }

        // The view with the accept id is relabelled "continue" and opens the restaurant, passing
        // whether the cart has items.
        Button negativeButton = (Button) deliveryScheduleDialog.findViewById(R.id.dialog_accept_button);
        negativeButton.setTypeface(robotoRegular);
        negativeButton.setText(getString(R.string.delivery_notice_continue));

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryScheduleDialog.dismiss();

               if (cartWasEmpty) {
                    openRestaurant(false);
                } else {
                    openRestaurant(true);
                }
            }
        });

        // The view with the cancel id only dismisses the notice.
        Button positiveButton = (Button) deliveryScheduleDialog.findViewById(R.id.dialog_cancel_button);
        positiveButton.setTypeface(robotoRegular);
        positiveButton.setText(getString(R.string.delivery_notice_cancel));

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryScheduleDialog.dismiss();
            }
        });
    }

    /**
     * Result 83 comes from SeeOrderReviewActivity and may carry a favorite change. Otherwise a
     * result code of 8 replaces the session. Any exception, such as from a null intent, is only
     * logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (83 == requestCode) {
                applyFavoriteChange(intent);
            } else if (8 == resultCode) {
                session = (Session) intent.getSerializableExtra("extra_session");
            }

            super.onActivityResult(requestCode, resultCode, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the review screen reports a favorite change, every row of the same restaurant gets the
     * new favorite value. Rows without a restaurant are skipped.
     */
    private void applyFavoriteChange(Intent intent) {
        boolean changedRestItem = intent.getBooleanExtra("changed_favorite_in_review", false);
        OrdersListData orderChange = (OrdersListData) intent.getSerializableExtra("extra_order");

        if (changedRestItem) {
            if (ordersAdapter != null) {
                for (int i = 0; i < ordersAdapter.getCount(); i++) {
                    if (ordersAdapter.getItem(i).getRestaurant() != null && ordersAdapter.getItem(i).getRestaurant().getId().equals(orderChange.getRestaurant().getId())) {
                        ordersAdapter.getItem(i).setFavorite(orderChange.isFavorite());
                    }
                }
            }
        }
    }

    /**
     * Records the task name and id first so onTrackingFinished can replay this call after
     * re-initialization. The request always shows a NORMAL dialog.
     */
    private void loadOrderById(Long orderId) {
        lastTaskName = "mTaskGetMyOrder";
        orderIdToLoad = orderId;

        if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
            initApplication();
        } else {
            orderByIdTask = new GetOrderByIDTask(this, JSONClient.DialogType.NORMAL);
            orderByIdTask.setCallback(orderByIdCallback);
            orderByIdTask.execute(orderId);
        }
    }

    /**
     * Receives the full order for a tapped row. Every outcome clears actionInProgress so the list
     * accepts taps again.
     */
    private ServiceTaskCallback<GetOrderByIDResult> orderByIdCallback = new ServiceTaskCallback<GetOrderByIDResult>() {
        @Override
        public void onSuccess(GetOrderByIDResult result) {
            handleOrderByIdResult(result);
        }

        public void handleOrderByIdResult(GetOrderByIDResult result) {
            actionInProgress = false;

            // A responseCode of 0 is only logged through logEvent. A null order shows the "not
            // found" message.
            if (result != null && result.responseCode == 0) {
                logEvent("GetOrder", "");
            } else if (result.getOrder() != null) {
                selectedOrder = result.getOrder();

                if (reorderPending) {
                    showDialog(67);
                } else {
                    // The order's notes are copied into the session before the cart is rebuilt
                    // from its details.
                    session.setOrderNotes(result.getOrder().getNotes());
                    startTracking();
                }
            } else {
                dialogMessage = getString(R.string.order_not_found);
                showDialog(60);
            }
        }

        @Override
        public void onFail() {
            try {
                actionInProgress = false;
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
            initApplication();
        }

    };

    /**
     * Set by startTracking after the cart is rebuilt. The dialog buttons read it to pass "has
     * items" into openRestaurant.
     */
    private boolean cartWasEmpty = false;

    /**
     * Clears the session cart and rebuilds it from selectedOrder. Each detail becomes a
     * MenuProduct with its options marked as selected and the restaurant discount applied when
     * allowed. The past-orders row with the same id supplies the expected item count.
     */
    public void startTracking() {
        session.getCart().clear();

        int totalItemsInOrder = 0;
        int totalItemsChecked = 0;

        for (int i = 0; i < ordersAdapter.getCount(); i++) {
            // Only past-order rows that are not headers (header text "") are compared, so a
            // pending order adds nothing to the cart here.
            if (ordersAdapter.getItem(i).isPendingOrder() == false) {
                if (ordersAdapter.getItem(i).getHeaderText().equals("")) {
                    OrdersListData order = ordersAdapter.getItem(i);

                    if (ordersAdapter.getItem(i).getOrderId().equals(selectedOrder.getId())) {
                        totalItemsInOrder = ordersAdapter.getItem(i).getDetailsMinimized().size();

                        for (int j = 0; j < selectedOrder.getDetails().size(); j++) {
                            MenuProduct product = new MenuProduct();

                            product.setLoaded(false);

                            product.setAppliesDiscount(selectedOrder.getDetails().get(j).getProduct().isAppliesDiscount());
                            product.setId(selectedOrder.getDetails().get(j).getProduct().getId());
                            product.setPrice(selectedOrder.getDetails().get(j).getProduct().getPrice());
                            product.setName(selectedOrder.getDetails().get(j).getProduct().getName());
                            product.setCount(selectedOrder.getDetails().get(j).getOrderDetailQuantity());
                            product.setNotes(selectedOrder.getDetails().get(j).getNotes());

                            if (selectedOrder.getDetails().get(j).getOptionGroups() != null) {
                                for (int k = 0; k < selectedOrder.getDetails().get(j).getOptionGroups().size(); k++) {
                                    MenuProductOption productOption = new MenuProductOption();
                                    productOption.setQuantity(selectedOrder.getDetails().get(j).getOptionGroups().get(k).getQuantity());
                                    productOption.setId(selectedOrder.getDetails().get(j).getOptionGroups().get(k).getProductOptionGroup());

                                    if (selectedOrder.getDetails().get(j).getOptionGroups().get(k).getOptions() != null) {
                                        for (int l = 0; l < selectedOrder.getDetails().get(j).getOptionGroups().get(k).getOptions().size(); l++) {
                                            MenuProductOptionDetail productOptionDetail = new MenuProductOptionDetail();
                                            productOptionDetail.setId(selectedOrder.getDetails().get(j).getOptionGroups().get(k).getOptions().get(l).getProductOption());
                                            productOptionDetail.setSelected(true);
                                            productOptionDetail.setModifiesPrice(selectedOrder.getDetails().get(j).getOptionGroups().get(k).getOptions().get(l).isModifiesPrice());
                                            productOptionDetail.setPrice(selectedOrder.getDetails().get(j).getOptionGroups().get(k).getOptions().get(l).getAmount());
                                            productOption.getDetails().add(productOptionDetail);

                                            if (productOption.getSelectedDetails() == null) {
                                                productOption.setSelectedDetails(new ArrayList<MenuProductOptionDetail>());
                                            }

                                            productOption.getSelectedDetails().add(productOptionDetail);
                                        }
                                    }

                                    product.getOptions().add(productOption);
                                }
                            }

                            // The restaurant discount is applied as an int and only to products
                            // that allow discounts.
                            if (product.isAppliesDiscount() && selectedOrder.getRestaurant().getDiscount() != null)
                                product.setDiscount(selectedOrder.getRestaurant().getDiscount().intValue());

                            totalItemsChecked += 1;
                            session.getCart().add(product, false);
                        }
                    }
                }
            }
        }

        if (session.getCart().getProducts().size() == 0) {
            cartWasEmpty = true;
        } else {
            cartWasEmpty = false;
        }

        // missingProducts compares the row's item count with the cart size; foundProducts compares
        // it with the details copied. For example, 3 listed items with 2 in the cart gives 1 and
        // shows dialog 68, while 3 listed with 1 in the cart gives 2 and shows dialog 69.
        int missingProducts = totalItemsInOrder - session.getCart().getProducts().size();
        int foundProducts = totalItemsInOrder - totalItemsChecked;

        if (missingProducts == 1) {
            // One product is temporary unavailable
            showDialog(68);
        } else if (missingProducts > 1 || foundProducts > 1) {
            // Order is temporary unavailable (more than one item missing)
            showDialog(69);
        } else {
            // All items accounted for: open the restaurant directly under the same opened, pick-up
            // and "horas" test the dialogs use, or show notice 78 first.
            if (selectedOrder.getRestaurant().getOpened() != 2 && selectedOrder.getRestaurant().deliveryTypeEnum != Restaurant.DeliveryType.PICK_UP && !selectedOrder.getRestaurant().getDeliveryTime().contains("horas")) {
                openRestaurant(!cartWasEmpty);
            } else {
                showDialog(78);
            }
        }
    }

    /**
     * Passes the session and the selected order's restaurant, with the order's shipping amount
     * copied onto it, to RestaurantDetailActivity. The order id is stored in preferences as the
     * repeat order. The "reorder" extra is added only when the cart has items.
     */
    public void openRestaurant(boolean hasItemsInCart) {
        Intent restaurantIntent = new Intent(this, RestaurantDetailActivity.class);
        restaurantIntent.putExtra("extra_session", session);

        selectedOrder.getRestaurant().setShippingAmount(selectedOrder.getShippingAmount());

        restaurantIntent.putExtra("extra_restaurant", selectedOrder.getRestaurant());
        AppPreferences.setRepeatOrderId(getApplicationContext(), selectedOrder.getId());

        if (hasItemsInCart) {
            restaurantIntent.putExtra("reorder", true);
        }

        startActivityForResult(restaurantIntent, 8);
    }

}
