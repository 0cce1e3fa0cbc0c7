// Stand-in for the MercadoPago SDK (not served): one card brand of the SDK's payment method list,
// with the rules CardToken checks a number and security code against.
package com.mercadopago.model;

import java.util.regex.Pattern;

public class PaymentMethod {

    private final String id;
    private final String name;
    private final Pattern binPattern;
    private final int[] cardNumberLengths;
    private final int securityCodeLength;
    private final boolean luhn;

    public PaymentMethod(String id, String name, String binPattern, int[] cardNumberLengths, int securityCodeLength, boolean luhn) {
        this.id = id;
        this.name = name;
        this.binPattern = Pattern.compile(binPattern);
        this.cardNumberLengths = cardNumberLengths;
        this.securityCodeLength = securityCodeLength;
        this.luhn = luhn;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    boolean acceptsBin(String cardNumber) {
        return binPattern.matcher(cardNumber).lookingAt();
    }

    boolean acceptsLength(int length) {
        for (int accepted : cardNumberLengths) {
            if (accepted == length) {
                return true;
            }
        }
        return false;
    }

    int getSecurityCodeLength() {
        return securityCodeLength;
    }

    boolean usesLuhn() {
        return luhn;
    }
}
