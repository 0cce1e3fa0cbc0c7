package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.we;
import unnamed.wg;
import unnamed.wq;

public interface UploadUserPhotoInterface {

    String serviceName = "UploadUserPhotoClient";

    /**
     * The image travels as a Base64 string in a form field, together with its extension.
     */
    @wg
    @wq(a = "users/updatePhoto")
    vl<UploadUserPhotoResult> updatePhoto(@we(a = "image") String image, @we(a = "fileExtension") String fileExtension);

}
