/*
 * Two public string fields for a country result, storable through Java serialization.
 */
package com.dropbox.mfsdk.entry;

import java.io.Serializable;

/**
 * The country answer handed to OnLocalCountryListener; each field stays null until assigned.
 */
public class CountryInfo implements Serializable {

    public String country_code;

    public String country_name;
}
