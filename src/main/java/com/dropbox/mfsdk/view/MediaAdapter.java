/*
 * Displays a grid of DownloadTask items in a RecyclerView, where each item's getStatus value picks
 * the cell layout: 0 is a camera cell and 1 a media cell with thumbnail, text label and checkbox.
 * setItems must be called before anything shows, since getItemCount reports 0 while the list is
 * null. Taps on either cell type go to the single OnMediaSelectListener given at construction,
 * along with the previously selected position, which the adapter tracks in selectedPosition. Every
 * bound cell is resized to a square of itemSize pixels.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.DownloadTask;

import java.io.IOException;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Side length in pixels that applyItemSize gives every cell, used for both width and height.
     */
    private int itemSize;
    private OnMediaSelectListener listener;
    private List<DownloadTask> mediaItems;
    /**
     * Adapter position of the last tapped media cell, or -1 when there is none. It is passed to
     * the listener as lastPosition and reset to -1 by a camera tap.
     */
    private int selectedPosition = -1;

    public MediaAdapter(Context context, int itemSize, OnMediaSelectListener listener) {
        this.context = context;
        this.itemSize = itemSize;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mediaItems == null ? 0 : mediaItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes straight from the item's getStatus, so onCreateViewHolder builds a
        // proper cell only for statuses 0 and 1. RecyclerView asks only for positions below
        // getItemCount, so mediaItems is non-null here.
        return mediaItems.get(position).getStatus();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Camera cells carry no per-item data, so only the click listener and the size are set
        // before returning.
        if (holder.getItemViewType() == 0) {
            ((CameraViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports position 0 with no Uri and the prior selection, then clears the
                    // selection. The next media tap therefore reports -1 as its previous position.
                    listener.onSelected(0, selectedPosition, null);
                    selectedPosition = -1;
                }
            });
            applyItemSize(holder.itemView);
            return;
        }

        final MediaViewHolder mediaHolder = (MediaViewHolder) holder;
        // The item's getPath text fills durationView. INVISIBLE rather than GONE keeps the cell's
        // layout the same when the text is null.
        if (mediaItems.get(holder.getAdapterPosition()).getPath() != null) {
            mediaHolder.durationView.setText(mediaItems.get(holder.getAdapterPosition()).getPath());
            mediaHolder.durationView.setVisibility(View.VISIBLE);
        } else {
            mediaHolder.durationView.setVisibility(View.INVISIBLE);
        }

        try {
            // On API 30 and later the thumbnail is loaded from the item's Uri at 400 by 400.
            // Earlier releases use the legacy MediaStore thumbnail lookups keyed by getId; only
            // the IOException that loadThumbnail declares is caught.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {// ContentResolver.loadThumbnail
                mediaHolder.imageView.setImageBitmap(context.getContentResolver().loadThumbnail(mediaItems.get(holder.getAdapterPosition()).getUri(), new Size(400, 400), null));
            } else {
                // A getProgress of 1 selects the image thumbnail lookup; any other value is looked
                // up as a video.
                if (mediaItems.get(holder.getAdapterPosition()).getProgress() == 1) {
                    mediaHolder.imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaItems.get(position).getId(), MediaStore.Images.Thumbnails.MICRO_KIND, null));
                } else {
                    mediaHolder.imageView.setImageBitmap(MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaItems.get(position).getId(), MediaStore.Video.Thumbnails.MICRO_KIND, null));
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            // A recycled cell must not keep the previous item's thumbnail.
            mediaHolder.imageView.setImageBitmap(null);
        }

        // The checkbox is set from isPaused on every bind, so a recycled cell never shows the
        // previous item's check state.
        mediaHolder.checkBox.setChecked(mediaItems.get(holder.getAdapterPosition()).isPaused());
        mediaHolder.clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap flips the visible checkbox relative to isPaused, notifies the listener,
                // and only then records this position. The order matters, because lastPosition
                // must still hold the old selection when the listener runs.
                if (mediaItems.get(holder.getAdapterPosition()).isPaused()) {
                    mediaHolder.checkBox.setChecked(false);
                } else {
                    mediaHolder.checkBox.setChecked(true);
                }
                listener.onSelected(holder.getAdapterPosition(), selectedPosition,mediaItems.get(holder.getAdapterPosition()).getUri());

                selectedPosition = holder.getAdapterPosition();
            }
        });

        applyItemSize(holder.itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        //Attach the corresponding layout to the viewholder
        if (viewType == 0) {
            // Layouts are found by resource name at runtime. With a null parent the inflated view
            // has no layout params until applyItemSize creates them.
            final View view = LayoutInflater.from(context).inflate(context.getResources().getIdentifier("mf_item_media_camera", "layout", context.getPackageName()), null);
            CameraViewHolder mCameraViewHolder = new CameraViewHolder(view);
            return mCameraViewHolder;
        } else if (viewType == 1) {
            final View view = LayoutInflater.from(context).inflate(context.getResources().getIdentifier("mf_item_media", "layout", context.getPackageName()), null);
            MediaViewHolder mMediaViewHolder = new MediaViewHolder(view);
            return mMediaViewHolder;
        }

        return new MediaViewHolder(null);
    }


    public void setItems(List<DownloadTask> items) {
        this.mediaItems = items;
    }

    /**
     * set item height equals width
     *
     * @param itemView item view
     */
    private void applyItemSize(View itemView) {
        // Existing params are changed in place. A view inflated without a parent has none, so
        // plain params are created; for example, itemSize 300 gives a 300 by 300 cell.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(itemSize, itemSize);
        } else {
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
        }
        itemView.setLayoutParams(layoutParams);
    }

    /**
     * Media Selection Monitor
     */
    public interface OnMediaSelectListener {
        /**
         * position is the tapped adapter position (0 for the camera cell). lastPosition is the
         * previous media selection or -1, and path is the item Uri, or null for the camera cell.
         */
        void onSelected(int position, int lastPosition, Uri path);
    }

    //A viewholder contains views to display and is attached to the RecyclerView to display
    class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView durationView;
        private CheckBox checkBox;
        private FrameLayout clickLayout;

        /**
         * Child views are found by resource id name in the app package, so a layout lacking one of
         * these ids leaves that field null.
         */
        public MediaViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(context.getResources().getIdentifier("mf_item_media_image","id",context.getPackageName()));

            durationView = itemView.findViewById(context.getResources().getIdentifier("mf_item_media_duration","id",context.getPackageName()));
            checkBox = itemView.findViewById(context.getResources().getIdentifier("mf_item_media_checkbox","id",context.getPackageName()));
            clickLayout = itemView.findViewById(context.getResources().getIdentifier("mf_item_media_click","id",context.getPackageName()));
        }

    }

    class CameraViewHolder extends RecyclerView.ViewHolder {
        public CameraViewHolder(View itemView) {
            super(itemView);
        }
    }


}
