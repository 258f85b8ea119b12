/*
 * A single callback, with no arguments, for a package check.
 */
package com.dropbox.mfsdk.myinterface;

public interface OnCheckPackageListener {

    /**
     * One of the server's listed packages is installed.
     */
    void onDisable();
}
