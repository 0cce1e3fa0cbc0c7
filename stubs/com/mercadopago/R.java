// Stand-in for the MercadoPago SDK's generated R (not served): the one SDK string the app reads.
// The text itself lives in the app's resources, so the id is the app's id for that name.
package com.mercadopago;

public final class R {

    public static final class string {
        public static final int mpsdk_invalid_field = unnamed.R.string.mpsdk_invalid_field;
    }
}
