/*
 * Holds the extra "data" block of an order: card details and a card token, the operation id and
 * public key, fraud and stamp flags, and tracking strings. Every field is public and set directly,
 * and Gson reads and writes them. The class is Serializable, so it can also go through Java object
 * serialization, for example inside an OrderDT.
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataDT implements Serializable {
    /**
     * Changing this value makes Java serialization reject instances written with the old value.
     */
    private static final long serialVersionUID = 8152652565219999606L;
    
    @SerializedName("expirationMonth")
    public int expirationMonth;
    @SerializedName("expirationYear")
    public int expirationYear;
    @SerializedName("securityCode")
    public String securityCode;
    @SerializedName("holderName")
    public String holderName;
    @SerializedName("cardNumber")
    public String cardNumber;
    @SerializedName("gclid")
    public String gclid;
    @SerializedName("cardType")
    public String cardType;
    @SerializedName("changeEmail")
    public boolean changeEmail;
    @SerializedName("creditCard")
    public Long creditCard;
    @SerializedName("decidirOperationId")
    public Long decidirOperationId;
    @SerializedName("decidirPublicKey")
    public String decidirPublicKey;
    @SerializedName("cardToken")
    public String cardToken;
    /**
     * Primitive fields such as this one, the expiry month and year, and the boolean flags default
     * to 0 or false when their key is absent.
     */
    @SerializedName("fraudCheckId")
    public long fraudCheckId;
    @SerializedName("consumesStamps")
    public boolean consumesStamps;
    @SerializedName("clickDate")
    public String clickDate;
    @SerializedName("rawTracking")
    public String rawTracking;
    @SerializedName("parsedTracking")
    public String parsedTracking;
    
    public DataDT() {
    }

}
