/*
 * Adds a restaurant to the user's favorites or removes it, through an asynchronous web-service
 * task where the constructor's favorite flag picks the action. onPreExecute stores the restaurant
 * id from param[0], and setServiceCall uses it for the POST or DELETE call. doInBackground runs
 * that call through callWS and returns null if it throws.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class UpdateFavoriteTask extends PedidosYaClient<UpdateFavoriteResult> {

    private Long mRestaurantId = null;
    
    /**
     * true adds with POST and false removes with DELETE; the value is fixed for the life of the
     * task.
     */
    private boolean favorite = false;
    
    public UpdateFavoriteTask(Activity context, boolean favorite) {
        super(context, UpdateFavoriteResult.class);
     	this.favorite = favorite;
    }
    
    public UpdateFavoriteTask(Activity context, boolean favorite, JSONClient.DialogType type) {
        super(context, type, UpdateFavoriteResult.class);
        this.favorite = favorite;
        
    }
    
    @Override
    protected void onPreExecute(Object[] param) {
    	mRestaurantId = (Long) param[0];
    }
    
    @Override
    protected void setServiceCall() {
        UpdateFavoriteInterface mSharedUploadUserPhotoInterface = retrofit.create(UpdateFavoriteInterface.class);
        serviceCall = favorite ? mSharedUploadUserPhotoInterface.addFavorite(mRestaurantId) : mSharedUploadUserPhotoInterface.deleteFavorite(mRestaurantId);
    }
    @Override
    protected  UpdateFavoriteResult doInBackground(Object... param) {
        UpdateFavoriteResult ufr = null;
        try {
            serviceName = "UpdateFavoriteClient";
            ufr = callWS(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ufr;
    }
    
}
