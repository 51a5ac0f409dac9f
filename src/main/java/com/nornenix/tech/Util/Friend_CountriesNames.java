package com.nornenix.tech.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Friend_CountriesNames {

    /**
     * Country name, in English, to its ISO 3166 code, for every country the platform knows.
     */
    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<>();
        for (String code : Locale.getISOCountries()) {
            countries.put(new Locale("", code).getDisplayCountry(Locale.ENGLISH), code);
        }
        return countries;
    }
}
