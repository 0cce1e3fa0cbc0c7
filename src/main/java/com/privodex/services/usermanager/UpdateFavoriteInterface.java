package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wd;
import unnamed.we;
import unnamed.wg;
import unnamed.wq;
import unnamed.wu;

public interface UpdateFavoriteInterface {

    String serviceName = "UpdateFavoriteClient";

    /**
     * Adding a favorite sends the id as a form field; deleting puts it in the path.
     */
    @wg
    @wq(a = "users/myFavorites")
    vl<UpdateFavoriteResult> addFavorite(@we(a = "restaurantId") Long restaurantId);
    
    @wd(a = "users/myFavorites/{restaurantId}")
    vl<UpdateFavoriteResult> deleteFavorite(@wu(a = "restaurantId") Long restaurantId);
}
