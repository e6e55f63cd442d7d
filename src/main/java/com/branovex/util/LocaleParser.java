/*
 * Builds a Locale from a hyphenated tag. "en-US" gives language and country, any other part count
 * keeps only the first part, and null gives null.
 */
package com.branovex.util;

import java.util.Locale;

public class LocaleParser {
    public static Locale parseLocale(String lang) {
        if (lang == null) {
            return null;
        }
        String[] split = lang.split("-");
        if (split.length == 2) {
            return new Locale(split[0], split[1]);
        } else {
            return new Locale(split[0]);
        }
    }
}
