// Stand-in for the MercadoPago SDK (not served): the data of a new card to tokenise, with the
// SDK's local checks. The number is kept as digits only, so "4509 9535 6623 3704" is accepted.
package com.mercadopago.model;

import android.content.Context;

import com.mercadopago.R;

import java.util.Calendar;

/**
 * Holds the entered card data, keeping only the digits of the number and trimming the code, name
 * and identification number, and checks it locally. The expiry, name and identification checks
 * return a boolean. The card number and security code checks throw an Exception with the app's
 * invalid-field text when the PaymentMethod rejects the length, BIN or code length, or when a
 * method that uses Luhn gets a number failing the mod-10 sum.
 */
public class CardToken {

    private final String cardNumber;
    private final Integer expirationMonth;
    private final Integer expirationYear;
    private final String securityCode;
    private final String cardholderName;
    private final String identificationType;
    private final String identificationNumber;

    public CardToken(String cardNumber, Integer expirationMonth, Integer expirationYear, String securityCode,
                     String cardholderName, String identificationType, String identificationNumber) {
        this.cardNumber = cardNumber == null ? null : cardNumber.replaceAll("[^0-9]", "");
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.securityCode = securityCode == null ? null : securityCode.trim();
        this.cardholderName = cardholderName == null ? null : cardholderName.trim();
        this.identificationType = identificationType;
        this.identificationNumber = identificationNumber == null ? null : identificationNumber.trim();
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Integer getExpirationMonth() {
        return expirationMonth;
    }

    public Integer getExpirationYear() {
        return expirationYear;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getIdentificationType() {
        return identificationType;
    }

    public String getIdentificationNumber() {
        return identificationNumber;
    }

    /**
     * A month from 1 to 12 and a year (two or four digits) whose month has not ended yet.
     */
    public boolean validateExpiryDate() {
        if (expirationMonth == null || expirationYear == null || expirationMonth < 1 || expirationMonth > 12) {
            return false;
        }
        int year = expirationYear < 100 ? 2000 + expirationYear : expirationYear;
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return year > currentYear || (year == currentYear && expirationMonth >= currentMonth);
    }

    /**
     * Letters, spaces, apostrophes and dots only, at least one letter.
     */
    public boolean validateCardholderName() {
        return cardholderName != null && cardholderName.matches("[\\p{L} .']*\\p{L}[\\p{L} .']*");
    }

    /**
     * DNI: 7 or 8 digits; CPF: 11 digits; any other type (RUT): 7 to 9 digits, the last one may be
     * K, with dots and dashes ignored.
     */
    public boolean validateIdentificationNumber() {
        if (identificationNumber == null || identificationNumber.length() == 0) {
            return false;
        }
        String plain = identificationNumber.replace(".", "").replace("-", "");
        if ("DNI".equals(identificationType)) {
            return plain.matches("[0-9]{7,8}");
        }
        if ("CPF".equals(identificationType)) {
            return plain.matches("[0-9]{11}");
        }
        return plain.matches("[0-9]{6,8}[0-9kK]");
    }

    public void validateCardNumber(Context context, PaymentMethod paymentMethod) throws Exception {
        if (cardNumber == null || cardNumber.length() == 0
                || !paymentMethod.acceptsLength(cardNumber.length())
                || !paymentMethod.acceptsBin(cardNumber)
                || (paymentMethod.usesLuhn() && !passesLuhn(cardNumber))) {
            throw new Exception(context.getString(R.string.mpsdk_invalid_field));
        }
    }

    public void validateSecurityCode(Context context, PaymentMethod paymentMethod) throws Exception {
        if (securityCode == null || !securityCode.matches("[0-9]+")
                || securityCode.length() != paymentMethod.getSecurityCodeLength()) {
            throw new Exception(context.getString(R.string.mpsdk_invalid_field));
        }
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
