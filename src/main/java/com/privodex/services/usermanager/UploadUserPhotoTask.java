/*
 * Uploads a user photo through an asynchronous web-service task. onPreExecute compresses the
 * Bitmap in param[0] to JPEG and Base64-encodes the bytes into image. setServiceCall sends that
 * text with the fixed extension, and doInBackground runs the call through callWS, returning null
 * if it throws.
 */
package com.privodex.services.usermanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

import java.io.ByteArrayOutputStream;

public class UploadUserPhotoTask extends PedidosYaClient<UploadUserPhotoResult> {

    private String image = null;
    /**
     * Both constructors set jpg, which matches the JPEG format chosen in onPreExecute; changing
     * one without the other would mislabel the data.
     */
    private final String fileExtension;


    /**
     * UploadUserPhoto Async Task default Constructor
     *
     * @param context
     */
    public UploadUserPhotoTask(Activity context) {
        super(context, UploadUserPhotoResult.class);
        this.fileExtension = "jpg";
    }
    
    /**
     * UploadUserPhoto Async Task constructor with param for Progress Dialog (KEEP TO PASS
     * ACTIVITY NAME)
     *
     * @param context
     *            Context
     * @param type
     *            see {@link JSONClient.DialogType}
     */
    public UploadUserPhotoTask(Activity context, JSONClient.DialogType type) {
        super(context, type, UploadUserPhotoResult.class);
        this.fileExtension = "jpg";        
    }
    
    @Override
    protected void onPreExecute(Object[] param) {

        final Bitmap bm = (Bitmap) param[0];

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting and gives the largest output; a null Bitmap
        // fails here with a NullPointerException.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Base64.DEFAULT adds line breaks to the encoded text, and those breaks are sent as part
        // of the form field.
        image = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    @Override
    protected void setServiceCall() {
        UploadUserPhotoInterface mSharedUploadUserPhotoInterface = retrofit.create(UploadUserPhotoInterface.class);
        serviceCall = mSharedUploadUserPhotoInterface.updatePhoto(image, fileExtension);
    }
    @Override
    protected UploadUserPhotoResult doInBackground(Object... param) {
        UploadUserPhotoResult uur = null;
        try {
            serviceName = "UploadUserPhotoClient";
            uur = callWS(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uur;
    }
    
}
