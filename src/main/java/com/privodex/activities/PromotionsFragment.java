/*
 * Fills two promotion panels on a restaurant detail screen from a promotions request for that
 * restaurant. onCreateView inflates the layout, takes the restaurant id from the hosting
 * RestaurantDetailActivity and starts the request. The callback stores the promotions in the
 * session cart and reveals the matching panels. A token refresh sets refreshPending and
 * reinitialises the app, and a later call to reloadIfPending repeats the request once.
 */
package com.privodex.activities;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privodex.model.PizzaPizzaPromotion;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.pizzapizzamanager.PizzaPizzaPromotionResult;
import com.privodex.services.pizzapizzamanager.PizzaPizzaPromotionTask;

import java.util.ArrayList;

import unnamed.R;

public class PromotionsFragment extends Fragment {
	
	PizzaPizzaPromotionTask promotionTask;
	
	View rootView;
	Dialog dialog;
	/**
	 * Static, so one flag is shared by every instance and outlives any single fragment.
	 * reloadIfPending clears it before reloading.
	 */
	static boolean refreshPending = false;
	/**
	 * Mirrors the last setMenuVisibility call, so failure dialogs are shown only while the menu is
	 * visible.
	 */
	boolean menuVisible = false;
	
	long restaurantId;
	
	LinearLayout twoForOneLayout;
	LinearLayout happyHourLayout;
	TextView twoForOneText;
	TextView happyHourText;
	
	ProgressBar progressBar;
	
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		menuVisible = visible;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_promotions, container, false);
		
		twoForOneLayout = (LinearLayout) rootView.findViewById(R.id.promotions_two_for_one_layout);
		happyHourLayout = (LinearLayout) rootView.findViewById(R.id.promotions_happy_hour_layout);
		twoForOneText = (TextView) rootView.findViewById(R.id.promotions_two_for_one_text);
		happyHourText = (TextView) rootView.findViewById(R.id.promotions_happy_hour_text);
		
		twoForOneText.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
		happyHourText.setTypeface(((RestaurantDetailActivity)getActivity()).robotoRegular);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.promotions_progress);
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_tint), PorterDuff.Mode.SRC_IN);
		
		// The id comes from the restaurant returned by the activity's startTracking, so this
		// fragment must be hosted by RestaurantDetailActivity.
		restaurantId = ((RestaurantDetailActivity) getActivity()).startTracking().getId();
		
		loadPromotions(restaurantId);
		return rootView;
	}
	
	/**
	 * Stores the id for reloadIfPending and starts a task with no dialog. The progressBar shows
	 * progress instead, and handleResult hides it.
	 */
	public void loadPromotions(Long restaurantId) {
		this.restaurantId = restaurantId;
		promotionTask = new PizzaPizzaPromotionTask(getActivity(), JSONClient.DialogType.NONE);	
		promotionTask.setCallback(promotionsCallback);
		promotionTask.execute(restaurantId);		
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// When the view goes away, the pending task is cancelled and its dialog is closed.
		if (promotionTask != null) {
			promotionTask.cancelDialog();
			promotionTask.cancel(true);
		}
	}
	
	public void reloadIfPending() {
		if (refreshPending) {
			refreshPending = false;
			loadPromotions(restaurantId);
		}
	}
	
	private ServiceTaskCallback<PizzaPizzaPromotionResult> promotionsCallback = new ServiceTaskCallback<PizzaPizzaPromotionResult>() {

	    @Override
	    public void onSuccess(PizzaPizzaPromotionResult result) {        	
				handleResult(result);
	    }
	    
	    public void handleResult(PizzaPizzaPromotionResult result) {
	    	try {
	    		progressBar.setVisibility(View.GONE);
	    		// A result with responseCode 0 only logs an event. Any other result replaces the
	    		// cart's promotions and updates the panels.
	    		if (result != null && result.responseCode == 0) {
	    			((RestaurantDetailActivity)getActivity()).logEvent("PizzaPizzaPromotion","");
	    		} else {
	    			((RestaurantDetailActivity)getActivity()).getSession().getCart().setPromotions(result.getPromotions());
	    			ArrayList<PizzaPizzaPromotion> promotions = result.getPromotions();
	    			for (int i = 0; i < promotions.size(); i++) {
	    				// Only a 2x1 promotion whose dispatch is both fills the first panel, and
	    				// any promotion named Happy Hour fills the second. Other names are
	    				// ignored, and a later match overwrites the text of an earlier one. Panels
	    				// are only ever made visible, so a reload never hides one that is already
	    				// shown.
	    				if (promotions.get(i).getName().equals("2x1") && (promotions.get(i).getDispatch().equals("both"))) {
	    					twoForOneText.setText(promotions.get(i).getName() + "\n" + promotions.get(i).getDescription());
	    					twoForOneLayout.setVisibility(View.VISIBLE);
	    				} else if (promotions.get(i).getName().equals("Happy Hour")) {
	    					happyHourText.setText(promotions.get(i).getName() + "\n" + promotions.get(i).getDescription());
	    					happyHourLayout.setVisibility(View.VISIBLE);
	    				}
	    			}
	    			
	    		}
	    	} catch (Exception ex) {
	    		// Any exception here is printed and dropped, and the progress bar may already be
	    		// hidden.
	    		ex.printStackTrace();
	    	}
	    }

	    @Override
	    public void onFail() {
	    	// The dialog cannot be cancelled and closes only through its button.
	    	if (menuVisible) {
		    	dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.error_dialog);
				Button cancelButton = (Button)dialog.findViewById(R.id.error_dialog_button);
				cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
	    	}
	    }

	    @Override
	    public void onRefreshToken() {	
	    	// Set before reinitialising so that a later reloadIfPending call repeats the request
	    	// for the stored restaurant id.
	    	refreshPending = true;
	        ((RestaurantDetailActivity)getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
	    }
	};
}
