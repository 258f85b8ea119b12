/*
 * Mutable record of one download's id, size, downloaded count, progress, status, path, Uri and
 * paused flag, each filled and read through its own setter and getter. Nothing here derives
 * progress from downloaded and size, so the class keeps no relation between them.
 */
package app.model;

import android.net.Uri;

public class DownloadTask {

    /**
     * Stored exactly as given; no range is enforced.
     */
    private int            progress;

    private long           id;
    private long           size;

    private long           downloaded;

    private String         title;

    private String         path;

    private int            status;

    private Uri            uri;

    private boolean        paused;

    /**
     * Leaves the numbers at 0, paused false and the references null until the setters run.
     */
    public DownloadTask() {

    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public int getProgress() {
        return progress;
    }

    public Uri getUri() {
        return uri;
    }

    public int getStatus() {
        return status;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public long getId() {
        return id;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
