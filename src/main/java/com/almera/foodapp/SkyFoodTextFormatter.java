package com.almera.foodapp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Text helpers shared by the screens: prices and password hashes.
 */
public class SkyFoodTextFormatter {

    /**
     * Two decimals without grouping, in the given locale's style: 11 gives "11.00" for English and
     * "11,00" for a locale with a decimal comma.
     */
    public static String sFormatPrice(double price, Locale locale) {
        return String.format(locale, "%.2f", price);
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, the form the server and the mode passwords use.
     * Returns "" only if the platform lacks SHA-256 or UTF-8.
     */
    public static String sGetShaValue(String text) {
        StringBuilder hex = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        return hex.toString();
    }
}
