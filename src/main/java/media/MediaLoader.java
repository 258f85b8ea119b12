/*
 * Loads every image and video in shared external storage through MediaStore on a background thread
 * and returns them as one list of DownloadTask items, newest first. Images and videos are read in
 * two passes of the same shape: rows whose size is zero or less are dropped, and each kept row
 * becomes a task with status 1 and its content Uri. Each query is only ordered within its own
 * media type, so the two result sets are merged and sorted again together. onStartLoading forces a
 * fresh query every time the loader starts.
 */
package media;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.model.DownloadTask;
import app.permission.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaLoader extends AsyncTaskLoader<List<DownloadTask>> {

    public MediaLoader(Context context) {
        super(context);
    }

    @Override
    public List<DownloadTask> loadInBackground() {
        List<DownloadTask> itemList = new ArrayList<>();

        ContentResolver contentResolver = getContext().getContentResolver();

        //查询图片
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                if (size <= 0)
                    continue;
                DownloadTask item = new DownloadTask();
                item.setDownloaded(size);

                // Progress is 1 for images and 3 for videos, which is what tells the two kinds
                // apart in the result. The size field carries DATE_MODIFIED rather than bytes, and
                // downloaded carries the byte size.
                item.setStatus(1);
                item.setProgress(1);
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                item.setId(id);
                Uri baseUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                item.setUri(baseUri);
                item.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                item.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)));
                itemList.add(item);
            }
            cursor.close();
        }

        cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                null, null, MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                if (size <= 0)
                    continue;
                DownloadTask item = new DownloadTask();
                item.setDownloaded(size);

                item.setStatus(1);
                item.setDownloaded(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                item.setProgress(3);

                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                item.setId(id);
                Uri baseUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                item.setUri(baseUri);
                item.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                // MediaStore durations are in milliseconds, so dividing by 1000 hands whole
                // seconds to formatDuration; for example, 125400 ms becomes 125. The formatted
                // text is kept in the path field.
                item.setPath(TimeFormatUtils.formatDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000));

                item.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)));

                itemList.add(item);
            }
            cursor.close();
        }

        // 按时间排序
        Collections.sort(itemList, new Comparator<DownloadTask>() {
            @Override
            public int compare(DownloadTask lhs, DownloadTask rhs) {
                return Long.compare(rhs.getSize(), lhs.getSize());
            }
        });

        return itemList;
    }

    @Override
    protected boolean onCancelLoad() {
        return super.onCancelLoad();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // The loader keeps no result between loads, and the base onStartLoading starts nothing, so
        // without forceLoad the query would never run.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }

    @Override
    public void deliverResult(List<DownloadTask> data) {
        super.deliverResult(data);
    }
}
