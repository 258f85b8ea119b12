package app.permission;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class ImageUtil {

    /**
     * The file path behind an image Uri: a file:// Uri gives its path, a media document Uri
     * (image, video or audio picked through the documents UI) and a plain content:// Uri are
     * looked up in the MediaStore DATA column. Null when the path cannot be found.
     */
    public static String getImagePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document Uris carry a provider-specific document id instead of a row id, so they are
        // taken apart by authority before any query.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.providers.media.documents".equals(authority)) {
                // The id has the form "image:1234".
                String[] split = docId.split(":");
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // An unknown type prefix, or an id without a colon (split length 1), stops here
                // before split[1] would be read.
                if (contentUri == null || split.length < 2) {
                    return null;
                }
                // The part after the colon is bound as the _ID argument, so the query matches just
                // that one row in the chosen media table.
                return queryImagePath(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    // A downloads document id is read as a numeric row id and appended to the
                    // public downloads Uri; an id that is not all digits throws
                    // NumberFormatException, which gives null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryImagePath(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // Document Uris from any other authority are not resolved.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A content Uri that is not a document is queried as it is, with no selection.
            return queryImagePath(context, uri, null, null);
        }
        return null;
    }

    /**
     * Reads the DATA column of the first row the query gives. A file:// Uri gives its path
     * without a query. Null when there is no row, no such column, or the query fails.
     */
    public static String queryImagePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            // Only the DATA column is projected, since it is the only value read from the row.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex gives -1 when the provider's cursor lacks the column, and path
                // then stays null.
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any exception from the provider, such as a SecurityException when read access is
            // missing, is logged here, and the method returns null.
            Logger.warn("ImageUtil", "query " + uri + " failed: " + e.getMessage());
        } finally {
            // The cursor is closed on every path, including after an exception, once it has been
            // opened.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
}
