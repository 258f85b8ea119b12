/*
 * Receives downloadImage's outcome: the saved image's Uri, or failure.
 */
package org.egret.launcher.h5;

import android.net.Uri;

public interface IDownloadCallback
{
    void onSuccess(Uri data);
    void onFail();
}
