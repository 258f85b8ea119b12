/*
 * A country lookup result: a CountryInfo on success, message text on failure.
 */
package com.dropbox.mfsdk.myinterface;

import com.dropbox.mfsdk.entry.CountryInfo;

public interface OnLocalCountryListener {

    void onSuccess(CountryInfo countryInfo);

    void onFailure(String message);
}
