/*
 * Downloads an image on a background thread into files/share_images, under a short name derived
 * from the URL's MD5. A file that already exists under that name is reused instead of being
 * written again. The result goes to an IDownloadCallback: onSuccess is posted to the UI thread
 * with a Uri, while every failure calls onFail directly on the worker thread.
 */
package org.egret.launcher.h5;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpURLConnectionUtil {
    /**
     * Hashes the default-charset bytes of str and Base64-encodes the 16-byte digest with DEFAULT
     * flags, giving 24 characters plus a trailing newline. Returns null if MD5 is unavailable.
     */
    public static String getMd5(String str){
        String encodeStr = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bs = digest.digest(str.getBytes());
            encodeStr = Base64.encodeToString(bs,0);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encodeStr;
    }


    /**
     * The request is made and its response opened before the cache check, so even a cached image
     * needs the server to answer.
     */
    public static void downloadImage(final Activity activity,final String imgUrl,final IDownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                HttpURLConnection conn = null;
                URL url = null;
                try {
                    url = new URL(imgUrl);
                    try {
                        String filename = getMd5(imgUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setReadTimeout(5000);
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        is = conn.getInputStream();
                        // Only the first four Base64 characters are kept, and '/' becomes '_' so
                        // that it can't act as a path separator. For example, a hash starting
                        // "ab/c" gives "ab_c.png".
                        filename = filename.substring(0,4).replace('/', '_');
                        String destFileName = filename + ".png";
                        File shareFile = new File(activity.getFilesDir(),"share_images");
                        if (!shareFile.exists()){
                            shareFile.mkdir();
                        }
                        File destFile = new File(shareFile,destFileName);
                        if (!destFile.exists()){
                            try (FileOutputStream fos = new FileOutputStream(destFile)) {
                                int len = 0;
                                byte buf[] = new byte[2048];
                                // Copies in 2048-byte chunks until read returns -1 at the end of
                                // the stream.
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                }
                            } catch (IOException e) {
                                // A part-written file would pass as the cached image next time.
                                destFile.delete();
                                throw e;
                            }
                        }
                        final Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", destFile);
                        } else {
                            uri = Uri.fromFile(destFile);
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onSuccess(uri);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onFail();
                    } finally {
                        // Closes the response stream too.
                        if (conn != null) conn.disconnect();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
            }
        }).start();
    }
}
