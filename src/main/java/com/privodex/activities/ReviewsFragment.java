/*
 * Shows a restaurant's reviews in a paged list inside RestaurantDetailActivity, casting
 * getActivity() to it for the session, typefaces, score formatter and review counts. Loading
 * starts when the fragment becomes visible, or when its activity is created while it is already
 * visible. loadReviews either hands off to the activity's re-initialisation when the last service
 * call has expired, or runs GetReviewsByRestaurantIDTask for 10 reviews from pageOffset.
 * reviewsCallback builds the adapter, header and footer for the first page and appends later
 * pages, and a scroll listener asks for the next page once the list end is visible. Paging fields
 * live on the fragment, so onActivityCreated can re-attach an adapter built before the view was
 * recreated.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privodex.model.Review;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.restaurantmanager.GetReviewsByRestaurantIDResult;
import com.privodex.services.restaurantmanager.GetReviewsByRestaurantIDTask;
import com.privodex.utils.AppPreferences;

import unnamed.AnalyticsTracker;
import unnamed.R;
import unnamed.FabricLogger;
import unnamed.ReviewAdapter;

public class ReviewsFragment extends Fragment{	
       
       private ListView reviewList;
       LinearLayout emptyLayout;
       private ImageView emptyImage;
       private TextView titleText;
       private TextView subtitleText;       
       private View footerView;
       private View headerView;
       Dialog errorDialog;
       /**
        * True while a scroll-triggered page is pending, so further scroll events don't send
        * duplicate requests; the callback or the error dialog's OK button clears it.
        */
       private boolean loadingMore = false;
       /**
        * Size of the most recent non-empty page; the scroll listener only pages on when it is a
        * multiple of 10, so a short page such as 7 ends paging.
        */
       private int loadedCount = 0;
       private boolean firstPage = true;
       /**
        * Offset sent with each request; it grows by 10 after every non-empty page, so the third
        * request asks for offset 20.
        */
       private int pageOffset = 0;
       /**
        * Set when the first page comes back empty and the empty-state layout is shown;
        * onActivityCreated and onDestroyView then treat the list as settled rather than unloaded.
        */
       private boolean noReviews = false;
       /**
        * Static, so every instance shares it; it is set whenever loading is diverted to the
        * activity's re-initialisation and consumed once by reloadAfterTokenRefresh.
        */
       static boolean tokenRefreshed = false;
       ReviewAdapter reviewAdapter;
       ProgressBar loadingBar;

		private GetReviewsByRestaurantIDTask reviewsTask;


	// views & layouts
       View rootView;
       ViewGroup container;
       
       
       
       /**
        * Set just before a task executes; cleared on failure, or when onDestroyView cancels a
        * first page that never arrived. Automatic loads in setMenuVisibility and onActivityCreated
        * run only while it is false.
        */
       boolean requestInFlight = false;

       
       @Override
       public void setMenuVisibility(final boolean visible) {
           super.setMenuVisibility(visible);

           // Recorded so onStart's analytics, onActivityCreated's first load and onFail's error
           // dialog act only while this page is the visible one.
           this.menuVisible = visible;
           
           if (visible) {
        	   try {

        		   if(getActivity() != null) {
        			   // The reviews are marked as viewed in preferences only on the first time
        			   // the fragment becomes visible.
        			   if (!inputHidden) {
        				   inputHidden = true;
        				   AppPreferences.setReviewsViewed(getActivity(), true);
        			   }

        			   // Hides any soft keyboard left open by the previously visible page; without
        			   // a focused view there is no window token to pass.
        			   View focusedView = getActivity().getWindow().getCurrentFocus();
        			   if (focusedView != null) {
        				   ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        			   }

        			   // Becoming visible triggers a load unless one is already running; the catch
        			   // keeps a failure here from breaking the visibility change.
        			   if (!requestInFlight) {
        				   loadReviews();
        			   }
        		   }

        	   } catch (Exception ex) {
        		   ex.printStackTrace(); 
        	   }
           } 
       }

       /**
        * Both flags start false and are flipped only by setMenuVisibility.
        */
       boolean menuVisible = false;
       boolean inputHidden = false;
       
    @Override
    public void onStart() {
    	super.onStart();
    	try {
    		// Screen tracking is skipped when the stored city code is "No", in debug mode, or when
    		// the page isn't visible.
    		if (!AppPreferences.getCityCode(getActivity()).equals("No") && !AppPreferences.isDebug(getActivity()) &&  menuVisible) {
    			AnalyticsTracker.getInstance().trackScreen(this.getActivity().getApplication(), getActivity(), ((RestaurantDetailActivity)getActivity()).session, "FragmentComment");
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }


    @Override
    public void onResume() {
    	super.onResume();
    	try {

    		// Logs session state on every resume; any exception, including a cast failure from a
    		// host of another type, is printed and ignored.
    		FabricLogger.logSessionState(AppPreferences.isDebug(getActivity()), "FragmentReviews", ((RestaurantDetailActivity)getActivity()).getSession(), ((RestaurantDetailActivity)getActivity()).startTracking(), AppPreferences.getCoordinates(getActivity()), this.getContext());

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }


    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Inflates the layout and applies the host's typefaces. The container is kept because the
     * first-page footer is later added with it as its data object.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {     	super.onActivityCreated(savedInstanceState); 
    	this.container = container;    
    	rootView = inflater.inflate(R.layout.fragment_reviews, container, false);
    	reviewList = (ListView) rootView.findViewById(R.id.reviews_list);
    	emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_reviews_layout);
    	emptyImage = (ImageView) rootView.findViewById(R.id.empty_reviews_image);
    	titleText = (TextView) rootView.findViewById(R.id.empty_reviews_title);
    	titleText.setTypeface(((RestaurantDetailActivity)getActivity()).robotoBold);
    	subtitleText = (TextView) rootView.findViewById(R.id.empty_reviews_subtitle);
    	subtitleText.setTypeface(((RestaurantDetailActivity)getActivity()).robotoLight);
    	return rootView;


       	
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // getCurrentFocus may return null, and the exception that follows is caught so view setup
        // continues.
        try {
        	((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
       setHasOptionsMenu(false);
       loadingBar = (ProgressBar) rootView.findViewById(R.id.reviews_progress);
       loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), android.graphics.PorterDuff.Mode.SRC_IN);
       // The over-scroll effect is turned off only on API levels above 8.
       if (Build.VERSION.SDK_INT > 8) {
    	   reviewList.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);
       }
       // With no adapter and no empty result yet, a visible fragment starts the first load.
       // Otherwise the view is being recreated, so the saved header and adapter, or the empty
       // state, are restored with no network call.
       if (reviewAdapter == null && !noReviews) {
    	   if (menuVisible && !requestInFlight) {
    		   loadReviews();
    	   }
       } else {
    	   if (!noReviews) {
    		   // The header is added before setAdapter, which older platform versions require.
    		   reviewList.addHeaderView(headerView, null, false); 
    		   reviewList.setAdapter(reviewAdapter);
    		   loadingBar.setVisibility(View.GONE);
    		   reviewList.setVisibility(View.VISIBLE);
    		   reviewAdapter.notifyDataSetChanged();
    	   } else {
    		   emptyLayout.setVisibility(View.VISIBLE);
    		   loadingBar.setVisibility(View.GONE);
    	   }
       }
       reviewList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Paging starts only after the first page has built the adapter.
				if (!firstPage) {
					// fetch the next page once the end is reached and the last page was a full one
					boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
					boolean pageReady = loadedCount % 10 == 0;
					if (!loadingMore && loadMore && pageReady && hasMore) {
						loadingMore = true;
						// A spinner footer is attached before the request so the user sees the
						// next page loading; the callback removes it.
						footerView = ((LayoutInflater) getActivity()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.list_loading_footer, reviewList, false);
						((ProgressBar)footerView.findViewById(R.id.footer_progress)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), android.graphics.PorterDuff.Mode.SRC_IN);
						reviewList.addFooterView(footerView,null,false);
						loadReviews();
					}
				}
			}
		});
    }
    
    private boolean hasMore = true;
    
    /**
     * An expired last service call sends the work to the activity's re-initialisation instead, and
     * the flag set here lets reloadAfterTokenRefresh retry afterwards. Otherwise a new task is
     * created for each page.
     */
    public void loadReviews() {
		if (AppPreferences.isLastServiceCallExpired(getActivity())) {
			tokenRefreshed = true;
			((RestaurantDetailActivity)getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
		}
		else {
	    	reviewsTask = 
	    			new GetReviewsByRestaurantIDTask(getActivity(),
	    					JSONClient.DialogType.NONE);
	        reviewsTask.setCallback(reviewsCallback);

	        requestInFlight = true;
	        // The arguments are the id of the object startTracking() returns, the current offset,
	        // and a page size of 10, which matches the pageOffset step and the modulo check.
	        reviewsTask.execute(((RestaurantDetailActivity)getActivity()).startTracking().getId(), pageOffset, 10);
		}
    }

   
      private ServiceTaskCallback<GetReviewsByRestaurantIDResult> reviewsCallback = new ServiceTaskCallback<GetReviewsByRestaurantIDResult>() {

         @Override
         public void onSuccess(GetReviewsByRestaurantIDResult result) {
            try {
               // A zero response code only logs an event; any other code goes on to render the
               // returned reviews.
               if (result != null && result.responseCode == 0) { 

              	  
            	  ((RestaurantDetailActivity)getActivity()).logEvent("GetRestaurantReviews", "");

               } else {
            	   if (result.getReviews() != null) {
	                  if (!result.getReviews().isEmpty()) {
	                	 // The first non-empty page creates the adapter, footer and header; later
	                	 // pages only append to the existing adapter.
	                	 if (firstPage) {
	                		reviewAdapter =  new ReviewAdapter(getActivity(),result.getReviews(),((RestaurantDetailActivity)getActivity()).robotoLight,((RestaurantDetailActivity)getActivity()).robotoRegular,((RestaurantDetailActivity)getActivity()).session.isHideUserOrdersCountInComments());
	                		
		                    footerView = ((LayoutInflater) getActivity()
		                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		                            .inflate(R.layout.list_loading_footer, reviewList, false);
		                    ((ProgressBar)footerView.findViewById(R.id.footer_progress)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), android.graphics.PorterDuff.Mode.SRC_IN);
			                // This footer is removed again further down in the same call, once the
			                // page is shown.
			                reviewList.addFooterView(footerView,container,false);
		                    headerView = ((LayoutInflater) getActivity()
		                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		                            .inflate(R.layout.reviews_header, reviewList, false);
		                    TextView reviewScore = (TextView) headerView.findViewById(R.id.reviews_score);
		                    reviewScore.setTypeface(((RestaurantDetailActivity)getActivity()).robotoBold);
		                    TextView reviewCount = (TextView) headerView.findViewById(R.id.reviews_count);
		                    reviewCount.setTypeface(((RestaurantDetailActivity)getActivity()).robotoLight);
		                    // The count shown comes from startTracking()'s valid review count, not
		                    // from the size of this page, so it reflects the whole restaurant.
		                    if (result.getReviews().get(0) != null) {
		                    	reviewCount.setText(getResources().getQuantityString(R.plurals.review_count, ((RestaurantDetailActivity)getActivity()).startTracking().getValidReviewsCount(), ((RestaurantDetailActivity)getActivity()).startTracking().getValidReviewsCount()));
		                    }
		                    reviewScore.setText(String.valueOf( ((RestaurantDetailActivity)getActivity()).oneDecimalFormat.format(((RestaurantDetailActivity)getActivity()).startTracking().getGeneralScore())));
		                    // The header goes in before setAdapter. firstPage turns false here,
		                    // which enables the scroll listener's paging.
		                    reviewList.addHeaderView(headerView, null, false); 
		                    firstPage = false;	                		
		                    reviewList.setAdapter(reviewAdapter);
	                	 } else {
	                		 // Later pages are added one review at a time to the adapter built
	                		 // from the first page.
	                		 for (Review review : result.getReviews()) {
	                			 reviewAdapter.add(review);
	                		 }
	                	 }
	        			 loadingBar.setVisibility(View.GONE);
	        			 reviewList.setVisibility(View.VISIBLE);
	                     // Only the size of this page is stored, not a running total, because the
	                     // scroll check only needs to know whether the last page was full.
	                     loadedCount = result.getReviews().size();
	                	 if (reviewAdapter != null) {
	                		 reviewAdapter.notifyDataSetChanged();
	                	 }	                	 
	                	 // Removes the loading footer whichever path added it, and re-allows
	                	 // scroll paging.
	                	 reviewList.removeFooterView(footerView);
	                	 loadingMore = false;
	                     // The offset moves only after a non-empty page, so an empty or failed
	                     // page is requested again at the same offset.
	                     pageOffset += 10;

	                  } else {
	                	// An empty first page while the restaurant reports valid reviews still shows the
	                	// header with score and count over an empty adapter, instead of the
	                	// empty-state layout.
	                	if (firstPage && result.getReviews().isEmpty() && ((RestaurantDetailActivity)getActivity()).restaurant.getValidReviewsCount() > 0) {
	                		
	                        // The adapter wraps the empty list, so the header's score, count and
	                        // data layout are shown with no rows below them.
	                        reviewAdapter =  new ReviewAdapter(getActivity(),result.getReviews(),((RestaurantDetailActivity)getActivity()).robotoLight,((RestaurantDetailActivity)getActivity()).robotoRegular,((RestaurantDetailActivity)getActivity()).session.isHideUserOrdersCountInComments());
		                    headerView = ((LayoutInflater) getActivity()
		                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		                            .inflate(R.layout.reviews_header, reviewList, false);
		                    TextView reviewScore = (TextView) headerView.findViewById(R.id.reviews_score);
		                    reviewScore.setTypeface(((RestaurantDetailActivity)getActivity()).robotoBold);
		                    TextView reviewCount = (TextView) headerView.findViewById(R.id.reviews_count);
		                    reviewCount.setTypeface(((RestaurantDetailActivity)getActivity()).robotoLight);
	                    	reviewCount.setText(getResources().getQuantityString(R.plurals.review_count, ((RestaurantDetailActivity)getActivity()).startTracking().getValidReviewsCount(), ((RestaurantDetailActivity)getActivity()).startTracking().getValidReviewsCount()));
		                    reviewScore.setText(String.valueOf( ((RestaurantDetailActivity)getActivity()).oneDecimalFormat.format(((RestaurantDetailActivity)getActivity()).startTracking().getGeneralScore())));
		                    LinearLayout dataLayout = (LinearLayout) headerView.findViewById(R.id.reviews_data_layout);
	                    	TextView reviewScoreLabel = (TextView) headerView.findViewById(R.id.reviews_score_label);
	                    	reviewScoreLabel.setTypeface(((RestaurantDetailActivity) getActivity()).robotoBold);
	                    	TextView reviewCountLabel = (TextView) headerView.findViewById(R.id.reviews_count_label);
	                    	reviewCountLabel.setTypeface(((RestaurantDetailActivity) getActivity()).robotoLight);
		                    dataLayout.setVisibility(View.VISIBLE);
	                        reviewList.setAdapter(reviewAdapter);	                		
	                        
	                        if (reviewAdapter != null) {
		                		 reviewAdapter.notifyDataSetChanged();
		                	 }	                			 						                   
	       				 	
	                        // Here the header is added after setAdapter, unlike in the first-page
	                        // path above.
	                        reviewList.addHeaderView(headerView, null, false); 
		                	reviewList.removeFooterView(footerView);
		       			 	loadingBar.setVisibility(View.GONE);
		       			 	reviewList.setVisibility(View.VISIBLE);
		                    loadingMore = false;
	                		
	                	} else {
		                	// An empty first page with no valid reviews shows the empty state and
		                	// sets noReviews. An empty later page sets hasMore false, which stops
		                	// the scroll listener from asking again.
		                	if (firstPage) {
			                    emptyLayout.setVisibility(View.VISIBLE);
			        			loadingBar.setVisibility(View.GONE);		                    
			                    noReviews = true;
		                	} else {
		                		hasMore = false;
		                	}
		        			 reviewList.removeFooterView(footerView);		                	
		                     loadingMore = false;		                		                		
	                	}
	                     
	                  }               	   
            	   } 
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

		 @Override
		 public void onFail() {
			// requestInFlight is cleared so the next time the page becomes visible the load is
			// retried. The dialog is shown only while the page is visible, and its OK button
			// resets loadingMore so scrolling can retry a page.
			reviewList.removeFooterView(footerView);
			requestInFlight = false;
      		if (menuVisible) {
    			errorDialog = new Dialog(getActivity());
    			errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    			errorDialog.setCancelable(false);
    			errorDialog.setContentView(R.layout.dialog_error);
    			Button okButton = (Button) errorDialog.findViewById(R.id.dialog_ok_button);
    			okButton.setOnClickListener(
    			          new View.OnClickListener() {
    			              @Override
    			              public void onClick(View v) {
    			                  loadingMore = false;
    			                  errorDialog.dismiss();
    			              }
    			          });

    			errorDialog.show();
    		}
		 }


         @Override
         public void onRefreshToken() {
        	// Sets the shared flag before handing off, so reloadAfterTokenRefresh can run the load
        	// once the activity has re-initialised.
        	tokenRefreshed = true;
         	((RestaurantDetailActivity)getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
         }
      };
   
    /**
     * Cancels any running task and its dialog so no callback touches the views being destroyed.
     */
    @Override
    public void onDestroyView() {
          super.onDestroyView();
          if (reviewsTask != null) {
              reviewsTask.cancelDialog();
              reviewsTask.cancel(true);
              // A first page cancelled before it arrived must be requested again.
              if (reviewAdapter == null && !noReviews) {
                  requestInFlight = false;
              }
        }
          // Reset so that, if the view is recreated, the scroll listener isn't stuck waiting on a
          // page that was cancelled.
          loadingMore = false;
    }
    
    /**
     * Consumes the shared flag, so only the first call after a diverted or refreshed load fetches
     * again; later calls do nothing until the flag is set again.
     */
    public void reloadAfterTokenRefresh() {
        if (tokenRefreshed)  {
        	tokenRefreshed = false;
             loadReviews();
        }    	
    }
}
