/*
 * Static helpers that turn a string into a short base-61 hash, read an asset as text and copy a
 * JSON array into a list. The two I/O helpers swallow their exceptions and return what they have
 * so far: an empty string, or a partly filled list.
 */
package com.ellavo.theonevpn.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {
    private static int hash(String string) {
        int hash = 0;
        if (string.length() == 0) return hash;

        CharacterIterator it = new StringCharacterIterator(string);
        while (it.current() != CharacterIterator.DONE) {
            // (hash << 5) - hash equals hash * 31, so each step is hash * 31 + char, with int
            // overflow wrapping; "ab" gives 97, then 97 * 31 + 98 = 3105.
            hash = ((hash << 5) - hash) + it.current();
            it.next();
        }
        return hash;
    }

    /**
     * Writes |value| in the given base, using the digits string, most significant digit first. In
     * base 61 the digit 'Z' (index 61) is never produced, so a leading "Z" marks a negative value.
     * For example, 97 becomes "1A", since 1 * 61 + 36 = 97.
     */
    private static String toBase(int value, int base) {
        String output = "";
        String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int i = Math.abs(value);
        while (i >= base) {
            output += digits.charAt(i % base);
            i /= base;
        }
        // A zero value writes no digit, so zero becomes an empty string.
        if (i > 0) output += digits.charAt(i);
        if (value < 0) output += "Z";
        return new StringBuilder(output).reverse().toString();
    }

    public static String shortHash(String string) {
        // "ab" hashes to 3105 = 50 * 61 + 55, whose digits are 'O' and 'T', giving "OT".
        return toBase(hash(string), 61);
    }


    public static String readTextFromAsset(AssetManager assetManager, String path) {
        String text = "";
        try {
            InputStream is = assetManager.open(path);
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            // Bytes are decoded with the platform default charset; an IOException leaves the empty
            // string.
            text = new String(buffer);
        } catch (IOException e) {}

        return text;
    }

    public static <T> ArrayList<T> jsonArray2List(JSONArray array) {
        ArrayList<T> list = new ArrayList<T>();
        try {
            for (int i = 0; i < array.length(); i++) {
                // The cast to T is unchecked; a JSONException ends the loop and the elements added
                // so far are returned.
                list.add((T) array.get(i));
            }
        } catch (JSONException e) {}
        return list;
    }
}
