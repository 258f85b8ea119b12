/*
 * Lower-case constants whose names are compared with the configured theme string, as
 * FloatViewService does.
 */
package com.dropbox.mfsdk.enums;

/**
 * The themes the server can name in the config's "theme".
 */
public enum Brand {
    lky,
    hms,
    emt;

    /**
     * The theme value this brand matches, its name.
     */
    public String string() {
        return name();
    }
}
