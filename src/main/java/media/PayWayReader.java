/*
 * Reads one text asset into a string in a single pass and turns any read error into an empty
 * result.
 */
package media;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PayWayReader {

    /**
     * The text of the asset fileName (UTF-8), trimmed. "" when the asset is missing or cannot be
     * read.
     */
    public static String read(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the asset in 1024-byte chunks until read returns -1, so the asset's size need
            // not be known in advance.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding only after all bytes are collected keeps a multi-byte UTF-8 character whole
            // even when it straddles a chunk boundary.
            return new String(out.toByteArray(), "UTF-8").trim();
        } catch (IOException e) {
            return "";
        } finally {
            // in is still null when open itself fails, so only a stream that was actually opened
            // gets closed. A failure while closing is ignored because the result has already been
            // decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
