// Stand-in for the MercadoPago SDK (not served): the card token the SDK hands back.
package com.mercadopago.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
