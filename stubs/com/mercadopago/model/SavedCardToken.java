// Stand-in for the MercadoPago SDK (not served): a token request for a card the provider already
// stores, named by its provider card id, with the security code the user typed.
package com.mercadopago.model;

public class SavedCardToken {

    private final String cardId;
    private final String securityCode;

    public SavedCardToken(String cardId, String securityCode) {
        this.cardId = cardId;
        this.securityCode = securityCode;
    }

    public String getCardId() {
        return cardId;
    }

    public String getSecurityCode() {
        return securityCode;
    }
}
